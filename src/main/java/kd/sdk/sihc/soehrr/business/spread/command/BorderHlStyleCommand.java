/*
 * Turns the cell lists of the pair into one setCellBorders call. toBorderCell makes each non-null
 * cell a map of row, col and four side borders, and the sheet index comes from the configuration.
 * Null area lists and null cells are skipped, so a null or empty right side still sends the call,
 * with an empty list.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.BorderTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.CellStyle;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;

/**
 * Draws cell borders on sheet si of the configuration (-1 = the active sheet). A highlight
 * configuration gives every cell a border of its colour and line style on all four sides; a
 * reload configuration (reload(si), CLEAR) draws each cell back with its recorded border
 * (Cell.getCellStyle(), sides top, right, bottom, left), and a cell without one loses its border.
 */
public class BorderHlStyleCommand extends SpreadCommand {

    /**
     * Keys follow the index order of CellStyle's border arrays (0 top, 3 left); reordering them
     * would put recorded borders on the wrong sides.
     */
    private static final String[] SIDES = {"borderTop", "borderRight", "borderBottom", "borderLeft"};

    /**
     * Colour sent, while reloading, for a side whose recorded colour is missing or empty.
     */
    private static final String NO_COLOR = "#00000000";

    private final Pair<RptAreaConf, List<List<Cell>>> param;

    public BorderHlStyleCommand(Pair<RptAreaConf, List<List<Cell>>> param) {
        this.param = param;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        RptAreaConf conf = param.getLeft();
        List<Map<String, Object>> cells = new ArrayList<>();
        if (param.getRight() != null) {
            for (List<Cell> area : param.getRight()) {
                if (area == null) {
                    continue;
                }
                for (Cell cell : area) {
                    if (cell != null) {
                        cells.add(toBorderCell(conf, cell));
                    }
                }
            }
        }
        // A null configuration targets -1, the active sheet, and toBorderCell treats it as a
        // reload.
        int si = conf == null ? -1 : conf.getSi();
        proxy.invokeControlMethod(spreadKey, "setCellBorders", si, cells);
    }

    private static Map<String, Object> toBorderCell(RptAreaConf conf, Cell cell) {
        Map<String, Object> result = new LinkedHashMap<>(6);
        result.put("row", cell.getRow());
        result.put("col", cell.getCol());
        // Because null counts as reload, conf.getBorderColor() is only reached with a non-null
        // conf.
        boolean reload = conf == null || conf.isReload();
        CellStyle style = cell.getCellStyle();
        for (int side = 0; side < SIDES.length; side++) {
            Map<String, Object> border = new LinkedHashMap<>(2);
            if (!reload) {
                border.put("color", conf.getBorderColor());
                border.put("style", conf.getBorderStyle());
            } else {
                // Example: colours {"#f00", "", null} give side 0 "#f00", sides 1 and 2 NO_COLOR
                // (empty, null), and side 3 NO_COLOR since the array ends first.
                border.put("color", entry(style == null ? null : style.getBorderColors(), side, NO_COLOR));
                String type = entry(style == null ? null : style.getBorderStyles(), side, null);
                border.put("style", BorderTypeEnum.getBorderTypeByType(type).getStyleNo());
            }
            result.put(SIDES[side], border);
        }
        return result;
    }

    /**
     * Index is never negative here, as it comes from the SIDES loop.
     */
    private static String entry(String[] values, int index, String defaultValue) {
        if (values == null || index >= values.length || values[index] == null || values[index].isEmpty()) {
            return defaultValue;
        }
        return values[index];
    }
}
