package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.Arrays;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Renames the sheets in order: sheet i gets names[i]; sheets beyond the array keep their names.
 */
public class SetSheetNameCommand extends SpreadCommand {

    private final String[] sheetNames;

    public SetSheetNameCommand(String[] sheetNames) {
        this.sheetNames = sheetNames == null ? new String[0] : sheetNames.clone();
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "setSheetNames", new ArrayList<>(Arrays.asList(sheetNames)));
    }
}
