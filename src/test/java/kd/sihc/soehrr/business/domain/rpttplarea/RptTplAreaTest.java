/*
 * Replays the template designer's area callbacks through RptTplCallBackHandler against a view
 * built from an in-memory template and a two-sheet workbook. Each result is read back from three
 * places: the enabled areas in the repository cache, the commands recorded by the client proxy,
 * and the sheet model's cells. The tests cover which areas may be drawn where and which are
 * refused, and mapping last-period areas by two clicks with highlighting. They also cover clearing
 * with a confirmation, resetting the template, and changing its collect type.
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import static kd.sdk.sihc.soehrr.common.enums.CallBackEnum.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.listener.BeforeSelectHighlightListener;

/**
 * Areas drawn, mapped and cleared as the template designer plugin does it, on template T01
 * whose stored configuration holds a calculation area at D7 and a variable in B1.
 */
public class RptTplAreaTest {

    /**
     * Empty plugin passed wherever the handler expects the calling form plugin.
     */
    public static final IFormPlugin PLUGIN = new IFormPlugin() {
    };

    /**
     * Cells are keyed by row, then column, zero-based: row 0 col 1 is B1 with the unitname
     * variable text, and row 6 col 3 is D7 with the formula that the stored calculation area
     * covers.
     */
    public static final String BOOK = "{'sheetCount':2,'activeSheetIndex':0,'sheets':{'T01':{'name':'T01','index':0,"
            + "'isSelected':true,'data':{'dataTable':{'0':{'1':{'value':'men#{unitname}'}},'6':{'3':{'formula':'B7+C7'}}}}},"
            + "'T02':{'name':'T02','index':1,'data':{'dataTable':{'0':{'0':{'value':'x'}}}}}}}";

