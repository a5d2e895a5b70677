/* Stand-in for the host platform (kd.hr.hbp.*): data access for one entity, answered from the in-memory store (kd.bos.orm.DataStore). */
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;

/**
 * query / queryOne / queryOriginalArray return copies holding "id" and the selected properties
 * only (see DataStore.project; without a select list, whole copies). load* return whole copies.
 * save / saveOne / update / updateOne write back by id (DataStore.save): new rows and entry rows
 * get ids, also on the given objects. Rows come in the order they were stored unless an order is given.
 */
public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public static HRBaseServiceHelper create(String entityName) {
        return new HRBaseServiceHelper(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    /** A new row of the entity, not stored yet; its id is 0 until it is saved. */
    public DynamicObject generateEmptyDynamicObject() {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
        row.set("id", 0L);
        return row;
    }

    public DynamicObject[] query(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query(null, filters, null);
    }

    /** orderBy: "field [asc|desc], ..." (fields may be paths such as "a.b"). */
    public DynamicObject[] query(String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = DataStore.find(entityName, filters);
        sort(rows, orderBy);
        return DataStore.project(entityName, rows, selectProperties).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryOriginalArray(String selectProperties, QFilter[] filters) {
        return query(selectProperties, filters, null);
    }

    /** The first row meeting a QFilter / QFilter[], or the row of a primary key; null if none. */
    public DynamicObject queryOne(Object pkOrFilters) {
        return queryOne(null, pkOrFilters);
    }

    public DynamicObject queryOne(String selectProperties, Object pkOrFilters) {
        List<DynamicObject> rows = DataStore.find(entityName, toFilters(pkOrFilters));
        if (rows.isEmpty()) {
            return null;
        }
        return DataStore.project(entityName, rows.subList(0, 1), selectProperties).get(0);
    }

    public DynamicObject loadSingle(Object pk) {
        List<DynamicObject> rows = DataStore.find(entityName, toFilters(pk));
        return rows.isEmpty() ? null : DataStore.copy(rows.get(0));
    }

    public DynamicObject loadDynamicObject(QFilter filter) {
        return loadDynamicObject(new QFilter[]{filter});
    }

    public DynamicObject loadDynamicObject(QFilter[] filters) {
        List<DynamicObject> rows = DataStore.find(entityName, filters);
        return rows.isEmpty() ? null : DataStore.copy(rows.get(0));
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        List<DynamicObject> copies = new ArrayList<>();
        for (DynamicObject row : DataStore.find(entityName, filters)) {
            copies.add(DataStore.copy(row));
        }
        return copies.toArray(new DynamicObject[0]);
    }

    /** The rows of the given primary keys, in the order of the keys; keys without a row are skipped. */
    public DynamicObject[] loadDynamicObjectArray(Object[] pks) {
        List<DynamicObject> copies = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk);
            if (row != null) {
                copies.add(row);
            }
        }
        return copies.toArray(new DynamicObject[0]);
    }

    public void save(DynamicObject[] objects) {
        update(objects);
    }

    /** Returns the primary key of the saved row. */
    public Object saveOne(DynamicObject object) {
        return DataStore.save(entityName, object).getPkValue();
    }

    /** Returns the primary keys of the saved rows. */
    public Object[] update(DynamicObject[] objects) {
        Object[] pks = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            pks[i] = saveOne(objects[i]);
        }
        return pks;
    }

    public void updateOne(DynamicObject object) {
        saveOne(object);
    }

    /** Removes the rows the filters select; returns how many. */
    public int deleteByFilter(QFilter[] filters) {
        return DataStore.delete(entityName, filters);
    }

    private static QFilter[] toFilters(Object pkOrFilters) {
        if (pkOrFilters instanceof QFilter[]) {
            return (QFilter[]) pkOrFilters;
        }
        if (pkOrFilters instanceof QFilter) {
            return new QFilter[]{(QFilter) pkOrFilters};
        }
        return new QFilter[]{new QFilter("id", "=", pkOrFilters == null ? 0L : pkOrFilters)};
    }

    private static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            final String field = words[0];
            Comparator<DynamicObject> next = new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    return Values.compare(a.get(field), b.get(field));
                }
            };
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = Collections.reverseOrder(next);
            }
            order = order == null ? next : order.thenComparing(next);
        }
        rows.sort(order);
    }
}
