package kd.sdk.sihc.soehrr.common.util;

/**
 * Conversions between 0-based spread coordinates and Excel A1 references.
 */
public final class ExcelUtils {

    private ExcelUtils() {
    }

    /**
     * Column index to letters: 0 -> "A", 25 -> "Z", 26 -> "AA".
     */
    public static String int2pos(int col) {
        if (col < 0) {
            throw new IllegalArgumentException("column index must not be negative: " + col);
        }
        StringBuilder letters = new StringBuilder();
        int rest = col + 1;
        while (rest > 0) {
            int digit = (rest - 1) % 26;
            letters.insert(0, (char) ('A' + digit));
            rest = (rest - 1) / 26;
        }
        return letters.toString();
    }

    /**
     * Column first, then row: xy2Pos(1, 4) = "B5".
     */
    public static String xy2Pos(int col, int row) {
        if (row < 0) {
            throw new IllegalArgumentException("row index must not be negative: " + row);
        }
        return int2pos(col) + (row + 1);
    }
}