    FormView view;

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        view = openTemplate("0");
    }

    /** T01 (entry 11; collecttype 0 = sum, 1 = list) opened in the designer (page "tplpage"). */
    public static FormView openTemplate(String collectType) {
        // Shared prefix of the variable row and the area row, tying both to template 1 and entry
        // 11.
        String conf = "{'reportconfid':{'id':1},'repentryid':11,";
        // The workbook is stored gzip-compressed in the edit entry's json_tag; the stored area has
        // type 4, the same code the tests see drawn for CAL areas.
        DataStore.loadJson("{'soehrr_rpttpl':[{'id':1,'number':'T01','collecttype':'" + collectType
                + "','reportclassify':{'id':5},'entryentity':[{'id':11,'isnowedit':true,'json_tag':'"
                + GzipTools.compressJson(BOOK) + "'}]}],'soehrr_rpttplvar':[" + conf + "'point':'0:1'}],"
                + "'soehrr_rpttplarea':[" + conf + "'areapoint':'6:3:1:1','areatype':'4'}],'soehrr_rptclassify':{'id':5,'name':'HR'}}");
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPageId("tplpage");
        FormView view = new FormView(parameter, new HRBaseServiceHelper("soehrr_rpttpl").loadSingle(1L));
        // The sheet manager is built from the same BOOK and the report configuration cache is then
        // filled from the stored rows, so the CAL area at 6:3:1:1 is live from the start.
        SpreadCommandHelper.genSheetManagerByView(view, BOOK);
        RepCacheService.ins().initReportConfCache(param(view, "0:0:1:1"));
        return view;
    }

    public static SpreadModelParam param(FormView view, String selector) {
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spreadap");
        param.setSheetManager(sheet(view));
        // Selectors read row:col:rowCount:colCount; for example 1:0:6:4 is later sent to the
        // client as row=1, col=0, rowCount=6, colCount=4.
        param.setSelector(new SpreadSelector(selector));
        return param;
    }

    void call(CallBackEnum callBack, String selector) {
        // The compressed BOOK is passed as the callback payload in place of the spread's workbook
        // JSON.
        RptTplCallBackHandler.ins().invokeMethod(callBack.getM(), GzipTools.compressJson(BOOK), param(view, selector), PLUGIN);
    }

    public static SheetManager sheet(FormView view) {
        return SpreadJsonHelper.getSpreadSheet(view);
    }

    /** Live areas as "type@point[>other point]". */
    public static List<String> areas(FormView view) {
        List<String> result = new ArrayList<>();
        for (AreaSettingDto area : RepCacheService.ins().getAllEnableAreas(sheet(view).getInvoker())) {
            String other = area.getOtherAreaPoint();
            // For example, a last-period area at 2:1:3:1 mapped to 2:2:3:1 reads
            // LAST_GET_NUM@2:1:3:1>2:2:3:1.
            result.add(area.getAreaSetting() + "@" + area.getAreaPoint() + (other == null ? "" : ">" + other));
        }
        return result;
    }

    public static List<Object> lastArgs(FormView view, String method) {
        List<ClientViewProxy.Call> calls = view.getClientViewProxy().getCalls(method);
        // Returns only the arguments of the most recent call, and throws if the method was never
        // called.
        return Arrays.asList(calls.get(calls.size() - 1).getArgs());
    }

    /** The area type each setArea command coloured, in order. */
    @SuppressWarnings("unchecked")
    static List<Object> drawn(FormView view) {
        List<Object> result = new ArrayList<>();
        for (ClientViewProxy.Call call : view.getClientViewProxy().getCalls("setArea")) {
            // Takes the areaType of the first map in each setArea call's first argument, so one
            // command is counted once however many ranges it colours.
            result.add(((List<Map<String, Object>>) call.getArgs()[0]).get(0).get("areaType"));
        }
        return result;
    }

    @Test
    public void drawsAreasInsideOneMainAreaAndRefusesTheRest() {
        // With the two-selection lock below there are thirteen attempts: four are accepted (fill
        // 1:0:6:4, dynamic list 1:0:7:4, total 7:0:1:4, lock 2:0:2:1), and each of the other nine
        // leaves one tip, in call order.
        String[] calls = {"LOCK_AREA 2:0:1:1", "FILL_AREA 1:0:5:3", "FILL_AREA 1:0:6:4", "DYNAMIC_LIST_AREA 1:0:7:4", "LOCK_AREA 0:0:1:1",
            "LIST_SUMMARY_AREA 4:0:1:4", "LIST_SUMMARY_AREA 6:0:2:4", "LIST_SUMMARY_AREA 7:0:1:4", "LIST_SUMMARY_AREA 1:0:1:4",
            "LOCK_AREA 2:0:2:1", "LOCK_AREA 3:0:1:2", "FILL_AREA 0:0:9:5"};
        for (String each : calls) {
            call(CallBackEnum.valueOf(each.split(" ")[0]), each.split(" ")[1]);
        }
        SpreadModelParam twoSelections = param(view, "2:3:1:1");
        // Two ranges are selected at once; the handler refuses more than one range, which gives
        // the last tip.
        twoSelections.getSelector().setSelections(Arrays.asList(new SpreadSelector("2:3:1:1"), new SpreadSelector("5:3:1:1")));
        RptTplCallBackHandler.ins().invokeMethod(LOCK_AREA.getM(), null, twoSelections, PLUGIN);

        assertEquals(Arrays.asList("请在填报区内设置锁定区。", "设置的填报区应包含所有计算区，请重新选择区域。", "请在动态罗列区内设置锁定区。",
                "请将罗列汇总区设置在填报区内的首行或尾行。", "请设置单行罗列汇总区。", "已存在罗列汇总区，请勿重复设置。",
                "请在未设置过其他区域的动态罗列区内设置锁定区。", "填报区已设置过其他区域，不允许再次设置，如需设置，请清除当前其他区域。",
                "仅支持单区域操作，请勿多次选取。"), view.getMessages(FormView.TIP));
        // the second main area replaced the first one
        assertEquals(Arrays.asList("CAL@6:3:1:1", "DYNAMIC_SUMMARY@1:0:7:4", "TOTAL_SUMMARY@7:0:1:4", "LOCK@2:0:2:1"), areas(view));
        // The fill area 1:0:6:4 was cleared on the client when the dynamic list area replaced it.
        assertEquals("[[{row=1, col=0, rowCount=6, colCount=4}]]", lastArgs(view, "clearArea").toString());
        // each area in the colour of its type; CAL areas (4) are drawn again after a main area
        assertEquals(Arrays.<Object>asList(1, 4, 2, 4, 3, 5), drawn(view));
        // a total on the last row sums the rows above it, per column
        assertTrue(lastArgs(view, "setFormulas").toString().endsWith("{row=7, col=3, formula=SUM(D2:D7)}]]"));
        assertEquals("SUM(C2:C7)", sheet(view).getCell(7, 2).getFormula());
    }

    void click(BeforeSelectHighlightListener listener, String selector) {
        listener.doNotify(new NotifyEvent(sheet(view), new SpreadSelector(selector)));
    }

    @Test
    public void mapsLastPeriodAreasByTwoClicksAndHighlightsTheirOtherEnd() {
        // The source must lie in a fill area; this one spans rows 1 to 7 and columns 0 to 3.
        call(FILL_AREA, "1:0:7:4");
        BeforeSelectHighlightListener listener = new BeforeSelectHighlightListener(view, "spreadap");
        // Choosing the source only prompts for a target, which is the first tip later; the click
        // on 2:2:3:1, the column beside it, completes the mapping.
        call(LAST_PERIOD_NUM_AREA, "2:1:3:1");
        click(listener, "2:2:3:1");
        assertEquals(Arrays.asList("CAL@6:3:1:1", "FILL@1:0:7:4", "LAST_GET_NUM@2:1:3:1>2:2:3:1"), areas(view));
        assertEquals(AreaSettingEnum.LAST_GET_NUM.getValue(), drawn(view).get(drawn(view).size() - 1));

        // a click in the mapped area asks for the workbook, which then highlights the other end
        click(listener, "3:1:1:1");
        // The listener does not draw borders on this click; it asks the client for the workbook
        // with the LAST_GETNUM_GETJSON callback id.
        assertEquals(Arrays.asList(LAST_GETNUM_GETJSON.getM()), lastArgs(view, "getSpreadJson"));
        call(LAST_GETNUM_GETJSON, "3:1:1:1");
        assertTrue(lastArgs(view, "setCellBorders").toString().startsWith("[-1, [{row=2, col=2, borderTop={color=#E4DFEC, style=2}"));
        // The three target cells 2:2, 3:2 and 4:2 are remembered as the highlight.
        assertEquals(3, sheet(view).getHighlightArea().size());
        // a click elsewhere draws those cells back with their own borders and forgets them
        click(listener, "5:0:1:1");
        // Row 4 col 2 is the last target cell, and it is redrawn with transparent borders.
        assertTrue(lastArgs(view, "setCellBorders").toString().contains("row=4, col=2, borderTop={color=#00000000"));
        assertNull(sheet(view).getHighlightArea());

        // Each of these is refused or left waiting: 4:0:2:2 is two rows by two columns, and
        // 2:1:1:1 lies inside the mapped area. 5:0:1:3 only prompts, and its click on 5:2:1:2
        // overlaps it in column 2, giving the one error. The second prompt's click on 6:0:2:2 is
        // not a single row or column.
        call(LAST_YEAR_NUM_AREA, "4:0:2:2");
        call(LAST_YEAR_NUM_AREA, "2:1:1:1");
        call(LAST_YEAR_NUM_AREA, "5:0:1:3");
        click(listener, "5:2:1:2");
        call(LAST_YEAR_NUM_AREA, "5:0:1:3");
        click(listener, "6:0:2:2");
        assertEquals(Arrays.asList("请选择目标取值区域。", "请选择单行或单列设为上年同期取数区。", "请在未设置过其他区域的填报区内设置上年同期取数区。",
                "请选择目标取值区域。", "请选择目标取值区域。", "请选择单行或单列设为目标区。"), view.getMessages(FormView.TIP));
        assertEquals(Arrays.asList("目标区域不允许与源区域相交。"), view.getMessages(FormView.ERROR));
        // No mapping is left half-finished, and no area was added beyond the three from the start.
        assertNull(sheet(view).getRelationDto());
        assertEquals(3, areas(view).size());
    }

    @Test
    public void clearsAreasAndAsksFirstWhenDataAreasWouldGo() {
        DataStore.clear();
        // Reopened on a fresh store with collect type 1.
        view = openTemplate("1");
        call(DYNAMIC_LIST_AREA, "1:0:7:4");
        call(LOCK_AREA, "2:0:2:2");
        call(LIST_SUMMARY_AREA, "7:0:1:4");
        // Forgets the commands recorded so far, so drawn and lastArgs see only what the clear
        // calls send.
        view.getClientViewProxy().clear();

        // a data area goes back to the colour of the main area
        call(CLEAR_AREA, "2:0:1:1");
        // Clearing the lock redraws its cells in the main area's code 2, and then the CAL area in
        // code 4 again.
        assertEquals(Arrays.<Object>asList(2, 4), drawn(view));
        // a cell of the main area alone would take the total row with it: asked first
        call(CLEAR_AREA, "4:1:1:1");
        // Nothing is removed until the confirmation comes back with CLEAR_AREA as its callback id.
        FormView.Message confirm = view.getMessages().get(0);
        assertEquals(FormView.CONFIRM + " " + CLEAR_AREA.getM(), confirm.getKind() + " " + confirm.getCallBackId());
        assertEquals(Arrays.asList("CAL@6:3:1:1", "DYNAMIC_SUMMARY@1:0:7:4", "TOTAL_SUMMARY@7:0:1:4"), areas(view));
        // confirmed: main and total areas go, and the total formulas
        RptTplFormHelper.clearArea(param(view, "4:1:1:1"), PLUGIN, true);
        assertEquals(Arrays.asList("CAL@6:3:1:1"), areas(view));
        String cleared = lastArgs(view, "clearArea").toString();
        assertTrue(cleared.contains("{row=1, col=0, rowCount=7, colCount=4}")
                && cleared.contains("{row=7, col=0, rowCount=1, colCount=4}"));
        // The total row's formulas are reset to null cell by cell, starting at column 0.
        assertTrue(lastArgs(view, "setFormulas").toString().startsWith("[[{row=7, col=0, formula=null}, {row=7, col=1, formula=null}"));
        // Selection 4:1 now lies in no clearable area, so the handler only gives a tip.
        call(CLEAR_AREA, "4:1:1:1");
        assertEquals(Arrays.asList("暂无可清除区域。"), view.getMessages(FormView.TIP));

        // resetting the template drops the calculation area, its formula and the variable text
        call(GET_FORMULA_4CLREAR, "0:0:1:1");
        assertEquals(0, areas(view).size());
        assertEquals("[[{row=6, col=3, formula=null}]]", lastArgs(view, "setFormulas").toString());
        // B1 keeps only the text before the variable placeholder.
        assertEquals("[[{row=0, col=1, rowCount=1, colCount=1, value=men}]]", lastArgs(view, "updateCellsValue").toString());
    }

    @Test
    public void collectTypeChangeTurnsTotalRowsIntoListRows() {
        call(FILL_AREA, "1:0:7:4");
        call(LOCK_AREA, "2:0:2:2");
        call(LIST_SUMMARY_AREA, "1:0:1:4");
        // a total on the first row sums the rows below it
        assertEquals("SUM(A3:A8)", sheet(view).getCell(1, 0).getFormula());
        // Passing 1 as the collect type removes the total row and re-adds the main area as
        // DYNAMIC_SUMMARY, now after the lock in cache order; four formulas are sent, one per
        // column of the 1:0:1:4 total row.
        RptTplAreaService.ins().clearTotalSummaryArea(param(view, "0:0:1:1"), "1");
        assertEquals(Arrays.asList("CAL@6:3:1:1", "LOCK@2:0:2:2", "DYNAMIC_SUMMARY@1:0:7:4"), areas(view));
        assertEquals(4, ((List<?>) lastArgs(view, "setFormulas").get(0)).size());
        RptTplAreaService.ins().clearAreaByType(param(view, "0:0:1:1"), AreaSettingEnum.LOCK);
        assertEquals(Arrays.asList("CAL@6:3:1:1", "DYNAMIC_SUMMARY@1:0:7:4"), areas(view));
        // Clearing the LOCK areas by type leaves the last two setArea commands both in code 2, the
        // main area's code.
        assertEquals(Arrays.<Object>asList(2, 2), drawn(view).subList(drawn(view).size() - 2, drawn(view).size()));
    }
}
