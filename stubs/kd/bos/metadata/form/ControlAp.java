// Stand-in for the host platform (kd.bos.*): the design-time description of a control that a form can add at run time.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    private String key;
    private String foreColor;
    private Style style;

    public void setKey(String key) {
        this.key = key;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /** The control as the client gets it: type, key and every property that is set (child controls under "items"). */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getType());
        putIfSet(map, "key", key);
        putIfSet(map, "foreColor", foreColor);
        if (style != null) {
            map.put("style", style.toMap());
        }
        putProperties(map);
        return map;
    }

    protected abstract String getType();

    protected abstract void putProperties(Map<String, Object> map);

    protected static void putIfSet(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value instanceof LocaleString ? value.toString() : value);
        }
    }
}
