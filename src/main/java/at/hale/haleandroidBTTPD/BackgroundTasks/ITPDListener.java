package at.hale.haleandroidBTTPD.BackgroundTasks;

/**
 * Public callbacks from HALETPD. Connect and disconnect fire once per change, and disconnect()
 * fires TPDDisconnected once more.
 */
public interface ITPDListener {
	/** Called if a PrintJob was sent */
	void jobComplededEvent(PrintJob _job);
	
	/** Called if an error occured while using PrintJob */
	void jobErrorEvent(PrintJob _job, JobError _error);
	
	/** Called if bluetooth printer connected */
	void TPDConnected();
	
	/**Called if bluetooth printer disconnected */
	void TPDDisconnected();
}
