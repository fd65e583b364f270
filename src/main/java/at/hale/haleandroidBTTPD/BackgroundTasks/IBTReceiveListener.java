package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.EventListener;

/**
 * Connection-side events. HALETPD registers itself as one of these listeners in Initialize.
 */
interface IBTReceiveListener extends EventListener {
	/** Called if bluetooth printer connected */
	void connectedEvent();
	
	/**Called if bluetooth printer disconnected */
	void disconnectedEvent();
	
	/** Called if the paper is empty*/
	void paperEmptyEvent();
	
	/** Called if a PrintJob was started */
	void printJobStartedEvent();
	
	/** Called if a PrintJob was sent */
	void jobComplededEvent(PrintJob _job);
	
	/** Called if an error occured while using PrintJob */
	void jobErrorEvent(PrintJob _job, JobError _error);
}
