/*
 * Drives the template designer's toolbar callbacks through RptTplToolBarAskExecutor on a T01 sheet
 * with three stored variables and a cached fill area. Inserting and deleting rows and columns must
 * move or remove the variables and tell the client the same change, while the area stays put. An
 * Excel import must collapse the uploaded workbook into one sheet named after the template and
 * drop the cached configuration.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.lastArg;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.param;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

public class RptTplToolBarTest {

    private FormView tplView;

    /** T01's report sheet with stored variables in A2, B4 and C6 and a fill area. */
    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        RptSampleTest.loadTemplates();
        String vars = "";
        // Points are row:col, zero-based: A2, B4 and C6 of the sheet built below, each cell
        // holding variable text.
        for (String point : new String[]{"1:0", "3:1", "5:2"}) {
            vars += ",{\"reportconfid\":{\"id\":7201},\"repentryid\":7211,\"reportvar\":{\"id\":7101},\"point\":\"" + point + "\"}";
        }
        // Each element was appended with a leading comma, so substring(1) removes the first comma
        // to give a valid JSON array.
        DataStore.loadJson("{\"soehrr_rpttplvar\":[" + vars.substring(1) + "]}");
        tplView = RptSampleTest.templateView();
        SpreadCommandHelper.genSheetManagerByView(tplView, "{\"sheets\":{\"T01\":{\"name\":\"T01\",\"data\":{\"dataTable\":"
            + "{\"1\":{\"0\":{\"value\":\"#{org}\"}},\"3\":{\"1\":{\"value\":\"#{year}\"}},\"5\":{\"2\":{\"value\":\"#{org}\"}}}}}}}");
        SpreadModelParam param = param(tplView);
        // Loads the stored variables of entry 7211 into the designer cache, then the fill area
        // 1:0:5:3 is added and the sheet cached on the view, so later callbacks read this state.
        RptSampleFormHelper.loadVarsByRptTpl(param, tplView.getModel().getDataEntity(), 7211L, true);
        param.getSheetManager().getInvoker().setCacheDto(
            new AreaSettingDto(new SpreadSelector("1:0:5:3"), tplView.getModel().getDataEntity(), AreaSettingEnum.FILL));
        param.getSheetManager().setSheetCache(tplView);
    }

    private void ask(AskExecuteEnum method, Object arg, String selection) {
        // Sends a toolbar callback with the enum's method name and argument, using the given
        // selection as the spread selector; no plugin is passed.
        RptTplToolBarAskExecutor.ins().invokeMethod(new SpreadCBackParam(method.getM(), arg), param(tplView, selection), null);
    }

    /**
     * Argument shape used by the insert callbacks: a single count entry, which may be a number or
     * a string.
     */
    private static LinkedHashMap<String, Object> count(Object count) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("count", count);
        return map;
    }

    @Test
    public void rowAndColumnChangesMoveTheVariables() {
        // Inserting two rows at row 2 shifts only variables at row 2 or below: 3:1 becomes 5:1 and
        // 5:2 becomes 7:2, while 1:0 stays.
        ask(AskExecuteEnum.INSERT_ROW, count(2), "2:0");
        assertEquals(Arrays.asList("1:0", "5:1", "7:2"), points(tplView));
        assertEquals(Arrays.asList(2, Arrays.asList(2)), Arrays.asList(tplView.getClientViewProxy().getCalls("insertRows").get(0).getArgs()));
        // A count given as text still inserts one column at column 1: 5:1 and 7:2 move right, and
        // 1:0 in column 0 does not.
        ask(AskExecuteEnum.INSERT_COL, count("1"), "0:1");
        assertEquals(Arrays.asList("1:0", "5:2", "7:3"), points(tplView));
        // Deleting rows 1 and 5 removes the two variables on them, shown as x, and the one on row
        // 7 moves up past both rows to row 5.
        ask(AskExecuteEnum.DELETE_ROW, new ArrayList<>(Arrays.asList(1, 5)), "1:0");
        assertEquals(Arrays.asList("x", "x", "5:3"), points(tplView));
        assertEquals(Arrays.asList(1, 5), lastArg(tplView, "deleteRows"));
        // Deleting column 0 moves the last variable from 5:3 to 5:2; its cell text moved with it,
        // as the next check shows.
        ask(AskExecuteEnum.DELETE_COL, new ArrayList<>(Arrays.asList(0)), "0:0");
        assertEquals(Arrays.asList("x", "x", "5:2"), points(tplView));
        SheetManager sheets = SpreadJsonHelper.getSpreadSheet(tplView);
        assertEquals("#{org}", sheets.getCell(5, 2).getValue());
        // moved variables are saved again, areas stay where they were
        assertEquals("ADD", sheets.getInvoker().getCacheDtoList().get(2).getOperate().name());
        assertEquals("1:0:5:3", ((AreaSettingDto) sheets.getInvoker().getCacheDtoList().get(3)).getAreaPoint());
    }

    @Test
    public void excelImportKeepsOneSheetNamedAfterTheTemplate() {
        String book = "{\"sheets\":{\"Data\":{\"name\":\"Data\",\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"x\"}}}}},"
            + "\"Notes\":{\"name\":\"Notes\",\"index\":1},\"Old\":{\"name\":\"Old\",\"index\":2}}}";
        // The upload argument is the gzip-compressed workbook JSON. Its three sheets become one
        // renamed to the template number, the sheets at indexes 1 and 2 are deleted, the first
        // sheet's cells are kept and the cache DTO list is emptied.
        ask(AskExecuteEnum.UPLOAD_FILE, GzipTools.compressJson(book), "0:0");
        assertEquals(Arrays.asList("T01"), lastArg(tplView, "setSheetNames"));
        assertEquals(Arrays.asList(1, 2), lastArg(tplView, "deleteSheets"));
        SheetManager sheets = SpreadJsonHelper.getSpreadSheet(tplView);
        assertEquals("x", sheets.getCell(0, 0).getValue());
        assertTrue(sheets.getInvoker().getCacheDtoList().isEmpty());
        // one sheet: nothing to delete
        ask(AskExecuteEnum.UPLOAD_FILE, GzipTools.compressJson("{\"sheets\":{\"S\":{\"name\":\"S\",\"index\":0}}}"), "0:0");
        // Still only one deleteSheets call in total, the one from the first import.
        assertEquals(1, tplView.getClientViewProxy().getCalls("deleteSheets").size());
    }
}
