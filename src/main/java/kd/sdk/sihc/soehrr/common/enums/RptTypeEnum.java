package kd.sdk.sihc.soehrr.common.enums;

/**
 * Template kind (soehrr_rpttpl.rpttype): a statistics report or a detail (row list) report.
 */
public enum RptTypeEnum {

    STATISTICS("0"),

    DETAIL("1");

    private final String type;

    RptTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
