package kd.sdk.sihc.soehrr.common.enums;

/**
 * Kinds of template areas. The value is stored as a string in soehrr_rpttplarea.areatype and is
 * part of the legend control keys ("containflex" + value); the colour is the area's background in
 * the spread. CLEAR is no stored area: it stands for removing an area's colour or highlight, so it
 * has no colour.
 */
public enum AreaSettingEnum {

    CLEAR(0, new NameDescription("清除区域", "AreaSettingEnum_0", "sihc-soehrr-common"), null),

    FILL(1, new NameDescription("填报区", "AreaSettingEnum_1", "sihc-soehrr-common"), "#DDEBF7"),

    DYNAMIC_SUMMARY(2, new NameDescription("动态罗列区", "AreaSettingEnum_2", "sihc-soehrr-common"), "#E2EFDA"),

    TOTAL_SUMMARY(3, new NameDescription("罗列汇总区", "AreaSettingEnum_3", "sihc-soehrr-common"), "#FFF2CC"),

    CAL(4, new NameDescription("计算区", "AreaSettingEnum_4", "sihc-soehrr-common"), "#FCE4D6"),

    LOCK(5, new NameDescription("锁定区", "AreaSettingEnum_5", "sihc-soehrr-common"), "#D9D9D9"),

    LAST_GET_NUM(6, new NameDescription("上期取数区", "AreaSettingEnum_6", "sihc-soehrr-common"), "#E4DFEC"),

    LYEAR_GET_NUM(7, new NameDescription("上年同期取数区", "AreaSettingEnum_7", "sihc-soehrr-common"), "#F2DCDB"),

    SYS_AUTO_NUM(8, new NameDescription("自动取数区", "AreaSettingEnum_8", "sihc-soehrr-common"), "#CCF2F2");

    private final int value;

    private final NameDescription name;

    private final String color;

    AreaSettingEnum(int value, NameDescription name, String color) {
        this.value = value;
        this.name = name;
        this.color = color;
    }

    public int getValue() {
        return value;
    }

    public NameDescription getName() {
        return name;
    }

    public String getColor() {
        return color;
    }
}
