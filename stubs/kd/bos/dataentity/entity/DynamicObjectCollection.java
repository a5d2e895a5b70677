/* Stand-in for the host platform (kd.bos.*): the rows of an entry (or multi-base-data) property. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    /** The type of the rows (named after the entry key); null for a collection made with new and never put into a row. */
    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Stand-in only: gives a collection made with new the type of the entry it is put into. */
    void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    /** Appends a new empty row of the entry type and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
