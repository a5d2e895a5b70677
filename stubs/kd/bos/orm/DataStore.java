/*
 * Stand-in for the host platform (kd.bos.*), stand-in only: the in-memory store that takes the place
 * of the host's database. One store per JVM, rows kept per entity number, ids from one counter
 * (shared with ORM.genLongIds), so an id is unique across entities and a reference set by a raw id
 * resolves to its row through findById.
 *
 * loadJson format:
 *   { "soehrr_rpttpl": [ { "id": 1001, "number": "T01", "enable": "1",
 *                          "periodtype": {"id": 2001},                        (reference by id)
 *                          "reportclassify": [ {"fbasedataid": 3001} ],       (multi base data)
 *                          "entryentity": [ {"json_tag": "...", "isnowedit": true} ] } ],   (entry rows)
 *     "soehrr_collecttask": [ { "rpttpl": {"_entity": "soehrr_rpttpl", "id": 1002, "number": "T02"},
 *                               "starttime": "2024-01-01 00:00:00" } ] }
 * - Each key is an entity number; each object in its array is a row of it (a single object is one row).
 * - A nested object is a reference. With an "_entity" key it is a row of that entity, added to the
 *   store (or merged into the row with its id there). Without "_entity": {"id": n} alone is kept as the
 *   row with id n if the store has one after loading, otherwise as the raw id n; with more fields it is
 *   kept as the raw id if a row with that id is in the store after loading, otherwise as a free row not
 *   in the store.
 * - An array of objects is an entry collection (its rows are entry rows); other arrays stay lists.
 * - Rows and entry rows without "id" get one from the counter; integer numbers are kept as Long.
 * - "a_id": n sets reference a by its id. Text "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" is held as a Date.
 */
