package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Function;

import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;

/**
 * 选区
 * A rectangular area of a sheet, 0-based. Its point form is "startRow:startCol:rowCount:colCount",
 * e.g. "5:0:3:3" covers rows 5-7 and columns 0-2. A selection made on the client may consist of
 * several areas (selections); this selector is then the first of them.
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private int startRow;

    private int startCol;

    private int spanRow;

    private int spanCol;

    private List<SpreadSelector> selections;

    /**
     * @param areaPoint "startRow:startCol:rowCount:colCount"; a bare point "row:col" is one cell
     */
    public SpreadSelector(String areaPoint) {
        String[] parts = areaPoint.split(":");
        this.startRow = Integer.parseInt(parts[0].trim());
        this.startCol = Integer.parseInt(parts[1].trim());
        this.spanRow = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 1;
        this.spanCol = parts.length > 3 ? Integer.parseInt(parts[3].trim()) : 1;
    }

    /**
     * An area given by its corners and its size. The size wins when the two disagree.
     */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol, int spanRow, int spanCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.spanRow = spanRow;
        this.spanCol = spanCol;
    }

    /**
     * An area given by its corners, both included.
     */
    public SpreadSelector(Integer startRow, Integer startCol, Integer endRow, Integer endCol) {
        this(startRow, startCol, endRow, endCol, endRow - startRow + 1, endCol - startCol + 1);
    }

    /**
     * True when this area lies wholly inside the other one (equal areas included).
     */
    public boolean checkIsInArea(SpreadSelector other) {
        return startRow >= other.startRow && getEndRow() <= other.getEndRow()
                && startCol >= other.startCol && getEndCol() <= other.getEndCol();
    }

    /**
     * True when the two areas share at least one cell.
     */
    public boolean checkIsIntersectArea(SpreadSelector other) {
        return startRow <= other.getEndRow() && other.startRow <= getEndRow()
                && startCol <= other.getEndCol() && other.startCol <= getEndCol();
    }

    /**
     * True when the two areas have as many rows and as many columns.
     */
    public boolean checkIsParallelArea(SpreadSelector other) {
        return spanRow == other.spanRow && spanCol == other.spanCol;
    }

    /**
     * True when the other area sits on the first or on the last row of this area.
     */
    public boolean isRowAdjacent(SpreadSelector other) {
        return startRow == other.startRow || getEndRow() == other.getEndRow();
    }

    /**
     * The areas that contain this one.
     */
    public List<AreaSettingDto> getListInArea(List<AreaSettingDto> areas) {
        List<AreaSettingDto> result = new ArrayList<>();
        for (AreaSettingDto area : areas) {
            if (checkIsInArea(area.convert2Selector())) {
                result.add(area);
            }
        }
        return result;
    }

    /**
     * The cells of the area, row by row.
     */
    public List<Cell> toCellList() {
        List<Cell> cells = new ArrayList<>(spanRow * spanCol);
        for (int row = startRow; row <= getEndRow(); row++) {
            for (int col = startCol; col <= getEndCol(); col++) {
                cells.add(new Cell(row, col));
            }
        }
        return cells;
    }

    /**
     * The top-left cell of the area.
     */
    public SpreadSelector getLeftTopPoint() {
        return new SpreadSelector(startRow, startCol, startRow, startCol, 1, 1);
    }

    /**
     * The start rows of the selected areas, ascending and without repeats.
     */
    public Integer[] getSelectionsRows() {
        return startsOfSelections(SpreadSelector::getStartRow);
    }

    /**
     * The start columns of the selected areas, ascending and without repeats.
     */
    public Integer[] getSelectionsCols() {
        return startsOfSelections(SpreadSelector::getStartCol);
    }

    private Integer[] startsOfSelections(Function<SpreadSelector, Integer> start) {
        TreeSet<Integer> starts = new TreeSet<>();
        if (selections == null || selections.isEmpty()) {
            starts.add(start.apply(this));
        } else {
            for (SpreadSelector selection : selections) {
                starts.add(start.apply(selection));
            }
        }
        return starts.toArray(new Integer[0]);
    }

    public String getAreaPointStr() {
        return startRow + ":" + startCol + ":" + spanRow + ":" + spanCol;
    }

    public String getAreaPoint() {
        return getAreaPointStr();
    }

    public List<SpreadSelector> getSelections() {
        return selections;
    }

    public void setSelections(List<SpreadSelector> selections) {
        this.selections = selections;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return startRow + spanRow - 1;
    }

    public int getEndCol() {
        return startCol + spanCol - 1;
    }

    public int getSpanRow() {
        return spanRow;
    }

    public int getSpanCol() {
        return spanCol;
    }

    /**
     * Moves the last row; the start row stays.
     */
    public void setEndRow(int endRow) {
        this.spanRow = endRow - startRow + 1;
    }

    /**
     * Changes the number of rows; the start row stays.
     */
    public void setSpanRow(int spanRow) {
        this.spanRow = spanRow;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SpreadSelector)) {
            return false;
        }
        SpreadSelector other = (SpreadSelector) o;
        return startRow == other.startRow && startCol == other.startCol
                && spanRow == other.spanRow && spanCol == other.spanCol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(startRow, startCol, spanRow, spanCol);
    }
}
