// Stand-in for the host platform (kd.bos.*): a container control; keeps the controls added to it at run time.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Map<String, Object>> addedControls = new ArrayList<>();

    public Container(String key) {
        super(key);
    }

    public void addControls(List<Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public List<Map<String, Object>> getAddedControls() {
        return addedControls;
    }
}
