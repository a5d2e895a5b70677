/*
 * Holds one spread model and a copied command list. call() passes the model to each command, which
 * reads the proxy and spread key from it, so every command targets the same control.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.List;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * Sends several commands to one spread control, in the given order.
 */
public class SpreadBatchInvoker {

    private final SpreadModelParam spreadModelParam;

    private final List<SpreadCommand> commands;

    private SpreadBatchInvoker(SpreadModelParam spreadModelParam, List<SpreadCommand> commands) {
        this.spreadModelParam = spreadModelParam;
        this.commands = commands == null ? new ArrayList<SpreadCommand>() : new ArrayList<>(commands);
    }

    public static SpreadBatchInvoker getInstance(SpreadModelParam spreadModelParam, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(spreadModelParam, commands);
    }

    /**
     * Runs the commands in list order; a command that throws stops the rest. Calling again sends
     * every command again.
     */
    public void call() {
        for (SpreadCommand command : commands) {
            command.invokeMethod(spreadModelParam);
        }
    }
}
