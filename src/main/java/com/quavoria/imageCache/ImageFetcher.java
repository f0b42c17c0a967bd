package com.quavoria.imageCache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ImageFetcher extends ImageResizer {
    private static final String TAG = "ImageFetcher";
    /**
     * 8 KB buffer for the network stream; the in-memory copy of the body starts at twice this (16
     * KB) and grows as needed.
     */
    private static final int IO_BUFFER_SIZE = 1024 * 8;
    private Context mContext;
    private final Object nProcessesLocker = new Object();

    public ImageFetcher(Context context, int imageWidth) {
        super(context, imageWidth);
        init(context);
    }

    public ImageFetcher(Context context, int imageWidth, int imageHeight) {
        super(context, imageWidth, imageHeight);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        checkConnection(context);
    }

    /**
     * Only writes an error log when there is no active network; it neither throws nor stops the
     * object from being built.
     */
    private void checkConnection(Context context) {
        final ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Log.e("ImageFetcher", "checkConnection - no connection found");
        }
    }

    /**
     * Tries the content resolver first; a null result leads either to a local-file decode or to an
     * HTTP download.
     */
    public Bitmap processBitmap(String data) {
    	Bitmap bitmap = downloadBitmapFromContent(data);

        if (bitmap == null) {
        	// A non-http string returns from inside the try even when decodeFile gives null, so it
        	// never reaches the download below.
        	if(!data.startsWith("http")) {
        		try {
        			bitmap = BitmapFactory.decodeFile(data.startsWith("file:") ? Uri.parse(data).getPath() : data);
			         return bitmap;
        		}
        		catch(Exception e) {
        			
        		}
        	}
        	
            final String imageKey = data;
            
            // Sets the keep-alive property before the connection is opened, so the setting already
            // applies to it.
            disableConnectionReuseIfNecessary();
    		URLConnection urlConnection = null;
    		BufferedInputStream istream = null;
    		ByteArrayOutputStream ostream = null;
	    		    		
	    		try {
	    			final URL url = new URL(imageKey);
	    			urlConnection = url.openConnection();
	    			// 5000 ms applies only to connecting; no read timeout is set here.
	    			urlConnection.setConnectTimeout(5000);
	    			istream = new BufferedInputStream(urlConnection.getInputStream(),IO_BUFFER_SIZE);
	    			
		    		// The whole body is read one byte at a time into memory before decoding
		    		// starts.
		    		int b;
		    	    ostream = new ByteArrayOutputStream(IO_BUFFER_SIZE * 2);
		    	    
		    	    // Read stream until EOF
		    	    while( (b = istream.read()) != -1 ) {
		    	    	ostream.write(b);
		    	    }
		    	    
		    	    // Create byte stream from output stream
		    	    final ByteArrayInputStream fistream = new ByteArrayInputStream(ostream.toByteArray());
		    	    
		    	    // Create buffer from byte stream
		    	    istream = new BufferedInputStream(fistream);
		    	    
		    	    // Decode mImageWidth x mImageHeight Bitmap from stream
		    		bitmap = decodeSampledBitmapFromStream(istream, mImageWidth, mImageHeight);
	    		} catch (final IOException e) {
	    			// On a failed connect or read the error is logged and bitmap stays null, which
	    			// is returned.
	    			Log.e("ImageFetcher", "Error in downloadBitmap - " + e);
	    		} finally {
					if (urlConnection != null) {
						try {
							// The cast throws for non-HTTP connections and that exception is
							// ignored, so only HTTP connections are disconnected.
							final HttpURLConnection httpConn = (HttpURLConnection) urlConnection;
							httpConn.disconnect();
						} catch(final ClassCastException e) {}
					}
					// Close failures are ignored so that one failing close does not skip the next.
					try {
						if (istream != null) {
							istream.close();
						}
					} catch (final Exception e) {}
					try {
						if (ostream != null) {
							ostream.close();
						}
					} catch (final Exception e) {}
				}
    		
        }
        return bitmap;
    }

    /**
     * Base-class hook: any object is turned into a string first; null becomes "null", which fails
     * the file decode and gives null.
     */
    @Override
    protected Bitmap processBitmap(Object data) {
        return processBitmap(String.valueOf(data));
    }

    private Bitmap downloadBitmapFromContent(String url) {
        Bitmap bitmap = null;

        if (url != null && url.startsWith("content://")) {
            try {
            	InputStream inputStream = mContext.getContentResolver().openInputStream(Uri.parse(url));
                // Exceptions such as a missing provider or file yield null.
                bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {

            }
        }

        return bitmap;
    }
    

    /**
     * Sets a process-wide system property, and only below API level 8 (Froyo), so every later HTTP
     * connection in the process is affected.
     */
    public static void disableConnectionReuseIfNecessary() {
        // Disable HTTP keep-alive before Froyo
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }
}
