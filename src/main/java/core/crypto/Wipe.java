package core.crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/**
 * Wipe allows wiping of byte Arrays, Stringbuffers and Files in order to
 * wipe them from memory
 */
public class Wipe {
	/**
	 * Wipes a byte[] by twice overwriting it
	 * @param request byte[] which should be wiped
	 */
	public static void wipe(byte[] request) {
		if (request==null) return;
		for(int i = 0; i < request.length; i++) {
	      request[i] = 1;
	      request[i] = 0;
	    }
	}
	
	/**
	 * Wipes a StringBuffer by overwriting and then clearing it.
	 * @param request StringBuffer which should be wiped
	 */
	static void wipe(StringBuffer request) {
		if (request==null) return;
		for(int i = 0; i < request.length(); i++)
	      request.setCharAt(i,(char) 49);
		request.delete(0, request.length());
	}
	
	/**
	 * Wipes a file with a default number of 32 iterations
	 * @param file File which should be wiped
	 * @return True if everything went OK
	 * @throws IOException
	 */
	public static boolean wipe(File file) throws IOException {
		return wipe(file,32);
	}
	
	/**
	 * Wipes a File iterations many times by overwriting it with random data
	 * @param file File which should be wiped
	 * @param iterations Number of overwritings
	 * @return True if everything went ok
	 * @throws IOException
	 */
	public static boolean wipe(File file, int iterations) throws IOException {
		FileOutputStream fos = null;
		long length = file.length();
		byte[] buffer = new byte[8];
		Random random = new Random(System.currentTimeMillis()+file.length()*file.lastModified());
		for (int i=0;i<iterations;i++) {
			fos = new FileOutputStream(file);
			for (long j=0;j<length;j+=buffer.length) {
				random.nextBytes(buffer);
				if (j+buffer.length>length) fos.write(buffer,0,(int) (length-j));
				else fos.write(buffer);
			}
			fos.flush();
			fos.close();
		}
		if (file.delete()) return true;
		else return false;
	}
}
