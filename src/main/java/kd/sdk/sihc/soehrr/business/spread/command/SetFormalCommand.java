/*
 * Sends every cell's row, col and formula in one setFormulas call, in list order.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.Cell;

/**
 * Sets the formula of each cell; a null formula removes the cell's formula.
 */
public class SetFormalCommand extends SpreadCommand {

    private final List<Cell> cells;

    public SetFormalCommand(List<Cell> cells) {
        // Copied, so cells added to the caller's list afterwards are not sent; null gives a call
        // with an empty list.
        this.cells = cells == null ? new ArrayList<Cell>() : new ArrayList<>(cells);
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        List<Map<String, Object>> formulas = new ArrayList<>(cells.size());
        // Every element must be non-null: each is dereferenced for its row, col and formula.
        for (Cell cell : cells) {
            Map<String, Object> formula = new LinkedHashMap<>(4);
            formula.put("row", cell.getRow());
            formula.put("col", cell.getCol());
            formula.put("formula", cell.getFormula());
            formulas.add(formula);
        }
        proxy.invokeControlMethod(spreadKey, "setFormulas", formulas);
    }
}
