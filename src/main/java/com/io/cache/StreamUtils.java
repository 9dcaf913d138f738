/*
 * Copies one stream into another in chunks under an optional progress callback that can cancel,
 * drains a stream to its end, and closes streams without throwing. copyStream consults shouldStop
 * before the first read and after each write, returning false on an early stop and true after a
 * full copy and flush.
 */
package com.io.cache;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {
    
    public static boolean copyStream(InputStream is, OutputStream os, ProgressCallback cb,
                                    int bufferSize) throws IOException {
        // available() only estimates the bytes readable without blocking; 0 or less falls back to
        // 512000 as the total passed to the callback.
        int len = is.available();
        if(len <= 0)
            len = 500 * 1024;
        int progress = 0;
        byte[] buf = new byte[bufferSize];
        
        if(shouldStop(cb, 0, len))
            return false;
        
        while(true) {
            int read = is.read(buf, 0, buf.length);
            if(read == -1)
                break;
            
            os.write(buf, 0, read);
            
            progress += read;
            if(shouldStop(cb, progress, len))
                return false;
        }

        os.flush();
        
        return true;
    }
    
    public interface ProgressCallback {
        public boolean isCancelled(int current, int total);
    }

    // True when copying should stop: the callback reported a cancel before 75% was copied
    private static boolean shouldStop(ProgressCallback cb, int current, int total) {
        if(cb == null)
            return false;
        
        if(!cb.isCancelled(current, total))
            return false;
        
        // Long math avoids int overflow; e.g. 300 of 400 bytes gives 75, which is not below 75, so
        // the cancel is ignored and copying goes on.
        return ((current *100L) / total) < 75;
    }
    
    public static void drain(InputStream is) {
        try {
	        byte[] buf = new byte[32 * 1024];
	        while(true) {
	        	int read = is.read(buf, 0, buf.length);
	            if(read == -1)
	                break;
	        }
        } catch(IOException e) {
        } finally {
            closeQuietly(is);
        }
    }
    
    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch(Exception e) {}
    }
}
