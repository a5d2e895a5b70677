package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * One collect task to generate from a cyclic collect task: the fill window (start, end, belong
 * year) shared by one or more due distribution-date entries, and per entry the report templates
 * of its period type with their fill units.
 */
public class EnableCollectTask {

    private DynamicObject cycCollectTask;

    private Date fillStartDate;

    private Date fillEndDate;

    private String belongYear;

    /**
     * 0: every fill unit already has a report, nothing generated; 1: some have; 2: none has.
     */
    private int genStatus;

    private String errorMsg;

    private final List<CollectRptTplOrgs> rptTplMapOrgs = new ArrayList<>(10);

    /**
     * Adds the templates of the task configuration (taskfillobjs rows: rpttpl, fillunits) whose
     * period type is the one of the distribution-date entry, with the entry's belong period and
     * data time range (soehrr_querydisdate: periodtype, belongperiod, datastarttimeval,
     * dataendtimeval). An entry without period type takes every template. A template already
     * added for the same belong period is not added again.
     */
    public void setRptOrgByTask(DynamicObjectCollection taskConfList, DynamicObject dateEntry) {
        DynamicObject belongPeriod = dateEntry.getDynamicObject("belongperiod");
        long periodTypeId = getPeriodTypeId(dateEntry, belongPeriod);
        Date dataStartTime = dateEntry.getDate("datastarttimeval");
        Date dataEndTime = dateEntry.getDate("dataendtimeval");
        long belongPeriodId = belongPeriod == null ? 0L : belongPeriod.getLong("id");
        for (DynamicObject taskConf : taskConfList) {
            DynamicObject rptTpl = taskConf.getDynamicObject("rpttpl");
            if (rptTpl == null) {
                continue;
            }
            if (periodTypeId != 0L && rptTpl.getLong("periodtype_id") != periodTypeId) {
                continue;
            }
            if (isAdded(rptTpl.getLong("id"), belongPeriodId)) {
                continue;
            }
            rptTplMapOrgs.add(new CollectRptTplOrgs(rptTpl, getFillUnits(taskConf), belongPeriod, dataStartTime, dataEndTime));
        }
    }

    /**
     * Number of fill tasks the collect task would get: one per template and fill unit.
     */
    public int allFillTaskSize() {
        int size = 0;
        for (CollectRptTplOrgs rptTplOrgs : rptTplMapOrgs) {
            size += rptTplOrgs.getAdminOrgList().size();
        }
        return size;
    }

    private boolean isAdded(long rptTplId, long belongPeriodId) {
        for (CollectRptTplOrgs rptTplOrgs : rptTplMapOrgs) {
            DynamicObject belongPeriod = rptTplOrgs.getBelongPeriod();
            long addedPeriodId = belongPeriod == null ? 0L : belongPeriod.getLong("id");
            if (rptTplOrgs.getRptTplId() == rptTplId && addedPeriodId == belongPeriodId) {
                return true;
            }
        }
        return false;
    }

    private static long getPeriodTypeId(DynamicObject dateEntry, DynamicObject belongPeriod) {
        if (dateEntry.containsProperty("periodtype") && dateEntry.getLong("periodtype_id") != 0L) {
            return dateEntry.getLong("periodtype_id");
        }
        if (belongPeriod != null && belongPeriod.containsProperty("periodtype")) {
            return belongPeriod.getLong("periodtype_id");
        }
        return 0L;
    }

    /**
     * The admin orgs of a configuration row's fill units, each once, in row order.
     */
    private static List<DynamicObject> getFillUnits(DynamicObject taskConf) {
        Map<Long, DynamicObject> orgs = new LinkedHashMap<>(16);
        for (DynamicObject fillUnit : taskConf.getDynamicObjectCollection("fillunits")) {
            DynamicObject org = fillUnit.getDynamicObject("fbasedataid");
            if (org != null) {
                orgs.putIfAbsent(org.getLong("id"), org);
            }
        }
        return new ArrayList<>(orgs.values());
    }

    public DynamicObject getCycCollectTask() {
        return cycCollectTask;
    }

    public void setCycCollectTask(DynamicObject cycCollectTask) {
        this.cycCollectTask = cycCollectTask;
    }

    public Date getFillStartDate() {
        return fillStartDate;
    }

    public void setFillStartDate(Date fillStartDate) {
        this.fillStartDate = fillStartDate;
    }

    public Date getFillEndDate() {
        return fillEndDate;
    }

    public void setFillEndDate(Date fillEndDate) {
        this.fillEndDate = fillEndDate;
    }

    public String getBelongYear() {
        return belongYear;
    }

    public void setBelongYear(String belongYear) {
        this.belongYear = belongYear;
    }

    public int getGenStatus() {
        return genStatus;
    }

    public void setGenStatus(int genStatus) {
        this.genStatus = genStatus;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The live list; callers remove templates from it.
     */
    public List<CollectRptTplOrgs> getRptTplMapOrgs() {
        return rptTplMapOrgs;
    }
}
