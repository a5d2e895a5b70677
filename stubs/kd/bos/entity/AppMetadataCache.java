/* Stand-in for the host platform. */
/*
 * Application metadata, read from store rows of "bos_app"
 * {number, name}; an application's id is the id of its row.
 */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class AppMetadataCache {

    /** The application with this number, or null when there is none. */
    public static AppInfo getAppInfo(String appNumber) {
        List<DynamicObject> rows = DataStore.find("bos_app", new QFilter("number", "=", appNumber).toArray());
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        return new AppInfo(String.valueOf(row.getPkValue()), row.getString("number"), row.getString("name"));
    }
}
