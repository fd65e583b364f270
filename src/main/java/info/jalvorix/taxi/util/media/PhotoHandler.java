/*
 * Receives JPEG bytes from a camera capture and saves them off the main thread into an app_taxi
 * folder under the public Pictures directory. Each file is named after the current millisecond
 * time. onPictureTaken hands the bytes to an AsyncTask. When raw is set, the bytes are decoded to
 * a Bitmap and re-encoded as JPEG at quality 100; otherwise they are written unchanged. Either way
 * the saved path goes into fileName and is passed to sendMail.
 */
package info.jalvorix.taxi.util.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;

import info.jalvorix.taxi.util.error.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoHandler implements Camera.PictureCallback {
        
    private String body;
    private String fileName;
    private String from;
    private String subject;
    /**
     * Fixed at construction; chooses the decode-and-recompress path over writing the bytes
     * directly.
     */
    private boolean raw;

    
    public PhotoHandler(boolean raw) {
       this.raw = raw;
    }
    
    public void setBody(String body)
    {
		this.body = body;
    }
    
    public void setSubject(String subject)
    {
    	this.subject = subject;
    }
    
    public void setFrom(String from)
    {
    	this.from = from;
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

    	// execute runs doInBackground on a worker thread, so the camera callback returns without
    	// waiting for file I/O.
    	new SavePhotoTask().execute(data);
        
    }
    
    private File getDir()
    {
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return new File(sdDir, "app_taxi");
    }
    
    private String getFieldName()
    {
        // The folder path is joined with the current millisecond count and ".jpg". Two captures in
        // the same millisecond would get the same name.
        return String.format(getDir()+File.separator+"%d.jpg", System.currentTimeMillis());
 	   	
    }
    
    private void sendMail(File file)
    {
    }
    
    
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {
        	// Only the first array element is used. A null capture is logged and nothing is
        	// written.
        	if (jpeg[0] == null)
        	{
        		Log.e("PH","onPictureTaken - No hay foto");
        	}
        	else
        	{
        		if (raw)
        		{ 
        			Bitmap bmp=BitmapFactory.decodeByteArray(jpeg[0], 0, (jpeg[0]).length); 
        			File file = new File(getFieldName());
        			try {
        			  // The folder is created on demand first, because createNewFile and
        			  // FileOutputStream fail when the parent directory is missing.
        			  if (!getDir().exists()){
        			      getDir().mkdirs();
        			  }
        			  file.createNewFile();
        			  FileOutputStream ostream = new FileOutputStream(file);
        			  try {
        			    bmp.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
        			    ostream.flush();
        			  } finally {
        			    ostream.close();
        			  }
        			  fileName = file.getAbsolutePath().toString();
        			  sendMail(new File(fileName));
        			}
        			catch (Exception e) {
        			  e.printStackTrace();
        			}
        		}
        		else
        		{

        		    try {
        		        if (!getDir().exists()){
        		            getDir().mkdirs();
        		        }
        		        // fileName is assigned before the stream opens. Since sendMail sits
        		        // outside the try, it is reached with this path even if writing failed.
        		        fileName = getFieldName();
        		        FileOutputStream fos = new FileOutputStream(fileName);
        		        try {
        		            fos.write(jpeg[0]);
        		        } finally {
        		            fos.close();
        		        }
        		    } catch (FileNotFoundException e) {
        		    	e.printStackTrace();
        		    } catch (IOException e) {
        		    	e.printStackTrace();
        		    }
        		    sendMail(new File(fileName));
        		}
        		
        	}
            // The task returns no result; the saved path is kept only in fileName.
            return(null);
        }
    }
         
}
