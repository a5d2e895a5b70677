package kd.sihc.soehrr.common.entity.cyccollecttask;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One report template of a generated collect task with the admin orgs that fill it, for one
 * belong period and its data time range.
 */
public class CollectRptTplOrgs {

    private final DynamicObject rptTpl;

    /**
     * Admin orgs (haos_adminorghr) that fill the template; modifiable, orgs that already reported
     * are removed from it.
     */
    private final List<DynamicObject> adminOrgList;

    private final DynamicObject belongPeriod;

    private final Date dataStartTime;

    private final Date dataEndTime;

    public CollectRptTplOrgs(DynamicObject rptTpl, List<DynamicObject> adminOrgList, DynamicObject belongPeriod,
                             Date dataStartTime, Date dataEndTime) {
        this.rptTpl = rptTpl;
        this.adminOrgList = adminOrgList;
        this.belongPeriod = belongPeriod;
        this.dataStartTime = dataStartTime;
        this.dataEndTime = dataEndTime;
    }

    public DynamicObject getRptTpl() {
        return rptTpl;
    }

    public long getRptTplId() {
        return rptTpl.getLong("id");
    }

    public List<DynamicObject> getAdminOrgList() {
        return adminOrgList;
    }

    public DynamicObject getBelongPeriod() {
        return belongPeriod;
    }

    public Date getDataStartTime() {
        return dataStartTime;
    }

    public Date getDataEndTime() {
        return dataEndTime;
    }
}
