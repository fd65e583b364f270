/*
 * Measures download speed by reading the file at BeanVersionApp.getTestVelocidad() on a worker
 * thread and showing the results on screen. The start button disables itself and starts mWorker.
 * The worker reports the connection time, then every 300 ms a speed for the bytes read since the
 * last report together with the percent done, and at the end the total bytes and the average
 * speed. Each report reaches mHandler as a Message whose what selects the views to update;
 * fileSize is written by the worker and read by the handler. The completion message or
 * restoreStartState enables the button again, and a final rate below 176 kilobits is labelled
 * EDGE, otherwise 3G.
 */
package info.jalvorix.taxi.ui.util.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import info.jalvorix.taxi.R;
import info.jalvorix.taxi.persist.BeanVersionApp;
import info.jalvorix.taxi.ui.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;

public class SpeedTestLauncher extends BaseActivity {
    private  static final String TAG = SpeedTestLauncher.class.getSimpleName();

    /**
     * Bytes to kilobits as 8/1024: 1024 bytes gives 8 kilobits.
     */
    private static final double BYTE_TO_KILOBIT = 0.0078125;
    /**
     * Equals 1/1024, so 2048 kilobits give 2 megabits.
     */
    private static final double KILOBIT_TO_MEGABIT = 0.0009765625;
    /**
     * Kilobits-per-second rate below which networkType returns 0, shown as EDGE.
     */
    private static final double EDGE_THRESHOLD = 176.0;
    /**
     * Minimum milliseconds between progress messages from the worker.
     */
    private static final int UPDATE_THRESHOLD = 300;
    private final int MSG_UPDATE_STATUS = 0;
    private final int MSG_UPDATE_CONNECTION_TIME = 1;
    private final int MSG_COMPLETE_STATUS = 2;

    private Button mBtnStart;
    private TextView mTxtSpeed;
    private TextView mTxtConnectionSpeed;
    private TextView mTxtProgress;
    private TextView mTxtNetwork;
    private DecimalFormat mDecimalFormater;

    /**
     * Content length set by the worker's connection; it is -1 when the server sends none, and the
     * handler then hides the progress text.
     */
    private int fileSize;

    /**
     * Holds one rate in three units; the handler reads only kilobits.
     */
    public static class SpeedInfo {
        private double kilobits = 0;
        private double megabits = 0;
        private double downspeed = 0;

        public double getKilobits() {
            return kilobits;
        }

        public void setKilobits(double kilobits) {
            this.kilobits = kilobits;
        }

        public double getMegabits() {
            return megabits;
        }

        public void setMegabits(double megabits) {
            this.megabits = megabits;
        }

        public double getDownspeed() {
            return downspeed;
        }

        public void setDownspeed(double downspeed) {
            this.downspeed = downspeed;
        }
    }

