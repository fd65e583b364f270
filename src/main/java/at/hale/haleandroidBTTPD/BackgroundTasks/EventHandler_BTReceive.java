package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for sources of IBTReceiveListener events. Listeners run in registration order on the
 * caller's thread.
 */
abstract class EventHandler_BTReceive {
	// List of Observers.
	private final List<IBTReceiveListener> m_btlistener = new LinkedList<IBTReceiveListener>();

	/** Adds the specified Eventhandler to the listerners list. */
	void addListener(final IBTReceiveListener _listener) {
		// Duplicates are allowed and are then notified twice. Each remove call drops only one
		// entry.
		m_btlistener.add(_listener);
	}

	/** Removes the specified Eventhandler from the listerners list. */
	void removeListener(final IBTReceiveListener _listener) {
		m_btlistener.remove(_listener);
	}

	/**
	 * Invokes the Connected event so that all observers get notified.
	 */
	protected void invokeConnectedEvent() {
		// A listener that adds or removes listeners during a notification causes a
		// ConcurrentModificationException.
		for (IBTReceiveListener l : m_btlistener)
			l.connectedEvent();
	}
	
	/**
	 * Invokes the Disconnected event so that all observers get notified.
	 */
	protected void invokeDisconnectedEvent() {
		for (IBTReceiveListener l : m_btlistener)
			l.disconnectedEvent();
	}
	
	/**
	 * Invokes the PaperEmpty-Event so that all observers get notified.
	 */
	protected void invokePaperEmptyEvent() {
		for (IBTReceiveListener l : m_btlistener)
			l.paperEmptyEvent();
	}
		
	/**
	 * Invokes the JobStarted-Event so that all observers get notified.
	 */
	protected void invokePrintJobStartedEvent(){
		for (IBTReceiveListener l : m_btlistener)
			l.printJobStartedEvent();
	}
	
	/**
	 * Notifies the Observer, that PrintJob was completed.
	 * @param _job
	 */
	void invokeJobCompleted(final PrintJob _job) {
		for (IBTReceiveListener l : m_btlistener)
			l.jobComplededEvent(_job);
	}
	
	/**
	 * Notifies the Observer, that PrintJob had an error.
	 * @param _job
	 * @param _error
	 */
	void invokeJobError(final PrintJob _job, final JobError _error) {
		for (IBTReceiveListener l : m_btlistener)
			l.jobErrorEvent(_job, _error);
	}
}
