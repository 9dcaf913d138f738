/*
 * Static helpers for folders, text files and byte sizes. The path and text helpers catch their own
 * exceptions and report failure as false or as the string "error" instead of throwing.
 * getAppDirectory and getOrCreateDirectory create folders and return their absolute paths.
 * writeFile, appendLine and readFile work with "\n" line breaks, deleteRecursively removes a file
 * or folder tree, and formatSize renders byte counts for the download dialog.
 */
package com.telmeria.app.config;

import android.content.Context;
import android.os.Environment;

import com.telmeria.app.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	
	public static String getAppDirectory(Context context){
		String appDirectory = "error";
		try {
			File sd = Environment.getExternalStorageDirectory();
			if(sd.isDirectory()){
				// The folder is named after the app_name string. If mkdirs fails, creating
				// .nomedia throws and the result becomes "error".
				File appDir = new File(sd.getAbsolutePath() + "/" + context.getString(R.string.app_name));
				if (!appDir.isDirectory()) {
					appDir.mkdirs();
				}
				// An empty .nomedia file tells the media scanner to skip this folder.
				File noMediaFile = new File(appDir.getAbsolutePath() + "/.nomedia");
				if(!noMediaFile.exists()){
					noMediaFile.createNewFile();
				}
				appDirectory = appDir.getAbsolutePath();
			} else {
				appDirectory = "error";
			}
		} catch(Exception e) {
			appDirectory = "error";
		}
		return appDirectory;
	}
	
	public static String getOrCreateDirectory(String basePath, String directoryName){
		String directory = "error";
		try {
			File newDir = new File(basePath + "/" + directoryName);
			if(!newDir.isDirectory()){
				newDir.mkdirs();
			}
			directory = newDir.getAbsolutePath();
		} catch(Exception e){
			directory = "error";
		}
		return directory;
	}
	
	public static boolean writeFile(String filePath, String content){
		boolean success = false;
		try {
			File file = new File(filePath);
			if(!file.exists()){
				file.createNewFile();
			}
			// false means truncate, so any old content is replaced. A null content throws and
			// yields false.
			FileWriter writer = new FileWriter(file, false);
			BufferedWriter bufferedWriter = new BufferedWriter(writer);
			try {
				bufferedWriter.write(content);
			} finally {
				bufferedWriter.close();
			}
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	public static boolean appendLine(String filePath, String line){
		boolean success = false;
		try {
			File file = new File(filePath);
			if(file.exists()){
				List<String> lines = new ArrayList<String>();
				String fileLine;
				FileReader fileReader = new FileReader(file);
				BufferedReader bufferedReader = new BufferedReader(fileReader);
				// Existing lines are read back and rewritten, each ending in "\n". So "a\r\nb"
				// with line "c" becomes "a\nb\nc\n".
				while ((fileLine = bufferedReader.readLine()) != null) {
					lines.add(fileLine);
				}
				bufferedReader.close();
				fileReader.close();
				
				FileOutputStream fos = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				
				int linesSize = lines.size();
				for (int counter = 0; counter < linesSize; counter++){
					osw.append(lines.get(counter)+"\n");
				}
				
				osw.append(line+"\n");
				osw.close();
				fos.close();
			} else {
				file.createNewFile();
				FileOutputStream fos = new FileOutputStream(file);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.append(line+"\n");
				osw.close();
				fos.close();
			}
			success = true;
		} catch (Exception e) {
			success = false;
		}
		return success;
	}
	
	public static String readFile(String filePath){
		String fileContent = "error";
		try {
			StringBuilder combinedString = new StringBuilder();
			FileReader fileReader = new FileReader(filePath);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String fileLine;
			try {
				while ((fileLine = bufferedReader.readLine()) != null) {
					combinedString.append(fileLine).append("\n");
				}
			} finally {
				bufferedReader.close();
			}
			// trim removes the final newline along with any leading or trailing whitespace in the
			// file.
			fileContent = combinedString.toString().trim();
		} catch (Exception e) {
			fileContent = "error";
		}
		return fileContent;
	}
	
	public static boolean deleteRecursively(String filePath) {
	    File file = new File(filePath);
	    if (file.exists()){
	        File[] files = file.listFiles();
	        // listFiles is null for a plain file, which is then deleted directly.
	        if(files == null){
	            return file.delete();
	        }
	        for (int index = 0; index < files.length; index++) {
	            if(files[index].isDirectory()) {
	            	deleteRecursively(files[index].getAbsolutePath());
	            } else {
	                files[index].delete();
	            }
	        }
	    }
	    // Deletes the now-emptied folder. A path that did not exist returns false.
	    return(file.delete());
	}
	
	public static String formatSize(long size) {
	    // Zero and negative sizes print "0" with no unit, which also keeps log10 away from
	    // non-positive input.
	    if(size <= 0) {
	    	return "0";
	    }
	    final String[] units = new String[] {"B", "KB", "MB", "GB", "TB", "PB", "EB"};
	    // Takes the floor of log base 1024. For 1536 this is about 1.058, so group 1; 1536/1024 =
	    // 1.5 gives "1.5 KB". Long.MAX_VALUE reaches group 6, the last unit.
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

}
