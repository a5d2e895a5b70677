// Stand-in for the host platform (kd.bos.*): show parameter of a list (selection) form.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    /**
     * These settings are only stored and never read back here, while the platform's list form acts
     * on them when it opens.
     */
    private String billFormId;
    private boolean multiSelect;
    private String caption;
    private boolean showApproved;
    private boolean showUsed;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setShowApproved(boolean showApproved) {
        this.showApproved = showApproved;
    }

    public void setShowUsed(boolean showUsed) {
        this.showUsed = showUsed;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
