package kd.sdk.sihc.soehrr.business.spread.command;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Inserts rows: left = how many rows to insert at each position, right = the selected row
 * indexes (0-based) they are inserted at.
 */
public class InsertRowCommand extends SpreadCommand {

    private final Pair<Integer, Integer[]> param;

    public InsertRowCommand(Pair<Integer, Integer[]> param) {
        this.param = param;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "insertRows", param.getLeft(), toList(param.getRight()));
    }
}
