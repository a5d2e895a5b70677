package kd.sdk.sihc.soehrr.common.report.dto;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * 区域设置
 * An area of a template (row of soehrr_rpttplarea): its area point
 * "startRow:startCol:rowCount:colCount", its kind (areatype holds the enum value as a string) and,
 * for the last-period / last-year areas, the other area it takes its values from (srcareapoint).
 */
public class AreaSettingDto extends ReportCacheDto {

    private static final long serialVersionUID = 1L;

    private String areaPoint;

    private AreaSettingEnum areaSetting;

    private String otherAreaPoint;

    public AreaSettingDto() {
    }

    /**
     * A new area of the given kind over the selection, on the current edit entry of rptTpl.
     */
    public AreaSettingDto(SpreadSelector selector, DynamicObject rptTpl, AreaSettingEnum areaSetting) {
        initByRptTpl(rptTpl);
        this.areaPoint = selector.getAreaPointStr();
        this.areaSetting = areaSetting;
    }

    @Override
    public String getEntityId() {
        return "soehrr_rpttplarea";
    }

    @Override
    public void dyConvert2Dto(DynamicObject dy) {
        dyConvertRptTpl(dy);
        this.areaPoint = dy.getString("areapoint");
        this.areaSetting = toAreaSetting(dy.getString("areatype"));
        this.otherAreaPoint = dy.getString("srcareapoint");
    }

    @Override
    public void dtoConvert2Dy(DynamicObject dy) {
        dtoConvertRptTpl(dy);
        dy.set("areapoint", areaPoint);
        AreaSettingEnum setting = getAreaSetting();
        dy.set("areatype", setting == null ? null : String.valueOf(setting.getValue()));
        dy.set("srcareapoint", otherAreaPoint);
    }

    public SpreadSelector convert2Selector() {
        return new SpreadSelector(areaPoint);
    }

    public String getAreaPoint() {
        return areaPoint;
    }

    public void setAreaPoint(String areaPoint) {
        this.areaPoint = areaPoint;
    }

    public AreaSettingEnum getAreaSetting() {
        return areaSetting;
    }

    public String getOtherAreaPoint() {
        return otherAreaPoint;
    }

    public void setOtherAreaPoint(String otherAreaPoint) {
        this.otherAreaPoint = otherAreaPoint;
    }

    /**
     * The kind whose value is the stored areatype text, or null.
     */
    private static AreaSettingEnum toAreaSetting(String areaType) {
        if (areaType == null) {
            return null;
        }
        for (AreaSettingEnum setting : AreaSettingEnum.values()) {
            if (String.valueOf(setting.getValue()).equals(areaType.trim())) {
                return setting;
            }
        }
        return null;
    }
}
