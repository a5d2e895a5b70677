package kd.sdk.sihc.soehrr.business.spread.command.abs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * One request to the spread control of a view. A command calls
 * proxy.invokeControlMethod(spreadKey, method, args) once, with plain JSON-able arguments
 * (strings, numbers, booleans, lists and maps).
 */
public abstract class SpreadCommand {

    public void invokeMethod(SpreadModelParam spreadModelParam) {
        invokeMethod(spreadModelParam.getProxy(), spreadModelParam.getSpreadKey());
    }

    public abstract void invokeMethod(IClientViewProxy proxy, String spreadKey);

    /**
     * An area as {row, col, rowCount, colCount}.
     */
    protected static Map<String, Object> toArea(SpreadSelector selector) {
        Map<String, Object> area = new LinkedHashMap<>(4);
        area.put("row", selector.getStartRow());
        area.put("col", selector.getStartCol());
        area.put("rowCount", selector.getSpanRow());
        area.put("colCount", selector.getSpanCol());
        return area;
    }

    protected static List<Map<String, Object>> toAreas(List<SpreadSelector> selectors) {
        List<Map<String, Object>> areas = new ArrayList<>();
        if (selectors != null) {
            for (SpreadSelector selector : selectors) {
                areas.add(toArea(selector));
            }
        }
        return areas;
    }

    protected static List<Integer> toList(Integer[] indexes) {
        return indexes == null ? new ArrayList<Integer>() : new ArrayList<>(Arrays.asList(indexes));
    }
}
