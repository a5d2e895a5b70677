/*
 * Sends one clearArea call with the given areas, each turned by toAreas into {row, col, rowCount,
 * colCount}.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * Removes the area colouring of the given areas.
 */
public class ClearAreaCommand extends SpreadCommand {

    private final List<SpreadSelector> selectors;

    public ClearAreaCommand(List<SpreadSelector> selectors) {
        // Copied at construction, so later changes to the caller's list are not sent; null becomes
        // an empty list.
        this.selectors = selectors == null ? new ArrayList<SpreadSelector>() : new ArrayList<>(selectors);
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "clearArea", toAreas(selectors));
    }
}
