package kd.sihc.soehrr.business.application.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Result of checking rules: one map per failed rule (keys ERROR_*, plus "rptverruleid") and one
 * map per passed rule ({rptverruleid, relationpoints}), with the checked cell when a single cell
 * was checked.
 */
public class ReportVerResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Check level of the failed rule: "0" error, "1" warning.
     */
    public static final String ERROR_LEVEL = "level";

    public static final String ERROR_MSG = "msg";

    /**
     * Display name of the failed rule's sheet (template name).
     */
    public static final String ERROR_SHEET = "sheetname";

    /**
     * Sheet key of the failed rule (template number).
     */
    public static final String ERROR_SHEET_NUMBER = "sheetnumber";

    /**
     * Cell of the failed rule's left side, "row:col".
     */
    public static final String ERROR_CELL = "cell";

    /**
     * isValid: some failed rule is an error.
     */
    private static final int HAS_ERROR = 0;

    /**
     * isValid: only warnings failed.
     */
    private static final int HAS_WARNING = 1;

    /**
     * isValid: nothing failed.
     */
    private static final int PASSED = 2;

    private static final String WARNING_LEVEL = "1";

    private ReportVerParam inputParam;

    private List<Map<String, String>> errors = new ArrayList<>(10);

    private List<Map<String, Object>> success = new ArrayList<>(10);

    /**
     * 0 when a failed rule has the error level (any level but "1"), 1 when all failed rules are
     * warnings, 2 when no rule failed.
     */
    public int isValid() {
        if (errors == null || errors.isEmpty()) {
            return PASSED;
        }
        for (Map<String, String> error : errors) {
            if (!WARNING_LEVEL.equals(error.get(ERROR_LEVEL))) {
                return HAS_ERROR;
            }
        }
        return HAS_WARNING;
    }

    public ReportVerParam getInputParam() {
        return inputParam;
    }

    public void setInputParam(ReportVerParam inputParam) {
        this.inputParam = inputParam;
    }

    public List<Map<String, String>> getErrors() {
        return errors;
    }

    public void setErrors(List<Map<String, String>> errors) {
        this.errors = errors;
    }

    public List<Map<String, Object>> getSuccess() {
        return success;
    }

    public void setSuccess(List<Map<String, Object>> success) {
        this.success = success;
    }
}
