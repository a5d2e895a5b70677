package kd.sdk.sihc.soehrr.business.spread;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/**
 * Direct calls to a spread control that are not kept as commands.
 */
public final class SpreadClientInvoker {

    private SpreadClientInvoker() {
    }

    /**
     * Loads a workbook (compressed or plain JSON) into the control, replacing its content.
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, String spreadJson) {
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", spreadJson);
    }

    /**
     * Protects the named sheets against editing.
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, List<String> sheetNames) {
        proxy.invokeControlMethod(spreadKey, "lockSheets", copy(sheetNames));
    }

    /**
     * Disables (true) or enables (false) every toolbar item.
     */
    public static void invokeLockAllToolbarItems(IClientViewProxy proxy, String spreadKey, boolean lock) {
        proxy.invokeControlMethod(spreadKey, "lockAllToolbarItems", lock);
    }

    /**
     * Deletes the sheets at the given indexes (0-based).
     */
    public static void invokeDeleteSheets(IClientViewProxy proxy, String spreadKey, List<Integer> sheetIndexes) {
        proxy.invokeControlMethod(spreadKey, "deleteSheets", copy(sheetIndexes));
    }

    private static <T> List<T> copy(List<T> values) {
        return values == null ? new ArrayList<T>() : new ArrayList<>(values);
    }
}
