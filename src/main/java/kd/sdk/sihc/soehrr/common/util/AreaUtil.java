package kd.sdk.sihc.soehrr.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.sdk.sihc.soehrr.common.spread.Cell;

/**
 * Helpers for area points "startRow:startCol:rowCount:colCount" (0-based, e.g. "5:0:3:3").
 */
public final class AreaUtil {

    private AreaUtil() {
    }

    /**
     * The cells of an area point, row by row: "5:0:2:2" gives (5,0) (5,1) (6,0) (6,1). A blank
     * point gives an empty list; a bare "row:col" gives that one cell.
     */
    public static List<Cell> splitCell(String areaPoint) {
        if (areaPoint == null || areaPoint.trim().isEmpty()) {
            return Collections.emptyList();
        }
        String[] parts = areaPoint.trim().split(":");
        int startRow = Integer.parseInt(parts[0].trim());
        int startCol = Integer.parseInt(parts[1].trim());
        int rowCount = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1;
        int colCount = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 1;
        List<Cell> cells = new ArrayList<>(Math.max(rowCount * colCount, 0));
        for (int row = startRow; row < startRow + rowCount; row++) {
            for (int col = startCol; col < startCol + colCount; col++) {
                cells.add(new Cell(row, col));
            }
        }
        return cells;
    }
}
