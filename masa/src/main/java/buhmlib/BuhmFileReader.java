package buhmlib;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Reads the input files of one file name. Blank lines and lines starting with '#' are skipped.
 */
public class BuhmFileReader {
	private final String fileName_;
	/**
	 * Opened on the first read and reset to null at end of file, so a later read starts the file
	 * again from the top.
	 */
	private BufferedReader reader_;
	private BitMatrix data_;
	private ArrayList<String> rsids_;
	private ArrayList<Boolean> affection_;

	public BuhmFileReader(String fileName) {
		fileName_ = fileName;
	}

	/**
	 * Beagle marker file: one marker a line, "rsid position allele1 allele2", separated by white
	 * space.
	 */
	public ArrayList<Marker> readBeagleFormatMarkerFile() {
		ArrayList<Marker> markers = new ArrayList<Marker>();
		for (String[] f = nextFields(); f != null; f = nextFields()) {
			Marker marker = new Marker();
			marker.rsid = f[0];
			// A position that is not an integer throws NumberFormatException.
			marker.pos = Integer.parseInt(f[1]);
			marker.alleles = Arrays.copyOfRange(f, 2, f.length);
			markers.add(marker);
		}
		return markers;
	}

	/**
	 * Beagle phased file. "A name s1 s2 ..." gives each haplotype column's status (2 is a case),
	 * "M rsid a1 a2 ..." one allele per haplotype column; other lines (such as "I id ...") are
	 * passed over. An allele that is the marker's alleles[1] is read as a set bit.
	 */
	public void readBeagleFormatFile(HashMap<String, Integer> rsidToMarkerIndex, ArrayList<Marker> markers) {
		// Each call starts new lists, replacing what an earlier call returned.
		rsids_ = new ArrayList<String>();
		affection_ = new ArrayList<Boolean>();
		ArrayList<boolean[]> rows = new ArrayList<boolean[]>();
		for (String[] f = nextFields(); f != null; f = nextFields()) {
			if (f[0].equals("A")) {
				// Only "2" marks a case. Several A lines append to one list.
				for (int c=2; c<f.length; c++) affection_.add(f[c].equals("2"));
			} else if (f[0].equals("M")) {
				Integer markerIndex = rsidToMarkerIndex.get(f[1]);
				if (markerIndex == null) {
					System.err.printf("ERROR: rsid %s in %s is not in the marker file\n", f[1], fileName_);
					System.exit(-1);
				}
				// Alleles match by exact string, so anything but alleles[1], missing codes
				// included, reads as unset. A marker with fewer than two alleles throws here.
				String setAllele = markers.get(markerIndex).alleles[1];
				boolean[] row = new boolean[f.length-2];
				for (int c=0; c<row.length; c++) row[c] = f[c+2].equals(setAllele);
				rows.add(row);
				rsids_.add(f[1]);
			}
		}
		// Width comes from the first M line. With no M lines the matrix is 0 by 0.
		data_ = new BitMatrix(rows.size(), rows.isEmpty() ? 0 : rows.get(0).length);
		for (int r=0; r<rows.size(); r++) {
			for (int c=0; c<rows.get(r).length; c++) data_.setBool(r, c, rows.get(r)[c]);
		}
	}

	public BitMatrix getDataAfterReadingBeagleFormatFile() {
		return data_;
	}

	public ArrayList<String> getRsidsAfterReadingBeagleFormatFile() {
		return rsids_;
	}

	/** One Boolean per haplotype column, true for a case; empty when the file has no A line. */
	public ArrayList<Boolean> getHaplotypeAffectionStatusAfterReadingBeagleFormatFile() {
		return affection_;
	}

	/** One number a line. */
	public ArrayList<Double> fileToDoubleArrayList() {
		ArrayList<Double> values = new ArrayList<Double>();
		for (String[] f = nextFields(); f != null; f = nextFields()) values.add(Double.valueOf(f[0]));
		return values;
	}

	/** One string a line. */
	public ArrayList<String> fileToStringArrayList() {
		ArrayList<String> values = new ArrayList<String>();
		for (String[] f = nextFields(); f != null; f = nextFields()) values.add(f[0]);
		return values;
	}

	/**
	 * White-space separated fields of the next line that is neither blank nor a comment, or null at
	 * the end of the file. A file that cannot be read ends the program.
	 */
	private String[] nextFields() {
		try {
			if (reader_ == null) reader_ = new BufferedReader(new FileReader(fileName_));
			for (String line = reader_.readLine(); line != null; line = reader_.readLine()) {
				line = line.trim();
				// Trimming first lets an indented '#' line count as a comment and keeps split from
				// giving an empty first field.
				if (!line.isEmpty() && !line.startsWith("#")) return line.split("\\s+");
			}
			reader_.close();
			reader_ = null;
			return null;
		} catch (IOException e) {
			System.err.printf("ERROR: cannot read file %s\n", fileName_);
			System.exit(-1);
			return null;
		}
	}
}
