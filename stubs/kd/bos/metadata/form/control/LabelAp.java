// Stand-in for the host platform (kd.bos.*): the description of a label.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {

    private LocaleString name;
    private Integer fontSize;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    protected String getType() {
        return "label";
    }

    @Override
    protected void putProperties(Map<String, Object> map) {
        putIfSet(map, "name", name);
        putIfSet(map, "fontSize", fontSize);
    }
}
