package core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public class DummyFile {

	/**
	 * Creates an inputfile filled with dummy data for the given file-size.
	 * 
	 * @param kbyte size in KB
	 * @return file-object 
	 * @throws IO-Exceptions
	 */
	public static File generateRandomInputfile(int kbyte) throws IOException {
		File f = null;
		try {
			//generate a temporary file name
			f = new File(XMLTools.getTempFilename());

			try (FileOutputStream fos = new FileOutputStream(f)) {
				int i = 0;
				//write sizeof[mb] junks to the file, one byte per character
				for (i = 0; i+1024 < kbyte; i+=1024) {
					fos.write(rndString(1024*1024).getBytes("ISO-8859-1"));
				}
				//write characters to the  to the file
				fos.write(rndString((kbyte - i)* 1024).getBytes("ISO-8859-1"));
			}
			return f;
		} catch (IOException ioe) {
			throw new IOException("Allgemeine IO-Ausnahme mit "+ ioe.getMessage());
		}
	}

	/**
	 * When doing a algorithm a outputfile (temporary to hold results) is needed.
	 * 
	 * @return file-object
	 * @throws IOException if the file cannot be created
	 */
	public static File generateOutputFile() throws IOException {
		// Tries perf_out.tmp, then perf_out0.tmp, perf_out1.tmp and so on. The first name that
		// does not exist yet is created as an empty file, so the next call gets another name.
		String path = System.getProperty("java.io.tmpdir");
		File f = new File(path+"/perf_out.tmp");
		int count = 0;
		while (!f.createNewFile()) {
			f = new File(path + "/perf_out" + count + ".tmp");
			count++;
		}
		return f;
	}

	/**
	 * Method to create random strings for a given size
	 * 
	 * @param byteSize
	 * @return String
	 */
	public static String rndString(int byteSize) {
		Random r = new Random();
		   char[] letters = new char[byteSize];
		   for (int i = 0; i < byteSize; i++)
		   {
		       
		         // Each char lies in the range 0 to 255.
		         letters[i] = (char) r.nextInt(256);
		   }
		   return new String(letters);
	}

}
