package kd.sdk.sihc.soehrr.business.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Deletes the rows at the given indexes (0-based, need not be contiguous).
 */
public class DeleteRowCommand extends SpreadCommand {

    private final Integer[] indexes;

    public DeleteRowCommand(Integer[] indexes) {
        this.indexes = indexes == null ? new Integer[0] : indexes.clone();
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "deleteRows", toList(indexes));
    }
}
