package buhmlib;

/**
 * One line of a Beagle marker file: rsid, base position and the alleles in their order on the line.
 */
public class Marker {
	public String rsid;
	public int pos;
	/**
	 * alleles[1] is read and written as the set allele.
	 */
	public String[] alleles;
}
