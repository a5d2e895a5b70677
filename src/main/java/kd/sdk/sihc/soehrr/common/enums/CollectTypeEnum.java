package kd.sdk.sihc.soehrr.common.enums;

/**
 * How a statistics template is summarised (soehrr_rpttpl.collecttype): SUM adds the fill-area
 * cells of all units up, LIST lists each unit's rows one after another.
 */
public enum CollectTypeEnum {

    SUM("0"),

    LIST("1");

    private final String type;

    CollectTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
