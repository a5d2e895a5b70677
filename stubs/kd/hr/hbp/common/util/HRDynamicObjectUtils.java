/* Stand-in for the host platform (HR base layer): copies the properties of one data row onto another. */
package kd.hr.hbp.common.util;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class HRDynamicObjectUtils {

    /** copy(source, target, ignoreKeys, true). */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys) {
        copy(source, target, ignoreKeys, true);
    }

    /**
     * Sets every property of source except the primary key "id" and the ignored keys on target.
     * References are shared. Entry collections are copied row by row (the copies get new ids when
     * saved) when copyEntries is true, and left out otherwise.
     */
    public static void copy(DynamicObject source, DynamicObject target, Set<String> ignoreKeys, boolean copyEntries) {
        for (String name : source.properties()) {
            if ("id".equals(name) || (ignoreKeys != null && ignoreKeys.contains(name))) {
                continue;
            }
            Object value = source.getRaw(name);
            if (value instanceof DynamicObjectCollection) {
                if (copyEntries) {
                    DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : (DynamicObjectCollection) value) {
                        copy(row, rows.addNew(), null, true);
                    }
                }
                continue;
            }
            target.set(name, value);
        }
    }
}
