// Stand-in for the host platform (kd.bos.*): the data model of a form over one DynamicObject and its entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Values;

/**
 * Without field metadata, setValue converts a value the way the host's field types would, judged by
 * the value the field holds now: a reference field (holding a row, or empty and given a number, for a
 * field whose name does not end in "id") takes an id and stores the row of that id when the store has
 * it; a Boolean field takes "1"/"0"/"true"/"false"; a date field (holding a Date, or empty) takes a
 * "yyyy-MM-dd[ HH:mm:ss]" string; "" clears every field that does not hold text. A collection given to
 * a field is copied, so the model never shares rows with the object it came from.
 * A field with a row index is looked up in the entry whose rows hold it; a field no row holds yet
 * goes to the entry a row was last created in.
 */
public class DataModel implements IDataModel {

    private final DynamicObject dataEntity;
    private String lastEntryKey;
    private boolean initializing;
    private boolean dataChanged;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        return entryRow(key, row).get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        put(dataEntity, key, value);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        put(entryRow(key, row), key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        lastEntryKey = entryKey;
        changed();
        return rows.size() - 1;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entryKey);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed();
    }

    @Override
    public void beginInit() {
        initializing = true;
    }

    @Override
    public void endInit() {
        initializing = false;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    /** True after a value or entry was changed outside beginInit/endInit, until setDataChanged(false). */
    public boolean isDataChanged() {
        return dataChanged;
    }

    private void changed() {
        if (!initializing) {
            dataChanged = true;
        }
    }

    private void put(DynamicObject target, String key, Object value) {
        target.set(key, convert(target, key, value));
        changed();
    }

    private Object convert(DynamicObject target, String key, Object value) {
        Object old = target.containsProperty(key) ? target.getRaw(key) : null;
        if (value instanceof DynamicObjectCollection) {
            return copy(key, (DynamicObjectCollection) value);
        }
        if ("".equals(value) && !(old instanceof String)) {
            return null;
        }
        boolean reference = old instanceof DynamicObject
                || (old == null && value instanceof Number && !key.toLowerCase().endsWith("id"));
        if (reference && (value instanceof Number || value instanceof String)) {
            DynamicObject row = Values.toReference(value);
            return row != null ? row : value;
        }
        if (old instanceof Boolean && value != null && !(value instanceof Boolean)) {
            return Values.toBoolean(value);
        }
        if ((old == null || old instanceof Date) && Values.isDateText(value)) {
            return Values.toDate(value);
        }
        return value;
    }

    private static DynamicObjectCollection copy(String key, DynamicObjectCollection rows) {
        DynamicObjectCollection copy = new DynamicObjectCollection(new DynamicObjectType(key));
        List<DynamicObject> source = new ArrayList<>(rows);
        for (DynamicObject row : source) {
            DynamicObject rowCopy = new DynamicObject(row.getDynamicObjectType());
            for (String name : row.properties()) {
                rowCopy.putRaw(name, row.getRaw(name));
            }
            copy.add(rowCopy);
        }
        return copy;
    }

    /** The row of the entry that holds field key. */
    private DynamicObject entryRow(String key, int row) {
        DynamicObjectCollection found = null;
        for (String name : dataEntity.properties()) {
            Object value = dataEntity.getRaw(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                if (row < rows.size() && rows.get(row).containsProperty(key)
                        && (found == null || name.equals(lastEntryKey))) {
                    found = rows;
                }
            }
        }
        if (found == null && lastEntryKey != null && row < getEntryEntity(lastEntryKey).size()) {
            found = getEntryEntity(lastEntryKey);
        }
        if (found == null) {
            throw new IllegalArgumentException("no entry of " + dataEntity.getDynamicObjectType().getName()
                    + " has field " + key + " at row " + row);
        }
        return found.get(row);
    }
}
