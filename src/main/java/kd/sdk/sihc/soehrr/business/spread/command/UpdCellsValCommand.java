/*
 * Sends one updateCellsValue call. Each selector becomes {row, col, rowCount, colCount} plus the
 * value mapped to it.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * Writes a value into each area (every cell of the area gets it).
 */
public class UpdCellsValCommand extends SpreadCommand {

    private final Map<SpreadSelector, ?> values;

    public UpdCellsValCommand(Map<SpreadSelector, ?> values) {
        // A LinkedHashMap copy lets the caller's iteration order decide the order of updates;
        // later changes to the caller's map are not sent.
        this.values = values == null ? new LinkedHashMap<SpreadSelector, Object>() : new LinkedHashMap<>(values);
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        List<Map<String, Object>> cells = new ArrayList<>(values.size());
        for (Map.Entry<SpreadSelector, ?> entry : values.entrySet()) {
            // toArea returns a new map on each call, so adding the value key touches nothing
            // shared.
            Map<String, Object> cell = toArea(entry.getKey());
            cell.put("value", entry.getValue());
            cells.add(cell);
        }
        proxy.invokeControlMethod(spreadKey, "updateCellsValue", cells);
    }
}
