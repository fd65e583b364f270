/*
 * Connection constants shared in the package: service UUID, millisecond timeouts, retry limit and
 * the two-byte trip report request.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import java.util.UUID;

class Global_Settings {
	static final UUID MY_UUID = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int CONNECT_TIMEOUT = 500; // ms
	static final int TIMEOUT = 1000; // ms
	static final int MAX_CONNECTION_ATTEMPTS = 3;
	
	static final byte[] READ_TRIPREPORT = {0x04,0x0b};
}
