package kd.sihc.soehrr.common.entity;

import java.util.List;

import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;

/**
 * What summarizing needs to know of one report template of a fill task: the template (number,
 * type, collect type, current spread json), its areas and the fill area of the task's report.
 */
public class RptInfoByFillTask {

    private long fillTaskId;

    private long rptTplId;

    private String rptTplNumber;

    private String rptType;

    private String collectType;

    /**
     * Compressed spread json of the template's current version.
     */
    private String spreadJson;

    /**
     * Fill area of the task's report (area point).
     */
    private String fillArea;

    /**
     * Fill or total-summary area configured on the template (area point).
     */
    private String rptTplFillArea;

    /**
     * Direction of the total-summary area.
     */
    private int direct;

    private AreaSettingDto totalSummaryArea;

    private List<AreaSettingDto> calAreas;

    private List<AreaSettingDto> lockAreas;

    public long getFillTaskId() {
        return fillTaskId;
    }

    public void setFillTaskId(Long fillTaskId) {
        this.fillTaskId = fillTaskId == null ? 0L : fillTaskId;
    }

    public void setRptTplId(long rptTplId) {
        this.rptTplId = rptTplId;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public void setRptTplNumber(String rptTplNumber) {
        this.rptTplNumber = rptTplNumber;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public String getCollectType() {
        return collectType;
    }

    public void setCollectType(String collectType) {
        this.collectType = collectType;
    }

    public String getSpreadJson() {
        return spreadJson;
    }

    public void setSpreadJson(String spreadJson) {
        this.spreadJson = spreadJson;
    }

    public String getFillArea() {
        return fillArea;
    }

    public void setFillArea(String fillArea) {
        this.fillArea = fillArea;
    }

    public String getRptTplFillArea() {
        return rptTplFillArea;
    }

    public void setRptTplFillArea(String rptTplFillArea) {
        this.rptTplFillArea = rptTplFillArea;
    }

    public int getDirect() {
        return direct;
    }

    public void setDirect(int direct) {
        this.direct = direct;
    }

    public AreaSettingDto getTotalSummaryArea() {
        return totalSummaryArea;
    }

    public void setTotalSummaryArea(AreaSettingDto totalSummaryArea) {
        this.totalSummaryArea = totalSummaryArea;
    }

    public List<AreaSettingDto> getCalAreas() {
        return calAreas;
    }

    public void setCalAreas(List<AreaSettingDto> calAreas) {
        this.calAreas = calAreas;
    }

    public List<AreaSettingDto> getLockAreas() {
        return lockAreas;
    }

    public void setLockAreas(List<AreaSettingDto> lockAreas) {
        this.lockAreas = lockAreas;
    }
}
