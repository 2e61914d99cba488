package buhmlib;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

public class BuhmFileWriter {
	/**
	 * Opens fileName for writing. A file that cannot be opened ends the program.
	 */
	public static PrintWriter openWriter(String fileName) {
		try {
			// An existing file is truncated. Later write errors do not throw; PrintWriter only
			// records them.
			return new PrintWriter(fileName);
		} catch (FileNotFoundException e) {
			System.err.printf("ERROR: cannot write file %s\n", fileName);
			System.exit(-1);
			return null;
		}
	}

	public static void closeWriter(PrintWriter pw) {
		pw.close();
	}
}
