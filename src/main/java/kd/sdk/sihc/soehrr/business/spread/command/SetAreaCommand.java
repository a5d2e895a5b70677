/*
 * Turns a map from area configurations to selectors into one setArea call. Each entry becomes
 * {areaType, backColor, areas}, in the map's iteration order.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * Colours areas: per area configuration, its areas get its background colour (a configuration
 * without colour, e.g. CLEAR, removes the background).
 */
public class SetAreaCommand extends SpreadCommand {

    private final Map<RptAreaConf, List<SpreadSelector>> areas;

    public SetAreaCommand(Map<RptAreaConf, List<SpreadSelector>> areas) {
        // A LinkedHashMap copy keeps the caller's order and ignores later changes to the caller's
        // map; null gives an empty map and a call with an empty list.
        this.areas = areas == null ? new LinkedHashMap<RptAreaConf, List<SpreadSelector>>() : new LinkedHashMap<>(areas);
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        List<Map<String, Object>> settings = new ArrayList<>();
        for (Map.Entry<RptAreaConf, List<SpreadSelector>> entry : areas.entrySet()) {
            RptAreaConf conf = entry.getKey();
            Map<String, Object> setting = new LinkedHashMap<>(4);
            // A null configuration or area setting yields a null areaType instead of failing. A
            // null selector list yields an empty areas list through toAreas.
            setting.put("areaType", conf == null || conf.getAreaSetting() == null ? null : conf.getAreaSetting().getValue());
            setting.put("backColor", conf == null ? null : conf.getBakColor());
            setting.put("areas", toAreas(entry.getValue()));
            settings.add(setting);
        }
        proxy.invokeControlMethod(spreadKey, "setArea", settings);
    }
}
