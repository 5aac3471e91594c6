/*
 * Immutable pair of ints built only through of(), which just calls the private constructor; the
 * values are kept exactly as given, with no check of their bits.
 */
package kr.co.zalvevik.eversafe.diagonose;

/**
 * One diagnosis reported by the protection module: the bitmask of what its scan found (the bits of
 * EversafeThreat) and the second value of the message.
 */
public final class DiagnoseResult {
    private final int scanResult;
    private final int detail;

    private DiagnoseResult(int scanResult, int detail) {
        this.scanResult = scanResult;
        this.detail = detail;
    }

    public static DiagnoseResult of(int scanResult, int detail) {
        return new DiagnoseResult(scanResult, detail);
    }

    public int getScanResult() {
        return scanResult;
    }

    public int getDetail() {
        return detail;
    }
}
