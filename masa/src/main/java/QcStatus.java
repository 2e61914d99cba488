/**
 * QC result of one SNP. excluded drops it from the analysis; byMaf tells that the MAF QC did so.
 */
public class QcStatus {
	/**
	 * Both flags start false, so a new status keeps the SNP.
	 */
	public boolean excluded = false;
	public boolean byMaf = false;
}