package kd.bos.orm;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DataStore {
    private static final long FIRST_ID = 1000000L;
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(FIRST_ID);

    private DataStore() {
    }

    /** The live list of rows of an entity, created empty on first use. */
    public static synchronized List<DynamicObject> rows(String entityNumber) {
        List<DynamicObject> rows = TABLES.get(entityNumber);
        if (rows == null) {
            rows = new ArrayList<>();
            TABLES.put(entityNumber, rows);
        }
        return rows;
    }

    /** The entity numbers that have a row list, in order of first use. */
    public static synchronized Set<String> entities() {
        return new LinkedHashSet<>(TABLES.keySet());
    }

    /** The row with this id, of any entity (entry rows too), or null. */
    public static synchronized DynamicObject findById(Object id) {
        Object key = Values.idOf(id);
        if (!(key instanceof Long) || (Long) key == 0L) {
            return null;
        }
        for (List<DynamicObject> rows : TABLES.values()) {
            DynamicObject row = byId(rows, key);
            if (row != null) {
                return row;
            }
        }
        for (List<DynamicObject> rows : TABLES.values()) {
            for (DynamicObject row : rows) {
                DynamicObject entryRow = findEntryRow(row, key, new HashSet<DynamicObject>());
                if (entryRow != null) {
                    return entryRow;
                }
            }
        }
        return null;
    }

    /** Empties the store and restarts the id counter. */
    public static synchronized void clear() {
        TABLES.clear();
        NEXT_ID.set(FIRST_ID);
    }

    public static long newId() {
        return NEXT_ID.getAndIncrement();
    }

    /** Adds the rows of a JSON data file (format at the top of this file). */
    public static synchronized void loadJson(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        List<Object[]> looseRefs = new ArrayList<>();
        for (Map.Entry<String, Object> table : data.entrySet()) {
            Object items = table.getValue();
            for (Object item : items instanceof JSONArray ? (JSONArray) items : Collections.singletonList(items)) {
                addOrMerge(table.getKey(), toRow(table.getKey(), (JSONObject) item, looseRefs));
            }
        }
        for (Object[] ref : looseRefs) {
            DynamicObject owner = (DynamicObject) ref[0];
            DynamicObject stored = findById(Values.idOf(ref[2]));
            if (stored != null) {
                owner.putRaw((String) ref[1], ref[2] instanceof DynamicObject ? stored.getPkValue() : stored);
            }
        }
    }

    /** The live rows of an entity that meet all filters (null filters are skipped). */
    public static synchronized List<DynamicObject> find(String entityNumber, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject row : rows(entityNumber)) {
            if (matches(row, filters)) {
                found.add(row);
            }
        }
        return found;
    }

    /** Removes the rows of an entity that meet all filters; returns how many. */
    public static synchronized int delete(String entityNumber, QFilter[] filters) {
        List<DynamicObject> found = find(entityNumber, filters);
        rows(entityNumber).removeAll(found);
        return found.size();
    }

    /**
     * Writes a row back by id: a new row (id null or 0) and new entry rows get ids (set on the given
     * object too) and the row is added; an existing row takes every property the object holds, and
     * its entry collections become the given ones, entry rows merged by id. References are kept as
     * the stored row of their id when there is one. Returns the stored row.
     */
    public static synchronized DynamicObject save(String entityNumber, DynamicObject object) {
        assignIds(object);
        List<DynamicObject> rows = rows(entityNumber);
        DynamicObject stored = byId(rows, object.getPkValue());
        if (stored == null) {
            stored = new DynamicObject(new DynamicObjectType(entityNumber));
            rows.add(stored);
        }
        merge(stored, object);
        return stored;
    }

    /** A deep copy of a row: entry rows are copied, references stay references. */
    public static DynamicObject copy(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (String name : row.properties()) {
            Object v = row.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(entries.getDynamicObjectType());
                for (DynamicObject entryRow : entries) {
                    copies.add(copy(entryRow));
                }
                v = copies;
            }
            copy.putRaw(name, v);
        }
        return copy;
    }

    /**
     * Query copies of rows of an entity, each holding "id" and the selected properties only (reading
     * others fails). The select list is comma separated: "name" a property (a reference comes whole),
     * "a.b" property b of reference a (or of each row of entry a), "a_id" the id of reference a, and a
     * bare name that is not a property of the entity's rows but of their entry rows comes back inside
     * its entry collection. An empty list gives whole copies.
     */
    public static synchronized List<DynamicObject> project(String entityNumber, List<DynamicObject> rows, String selectList) {
        List<String> paths = new ArrayList<>();
        if (selectList != null) {
            for (String field : selectList.split(",")) {
                if (!field.trim().isEmpty()) {
                    paths.add(field.trim());
                }
            }
        }
        List<DynamicObject> copies = new ArrayList<>();
        if (paths.isEmpty()) {
            for (DynamicObject row : rows) {
                copies.add(copy(row));
            }
            return copies;
        }
        Set<String> headerNames = new HashSet<>();
        Map<String, Set<String>> entryNames = new LinkedHashMap<>();
        for (DynamicObject row : rows(entityNumber)) {
            learnNames(row, headerNames, entryNames);
        }
        for (DynamicObject row : rows) {
            learnNames(row, headerNames, entryNames);
        }
        List<String> placed = new ArrayList<>();
        for (String path : paths) {
            String entry = null;
            if (path.indexOf('.') < 0 && !headerNames.contains(path)) {
                for (Map.Entry<String, Set<String>> e : entryNames.entrySet()) {
                    if (e.getValue().contains(path)) {
                        entry = e.getKey();
                        break;
                    }
                }
            }
            placed.add(entry == null ? path : entry + "." + path);
        }
        for (DynamicObject row : rows) {
            copies.add(projectRow(row, placed, entryNames.keySet()));
        }
        return copies;
    }

    static void seeId(Object id) {
        Object key = Values.idOf(id);
        if (key instanceof Long) {
            final long next = (Long) key + 1;
            NEXT_ID.accumulateAndGet(next, Math::max);
        }
    }

    private static boolean matches(DynamicObject row, QFilter[] filters) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static DynamicObject byId(List<DynamicObject> rows, Object id) {
        Object key = Values.idOf(id);
        if (key == null || Long.valueOf(0L).equals(key)) {
            return null;
        }
        for (DynamicObject row : rows) {
            if (key.equals(Values.idOf(row.getPkValue()))) {
                return row;
            }
        }
        return null;
    }

    private static DynamicObject findEntryRow(DynamicObject row, Object id, Set<DynamicObject> seen) {
        if (!seen.add(row)) {
            return null;
        }
        for (String name : row.properties()) {
            Object v = row.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    if (id.equals(Values.idOf(entryRow.getPkValue()))) {
                        return entryRow;
                    }
                    DynamicObject deeper = findEntryRow(entryRow, id, seen);
                    if (deeper != null) {
                        return deeper;
                    }
                }
            }
        }
        return null;
    }

    private static void assignIds(DynamicObject row) {
        Object id = row.getPkValue();
        if (id == null || Long.valueOf(0L).equals(Values.idOf(id))) {
            row.set("id", newId());
        } else {
            seeId(id);
        }
        for (String name : new ArrayList<>(row.properties())) {
            Object v = row.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    assignIds(entryRow);
                }
            }
        }
    }

    private static void merge(DynamicObject target, DynamicObject source) {
        for (String name : new ArrayList<>(source.properties())) {
            Object v = source.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = (DynamicObjectCollection) v;
                Object old = target.getRaw(name);
                List<DynamicObject> oldRows = old instanceof DynamicObjectCollection ? (DynamicObjectCollection) old
                        : new ArrayList<DynamicObject>();
                DynamicObjectCollection merged = new DynamicObjectCollection(entries.getDynamicObjectType() != null
                        ? entries.getDynamicObjectType() : new DynamicObjectType(name));
                for (DynamicObject entryRow : entries) {
                    DynamicObject stored = byId(oldRows, entryRow.getPkValue());
                    if (stored == null) {
                        stored = new DynamicObject(entryRow.getDynamicObjectType());
                    }
                    merge(stored, entryRow);
                    merged.add(stored);
                }
                target.putRaw(name, merged);
            } else if (v instanceof DynamicObject && v != target) {
                DynamicObject stored = storedRow(((DynamicObject) v).getPkValue());
                target.putRaw(name, stored != null ? stored : v);
            } else {
                target.putRaw(name, v);
            }
        }
    }

    private static DynamicObject storedRow(Object id) {
        for (List<DynamicObject> rows : TABLES.values()) {
            DynamicObject row = byId(rows, id);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    private static void learnNames(DynamicObject row, Set<String> headerNames, Map<String, Set<String>> entryNames) {
        for (String name : row.properties()) {
            Object v = row.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                Set<String> names = entryNames.get(name);
                if (names == null) {
                    names = new HashSet<>();
                    entryNames.put(name, names);
                }
                for (DynamicObject entryRow : (DynamicObjectCollection) v) {
                    names.addAll(entryRow.properties());
                }
            } else {
                headerNames.add(name);
            }
        }
    }

    private static DynamicObject projectRow(DynamicObject source, List<String> paths, Set<String> entryKeys) {
        DynamicObject out = new DynamicObject(source.getDynamicObjectType());
        out.putRaw("id", source.getPkValue());
        Map<String, List<String>> groups = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            String head = dot < 0 ? path : path.substring(0, dot);
            List<String> rest = groups.get(head);
            if (rest == null) {
                rest = new ArrayList<>();
                groups.put(head, rest);
            }
            rest.add(dot < 0 ? "" : path.substring(dot + 1));
        }
        List<String> refsById = new ArrayList<>();
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            String name = group.getKey();
            boolean whole = group.getValue().contains("");
            List<String> subPaths = new ArrayList<>(group.getValue());
            subPaths.remove("");
            Object v = source.getRaw(name);
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = (DynamicObjectCollection) v;
                DynamicObjectCollection copies = new DynamicObjectCollection(entries.getDynamicObjectType());
                for (DynamicObject entryRow : entries) {
                    copies.add(whole ? copy(entryRow) : projectRow(entryRow, subPaths, new HashSet<String>()));
                }
                out.putRaw(name, copies);
            } else if (v == null && entryKeys.contains(name)) {
                out.putRaw(name, new DynamicObjectCollection(new DynamicObjectType(name)));
            } else if (v == null && !source.properties().contains(name)) {
                String base = name.endsWith("_id") ? name.substring(0, name.length() - 3) : null;
                if (base != null && source.properties().contains(base)) {
                    refsById.add(base);
                } else {
                    out.putRaw(name, null);
                }
            } else if (whole) {
                out.putRaw(name, v);
            } else {
                DynamicObject ref = Values.toReference(v);
                out.putRaw(name, ref == null ? null : projectRow(ref, subPaths, new HashSet<String>()));
            }
        }
        // "a_id" is read through reference a (kept as stored), so saving the copy writes back no "a_id" key
        for (String base : refsById) {
            if (!out.properties().contains(base)) {
                out.putRaw(base, source.getRaw(base));
            }
        }
        out.setSelectedOnly(true);
        return out;
    }

    private static DynamicObject addOrMerge(String entityNumber, DynamicObject row) {
        seeId(row.getPkValue());
        List<DynamicObject> rows = rows(entityNumber);
        DynamicObject stored = byId(rows, row.getPkValue());
        if (stored == null) {
            rows.add(row);
            return row;
        }
        merge(stored, row);
        return stored;
    }

    private static DynamicObject toRow(String typeName, JSONObject json, List<Object[]> looseRefs) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(typeName));
        for (Map.Entry<String, Object> field : json.entrySet()) {
            String name = field.getKey();
            if ("_entity".equals(name)) {
                continue;
            }
            Object v = field.getValue();
            if (v instanceof JSONObject) {
                JSONObject nested = (JSONObject) v;
                String entity = nested.getString("_entity");
                if (entity != null) {
                    row.set(name, addOrMerge(entity, toRow(entity, nested, looseRefs)));
                } else if (nested.size() == 1 && nested.containsKey("id")) {
                    row.set(name, Values.idOf(nested.get("id")));
                    looseRefs.add(new Object[]{row, name, row.getRaw(name)});
                } else {
                    DynamicObject free = toRow(name, nested, looseRefs);
                    row.set(name, free);
                    if (nested.containsKey("id")) {
                        looseRefs.add(new Object[]{row, name, free});
                    }
                }
            } else if (v instanceof JSONArray && isRowArray((JSONArray) v)) {
                DynamicObjectCollection entries = new DynamicObjectCollection(new DynamicObjectType(name));
                for (Object item : (JSONArray) v) {
                    entries.add(toRow(name, (JSONObject) item, looseRefs));
                }
                row.set(name, entries);
            } else if (v instanceof JSONArray) {
                List<Object> list = new ArrayList<>();
                for (Object item : (JSONArray) v) {
                    list.add(plainValue(item));
                }
                row.set(name, list);
            } else {
                row.set(name, plainValue(v));
            }
        }
        if (row.getPkValue() == null) {
            row.set("id", newId());
        } else {
            seeId(row.getPkValue());
        }
        return row;
    }

    private static boolean isRowArray(JSONArray array) {
        for (Object item : array) {
            if (!(item instanceof JSONObject)) {
                return false;
            }
        }
        return true;
    }

    private static Object plainValue(Object v) {
        if (v instanceof Integer || v instanceof Short || v instanceof Byte || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        return Values.isDateText(v) ? Values.toDate(v) : v;
    }
}
