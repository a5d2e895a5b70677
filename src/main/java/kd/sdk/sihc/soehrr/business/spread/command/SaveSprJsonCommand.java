package kd.sdk.sihc.soehrr.business.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Asks the client to send its workbook JSON for saving; it comes back (compressed) to the
 * callback of the given name.
 */
public class SaveSprJsonCommand extends SpreadCommand {

    private final String callBackName;

    public SaveSprJsonCommand(String callBackName) {
        this.callBackName = callBackName;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "saveSpreadJson", callBackName);
    }
}
