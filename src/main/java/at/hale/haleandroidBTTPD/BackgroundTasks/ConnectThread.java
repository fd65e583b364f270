/*
 * Manages one Bluetooth RFCOMM link to a printing device and serializes the exchanges on it.
 * tryConnect opens the socket with retries and reports success through the event-handler base
 * class, or starts discovery on failure. Print jobs, status queries and module command-mode calls
 * then write bytes to the same socket and read replies through read_with_timeout's inter-byte
 * timeout. Each print job runs on its own thread and sends data in chunks sized by the printer's
 * free-buffer reply and paced by calcDelay. It then polls status until the printer reports its
 * buffer drained, and reports through invokeJobCompleted or invokeJobError. The m_isPrinting flag,
 * taken through claimPrinting or claimPrintingForJob, keeps jobs, the connection test and the
 * readiness, trip and taximeter queries from interleaving on the wire; the version and
 * command-mode power methods do not take it.
 */
package at.hale.haleandroidBTTPD.BackgroundTasks;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import at.hale.androidbtglobal.PowerSettings;
import at.hale.androidbtglobal.TaximeterState;
import at.hale.androidbtglobal.TripData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

/**
 * A class that handles the events of an EventHandler_BTReceive and the printer connection.
 * This thread runs during a connection with a remote device.
 * It handles connection failures and calls a function on the event handler object in the case of a successful connection.
 * It also handles all communications with the printer.
 */
class ConnectThread extends EventHandler_BTReceive implements Runnable
{
    final static String LOGTAG = "ConnectThread";
	/**
	 * Set while a job, test or query owns the socket. It is volatile because worker threads clear
	 * it outside the synchronized claim methods, and other threads must see that.
	 */
	private volatile boolean m_isPrinting = false;
	/**
	 * Jobs waiting for m_isPrinting. No query starts while one waits, so back-to-back status
	 * queries cannot keep a job from printing.
	 */
	private int m_jobsWaiting = 0;
	/**
	 * Set by cancel and never cleared here; it stops the retry loop in tryConnect and keeps a
	 * failed connect from starting discovery.
	 */
	private boolean cancelled;
    /**
     * True only while tryConnect runs its retry loop.
     */
    private boolean isConnecting;
    /**
     * The one socket shared by all reads and writes; resetConnection sets it back to null, which
     * lets tryConnect build a fresh one on the next attempt.
     */
    private BluetoothSocket m_mSocket;
    /**
     * Can be null on hardware without Bluetooth, which startDiscovery and cancelDiscovery check
     * for.
     */
    private final BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice m_device;
    /**
     * Reset on each connect so turn_off_echo sends its command once per connection.
     */
    private boolean m_isEchoTurnedOff;
    /**
     * Milliseconds read_with_timeout waits for the next byte; the wait restarts after every byte,
     * so a reply of any length ends once the line stays quiet this long.
     */
    private static int INTER_RX_TIMEOUT = 300; 
    /**
     * Milliseconds acquire_printer waits for XON after an XOFF, and wait_for_rxbuf_empty waits for
     * a status reply.
     */
    private static long XON_TIMEOUT = 20000;
    /**
     * Standard software flow-control bytes: the printer sends XOFF when it cannot take more data
     * and XON when it can again.
     */
    private static int XON = 0x11;
    private static int XOFF = 0x13;
    
    /**
     * Creates this ConnectThread for a device.
     * @param _device The device to connect to.
     * @throws IOException
     */
    ConnectThread(BluetoothDevice _device) throws IOException
    {
    	m_device = _device;
    	isConnecting = false;
    	m_isEchoTurnedOff = false;
    }
    /**
     * Creates this ConnectThread for a device.
     * @param _mac The MAC address of the device to connect to.
     * @throws IOException
     * @throws IllegalArgumentException 
     */
    ConnectThread(String _mac) throws IOException, IllegalArgumentException
    {
    	// getRemoteDevice rejects a malformed address with IllegalArgumentException.
    	this(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(_mac));
    }
    
    @Override
    public void run()
    {
        // Connecting blocks, so it runs on whatever thread executes this Runnable.
        tryConnect();
    }
    
    /**
     * This method tries to connect with the device three times.
     * Invokes ConnectedEvent if a connection could be established, otherwise starts discovery unless cancelled.
     */
    void tryConnect()
    {
    	Boolean isConnected = false;
    	isConnecting = true;
    	m_isEchoTurnedOff = false;
        // An active scan slows RFCOMM connects, so discovery is stopped before trying.
        m_BluetoothAdapter.cancelDiscovery();
        int i = 0;
        // The loop ends on the attempt limit, on cancel, or once a connect succeeds; a failed
        // attempt leaves m_mSocket null again through resetConnection, so the socket check does
        // not end it early.
        while (i < Global_Settings.MAX_CONNECTION_ATTEMPTS && m_mSocket == null && isConnected == false && cancelled == false)
        {
        	i++;
        	try {
                BluetoothDevice tmp = m_BluetoothAdapter.getRemoteDevice(m_device.getAddress());
                m_mSocket = tmp.createRfcommSocketToServiceRecord(Global_Settings.MY_UUID);
                
                if (m_mSocket != null)
                {
                    // connect blocks until the link is up or throws IOException, so isConnected is
                    // set only after it returns.
                    m_mSocket.connect();
                    isConnected = true;
                }
            }
            catch (IOException _connectException)
            {
                Log.e("BluetoothSocket", "TPD - Could not connect: " + _connectException.getLocalizedMessage());
            	// Closing and nulling the half-open socket lets the next pass build a new one; the
            	// 500 ms pause spaces out the retries.
            	resetConnection();
            	try {
					Thread.sleep(500);
				} catch (InterruptedException e) { }
            }
        }
        isConnecting = false;
        
        if (isConnected)
        {
        	// Success is reported through the base-class event; a plain failure starts discovery
        	// instead, and a cancel does neither.
        	invokeConnectedEvent();
        }
        else if (cancelled == false)
        {
        	startDiscovery();
        }
    }
    
