package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * A changed cell to check against the rules: sheet (template number), 0-based row and column,
 * the new value, and the names of all sheets in order, comma-joined. The spread json is attached
 * when the check runs and is not serialized with the parameter.
 */
public class ReportVerParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;

    private String allSheetNames;

    private int row;

    private int col;

    private Object value;

    private transient JSONObject spreadJsonObject;

    /**
     * A cell of one sheet; the sheet is then the only one in allSheetNames.
     */
    public ReportVerParam(String sheetName, int row, int col, Object value) {
        this(sheetName, sheetName, row, col, value);
    }

    public ReportVerParam(String sheetName, String allSheetNames, Integer row, Integer col, Object value) {
        this.sheetName = sheetName;
        this.allSheetNames = allSheetNames;
        this.row = row;
        this.col = col;
        this.value = value;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getAllSheetNames() {
        return allSheetNames;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public JSONObject getSpreadJsonObject() {
        return spreadJsonObject;
    }

    public void setSpreadJsonObject(JSONObject spreadJsonObject) {
        this.spreadJsonObject = spreadJsonObject;
    }
}
