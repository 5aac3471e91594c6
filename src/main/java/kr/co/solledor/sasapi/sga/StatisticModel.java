/*
 * Holds the frequency tables and the symbol-to-position maps that SGAAlgorithm's arithmetic
 * decoder reads and adapts.
 */
package kr.co.solledor.sasapi.sga;

public class StatisticModel {
	int maxSymbol;
	int[] cumFreqs;
	int[] freqs;
	int[] symbolPositions;
	int[] positionSymbols;
	int totalFreq;
	int freqLimit;
	int increment;

	public StatisticModel() {
		maxSymbol = 0;
		totalFreq = 0;
		freqLimit = 0;
		increment = 0;
	}
}
