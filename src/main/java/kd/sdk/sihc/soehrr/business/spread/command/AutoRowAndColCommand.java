package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.properties.SiListEntity;

/**
 * Fits row heights or column widths to the content: left = the spread method (e.g.
 * SpreadProperties.AutoFitRows.AUTOFITROWS.k()), right = the sheet indexes (-1 = the active sheet).
 */
public class AutoRowAndColCommand extends SpreadCommand {

    private final Pair<String, SiListEntity<Integer>> param;

    public AutoRowAndColCommand(Pair<String, SiListEntity<Integer>> param) {
        this.param = param;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        SiListEntity<Integer> sheets = param.getRight();
        List<Integer> sheetIndexes = sheets == null || sheets.getSi() == null
                ? new ArrayList<Integer>() : new ArrayList<>(sheets.getSi());
        proxy.invokeControlMethod(spreadKey, param.getLeft(), sheetIndexes);
    }
}
