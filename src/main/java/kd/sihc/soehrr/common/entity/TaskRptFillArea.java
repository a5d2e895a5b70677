package kd.sihc.soehrr.common.entity;

/**
 * The fill area of one report template inside one fill task, as stored on the report
 * (soehrr_report.fillarea, an area point "startRow:startCol:rowCount:colCount").
 */
public class TaskRptFillArea {

    private final long fillTaskId;

    private final long rptTplId;

    private final String fillArea;

    public TaskRptFillArea(long fillTaskId, long rptTplId, String fillArea) {
        this.fillTaskId = fillTaskId;
        this.rptTplId = rptTplId;
        this.fillArea = fillArea;
    }

    public long getFillTaskId() {
        return fillTaskId;
    }

    public long getRptTplId() {
        return rptTplId;
    }

    public String getFillArea() {
        return fillArea;
    }
}