    public Boolean isConnecting()
    {
        return isConnecting;
    }
    
    /**
     * This method cancels any bluetooth activities.
     */
    public void cancel()
    {
    	Log.i("Bluetooth", "cancel() started...");
    	// Setting the flag first makes a running tryConnect loop stop after its current attempt
    	// instead of retrying.
    	cancelled = true;
    	resetConnection();
        cancelDiscovery();
        Log.i("Bluetooth", "cancel() done.");
    }
    
    public void resetConnection()
    {
    	try
    	{
        	Log.i("Bluetooth", "ResetConnection Close Streams started...");
            // Input stream, output stream and socket are closed in separate try blocks, so a
            // failure closing one still lets the others close.
            if (m_mSocket != null)
            {
            	try
            	{
	            	Log.i("Bluetooth", "getInputStream close started...");
	            	m_mSocket.getInputStream().close();
	            	Log.i("Bluetooth", "getInputStream close done.");
            	}
            	catch (Exception e)
            	{
            		Log.e("Bluetooth", "getInputStream Exception" + e.getLocalizedMessage());
            	}
            }
            if (m_mSocket != null)
            {
            	try
            	{
	            	Log.i("Bluetooth", "getOutputStream close started...");
		            m_mSocket.getOutputStream().close();
		            Log.i("Bluetooth", "getOutputStream close done.");
            	}
            	catch (Exception e)
            	{
            		Log.e("Bluetooth", "getOutputStream Exception" + e.getLocalizedMessage());
            	}
            }
	        if (m_mSocket != null)
            {
            	try
            	{
	            	Log.i("Bluetooth", "m_mSocket close started...");
		            m_mSocket.close();
		            Log.i("Bluetooth", "m_mSocket close done.");
            	}
            	catch (Exception e)
            	{
            		Log.e("Bluetooth", "m_mSocket Exception" + e.getLocalizedMessage());
            	}
		        // A null socket marks the link as gone for write, isConnected and tryConnect.
		        m_mSocket = null;
            }
    	}
    	catch (Exception e)
    	{
    		Log.i("Bluetooth", "ResetConnection Exception..." + e.getLocalizedMessage());
    	}
        Log.i("Bluetooth", "ResetConnection Close Streams done.");
    }
    
    public Boolean startDiscovery()
    {
    	Boolean started = false;
    	// Returns false without an adapter; otherwise returns the adapter's answer on whether the
    	// scan began.
    	if (m_BluetoothAdapter != null) started = m_BluetoothAdapter.startDiscovery();
    	return started;
    }
    
    public Boolean cancelDiscovery()
    {
    	Boolean cancelled = false;
        if (m_BluetoothAdapter != null) cancelled = m_BluetoothAdapter.cancelDiscovery();
        return cancelled;
    }
    
