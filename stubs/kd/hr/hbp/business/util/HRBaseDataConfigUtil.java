/* Stand-in for the host platform (HR base layer). */
/*
 * Base-data settings per entity, read from store
 * rows of "hbp_basedataconfig" {entity, audit}. An entity without a row has no audit step.
 */
package kd.hr.hbp.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class HRBaseDataConfigUtil {

    /** Whether base data of the entity go through submit and audit. */
    public static boolean getAudit(String entityNumber) {
        List<DynamicObject> rows = DataStore.find("hbp_basedataconfig", new QFilter("entity", "=", entityNumber).toArray());
        return !rows.isEmpty() && rows.get(0).getBoolean("audit");
    }
}
