// Stand-in for the host platform (kd.bos.*): raised before a base-data selection list opens from a field.
package kd.bos.form.field.events;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent {

    private final FormShowParameter formShowParameter;
    private final int row;
    private List<QFilter> customQFilters;

    /** formShowParameter: the list about to open (a ListShowParameter); row: the entry row of the field. */
    public BeforeF7SelectEvent(FormShowParameter formShowParameter, int row) {
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }
}