    private final Handler mHandler = new Handler(Looper.myLooper()) {

        @Override
        public void handleMessage(final Message msg) {
            // Runs on the looper of the thread that built the activity, so the worker's messages
            // update views safely; the progress text is hidden whenever the size is unknown.
            mTxtProgress.setVisibility(fileSize == -1 ? View.INVISIBLE : View.VISIBLE);
            switch (msg.what) {
                case MSG_COMPLETE_STATUS:
                    SpeedInfo infos_c = (SpeedInfo) msg.obj;
                    // In this message arg1 carries the total bytes, while in the update message it
                    // is a percentage.
                    mTxtSpeed.setText(String.format(getResources().getString(R.string.update_downloaded_complete), msg.arg1,  infos_c.kilobits));
                    mTxtProgress.setText(String.format(getResources().getString(R.string.update_downloaded), msg.arg1, fileSize));

                    int networkType = networkType(infos_c.kilobits);
                    if (networkType == 1)
                       mTxtNetwork.setText(R.string.network_3g);
                    else
                        mTxtNetwork.setText(R.string.network_edge);
                    mBtnStart.setEnabled(true);
                    setProgressBarVisibility(false);
                    break;
                case MSG_UPDATE_STATUS:
                    SpeedInfo infos_u = (SpeedInfo) msg.obj;

                    mTxtSpeed.setText(String.format(getResources().getString(R.string.update_speed), mDecimalFormater.format(infos_u.kilobits)));

                    // arg1 is a percent from 0 to 100, and the window progress bar spans 0 to
                    // 10000, so 50 percent sets 5000.
                    setProgress(msg.arg1 * 100);
                    mTxtProgress.setText(String.format(getResources().getString(R.string.update_downloaded), msg.arg2, fileSize));
                    break;

                case MSG_UPDATE_CONNECTION_TIME:
                    mTxtConnectionSpeed.setText(String.format(getResources().getString(R.string.update_connectionspeed), msg.arg1));
                    break;

                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Interim speeds show at most two decimals, so 12.3456 appears as 12.35.
        mDecimalFormater = new DecimalFormat("##.##");

        // requestWindowFeature must be called before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_PROGRESS);

        setContentView(R.layout.speed_test);

        bindListeners();

        getActivityController().configureCabeceraPie(this);
    }

    private void bindListeners() {
        mBtnStart = (Button) findViewById(R.id.btnStart);
        mTxtSpeed = (TextView) findViewById(R.id.speed);
        mTxtConnectionSpeed = (TextView) findViewById(R.id.connectionspeeed);
        mTxtProgress = (TextView) findViewById(R.id.progress);
        mTxtNetwork = (TextView) findViewById(R.id.networktype);

        mBtnStart.setOnClickListener(new View.OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(final View view) {
                setProgressBarVisibility(true);
                mTxtSpeed.setText(getString(R.string.test_started));
                mBtnStart.setEnabled(false);
                mTxtNetwork.setText(R.string.network_detecting);

                // The download runs off the UI thread; the disabled button prevents a second run
                // until the handler or restoreStartState enables it again.
                new Thread(mWorker).start();
            }
        });
    }

    private int networkType(final double kbps) {

        // With a threshold of 176, 150 kbit/s gives 0 and 200 kbit/s gives 1.
        if (kbps < EDGE_THRESHOLD) {
            return 0; //EDGE
        }
        return 1;
    }

    private SpeedInfo calculate(final long downloadTime, final long bytesIn) {
        SpeedInfo info = new SpeedInfo();

        // Multiplying before dividing keeps integer precision: 6000 bytes in 300 ms gives 20000
        // bytes/s, which becomes 156.25 kilobits and about 0.15 megabits. downloadTime must be
        // non-zero, and both callers guarantee that.
        long bytespersecond = (bytesIn * 1000) / downloadTime;
        double kilobits = bytespersecond * BYTE_TO_KILOBIT;
        double megabits = kilobits * KILOBIT_TO_MEGABIT;

        info.setDownspeed(bytespersecond);
        info.setKilobits(kilobits);
        info.setMegabits(megabits);

        return info;
    }


    private void restoreStartState() {
        // Posted to the handler because the worker calls this from its own thread, and views may
        // only be changed on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBtnStart.setEnabled(true);
                setProgressBarVisibility(false);
            }
        });
    }

    private final Runnable mWorker = new Runnable() {

        @Override
        public void run() {


            InputStream stream = null;
            try {
                int currentByte = 0;
                int bytesIn = 0;
                final String downloadFileUrl = BeanVersionApp.getTestVelocidad();
                final URL url = new URL(downloadFileUrl);
                long startCon = System.currentTimeMillis();
                // Open a connection to that URL.
                final URLConnection con = url.openConnection();
                con.setUseCaches(false);
                // getContentLength connects if needed, so the latency measured next spans the
                // request up to the response headers.
                fileSize = con.getContentLength();
                long connectionLatency = System.currentTimeMillis() - startCon;
                // Define InputStreams to read from the URLConnection.
                stream = con.getInputStream();
                Message msgUpdateConnection = Message.obtain(mHandler, MSG_UPDATE_CONNECTION_TIME);
                msgUpdateConnection.arg1 = (int) connectionLatency;
                mHandler.sendMessage(msgUpdateConnection);

                // read from URLConnection; 300ms update cycle
                // downloading data until the end of the stream.

                final long start = System.currentTimeMillis();
                long updateStart = System.currentTimeMillis();
                long updateDelta = 0;
                int bytesInThreshold = 0;

                // Reads one byte per call until the end of the stream.
                while ((currentByte = stream.read()) != -1) {
                    bytesIn++;
                    bytesInThreshold++;

                    // A report fires on the first byte read after at least 300 ms since the
                    // previous report, and its rate uses only the bytes counted since then.
                    if (updateDelta >= UPDATE_THRESHOLD) {

                        // With a fileSize of 200000 and 50000 bytes read, this gives 25.
                        final int progress = (int) ((bytesIn / (double) fileSize) * 100);

                        final Message msg = Message.obtain(mHandler, MSG_UPDATE_STATUS, calculate(updateDelta, bytesInThreshold));
                        msg.arg1 = progress;
                        msg.arg2 = bytesIn;
                        mHandler.sendMessage(msg);
                        // Resetting both the start time and the byte count makes the next report
                        // measure a fresh window.
                        updateStart = System.currentTimeMillis();
                        bytesInThreshold = 0;
                    }
                    updateDelta = System.currentTimeMillis() - updateStart;
                    Log.i(TAG, "Current Byte : " + currentByte);

                }

                // The time for the average covers only the read loop, not the connection.
                long downloadTime = (System.currentTimeMillis() - start);
                // prevent div by zero
                if (downloadTime == 0) {
                    downloadTime = 1;
                }

                final Message msg = Message.obtain(mHandler, MSG_COMPLETE_STATUS, calculate(downloadTime, bytesIn));
                msg.arg1 = bytesIn;

                mHandler.sendMessage(msg);

            } catch (final MalformedURLException e3) {

                // Failures are logged and no completion message is sent; the start button is
                // enabled again.
                restoreStartState();
                Log.e(TAG, e3.getMessage());

            } catch (final IOException e3) {

                restoreStartState();
                Log.e(TAG, e3.getMessage());

            } finally {
                try {
                    // stream is still null if the failure came before getInputStream, and then
                    // close is skipped.
                    if (stream != null) {
                        stream.close();
                    }
                } catch (final IOException e2) {

                }
            }


        }
    };

    /**
     * Left empty; the start button uses the listener set in bindListeners.
     */
    @Override
    public void onClick(View v) {}

}
