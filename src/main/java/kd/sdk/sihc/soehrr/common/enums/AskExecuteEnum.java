package kd.sdk.sihc.soehrr.common.enums;

/**
 * Row/column/import requests the spread control asks the server to carry out. getM() is the
 * method name the client sends with the request.
 */
public enum AskExecuteEnum {

    INSERT_ROW("insertRow"),

    INSERT_COL("insertCol"),

    DELETE_ROW("deleteRow"),

    DELETE_COL("deleteCol"),

    UPLOAD_FILE("uploadFile");

    private final String m;

    AskExecuteEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
