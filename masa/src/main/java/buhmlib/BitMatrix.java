/*
 * Stores a fixed grid of bits as one BitSet per row; the column count is kept separately because a
 * BitSet does not record the size it was created with.
 */
package buhmlib;

import java.util.BitSet;

/**
 * A matrix of bits: rows are markers, columns are haplotypes.
 */
public class BitMatrix {
	private final BitSet[] rows_;
	private final int numColumns_;

	public BitMatrix(int rows, int columns) {
		rows_ = new BitSet[rows];
		for (int r=0; r<rows; r++) rows_[r] = new BitSet(columns);
		numColumns_ = columns;
	}

	public int numRows() {
		return rows_.length;
	}

	public int numColumns() {
		return numColumns_;
	}

	public boolean getBool(int row, int col) {
		return rows_[row].get(col);
	}

	public void setBool(int row, int col, boolean value) {
		rows_[row].set(col, value);
	}
}
