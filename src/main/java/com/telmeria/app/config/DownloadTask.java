/*
 * Downloads the file at the URL given as the first execute argument into the public Downloads
 * folder, showing a cancellable progress dialog and holding a partial wake lock while it runs.
 * onPreExecute acquires the lock and shows the dialog on the UI thread, and doInBackground streams
 * the response to disk on a worker thread. onProgressUpdate redraws the bar from the progress
 * array, which the worker fills just before each publish. onPostExecute, or onCancelled after a
 * cancel, releases the lock. A null result means there is no error text; any other result is
 * appended to the aborted message.
 */
package com.telmeria.app.config;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.widget.Toast;

import com.telmeria.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadTask extends AsyncTask<String, Integer, String> {
	
	private ProgressDialog progressDialog;
    private Context context;
    private PowerManager.WakeLock wakeLock;
    /**
     * Holds the bytes received so far and the total length. The worker writes both just before
     * each publishProgress, and onProgressUpdate reads them on the UI thread.
     */
    private long[] progress = new long[2];
    private String headersJson;
    private String downloadDir;
    /**
     * Set only after the name check passes, so the catch block knows whether a partial file exists
     * to delete.
     */
    private String filePath;
    private String userAgent;
    
	/**
	 * Builds the dialog up front, so onPreExecute only has to show it. It stays indeterminate
	 * until the first progress update with a known size.
	 */
	public DownloadTask(final Context context, String headersJson, String userAgent) {
        this.context = context;
        this.headersJson = headersJson;
        this.userAgent = userAgent;
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.downloadtask_message));
        progressDialog.setIndeterminate(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // The back press and the Cancel button both call cancel(true). This interrupts the
                // worker and makes the read loop stop at its next isCancelled check.
                cancel(true);
                Toast.makeText(context, context.getString(R.string.downloadtask_cancelled), Toast.LENGTH_LONG).show();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.downloadtask_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	cancel(true);
            	Toast.makeText(context, context.getString(R.string.downloadtask_cancelled), Toast.LENGTH_LONG).show();
            }
        });
    }
	
	@Override
    protected String doInBackground(String... params) {
		downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();

		// An empty path ends the task with null, the same result as a finished download.
		if(downloadDir.equals("")){
        	return null;
        }
        
		InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        
        try {
            URL url = new URL(params[0]);
            connection = (HttpURLConnection) url.openConnection();
            if(userAgent != null && !userAgent.equals("")){
            	connection.setRequestProperty("User-Agent", userAgent);
            }
	    	// Headers come from a JSON object mapping names to values. A malformed string is only
	    	// logged, and in this branch the no-cache header is never added.
	    	if(headersJson != null && !headersJson.equals("")){
	    		try {
	    			JSONObject headersJObject = new JSONObject(headersJson);
	    			int headerLength = headersJObject.length();
	    			for(int headerIndex=0;headerIndex < headerLength;headerIndex++){
	    				connection.setRequestProperty(headersJObject.names().getString(headerIndex), headersJObject.get(headersJObject.names().getString(headerIndex)).toString());
	    			}
	    		} catch (JSONException e) {
	                e.printStackTrace();
	            }
	    	} else {
	    		connection.setRequestProperty("Cache-Control", "no-cache");
	    	}
            connection.connect();
            
            // A status other than 200 becomes the result text, such as "404 Not Found".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return connection.getResponseCode() + " " + connection.getResponseMessage();
            }
            
            String fileName = "";
            String contentDisposition = connection.getHeaderField("Content-Disposition");
            // For attachment; filename="a.pdf", the text after the first '=' loses its quotes and
            // surrounding spaces, and File.getName keeps only its last path part, giving "a.pdf".
            if (contentDisposition != null && contentDisposition.indexOf("=") != -1) {
            	fileName = new File(contentDisposition.split("=")[1].replace("\"", "").trim()).getName();
            } else {
            	// The last URL segment is used, with every character outside letters, digits, '.',
            	// '-' and the listed Turkish letters turned into '_'. For example, ".../file
            	// 1.mp4?v=2" becomes "file_1.mp4_v_2".
            	fileName = params[0].substring(params[0].lastIndexOf("/") + 1, params[0].length()).replaceAll("[^a-zA-Z0-9.\\-çÇğĞıİöÖşŞüÜ]", "_");
            }
            
            File targetFile = new File(downloadDir, fileName);
            String baseCanonical = new File(downloadDir).getCanonicalPath();
            // The resolved file must lie strictly inside the download folder. An empty name, as
            // from a URL ending in '/', resolves to the folder itself, which has no trailing
            // separator and is rejected.
            if (!targetFile.getCanonicalPath().startsWith(baseCanonical + File.separator)) {
                return "Invalid file name: " + fileName;
            }
            
            filePath = downloadDir + "/" + fileName;
            
            // This is -1 when no length is sent. In that case nothing is published and the bar
            // stays indeterminate.
            int fileLength = connection.getContentLength();
            long total = 0;
            int count;
            input = connection.getInputStream();
            output = new FileOutputStream(filePath);

            byte data[] = new byte[4096];
            while ((count = input.read(data)) != -1) {
                // Checked after each read of up to 4096 bytes. Because the task is cancelled, it
                // ends in onCancelled rather than onPostExecute, so no success toast appears.
                if (isCancelled()) {
                    input.close();
                    output.close();
                	connection.disconnect();
                	FileUtils.deleteRecursively(filePath);
                	return null;
                }
                
                total += count;
                
                if (fileLength > 0) {
                	progress[0] = total;
                	progress[1] = fileLength;
                	// total is a long, so total * 100 cannot overflow; 2048 bytes of 8192
                	// publishes 25.
                	publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Remove the partial download, if a target file was chosen
            if (filePath != null) {
                FileUtils.deleteRecursively(filePath);
            }
            return e.toString();
        } finally {
            // Runs on every exit, including the early returns.
            try {
                if (input != null)
                    input.close();
                if (output != null)
                    output.close();
            } catch (Exception ignored) { }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }
	
	@Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; onPostExecute, or
        // onCancelled after a cancel, releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.acquire();
        progressDialog.show();
    }
	
	@Override
	protected void onProgressUpdate(Integer... progresses) {
		super.onProgressUpdate(progresses);
		// For example, 1572864 of 6291456 bytes reads "1.5 MB / 6 MB". The first update switches
		// the dialog to a 0–100 bar.
		progressDialog.setMessage(context.getString(R.string.downloadtask_message) + "\n" + FileUtils.formatSize(progress[0]) + " / " + FileUtils.formatSize(progress[1]));
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progresses[0]);
	}
	
	@Override
	protected void onCancelled(String result) {
		// Balances the acquire from onPreExecute on the cancel path, where onPostExecute is not
		// called.
		wakeLock.release();
	}
	
	@Override
    protected void onPostExecute(String result) {
		progressDialog.dismiss();
        wakeLock.release();
        if (result != null){
        	Toast.makeText(context, context.getString(R.string.downloadtask_aborted) + result, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, context.getString(R.string.downloadtask_success), Toast.LENGTH_SHORT).show();
        }
    }
    
}
