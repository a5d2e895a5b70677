/* Stand-in for the host platform. */
/*
 * Which base data an org may use. A row is usable by an org that
 * created it ("createorg") or that it is assigned to ("useorg", a reference or multi base data).
 */
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * The filter for rows of the base-data entity usable by the org (the entity's rows carry the
     * fields above). Without an org (null or 0) only rows without a creating org pass.
     */
    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        if (orgId == null || orgId == 0L) {
            return new QFilter("createorg", "=", 0L);
        }
        return new QFilter("createorg", "=", orgId).or(new QFilter("useorg", "=", orgId));
    }
}
