// Stand-in for the host platform (kd.bos.*): the description of a flex panel and the controls inside it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();
    private String alignItems;
    private String justifyContent;
    private String backColor;
    private Integer grow;
    private Integer shrink;
    private LocaleString width;
    private LocaleString height;

    public List<ControlAp> getItems() {
        return items;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    @Override
    protected String getType() {
        return "flexpanel";
    }

    @Override
    protected void putProperties(Map<String, Object> map) {
        putIfSet(map, "alignItems", alignItems);
        putIfSet(map, "justifyContent", justifyContent);
        putIfSet(map, "backColor", backColor);
        putIfSet(map, "grow", grow);
        putIfSet(map, "shrink", shrink);
        putIfSet(map, "width", width);
        putIfSet(map, "height", height);
        List<Map<String, Object>> children = new ArrayList<>();
        for (ControlAp item : items) {
            children.add(item.createControl());
        }
        map.put("items", children);
    }
}
