// Stand-in for the host platform (kd.bos.*): an attachment panel; keeps the attachment list bound to it.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    private List<Map<String, Object>> data;

    public AttachmentPanel(String key) {
        super(key);
    }

    public void bindData(List<Map<String, Object>> data) {
        this.data = data;
    }

    public List<Map<String, Object>> getData() {
        return data;
    }
}