	boolean isConnected() 
	{
		// BluetoothSocket.isConnected exists only from API 14, so older releases report the link
		// as up.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return true;
		} else {
			if (m_mSocket == null) return false;
			return m_mSocket.isConnected();
		}
	}

	private synchronized boolean claimPrinting()
	{
		// Fails while a job or query holds the flag, and also while any job is waiting, so a
		// stream of queries cannot keep a queued job from starting.
		if (m_isPrinting || m_jobsWaiting > 0) return false;
		m_isPrinting = true;
		return true;
	}

	private synchronized boolean claimPrintingForJob(boolean firstTry)
	{
		// The job is counted as waiting only on its first call, and the count drops when its claim
		// succeeds, so its 1 s retries do not count it twice.
		if (firstTry) m_jobsWaiting++;
		if (m_isPrinting) return false;
		m_jobsWaiting--;
		m_isPrinting = true;
		return true;
	}

	void testConnection()
	{
		// Does nothing if the socket is busy; the check runs on a new thread so the caller is not
		// blocked by the reply timeouts.
		if (claimPrinting())
		{
			new Thread()
			{
				public void run()
				{
					JobError jobError = JobError.NoError;
					try
					{
						// One retry after 200 ms; two failed greetings report NotConnected.
						if (!greet_tpd(m_mSocket))
						{
	                        try {
								sleep(200);
							} catch (InterruptedException e) {
							}
							if (!greet_tpd(m_mSocket))
							{
								jobError = JobError.NotConnected;
							}
						}
					}
					catch (IOException e)
					{
						jobError = JobError.NotConnected;
					}
					
					// The flag is cleared before the callback, so a handler can start the next job
					// or query at once.
					m_isPrinting = false;
					if (!jobError.equals(JobError.NoError))
					{
	                    // No job is attached to an error from this test.
	                    invokeJobError(null, jobError);
					}
				}
			}.start();
		}		
	}
	boolean isPrinterReady()
	{
		Boolean connectionOk = false;
		// Runs on the caller's thread, so this can block for several reply timeouts.
		if (claimPrinting())
		{
			try
			{
				// Same greeting and single 200 ms retry as a job uses; the finally releases the
				// flag even if greet_tpd throws.
				if (!greet_tpd(m_mSocket))
				{
					SystemClock.sleep(200);
					if (greet_tpd(m_mSocket))
					{
						connectionOk = true;
					}
				}
				else
				{
					connectionOk = true;
				}
			} catch (IOException e) {
			} finally {
				m_isPrinting = false;

			}
		}
		else
		{
			// While a job or another query is running, the printer is reported ready without sending anything.
			connectionOk = true;
		}
		
		return connectionOk;
	}
	
	String read(int _cnt)
	{
		// Slots not filled before the timeout stay 0, so the string always has _cnt characters,
		// with NUL characters for missing bytes.
		int[] buf = new int[_cnt];
		read_with_timeout(m_mSocket, buf, INTER_RX_TIMEOUT );

		return new String(buf, 0, _cnt);
	}
	
	void write(final PrintJob job) throws TimeoutException
	{
    	// Checked on the caller's thread so a missing link is reported at once, without starting a
    	// worker.
    	if (m_mSocket == null || m_mSocket.isConnected() == false)
    	{
	        invokeJobError(job, JobError.NotConnected);
    		return;
    	}
    	
		new Thread()
		{
			public void run()
			{
				// Later jobs wait here in 1 s steps until the running job or query clears the flag.
				for (boolean firstTry = true; !claimPrintingForJob(firstTry); firstTry = false)
				{
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				m_isPrinting = true;

				JobError jobError = JobError.NoError;
				
				try
				{
					// Greets twice, 200 ms apart, as testConnection does; an echoed greeting also
					// switches echo off for the later replies.
					if (!greet_tpd(m_mSocket))
					{
                        try {
							sleep(200);
						} catch (InterruptedException e) {
						}
						if (!greet_tpd(m_mSocket))
						{
							jobError = JobError.NotConnected;
						}
					}
				}
				catch (IOException e)
				{
					jobError = JobError.NotConnected;
				}
				
				if (jobError.equals(JobError.NoError))
				{
					// A paper-out reply here also sends the 0x03 clear command; the chunk loops
					// below run only while jobError is NoError.
					if (checkOutOffPaper(m_mSocket) == 0)
					{
						jobError = JobError.PaperOut;
						clear_rx_buff(m_mSocket);
					}
					if (job.printBytes == false)
					{
				    	// The printer's version reply supplies the charset that toPrintable uses
				    	// to turn the job into byte values.
				    	Printer printer = getPrinterVersion(m_mSocket);
				    	Queue<Integer> printqueue = job.toPrintable(printer.m_charset);
						Boolean acquired = false;
						Integer maxNumOfFailes = 3;
						Integer currentNumOfFailes = 0;
						Integer numOfBytesWritten = 0;
						Integer numOfBytesToWrite = printqueue.size();

						// The first byte goes through acquire_printer, which repeats it until the
						// printer is quiet, with up to three tries; each success counts one byte
						// as written. Every try takes a new byte from the queue.
						while(acquired == false && currentNumOfFailes < maxNumOfFailes)
						{
							acquired = acquire_printer(m_mSocket, printqueue.poll());
							if (acquired == false)
							{
								Log.e("ConnectThread", "not able to aquire printer");							
							}
							else
							{
								numOfBytesWritten = numOfBytesWritten + 1;
							}
							currentNumOfFailes = currentNumOfFailes + 1;
						}
						
						if (acquired)
						{					
							// Each pass asks for the printer's free buffer space and sends at most
							// that many bytes. Example: 100 bytes to write, 1 already sent and a
							// reply of 40 give a 40-byte chunk and a 50 + 266 = 316 ms pause; a
							// reply of 0 sends nothing and asks again.
							while (jobError.equals(JobError.NoError) && numOfBytesWritten < numOfBytesToWrite)
							{
								boolean printHaleSpecialCommand = false;
								Integer buffersize = getAvailBufferSize(m_mSocket);
								Log.i("ConnectThread", "buffersize:" + buffersize.toString());
								if (buffersize > 0)
								{
									Integer numOfBytesToWriteLeft = numOfBytesToWrite - numOfBytesWritten;
									if (buffersize > numOfBytesToWriteLeft)
									{
										buffersize = numOfBytesToWriteLeft;
										Log.i("ConnectThread", "buffersize changed to:" + buffersize.toString());
									}
									
									// Paper is checked before every chunk, and a paper-out ends
									// the loop before this chunk is sent.
									if (checkOutOffPaper(m_mSocket) == 0)
									{
										jobError = JobError.PaperOut;
									}
									
									if (jobError.equals(JobError.NoError))
									{
										try{
					                        ByteArrayOutputStream b = new ByteArrayOutputStream();
					                        for(int i = 0; i < buffersize && printqueue.size() > 0; i++)
					                        {
					                        	int element =  printqueue.poll();
					                        	b.write(element);
					                        	// A 0x04 byte cuts the chunk to end right after the
					                        	// byte that follows it: with 0x04 at i = 5 the limit
					                        	// becomes 7, so bytes 0 to 6 are sent, and the pause
					                        	// is then a fixed 2500 ms instead of calcDelay.
					                        	if (element == 0x04)
					                        	{
					                        		buffersize = i + 2;
					                        		printHaleSpecialCommand = true;
					                        	}
					                        }
					                        byte bytesToSend[] = b.toByteArray();
					                        
					                        writeBuffer(m_mSocket, bytesToSend);
					                        
					                        // Advances by the chunk limit, not by
					                        // bytesToSend.length; the two match unless the queue
					                        // ran out first.
					                        numOfBytesWritten = numOfBytesWritten + buffersize;
					                        if (printHaleSpecialCommand)
					                        {
					                        	SystemClock.sleep(2500);
					                        }
					                        else
					                        {
						                        int delay = calcDelay(buffersize);
					                        	SystemClock.sleep(delay);
					                        }
					            		}
					        			catch (IOException e)
					        			{
					        				jobError = JobError.NotConnected;
					        			}
				                    }
								}
							}
		                }
					}
					else
					{ 
						Boolean acquired = false;
						Integer maxNumOfFailes = 3;
						Integer currentNumOfFailes = 0;
						Integer numOfBytesWritten = 0;
						Integer numOfBytesToWrite = job.bytesToPrint.length;

						while(acquired == false && currentNumOfFailes < maxNumOfFailes)
						{
							// Same protocol as the queue branch, but bytesToPrint is indexed with
							// numOfBytesWritten as the read position instead of being polled, so a
							// failed try resends the same first byte.
							acquired = acquire_printer(m_mSocket, job.bytesToPrint[numOfBytesWritten]);
							if (acquired == false)
							{
								Log.e("ConnectThread", "not able to aquire printer");							
							}
							else
							{
								numOfBytesWritten = numOfBytesWritten + 1;
							}
							currentNumOfFailes = currentNumOfFailes + 1;
						}
						
						if (acquired)
						{					
							while (jobError.equals(JobError.NoError) && numOfBytesWritten < numOfBytesToWrite)
							{
								boolean printHaleSpecialCommand = false;
								Integer buffersize = getAvailBufferSize(m_mSocket);
								Log.i("ConnectThread", "buffersize:" + buffersize.toString());
								if (buffersize > 0)
								{
									Integer numOfBytesToWriteLeft = numOfBytesToWrite - numOfBytesWritten;
									if (buffersize > numOfBytesToWriteLeft)
									{
										buffersize = numOfBytesToWriteLeft;
										Log.i("ConnectThread", "buffersize changed to:" + buffersize.toString());
									}
									
									if (checkOutOffPaper(m_mSocket) == 0)
									{
										jobError = JobError.PaperOut;
									}
									
									if (jobError.equals(JobError.NoError))
									{
										try{
	   				                        ByteArrayOutputStream b = new ByteArrayOutputStream();
					                        // The bound on numOfBytesWritten + i keeps the index
					                        // inside bytesToPrint.
					                        for(int i = 0; i < buffersize && numOfBytesWritten + i < numOfBytesToWrite; i++)
					                        {
					                        	int element =  job.bytesToPrint[numOfBytesWritten + i];
					                        	b.write(element);
					                        	if (element == 0x04)
					                        	{
					                        		buffersize = i + 2;
					                        		printHaleSpecialCommand = true;
					                        	}
					                        }
				                        	byte bytesToSend[] = b.toByteArray();
	  					                        
					                        writeBuffer(m_mSocket, bytesToSend);				                        
					                        
					                        numOfBytesWritten = numOfBytesWritten + buffersize;
					                        if (printHaleSpecialCommand)
					                        {
					                        	SystemClock.sleep(2500);
					                        }
					                        else
					                        {
						                        int delay = calcDelay(buffersize);
					                        	SystemClock.sleep(delay);
					                        }
					            		}
					        			catch (IOException e)
					        			{
					        				jobError = JobError.NotConnected;
					        			}
				                    }
								}
							}
		                }
					}
                }
				if (jobError.equals(JobError.NoError))
				{
					// Waits until the printer reports its buffer drained; a paper-out (0) or lost
					// link (-1) during that wait both end as NotConnected.
					if (1 != wait_for_rxbuf_empty(m_mSocket))
					{
						jobError = JobError.NotConnected;
					}
				}
				if (jobError.equals(JobError.NoError))
				{
					// A last paper check catches paper that ran out while the final data printed.
					if (checkOutOffPaper(m_mSocket) == 0)
					{
						jobError = JobError.PaperOut;
						clear_rx_buff(m_mSocket);
					}
				}
				
				// The flag is released before either callback runs.
				m_isPrinting = false;
				if (jobError.equals(JobError.NoError))
				{
                    invokeJobCompleted(job);
				}
				else
				{
                    invokeJobError(job, jobError);
				}
			}
		}.start();
	}
	
    //is tpd connected
    private boolean greet_tpd(BluetoothSocket _socket) throws IOException
    {
    	// Three bytes are read because an echoing printer first returns the 0x01 itself, moving
    	// its two-letter reply one place along.
    	int[] buf = new int[3];
    	writeBuffer(_socket, new byte[]{0x01});
		read_with_timeout(_socket, buf, INTER_RX_TIMEOUT );
		if (buf[0] == 'M' && buf[1] == 'L')
		{ //no echo
			return true; 
		}
		else if (buf[1] == 'M' && buf[2] == 'L')
		{ //echo
			// Echo is switched off once, so later status replies arrive without the echoed
			// request.
			turn_off_echo(_socket);
			return true;
		}
		else
		{
			Log.e("TPD", "No tpd connected");
			return false;
		}
	}

    private void writeBuffer(BluetoothSocket _socket, byte[] bytes) throws IOException
    {
    	writeBuffer(_socket, bytes, 0, bytes.length);
    }
    private void writeBuffer(BluetoothSocket _socket, byte[] bytes, int offset, int length) throws IOException
    {
    	Log.i(LOGTAG, "Start writing...");
    	try
    	{
	    	// Any failure, including a missing or closed socket, is rethrown as IOException, so
	    	// callers handle only that type.
	    	if (_socket != null && _socket.isConnected())
	    	{
				OutputStream os = _socket.getOutputStream();
				
				if (os != null)
				{
					os.write(bytes, offset, length);
	
					Log.i(LOGTAG, "Chars written: " + new String(bytes, offset, length));
				}
				else
				{
					Log.e(LOGTAG, "writeBuffer Error: Outputstream is null.");
				}
	    	}
	    	else
	    	{
	    		Log.e(LOGTAG, "writeBuffer Error: Could not write to buffer because socket is null or not connected.");
	    		throw new IOException("Socket is null or not connected.");
	    	}
    	}
    	catch (Exception ex)
    	{
    		Log.e(LOGTAG, "writeBuffer Exception: " + ex.getLocalizedMessage());
    		throw new IOException(ex.getLocalizedMessage());
    	}
    }
    private int calcDelay(int numOfbytesSent)
    {
    	int msofDelay = 50;
    	int baudrate = 1200;
    	// baudrate / 8 is integer division, giving 150 bytes per second.
    	double bytesPerSecond = baudrate / 8;
    	double sendDuration = numOfbytesSent / bytesPerSecond;
    	// Example: 30 bytes take 30 / 150 = 0.2 s, so the delay is 50 + 200 = 250 ms.
    	msofDelay = msofDelay + (int)(sendDuration * 1000);
    	Log.i(LOGTAG, "numOfbytesSent: " + numOfbytesSent + ", calcDelay:" + msofDelay);
    	return msofDelay;
    }
    
    private int read_with_timeout(BluetoothSocket _socket, int[] _c, int ms) 
    { 
    	int readCnt = 0; 
    	// The deadline moves ms past each received byte, so ms bounds the gap between bytes, not
    	// the whole read.
    	long timeout = System.currentTimeMillis() + ms; 
    	int cnt = _c.length; 

    	// Returns when _c is full or no byte has come for ms; it polls available() instead of
    	// blocking in read, so a silent device cannot hang the caller. Stream errors are ignored
    	// and the count read so far is returned.
    	while(cnt != 0 && timeout > System.currentTimeMillis()) 
    	{ 
    		try
    		{
    	    	while(cnt != 0 && _socket.getInputStream().available() > 0 ) 
    	    	{ 
    	    		_c[readCnt] = _socket.getInputStream().read(); 
    				Log.i(LOGTAG, "Char read: " + Integer.toHexString(_c[readCnt]));
    	    		readCnt++; 
    	    		cnt--; 
    	    		timeout = System.currentTimeMillis() + ms; 
    	    	} 
    		}
    		catch (Exception ex)
    		{
    			
    		}

    	} 
    	return readCnt; 
    } 

    /**
     * Requests the version information of the printer and returns it as a Printer object.
     * @return The Printer object with all the acquired information.
     */
    public Printer getPrinterVersion()
    {
    	// Unlike the trip and taximeter queries, this does not claim m_isPrinting.
    	return getPrinterVersion(m_mSocket);
    }
    
    private Printer getPrinterVersion(BluetoothSocket _socket)
	{
    	//flush input buffer
    	int[] buf = new int[2];
		// Reading two bytes with the short timeout takes up to two stale bytes out of the input,
		// so they do not shift the version reply.
		read_with_timeout(_socket, buf, INTER_RX_TIMEOUT);
    	
    	//request printer version
		buf = new int[23];
        try 
        {
			byte[] bytes2 = new byte[]{0x04, 0x10};
			// A failed write is only logged; the read below still runs, and Printer is built from
			// all 23 slots whatever arrived.
			writeBuffer(_socket, bytes2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		read_with_timeout(_socket, buf, INTER_RX_TIMEOUT );
    	
		return new Printer(buf);
	}

    /**
     * Requests the stored trip report data unless a print job is running.
     * @return The TripData object with all the acquired trip information, or null if none could be read.
     */
	public TripData getStoredTripReportData()
	{
		TripData td = null;
		// Returns null without sending anything while the socket is busy.
		if (claimPrinting())
		{
			try {
				turn_off_echo(m_mSocket);
			} catch (IOException e) {
			}
	
			int[] buf = new int[20];
			try {
				byte[] bytes2 = new byte[]{0x04, 0x0C};
				writeBuffer(m_mSocket, bytes2);
				int read = read_with_timeout(m_mSocket, buf, INTER_RX_TIMEOUT);
				// Only a full 20-byte reply is used; it is placed after a two-value 0x04, 0x0B
				// header to form the 22 values TripData is built from.
				if (read == 20)
				{
					int[]retValue = new int[22]; 
					retValue[0] = 0x04; 
					retValue[1] = 0x0B; 
					System.arraycopy(buf, 0, retValue, 2, buf.length); 
					
			    	td = new TripData(retValue);
		        }
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
			m_isPrinting = false;
		}
		
        return td;	}
	
	/**
	 * Requests the current taximeter state unless a print job is running.
	 * @return The Taximeter state.
	 */
	public TaximeterState getTaximeterState(Boolean ignoreStopped)
	{
		TaximeterState taximeterState = TaximeterState.Unknown;
		// Returns Unknown while the socket is busy, on a write error, or when the reply is not
		// exactly one byte.
		if (claimPrinting())
		{
			try {
				turn_off_echo(m_mSocket);
			} catch (IOException e) {
			}
	
			int[] buf = new int[20];
			try {
				//determine taximeter state
				byte[] bytes2 = new byte[]{0x04, 21};
				writeBuffer(m_mSocket, bytes2);
				int read = read_with_timeout(m_mSocket, buf, INTER_RX_TIMEOUT);
				if (read == 1)
				{
					switch (((char)buf[0]))
					{
						case '1':
							taximeterState = TaximeterState.ForHire;
							break;
						case '2':
							taximeterState = TaximeterState.Hired;
							break;
						case '3':
							// With ignoreStopped set, a stopped meter is reported as ForHire.
							if (ignoreStopped)
							{
								taximeterState = TaximeterState.ForHire;
							}
							else
							{
								taximeterState = TaximeterState.Stopped;
							}
							break;
						default:
							taximeterState = TaximeterState.Unknown;
							break;
					}
		        }
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_isPrinting = false;
		}
        return taximeterState;
	}
	
	private boolean enterCommandMode()
	{
		boolean returnValue = false;
    	int[] buf = new int[5];
        try 
        {
        	byte[] bytes = new byte[]{'$', '$', '$'};
			writeBuffer(m_mSocket, bytes);
			int read = read_with_timeout(m_mSocket, buf, 1000);
			// Success needs exactly the five bytes C, M, D, CR, LF, with no gap longer than 1 s.
			if (read == 5 && buf[0] == 'C' && buf[1] == 'M' && buf[2] == 'D' && buf[3] == 13 && buf[4] == 10)
			{
				returnValue = true;
			}
		}
        catch (IOException e)
        {
			e.printStackTrace();
		}		
		
		return returnValue;
	}
	
	private String getFirmwareVersion()
	{
		String fwVersion = "";		
        try 
        {
        	int[]buf = new int[50];
			byte[] bytes = new byte[]{'V', 13};
			writeBuffer(m_mSocket, bytes);
			int read = read_with_timeout(m_mSocket, buf, 2000);
			// Fewer than two bytes count as no answer and give an empty string; otherwise all
			// bytes read form the version text.
			if (read >= 2)
			{
				fwVersion = new String(buf,0,read);
			}
		}
        catch (IOException e)
        {
			e.printStackTrace();
		}	
		
		return fwVersion;
	}
	
	private Boolean hasOldFirmware()
	{
		Boolean hasOldFirmware = false;

		String fwVersion = getFirmwareVersion();
		// The same old-firmware prefix check is repeated inline in setBtPowerSettings and
		// getBtPowerSettings.
		if (fwVersion.startsWith("Ver 4.77 RN-42"))
		{
			hasOldFirmware = true;
		}
		
		return hasOldFirmware;
	}
	
	public boolean setBtPowerSettings(PowerSettings powerSettings)
	{
		boolean returnValue = false;

		// Nothing else is sent unless the module confirms command mode.
		if (enterCommandMode() == true)
		{	
			String cmd;
			byte[] bytes = new byte[]{'S', 'Y', ',', '0', '0', '0', '4', 13};

			String fwVersion = "";
			Boolean hasOldFirmware = false;

			fwVersion = getFirmwareVersion();
			if (fwVersion.startsWith("Ver 4.77 RN-42"))
			{
				hasOldFirmware = true;
			}
			
			// The SY value for each level depends on the firmware check, so the same level maps to
			// a different value on old firmware; any other level gets the Middle choice.
			switch (powerSettings)
			{
			case Low:
				if (hasOldFirmware)
				{
					cmd = "SY,FFF4\r";
				}
				else
				{
					cmd = "SY,FFFC\r";
				}
				break;
			case Middle:
				if (hasOldFirmware)
				{
					cmd = "SY,FFFC\r";
				}
				else
				{
					cmd = "SY,0004\r";
				}
				break;
			case High:
				if (hasOldFirmware)
				{
					cmd = "SY,0004\r";
				}
				else
				{
					cmd = "SY,0010\r";
				}
				break;
			default:
				if (hasOldFirmware)
				{
					cmd = "SY,FFFC\r";
				}
				else
				{
					cmd = "SY,0004\r";
				}
				break;
			}
			
			bytes = cmd.getBytes();
			
	    	int[] buf = new int[5];
	        try 
	        {
				writeBuffer(m_mSocket, bytes);
				int read = read_with_timeout(m_mSocket, buf, 2000);
				// Success needs exactly the five bytes A, O, K, CR, LF.
				if (read == 5 && buf[0] == 'A' && buf[1] == 'O' && buf[2] == 'K' && buf[3] == 13 && buf[4] == 10)
				{
					returnValue = true;
				}
			} 
	        catch (IOException e)
	        {
				e.printStackTrace();
			}
	        
			// The reboot command is sent whenever command mode was entered, whether or not the
			// setting was acknowledged.
			rebootBtModule();
		}
		
		return returnValue;
	}
	
	public PowerSettings getBtPowerSettings()
	{
		PowerSettings pSettings = PowerSettings.Unknown;
		// Returns Unknown when command mode is not confirmed or the reply matches none of the four
		// known values.
		if (enterCommandMode() == true)
		{
			String cmd = "GY\r";

			String fwVersion = "";
			Boolean hasOldFirmware = false;

			fwVersion = getFirmwareVersion();
			if (fwVersion.startsWith("Ver 4.77 RN-42"))
			{
				hasOldFirmware = true;
			}

			byte[] bytes = cmd.getBytes();

			try
			{
				writeBuffer(m_mSocket, bytes);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			int[]buf = new int[6];
			// At most six bytes are read; the last two are dropped before comparing and each byte
			// is masked to 8 bits. Example: six bytes read give a four-character value, three
			// bytes give one character.
			int read = read_with_timeout(m_mSocket, buf, 2000);
			int[] ubuffer = new int[read];
			for (int i = 0; i < read-2; i++)
			{
				ubuffer[i] = (0x00ff & buf[i]);
			}
			String response = read >= 2 ? new String(ubuffer, 0, read - 2).toUpperCase() : "";
			
			// The mapping follows setBtPowerSettings: FFFC is Middle on old firmware and Low
			// otherwise, 4 is High on old firmware and Middle otherwise, and FFF4 is always Low.
			if (response.equals("10"))
			{
				pSettings = PowerSettings.High;
			}
			else if (response.equals("FFFC"))
			{
				if (hasOldFirmware)
				{
					pSettings = PowerSettings.Middle;
				}
				else
				{
					pSettings = PowerSettings.Low;
				}
			}
			else if (response.equals("FFF4"))
			{
				pSettings = PowerSettings.Low;
			}
			else if (response.equals("4"))
			{
				if (hasOldFirmware)
				{
					pSettings = PowerSettings.High;
				}
				else
				{
					pSettings = PowerSettings.Middle;
				}
			}
			// Command mode is left here, while setBtPowerSettings ends with a module reboot
			// instead.
			exitCommandMode();
		}
		return pSettings;
	}
	
	public void rebootBtModule()
	{
		// Sent as text while in command mode; no reply is read.
		String cmd = "R,1\r";
		byte[] bytes = cmd.getBytes();

		try {
			writeBuffer(m_mSocket, bytes);
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		Log.i("Bluetooth", "try to reboot tpd bluetooth module");
	}	
	
	private boolean exitCommandMode()
	{
		boolean returnValue = false;
    	int[] buf = new int[5];
        try 
        {
        	byte[] bytes = new byte[]{'-', '-', '-', 13};
			writeBuffer(m_mSocket, bytes);
			int read = read_with_timeout(m_mSocket, buf, 1000);
			// Success needs exactly the five bytes E, N, D, CR, LF.
			if (read == 5 &&  buf[0] == 'E' && buf[1] == 'N' && buf[2] == 'D' && buf[3] == 13 && buf[4] == 10)
			{
				returnValue = true;
			}
		}
        catch (IOException e)
        {
			e.printStackTrace();
		}		
		
		return returnValue;
	}
	
	// Sends the character until the printer no longer answers; an XOFF answer waits for XON first.
	private boolean acquire_printer(BluetoothSocket _socket, int c) 
	{ 
		int again = 1;
		int[] rx = new int[1];
		
	    Log.i("acquire", "try to acquire printer\n"); 
		// Each pass writes c again. No reply within INTER_RX_TIMEOUT ends the loop with success; a
		// single byte other than XOFF just leads to a resend.
		while (again == 1) 
		{ 
			try {
				byte[] bytes = new byte[]{(byte) c};
				writeBuffer(_socket, bytes);

				int cnt = read_with_timeout(_socket, rx, INTER_RX_TIMEOUT);
				switch(cnt) 
				{ 
					case 0: 
						again = 0;
						break; 
					case 1: 
						if (rx[0] == XOFF) 
						{ 
							Log.i("acquire", "acquire_printer XOFF received\n");
	
							// Waits at most XON_TIMEOUT ms for XON, sleeping 100 ms plus each
							// read's own timeout between checks; c is then sent again whether or
							// not XON came.
							long timeout_xon = System.currentTimeMillis() + XON_TIMEOUT; 
			    	        while(read_till_xon(_socket) == 0 && timeout_xon > System.currentTimeMillis())
			    	        {
	                            try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
			    	        }
						} 
						break;
					default:
						Log.e(LOGTAG, "printer acquired bytes read:" + cnt + "; " + new String(rx, 0, cnt)); 
						break;
				}
			} catch (IOException e) {
				// Only a write failure returns false.
				return false; 
			} 
		} 
		 
	    Log.i("acquire", "printer acquired\n"); 
	    return true; 
	}
	
	private void turn_off_echo(BluetoothSocket _socket) throws IOException
	{
		if (m_isEchoTurnedOff == false)
		{
	    	Log.i("acquire", "echo received, turning echo mode off!\n"); 
	    	
	    	// The two reply bytes are read and dropped so they do not reach the next reader.
	    	writeBuffer(_socket, new byte[]{0x04, 0x1a});
	    	int[] buf = new int[2];
	        read_with_timeout(_socket, buf, INTER_RX_TIMEOUT ); 
	        m_isEchoTurnedOff = true;
		}
	}
	
	private int read_till_xon(BluetoothSocket _socket)
	{
		int[] rx = new int[1];
		int call_cnt = 0;
		Log.i("XON_READ", "read till xon while (called " + call_cnt++ + " times)");
		// Reads a single byte; a timeout leaves rx[0] at 0, which is not XON, so 0 is returned.
		read_with_timeout(_socket, rx, INTER_RX_TIMEOUT); 
		if (rx[0] == XON) 
		{ 
			Log.i("XON_READ", "read_till_xon while read 0x%x (%c) cnt=%d\n");
			return 1;
		}
		return 0;
	}
	
	private int getAvailBufferSize(BluetoothSocket _socket)
	{
		int buffSize = 30;
		int[] buf = new int[1];
		try 
		{
			// A failed write is only logged, and the read below still runs.
			writeBuffer(_socket, new byte[]{0x04, 0x14});
		}
		catch (IOException e1)
		{ 
			Log.e("getAvailBufferSize", "IOException");
			e1.printStackTrace();
		}
	
		// The single reply byte is the free space in bytes; without a reply, 28 is assumed so a
		// job keeps sending.
		if (1 == read_with_timeout(_socket, buf, INTER_RX_TIMEOUT))
		{
			buffSize = buf[0];
		}
		else
		{
			buffSize = 28;
		}
		
		return buffSize;
	}
	
	private int checkOutOffPaper(BluetoothSocket _socket)
	{
		int[] c = new int[2];
	
		try {
			writeBuffer(_socket, new byte[]{0x06});
		} catch (IOException e) {
			return -1;
		}
		int l = read_with_timeout(_socket, c, INTER_RX_TIMEOUT ); 
		// No reply is taken as status 0xf0, which lacks bit 0x08 and so counts as paper present;
		// with two bytes the second one is the status.
		switch (l)
		{
		case 0:
			c[0] = 0xf0;
			break;
		case 1:
			break;
		case 2:
			c[0] = c[1];
			break;
		}

		// Returns 0 for paper out, after sending the 0x03 clear command, and 1 otherwise; -1 comes
		// only from a failed status write.
		if ((c[0] & 0x08) > 0) {
			Log.e("papercheck", "printer out of paper");
			clear_rx_buff(_socket);
			return 0;
		}
		
		return 1;
	}
	
	private boolean clear_rx_buff(BluetoothSocket _socket) 
	{ 
		try {
			// Sends 0x03 without reading a reply; returns false only if the write fails.
			writeBuffer(_socket, new byte[]{0x03});
		} catch (IOException e) {
			return false; 
		}
		return true; 
	}
	
	private int wait_for_rxbuf_empty(BluetoothSocket _socket) 
	{ 
		int[] c = new int[2];
		
		// Polls the 0x06 status every 100 ms until bit 0x02 is set. Bit 0x08 ends the wait with 0,
		// and a failed write returns -1. No reply counts as 0xf0, which has neither bit set, so
		// polling goes on, until no reply has come for XON_TIMEOUT ms: that also returns -1.
		long timeout = System.currentTimeMillis() + XON_TIMEOUT;
		do 
		{ 
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			} 
			
			c[0] = 0x06; 
			try {
				writeBuffer(_socket, new byte[]{0x06});
			} catch (IOException e) {
				return -1;
			}
			int l = read_with_timeout(_socket, c, INTER_RX_TIMEOUT );
			switch (l)
			{
			case 0:
				if (timeout < System.currentTimeMillis())
					return -1;
				c[0] = 0xf0;
				break;
			// With two bytes the second is the status; any reply restarts the XON_TIMEOUT window.
			case 2:
				c[0] = c[1];
				// fall through
			case 1:
				timeout = System.currentTimeMillis() + XON_TIMEOUT;
				Log.e("rxbuff", "received status" + c[0]); 
						
				if ((c[0] & 0x08) > 0) {
					Log.e("rxbuff", "printer out of paper"); 
					clear_rx_buff(_socket);
					return 0; 
				}
				break;
			}
		} while (((c[0] & 0x02)) == 0);
		 
		Log.i("rxbuff", "printer DONE\n"); 
		return 1; 
	}

}
