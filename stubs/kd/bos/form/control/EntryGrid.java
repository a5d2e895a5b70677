// Stand-in for the host platform (kd.bos.*): the grid of an entry; its key is the entry key.
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.EntryData;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    /** The rows of this grid's entry in the view's model. */
    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getKey()).toArray(new DynamicObject[0]));
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** The rows the user selected. */
    public void setSelectRows(int... selectRows) {
        this.selectRows = selectRows;
    }
}
