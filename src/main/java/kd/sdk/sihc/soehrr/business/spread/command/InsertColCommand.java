package kd.sdk.sihc.soehrr.business.spread.command;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Inserts cols: left = how many cols to insert at each position, right = the selected col
 * indexes (0-based) they are inserted at.
 */
public class InsertColCommand extends SpreadCommand {

    private final Pair<Integer, Integer[]> param;

    public InsertColCommand(Pair<Integer, Integer[]> param) {
        this.param = param;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "insertCols", param.getLeft(), toList(param.getRight()));
    }
}
