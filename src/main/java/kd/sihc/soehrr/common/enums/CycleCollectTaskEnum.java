package kd.sihc.soehrr.common.enums;

/**
 * Period types of cyclic collect tasks. Each has a tab on the cyclic task form holding an entry
 * with the distribution dates of its periods.
 */
public enum CycleCollectTaskEnum {

    MONTH(1001L, "monthtab", "monthentry"),

    QUARTER(1002L, "quartertab", "quarterentry"),

    HALF_YEAR(1003L, "halfyeartab", "halfyearentry"),

    YEAR(1004L, "yeartab", "yearentry");

    /**
     * Id of the period type (soehrr_periodtype).
     */
    private final Long periodTypeId;

    private final String tabKey;

    private final String entryName;

    CycleCollectTaskEnum(Long periodTypeId, String tabKey, String entryName) {
        this.periodTypeId = periodTypeId;
        this.tabKey = tabKey;
        this.entryName = entryName;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }

    public String getTabKey() {
        return tabKey;
    }

    public String getEntryName() {
        return entryName;
    }

    /**
     * Returns the constant of the period type id, or null for an unknown or null id.
     */
    public static CycleCollectTaskEnum getByPeriodType(Long periodTypeId) {
        if (periodTypeId == null) {
            return null;
        }
        for (CycleCollectTaskEnum taskEnum : values()) {
            if (taskEnum.periodTypeId.equals(periodTypeId)) {
                return taskEnum;
            }
        }
        return null;
    }

    /**
     * Returns the constant whose tab has the given key, or null.
     */
    public static CycleCollectTaskEnum getByTab(String tabKey) {
        for (CycleCollectTaskEnum taskEnum : values()) {
            if (taskEnum.tabKey.equals(tabKey)) {
                return taskEnum;
            }
        }
        return null;
    }
}
