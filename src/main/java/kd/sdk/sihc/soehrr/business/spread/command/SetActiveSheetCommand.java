/*
 * Wraps a sheet name in one setActiveSheet call to the spread control; the name is sent as given,
 * null included, with no check here that such a sheet exists.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Makes the named sheet the active one.
 */
public class SetActiveSheetCommand extends SpreadCommand {

    private final String sheetName;

    public SetActiveSheetCommand(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "setActiveSheet", sheetName);
    }
}
