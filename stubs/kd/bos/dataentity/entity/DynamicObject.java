/* Stand-in for the host platform (kd.bos.*): a data row, a map of properties with a type that names its entity. */
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.orm.Values;

/**
 * Property values are plain values, references (a DynamicObject, or a raw id that
 * kd.bos.orm.DataStore.findById resolves) and entry collections (DynamicObjectCollection, created
 * empty on first use). "a.b" reads b through reference a; "a_id" reads the id of reference a.
 * A multi-value field (DynamicObjectType.MULTI_VALUE_FIELDS) reads back as an empty collection until set.
 * A query copy (see HRBaseServiceHelper.query) holds only the selected properties, and reading any
 * other property fails as it does on the host.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private boolean selectedOnly;

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType(null) : type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The primary key, property "id" (a Long), or null when the row has none yet. */
    public Object getPkValue() {
        Object id = values.get("id");
        return id instanceof Number && !(id instanceof Long) ? Long.valueOf(((Number) id).longValue()) : id;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            DynamicObject ref = head instanceof DynamicObjectCollection ? null : Values.toReference(head);
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        String base = refName(name);
        if (base != null && values.containsKey(base)) {
            return Values.idOf(values.get(base));
        }
        if (selectedOnly) {
            throw notSelected(name);
        }
        return DynamicObjectType.MULTI_VALUE_FIELDS.contains(name) ? getDynamicObjectCollection(name) : null;
    }

    /**
     * Sets a property. "a_id" (when the row has no property of that name) sets reference a by its id;
     * "a.b" sets b on the row of reference a. A DynamicObjectCollection made with new takes the entry
     * type named after the property.
     */
    public void set(String name, Object value) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            if (ref != null) {
                ref.set(name.substring(dot + 1), value);
            }
            return;
        }
        if ("id".equals(name) && (value instanceof Number || value instanceof String)) {
            value = Values.idOf(value);
        }
        String base = refName(name);
        if (base != null && !values.containsKey(name)) {
            Object current = values.get(base);
            if (!(current instanceof DynamicObject) || !Objects.equals(Values.idOf(current), Values.idOf(value))) {
                values.put(base, value);
            }
            return;
        }
        if (value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).getDynamicObjectType() == null) {
            ((DynamicObjectCollection) value).setDynamicObjectType(new DynamicObjectType(name));
        }
        values.put(name, value);
    }

    public String getString(String name) {
        return Values.toStr(get(name));
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public OrmLocaleValue getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof OrmLocaleValue) {
            return (OrmLocaleValue) v;
        }
        return new OrmLocaleValue(Values.toStr(v));
    }

    /** The referenced row: the DynamicObject held, or the row of a raw id from the store (null if none). */
    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? null : Values.toReference(v);
    }

    /** The entry collection; created empty on first use (not on a query copy that did not select it). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = values.get(name);
        if (v == null) {
            if (selectedOnly && !values.containsKey(name)) {
                throw notSelected(name);
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            values.put(name, rows);
            return rows;
        }
        return (DynamicObjectCollection) v;
    }

    /** Stand-in only: the names of the properties this row holds. */
    public Set<String> properties() {
        return Collections.unmodifiableSet(values.keySet());
    }

    /** Stand-in only: the stored value of a property, without paths, conversion or checks. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    /** Stand-in only: stores a value as it is. */
    public void putRaw(String name, Object value) {
        values.put(name, value);
    }

    /** Stand-in only: marks a query copy, whose reads of properties it does not hold fail. */
    public void setSelectedOnly(boolean selectedOnly) {
        this.selectedOnly = selectedOnly;
    }

    /** Entity and properties; references print as entity#id, so rows that refer to each other print finitely. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(type.getName())).append('{');
        String sep = "";
        for (Map.Entry<String, Object> e : values.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=');
            Object v = e.getValue();
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                sb.append(ref.type.getName()).append('#').append(ref.getPkValue());
            } else if (v instanceof Date) {
                sb.append(Values.toStr(v));
            } else {
                sb.append(v);
            }
            sep = ", ";
        }
        return sb.append('}').toString();
    }

    private static String refName(String name) {
        return name.endsWith("_id") && name.length() > 3 ? name.substring(0, name.length() - 3) : null;
    }

    private KDException notSelected(String name) {
        String message = "property " + name + " of " + type.getName() + " was not selected by the query";
        return new KDException(new ErrorCode("ormPropertyNotSelected", message), message);
    }
}
