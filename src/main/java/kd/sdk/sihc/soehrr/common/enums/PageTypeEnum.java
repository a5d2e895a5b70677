package kd.sdk.sihc.soehrr.common.enums;

/**
 * Pages the spread control is shown on; the number tells the client which ribbon buttons to hide.
 */
public enum PageTypeEnum {

    FILLTASKVIEW("1");

    private final String num;

    PageTypeEnum(String num) {
        this.num = num;
    }

    public String getNum() {
        return num;
    }
}
