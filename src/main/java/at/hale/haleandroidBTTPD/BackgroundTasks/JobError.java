package at.hale.haleandroidBTTPD.BackgroundTasks;

/** Shows the type of error while executing a PrintJob.
 *  "NoError" means, that the job was successfully completed */
public enum JobError{
	PaperOut,
	/**
	 * HALETPD.printJob reports any failure to send as NotConnected.
	 */
	NotConnected,
	NoError
}
