/*
 * Static helpers for the app's storage: they test whether directories can be used or written, name
 * the app and public picture folders, collect secondary storage roots from the environment, split
 * paths, read and write text, copy files, and find a free name for a path that already exists.
 * Text round trips go through writeTextFile and readStream, which canWriteDirectory combines to
 * probe a folder with a real file. getImagePathAt counts image files in a folder by extension,
 * with the set of extensions picked by a build-wide constant.
 */
package com.calletor.gpsmapcamera.util;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.calletor.gpsmapcamera.GpsMapCameraConstants;
import com.calletor.gpsmapcamera.activity.ActivityCodes;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class FileUtils {

	/**
	 * Stricter than isWritableDirectory: the directory must also be readable and not hidden.
	 */
	public static boolean isUsableDirectory(File dir) {
		if(dir == null)
			return false;

		if(dir.isDirectory() == false)
			return false;

		if(dir.canRead() == false)
			return false;

		if(dir.canWrite() == false)
			return false;

		if(dir.isHidden())
			return false;

		return true;
	}

	public static String getAppFolder() {
		return GpsMapCameraConstants.PICTURE_DIRECTORY;
	}

	public static String getAppFolderAlt() {
		return GpsMapCameraConstants.STORAGE_DIRECTORY;
	}

	public static String getDcimDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString();
	}

	public static String getPicturesDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
	}

	/**
	 * Reads colon-separated paths from SECONDARY_STORAGE, keeping writable directories in
	 * first-seen order and dropping case-insensitive repeats; an unset or empty variable gives an
	 * empty list. Example: "/a:/A:/b" with all writable gives [/a, /b].
	 */
	public static ArrayList<String> getSecondaryStorages() {
		ArrayList<String> results = new ArrayList<String>();

		// Check system environment
		String systemValue = System.getenv("SECONDARY_STORAGE");
	    if(TextUtils.isEmpty(systemValue) == false) {
        	String[] paths = systemValue.split(":");
      	
           	for(String directory:paths) {
           		File file = new File(directory);
           		if(!isWritableDirectory(file))
           			continue;

           		// check for duplication
           		boolean isDuplicated = false;
           		for(int i = 0 ; i < results.size() ; i++) {
           			if(directory.compareToIgnoreCase(results.get(i)) == 0) {
           				isDuplicated = true;
           				break;
           			}
           		}
           		if(!isDuplicated)
           			results.add(directory);
           	}
	    }

		return results;
	}
  
	public static boolean isWritableDirectory(File dir) {
		if(dir == null)
			return false;

		if(dir.isDirectory() == false)
			return false;

		if(dir.canWrite() == false)
			return false;

		return true;
	}
	
	public static String getFileName(String path) {
		// With no slash lastIndexOf is -1, so the whole string returns; "/x/y.jpg" gives "y.jpg".
		int slashIdx = path.lastIndexOf("/");
		return path.substring(slashIdx + 1, path.length());
	}
	
	public static String getParentPath(String path) {
		// "/x/y.jpg" gives "/x" and "/y.jpg" gives an empty string; a path without any slash makes
		// substring throw StringIndexOutOfBoundsException.
		int slashIdx = path.lastIndexOf("/");
		return path.substring(0, slashIdx);
	}
	
    static public String readTextFile(String filePath) throws IOException {
	    File file = new File(filePath);
	    
	    FileInputStream in = new FileInputStream(file);
	    String text = readStream(in);
	    in.close();
	    
	    return text;
   }

    public static boolean renameFile(File fromFile, File toFile) {
    	
      // Failure shows only as a false result, as File.renameTo reports it.
      return fromFile.renameTo(toFile);
    }

    // tries to make a unique filename from pathN
    static public String makeUniquePath(String pathN) {
    	
    	String newPath = null;
    	
    	File tempFile = new File(pathN);
      // A path not yet in use is returned unchanged.
      if(tempFile.exists() == false)
    	  return pathN;

      // Two letters are drawn once from the 52-letter set and reused in every candidate; the clamp
      // keeps each index inside the set.
      int rand1 = (int) (new Random().nextDouble() * "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length());
      if(rand1 >= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length())
    	  rand1 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length() - 1;
      int rand2 = (int) (new Random().nextDouble() * "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length());
      if(rand2 >= "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length())
    	  rand2 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length() - 1;
      String strRand1 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(rand1, rand1 + 1);
      String strRand2 = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".substring(rand2, rand2 + 1);
      String strRand = strRand1 + strRand2;
    	
      // Splits at the last dot, so the path needs an extension; without a dot substring(0, -1)
      // throws StringIndexOutOfBoundsException.
      int lastDotIdx = pathN.lastIndexOf(".");
    	String prevPath = pathN.substring(0, lastDotIdx);
    	String extPath = pathN.substring(lastDotIdx + 1, pathN.length());
    	
      int idx = 0;

    	while(idx < 100) {
    		// Example: "/p/img.jpg" with letters q and Z tries "/p/img[dup00qZ].jpg" through
    		// "/p/img[dup99qZ].jpg".
    		newPath = prevPath + "[dup" + String.format(Locale.US, "%02d", idx) + strRand + "]" + "." + extPath;
    		
          tempFile = new File(newPath);
	      if(tempFile.exists() == false)
	    	  return newPath;
	      
	      idx++;
    	}
    	
    	// Null when all 100 candidates already exist.
    	return null;
    }

    /**
     * Copies in 1024-byte chunks and overwrites toFile. If a stream cannot be opened, the
     * exception propagates, with the input stream closed. An exception during copying prints it,
     * closes both streams and returns false.
     */
    public static boolean copyFile(File fromFile, File toFile) throws IOException {
    	// Open input stream
    	InputStream inputStream = new FileInputStream(fromFile);
    	
    	// Open output stream
    	OutputStream outputStream;
    	try {
    		outputStream = new FileOutputStream(toFile);
    	} catch (IOException ex) {
    		inputStream.close();
    		throw ex;
    	}

        try{
    	byte[] buf = new byte[1024];
      int nCnt;
      
      while ((nCnt = inputStream.read(buf)) > 0) {
          outputStream.write(buf, 0, nCnt);
      }

      // Close streams
      inputStream.close();
      outputStream.close();
      
      return true;
		}
		catch(Exception ex) {
			ex.printStackTrace();
			inputStream.close();
			outputStream.close();
			return false;
		}
   }

    static public String readStream(InputStream in) throws IOException {
    	// Decodes with the platform default charset and joins lines with a single newline and none
    	// at the end, so "a\r\nb\n" reads as "a\nb" and an empty stream as an empty string.
    	BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    	
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	int lineNo = 0;
    	
    	while ((line = reader.readLine()) != null) {
     	    if(lineNo == 0)
    	    	sb.append(line);
    	    else {
    	    	sb.append("\n");
    	    	sb.append(line);
    	    }
    	    
    	    lineNo++;
    	}
 	
    	// Closing the reader also closes the stream passed in.
    	reader.close();
    	
    	return sb.toString();
    }
    
    public static void writeTextFile(String filePath, String text) throws IOException {
    	File file = new File(filePath);
    	
    	FileOutputStream out = new FileOutputStream(file);
    	try {
    		// getBytes uses the platform default charset, matching readStream's decoding; an
    		// existing file is overwritten.
    		out.write(text.getBytes());
    	} finally {
    		out.close();
    	}
    }
    
    public static boolean canWriteDirectory(String path) {
	String filePath = null;
	// Picks the first unused probe name from testABCDEF0.txt to testABCDEF99.txt; if all exist,
	// the index-99 name is used.
	for(int i = 0 ; i < 100 ; i++) {
    	filePath = path + "/testABCDEF" + String.valueOf(i) + ".txt";
    	File file = new File(filePath);
    	if(file.exists() == false)
    		break;
	}

	try {
    	writeTextFile(filePath, "0123456789");
    	String readString = readTextFile(filePath);
    	// Success needs the exact text back, and the probe file is deleted before returning true.
    	if("0123456789".equals(readString)) {
    		File file = new File(filePath);
    		file.delete();
    		return true;
    	}
	}
	catch(Exception ex) {
    	ex.printStackTrace();
    	File file = new File(filePath);
    	if(file.exists() == true)
    		file.delete();
	}
	
	return false;
}

	public static String getImagePathAt(String workingDir, int position) {
		File pathFile = new File(workingDir);

		// listFiles gives null for a missing or unreadable folder and has no set order, so
		// position counts matches in whatever order it returns.
		File[] files = pathFile.listFiles();
		if (files == null || files.length <= 0)
			return null;

		int counter = 0;

		for (int i = 0; i < files.length; i++) {
			int indexOfDotExt = files[i].getName().lastIndexOf(".");
			// Without a dot the whole name is taken as the extension, so a file named just "png"
			// can match.
			String extPart = files[i].getName().substring(indexOfDotExt + 1);

			// Only image files are counted, as in the JPEG-only branch.
			if (GpsMapCameraConstants.QUATERNARY_CODE == ActivityCodes.ALL) {
				// ALL adds GIF, BMP and, from API 14, WebP to JPEG and PNG.
				if (extPart.equalsIgnoreCase("jpg") || extPart.equalsIgnoreCase("jpeg")
						|| extPart.equalsIgnoreCase("gif") || extPart.equalsIgnoreCase("png")
						|| extPart.equalsIgnoreCase("bmp") || (Build.VERSION.SDK_INT >=
						Build.VERSION_CODES.ICE_CREAM_SANDWICH && extPart.equalsIgnoreCase("webp"))) {
					// Position is zero-based: with a.jpg, b.txt, c.jpg listed in that order,
					// position 1 returns c.jpg.
					if (counter == position)
						return files[i].getAbsolutePath();
					counter++;
				}
			} else if (GpsMapCameraConstants.QUATERNARY_CODE == ActivityCodes.JPEG_AND_PNG) {
				if (extPart.equalsIgnoreCase("jpg") || extPart.equalsIgnoreCase("jpeg")
						|| extPart.equalsIgnoreCase("png")) {
					if (counter == position)
						return files[i].getAbsolutePath();
					counter++;
				}
			} else {
				if (extPart.equalsIgnoreCase("jpg") || extPart.equalsIgnoreCase("jpeg")) {
					if (counter == position)
						return files[i].getAbsolutePath();
					counter++;
				}
			}
		}

		// Null when fewer matches exist than position plus one.
		return null;
	}
}
