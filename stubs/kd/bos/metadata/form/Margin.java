// Stand-in for the host platform (kd.bos.*): the margins of a control's style.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class Margin {

    private String top;
    private String right;
    private String bottom;
    private String left;

    public void setTop(String top) {
        this.top = top;
    }

    public void setRight(String right) {
        this.right = right;
    }

    public void setBottom(String bottom) {
        this.bottom = bottom;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    /** The sides that are set, by name. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        ControlAp.putIfSet(map, "top", top);
        ControlAp.putIfSet(map, "right", right);
        ControlAp.putIfSet(map, "bottom", bottom);
        ControlAp.putIfSet(map, "left", left);
        return map;
    }
}
