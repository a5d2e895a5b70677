package kd.sdk.sihc.soehrr.common.report.dto;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;

/**
 * 报表配置缓存对象
 * One cached configuration row of a report template (area, variable, rule) or of a fill task
 * (check style). It knows its entity, its row id (0 while not stored), the template it belongs to
 * (reportId = reportconfid, repEntryId = the template's version entry) and what saving still has
 * to do with it (operate): QUERY = stored as it is, ADD = to be written (a DTO with an id replaces
 * its row), DELETE = its row is to be removed. A DTO read from a row is QUERY; a new one is ADD.
 */
public abstract class ReportCacheDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private long reportId;

    private long repEntryId;

    private String rptTplNumber;

    private OperateEnum operate = OperateEnum.ADD;

    /**
     * The entity number of the row this DTO stands for.
     */
    public abstract String getEntityId();

    /**
     * Reads the DTO from a row of its entity; the DTO is then QUERY.
     */
    public abstract void dyConvert2Dto(DynamicObject dy);

    /**
     * Writes the DTO into a row of its entity for saving (every field but the id).
     */
    public abstract void dtoConvert2Dy(DynamicObject dy);

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getReportId() {
        return reportId;
    }

    public void setReportId(long reportId) {
        this.reportId = reportId;
    }

    public long getRepEntryId() {
        return repEntryId;
    }

    public void setRepEntryId(long repEntryId) {
        this.repEntryId = repEntryId;
    }

    public String getRptTplNumber() {
        return rptTplNumber;
    }

    public OperateEnum getOperate() {
        return operate;
    }

    public void setOperate(OperateEnum operate) {
        this.operate = operate;
    }

    /**
     * A new DTO of the template rptTpl: template id, its current edit entry (isnowedit) and number.
     * Ids not known yet stay 0; saving with the template fills them in.
     */
    protected void initByRptTpl(DynamicObject rptTpl) {
        this.operate = OperateEnum.ADD;
        if (rptTpl == null) {
            return;
        }
        this.reportId = rptTpl.getLong("id");
        this.repEntryId = currentEntryId(rptTpl);
        this.rptTplNumber = readString(rptTpl, "number");
    }

    /**
     * Reads id, reportconfid (with the template number), repentryid; the DTO becomes QUERY.
     */
    protected void dyConvertRptTpl(DynamicObject dy) {
        this.id = dy.getLong("id");
        this.operate = OperateEnum.QUERY;
        this.reportId = dy.getLong("reportconfid_id");
        DynamicObject rptTpl = dy.getDynamicObject("reportconfid");
        this.rptTplNumber = rptTpl == null ? null : readString(rptTpl, "number");
        this.repEntryId = dy.getLong("repentryid");
    }

    /**
     * Writes reportconfid (by id) and repentryid.
     */
    protected void dtoConvertRptTpl(DynamicObject dy) {
        dy.set("reportconfid", refId(reportId));
        dy.set("repentryid", repEntryId);
    }

    /**
     * The id of the entry of entryentity marked isnowedit, or 0.
     */
    public static long currentEntryId(DynamicObject rptTpl) {
        if (!rptTpl.containsProperty("entryentity")) {
            return 0L;
        }
        DynamicObjectCollection entries = rptTpl.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entries) {
            if (entry.getBoolean("isnowedit")) {
                return entry.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * A reference set by id: the id, or null for none (0).
     */
    protected static Long refId(long id) {
        return id == 0L ? null : id;
    }

    /**
     * The text of a property the row holds, or null (a query copy may not hold it).
     */
    protected static String readString(DynamicObject dy, String key) {
        return dy.containsProperty(key) ? dy.getString(key) : null;
    }
}
