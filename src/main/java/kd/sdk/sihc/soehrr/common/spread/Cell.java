package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.Objects;

/**
 * 单元格
 * One cell of a sheet: 0-based row and column, value, formula and style. Two cells are equal when
 * they stand on the same row and column.
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;

    private int col;

    private Object value;

    private String formula;

    private CellStyle cellStyle;

    public Cell() {
    }

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Cell setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
        return this;
    }

    /**
     * Takes a point "row:col"; any further ":" parts (e.g. an area point "row:col:1:1") are ignored.
     */
    public void setRowAndCol(String point) {
        String[] parts = point.split(":");
        this.row = Integer.parseInt(parts[0].trim());
        this.col = Integer.parseInt(parts[1].trim());
    }

    /**
     * The one-cell area of this cell.
     */
    public SpreadSelector toSelector() {
        return new SpreadSelector(row, col, row, col, 1, 1);
    }

    /**
     * The value as text; "" when the cell has no value.
     */
    public String valueToString() {
        return value == null ? "" : value.toString();
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public CellStyle getCellStyle() {
        return cellStyle;
    }

    public void setCellStyle(CellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Cell)) {
            return false;
        }
        Cell other = (Cell) o;
        return row == other.row && col == other.col;
    }

    @Override
    public int hashCode() {
        return Objects.hash(row, col);
    }

    @Override
    public String toString() {
        return row + ":" + col;
    }
}
