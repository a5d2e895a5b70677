package kd.sdk.sihc.soehrr.common.enums;

/**
 * Names of the spread callbacks. getM() is the name the client sends back (and the key the
 * callback handlers register under); it contains no '_', so a suffix such as
 * OPEN_FORMULA_JSON.getM() + "_" + formula can be split off again.
 */
public enum CallBackEnum {

    SAVE_SPREAD_DATA("saveSpreadData"),

    SAVE_FILL_TASK_SPREAD_DATA("saveFillTaskSpreadData"),

    SAVE_And_SUBMIT_SPREAD_DATA("saveAndSubmitSpreadData"),

    FILL_AREA("fillArea"),

    DYNAMIC_LIST_AREA("dynamicListArea"),

    LIST_SUMMARY_AREA("listSummaryArea"),

    LOCK_AREA("lockArea"),

    CLEAR_AREA("clearArea"),

    LAST_PERIOD_NUM_AREA("lastPeriodNumArea"),

    LAST_YEAR_NUM_AREA("lastYearNumArea"),

    LAST_GETNUM_GETJSON("lastGetnumGetjson"),

    SYS_GETNUM_JSON("sysGetnumJson"),

    DATA_CHECK("dataCheck"),

    DATA_CHECK_INCLUDE_JSON("dataCheckIncludeJson"),

    DEL_DATA_CHECK("delDataCheck"),

    GET_FORMULA("getFormula"),

    GET_FORMULA_4CLREAR("getFormula4clrear"),

    GET_FORMULA_4SAVESHEET("getFormula4savesheet"),

    OPEN_FORMULA_JSON("openFormulaJson"),

    SHEET_CALC("sheetCalc"),

    CROSS_SHEET_CALC("crossSheetCalc"),

    INSERT_VAR("insertVar"),

    GET_SAMPLE_FORMULAS("getSampleFormulas"),

    GET_SAMPLE_SPREADJSON("getSampleSpreadjson"),

    SAMPLE_INIT_FORMULAS("sampleInitFormulas"),

    ONLY_SAVE_SAMPLE("onlySaveSample"),

    AUTO_ROW_HIGH("autoRowHigh"),

    AUTO_COL_WIDTH("autoColWidth"),

    NEXT_STEP("nextStep"),

    PREVIOUS_STEP("previousStep"),

    FILLTASK_AUDIT_REPORT("filltaskAuditReport"),

    FILLTASK_CHECK_CELL("filltaskCheckCell"),

    FILLTASK_IMPORT_DATA("filltaskImportData"),

    FILL_CHECKRULE_BUTTON("fillCheckruleButton"),

    AFTER_GETJSON_TOREPULSE("afterGetjsonTorepulse");

    private final String m;

    CallBackEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
