package com.velvotro.android.phoenix.utility;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages low-level file I/O operations.
 *  
 * 
 */
public class PMFileIO {
	
	// Singleton instance
	private static PMFileIO _instance = null;
	
	// Members
	private Context _context = null;
	
	/*
	 * Private constructor to support singleton behavior
	 */
	private PMFileIO(Context context) {
		_context = context;
	}
	
	/**
	 * Create and return singleton instance
	 * @param context
	 * @return instance
	 */
	public static PMFileIO getInstance(Context context) {
		// Only the first context is kept; later calls ignore their argument.
		if (_instance == null) {
			_instance = new PMFileIO(context);
		}
		return _instance;
	}
	
	/**
	 * Retrieve byte stream for a file stored locally on the device
	 * @param fileName
	 * @return byteStream, or null if the file could not be read
	 */
	public byte[] getFile(String fileName) {
		BufferedInputStream in = null;
		ByteArrayOutputStream baos;
		// Read buffer for InputStream
		byte[] buffer = new byte[PMConstants.sizes.ONE_K];
		byte[] byteResponse = null;
		try {
			FileInputStream fIn = _context.openFileInput(fileName);
			in = new BufferedInputStream(fIn, PMConstants.sizes.EIGHT_K);
			baos = new ByteArrayOutputStream(PMConstants.sizes.EIGHT_K);
			int read;
			while ((read = in.read(buffer)) != -1) {
				baos.write(buffer, 0, read);	
			}
			byteResponse = baos.toByteArray();
		}
		catch (FileNotFoundException e) {
				e.printStackTrace();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			// Closing the buffered stream also closes the file stream it wraps.
			closeStream(in);
		}
		return byteResponse;
	}

	/*
	 * Close the input stream
	 */
	private void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            }
            catch (Exception e) {
                // Close errors are logged and ignored, so data already read is still returned.
                PMLog.e("PMFileIO/closeStream: Failed to close stream", e);
            }
        }
    }
		

}
