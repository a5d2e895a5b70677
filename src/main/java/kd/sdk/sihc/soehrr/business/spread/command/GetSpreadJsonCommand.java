package kd.sdk.sihc.soehrr.business.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Asks the client for the workbook JSON; it comes back (compressed) to the callback of the given
 * name.
 */
public class GetSpreadJsonCommand extends SpreadCommand {

    private final String callBackName;

    public GetSpreadJsonCommand(String callBackName) {
        this.callBackName = callBackName;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "getSpreadJson", callBackName);
    }
}
