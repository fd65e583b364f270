package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.LinkedList;
import java.util.List;

/**
 * Passes TPD events to ITPDListener objects in registration order, on the thread that raised the
 * event.
 */
public class EventHandler_HaleTPD {
	// List of Observers.
	private final List<ITPDListener> m_btlistener = new LinkedList<ITPDListener>();

	/** Adds the specified Eventhandler to the listerners list. */
	public void addListener(final ITPDListener _listener) {
		// Duplicates are kept and notified twice. A listener that adds or removes listeners while
		// being notified causes a ConcurrentModificationException.
		m_btlistener.add(_listener);
	}

	/** Removes the specified Eventhandler from the listerners list. */
	public void removeListener(final ITPDListener _listener) {
		m_btlistener.remove(_listener);
	}
	
	/**
	 * Notifies the Observer, that PrintJob was completed.
	 * @param _job
	 */
	void invokeJobCompleted(final PrintJob _job) {
		for (ITPDListener l : m_btlistener)
			l.jobComplededEvent(_job);
	}
	
	/**
	 * Notifies the Observer, that PrintJob had an error.
	 * @param _job
	 * @param _error
	 */
	void invokeJobError(final PrintJob _job, final JobError _error) {
		for (ITPDListener l : m_btlistener)
			l.jobErrorEvent(_job, _error);
	}
	
	/**
	 * Invokes the Connected event so that all observers get notified.
	 */
	protected void invokeConnectedEvent() {
		for (ITPDListener l : m_btlistener)
			l.TPDConnected();
	}
	
	/**
	 * Invokes the Disconnected event so that all observers get notified.
	 */
	protected void invokeDisconnectedEvent() {
		for (ITPDListener l : m_btlistener)
			l.TPDDisconnected();
	}
}
