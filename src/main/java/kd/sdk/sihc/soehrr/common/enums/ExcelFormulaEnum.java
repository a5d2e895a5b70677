package kd.sdk.sihc.soehrr.common.enums;

/**
 * Formulas the template toolbar offers. The client sends the constant name; the formula is the
 * empty call, e.g. "SUM()", whose closing parenthesis callers replace by "range)".
 */
public enum ExcelFormulaEnum {

    SUM("SUM()"),

    AVERAGE("AVERAGE()"),

    MAX("MAX()"),

    MIN("MIN()"),

    COUNT("COUNT()");

    private final String formula;

    ExcelFormulaEnum(String formula) {
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }
}
