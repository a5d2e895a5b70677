/*
 * Sends one setButtonsVisible call with the flag fixed at construction, so each invocation of the
 * same command sends the same value.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Shows or hides the spread control's own buttons.
 */
public class SetBtnVisCommand extends SpreadCommand {

    private final boolean visible;

    public SetBtnVisCommand(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "setButtonsVisible", visible);
    }
}
