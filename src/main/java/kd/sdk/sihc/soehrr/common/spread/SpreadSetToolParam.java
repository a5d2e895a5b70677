package kd.sdk.sihc.soehrr.common.spread;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 表格工具栏参数
 * What decides the toolbar groups of a template spread: the report's collect type and report
 * type, and the variables offered for insertion.
 */
public class SpreadSetToolParam {

    private String collectType;

    private String rptType;

    private DynamicObject[] reportVar;

    public String getCollectType() {
        return collectType;
    }

    public void setCollectType(String collectType) {
        this.collectType = collectType;
    }

    public String getRptType() {
        return rptType;
    }

    public void setRptType(String rptType) {
        this.rptType = rptType;
    }

    public DynamicObject[] getReportVar() {
        return reportVar;
    }

    public void setReportVar(DynamicObject[] reportVar) {
        this.reportVar = reportVar;
    }
}
