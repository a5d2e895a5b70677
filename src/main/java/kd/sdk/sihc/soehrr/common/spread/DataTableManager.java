package kd.sdk.sihc.soehrr.common.spread;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.sdk.sihc.soehrr.common.enums.BorderTypeEnum;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.report.invoker.ReportCacheInvoker;

/**
 * 数据表管理器
 * One sheet of the workbook: its cells as a grid (table.get(row).get(col), null where the sheet
 * has no cell) and the cache invoker holding the configuration DTOs of that sheet.
 */
public class DataTableManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Colour written for a side that has no border or no colour. */
    private static final String NO_BORDER_COLOR = "#00000000";

    /** Sheet key in the workbook JSON (the report template number in fill and summary books). */
    private String sheetKey;

    /** Sheet name ("name" of the sheet JSON; the key when it has none). */
    private String sheetName;

    /** Name shown for the sheet, e.g. the report template name; null when none is known. */
    private String displayName;

    private List<List<Cell>> table = new ArrayList<>();

    private CacheObjInvoker invoker = new ReportCacheInvoker();

    DataTableManager(String sheetName) {
        this.sheetKey = sheetName;
        this.sheetName = sheetName;
    }

    DataTableManager(String sheetKey, JSONObject sheet, Map<String, Object> namedStyles) {
        this.sheetKey = sheetKey;
        String name = sheet.getString("name");
        this.sheetName = name == null || name.isEmpty() ? sheetKey : name;
        loadSheet(sheet, namedStyles);
    }

    /**
     * Rebuilds the grid from the sheet JSON: value, formula and border style of every cell of
     * data.dataTable. The invoker is kept.
     */
    void loadSheet(JSONObject sheet, Map<String, Object> namedStyles) {
        table = new ArrayList<>();
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return;
        }
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            Integer row = toIndex(rowEntry.getKey());
            if (row == null || !(rowEntry.getValue() instanceof JSONObject)) {
                continue;
            }
            for (Map.Entry<String, Object> colEntry : ((JSONObject) rowEntry.getValue()).entrySet()) {
                Integer col = toIndex(colEntry.getKey());
                if (col == null || !(colEntry.getValue() instanceof JSONObject)) {
                    continue;
                }
                JSONObject cellJson = (JSONObject) colEntry.getValue();
                Cell cell = new Cell(row, col);
                cell.setValue(cellJson.get("value"));
                cell.setFormula(cellJson.getString("formula"));
                cell.setCellStyle(toCellStyle(cellJson.get("style"), namedStyles));
                put(cell);
            }
        }
    }

    /**
     * The cell at row and col; a blank position gets a new empty cell in the grid. Null for a
     * negative position.
     */
    Cell getCell(int row, int col) {
        Cell cell = findCell(row, col);
        if (cell == null && row >= 0 && col >= 0) {
            cell = new Cell(row, col);
            put(cell);
        }
        return cell;
    }

    /**
     * The cell at row and col, or null when the grid has none there.
     */
    Cell findCell(int row, int col) {
        if (row < 0 || col < 0 || row >= table.size()) {
            return null;
        }
        List<Cell> rowCells = table.get(row);
        return col < rowCells.size() ? rowCells.get(col) : null;
    }

    private void put(Cell cell) {
        while (table.size() <= cell.getRow()) {
            table.add(new ArrayList<>());
        }
        List<Cell> rowCells = table.get(cell.getRow());
        while (rowCells.size() <= cell.getCol()) {
            rowCells.add(null);
        }
        rowCells.set(cell.getCol(), cell);
    }

    /**
     * Inserts an empty row before index; the rows from index on move down by one. Call
     * refreshTable() afterwards to renumber the cells.
     */
    public void insertRow(int index) {
        if (index >= 0 && index < table.size()) {
            table.add(index, new ArrayList<>());
        }
    }

    /**
     * Removes the row at index; the rows below move up by one. Call refreshTable() afterwards.
     */
    public void deleteRow(Integer index) {
        if (index != null && index >= 0 && index < table.size()) {
            table.remove(index.intValue());
        }
    }

    /**
     * Inserts an empty column before index; the columns from index on move right by one. Call
     * refreshTable() afterwards.
     */
    public void insertCol(int index) {
        if (index < 0) {
            return;
        }
        for (List<Cell> rowCells : table) {
            if (index < rowCells.size()) {
                rowCells.add(index, null);
            }
        }
    }

    /**
     * Removes the column at index; the columns to its right move left by one. Call refreshTable()
     * afterwards.
     */
    public void deleteCol(Integer index) {
        if (index == null || index < 0) {
            return;
        }
        for (List<Cell> rowCells : table) {
            if (index < rowCells.size()) {
                rowCells.remove(index.intValue());
            }
        }
    }

    /**
     * Gives every cell the row and column of its place in the grid again.
     */
    public void refreshTable() {
        for (int row = 0; row < table.size(); row++) {
            List<Cell> rowCells = table.get(row);
            for (int col = 0; col < rowCells.size(); col++) {
                Cell cell = rowCells.get(col);
                if (cell != null) {
                    cell.setRowAndCol(row, col);
                }
            }
        }
    }

    public List<List<Cell>> getTable() {
        return table;
    }

    public CacheObjInvoker getInvoker() {
        return invoker;
    }

    public String getSheetName() {
        return sheetName;
    }

    void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    /**
     * True when the sheet goes by this name: its name, its key or its display name.
     */
    boolean isNamed(String name) {
        return name != null && (name.equals(sheetName) || name.equals(sheetKey) || name.equals(displayName));
    }

    /**
     * The border types of the four sides, in the given order: the "style" number of each side
     * as text ("2"), which BorderTypeEnum.getBorderTypeByType reads back; a missing side gives
     * the number of EMPTY.
     */
    public static String[] getBorderStyle(JSONObject top, JSONObject right, JSONObject bottom, JSONObject left) {
        return new String[]{borderStyleOf(top), borderStyleOf(right), borderStyleOf(bottom), borderStyleOf(left)};
    }

    /**
     * The border colours of the four sides, in the given order; a missing side or colour gives
     * "#00000000".
     */
    public static String[] getColorStyle(JSONObject top, JSONObject right, JSONObject bottom, JSONObject left) {
        return new String[]{borderColorOf(top), borderColorOf(right), borderColorOf(bottom), borderColorOf(left)};
    }

    /**
     * The named styles of a workbook ("namedStyles": [{name, ...}]) by name. Null gives an empty
     * map.
     */
    public static Map<String, Object> nameStyleToStyle(JSONArray namedStyles) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (namedStyles == null) {
            return result;
        }
        for (Object namedStyle : namedStyles) {
            if (namedStyle instanceof JSONObject) {
                JSONObject style = (JSONObject) namedStyle;
                String name = style.getString("name");
                if (name != null) {
                    result.put(name, style);
                }
            }
        }
        return result;
    }

    private static String borderStyleOf(JSONObject border) {
        if (border == null || border.get("style") == null) {
            return String.valueOf(BorderTypeEnum.EMPTY.getStyleNo());
        }
        return String.valueOf(BorderTypeEnum.getBorderTypeByType(border.getString("style")).getStyleNo());
    }

    private static String borderColorOf(JSONObject border) {
        String color = border == null ? null : border.getString("color");
        return color == null || color.isEmpty() ? NO_BORDER_COLOR : color;
    }

    /**
     * The border style of a cell "style": an inline object (over the named style its parentName
     * points to) or the name of a named style. Null when the cell has no style.
     */
    private static CellStyle toCellStyle(Object styleObj, Map<String, Object> namedStyles) {
        JSONObject style = null;
        if (styleObj instanceof JSONObject) {
            JSONObject inline = (JSONObject) styleObj;
            Object parent = inline.getString("parentName") == null ? null : namedStyles.get(inline.getString("parentName"));
            style = new JSONObject();
            if (parent instanceof JSONObject) {
                style.putAll((JSONObject) parent);
            }
            style.putAll(inline);
        } else if (styleObj instanceof String && namedStyles.get(styleObj) instanceof JSONObject) {
            style = (JSONObject) namedStyles.get(styleObj);
        }
        if (Objects.isNull(style)) {
            return null;
        }
        JSONObject top = style.getJSONObject("borderTop");
        JSONObject right = style.getJSONObject("borderRight");
        JSONObject bottom = style.getJSONObject("borderBottom");
        JSONObject left = style.getJSONObject("borderLeft");
        CellStyle cellStyle = new CellStyle();
        cellStyle.setBorderStyles(getBorderStyle(top, right, bottom, left));
        cellStyle.setBorderColors(getColorStyle(top, right, bottom, left));
        return cellStyle;
    }

    private static Integer toIndex(String key) {
        try {
            int index = Integer.parseInt(key.trim());
            return index < 0 ? null : index;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
