package com.zenrivio.utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils2 {
	
	public static long getSize(	File dir ) {
		long size = 0;

		if (dir.isDirectory()) {
			File[] listFiles = dir.listFiles();
			
			if( listFiles == null )
				return size;
			
			for (File file : listFiles) {
				size = size + getSize(file);
			}

		} else {
			size = dir.length();
		}

		return size;
	}         
	
	/**
	 * Reads the bytes from a file
	 * @param file	file to read from
	 * @return byte array containing all the bytes, null on error 
	 */
	public static byte[] readBytes(File file ) {
		byte b[] = null;
		if( file.exists() ){
			b = new byte[(int) file.length()];
			InputStream is = null;
			try {
				is = new FileInputStream(file);
				if (is.read(b) == -1) {
					throw new IOException("EOF reached while trying to read the whole file");
				}		        	
			} catch (Exception e) {		        	
				b = null;
			}finally{
				if( is != null )
					try { is.close(); } catch(IOException io) {}
			}
		}
		return b;
	}

	/**
	 * Closes the stream if there is one; a failure to close is only logged.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				ExceptionLogger.logException(FileUtils2.class.getSimpleName(), e);
			}
		}
	}

}
