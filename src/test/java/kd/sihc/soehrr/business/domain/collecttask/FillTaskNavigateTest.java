/*
 * Builds the workbook JSON, templates, areas, fill tasks and reports that make up the shared
 * collect task, and tests two fill-task callbacks on it. sheet and book assemble order-preserving
 * workbook JSON, and zip gzips it for storage. The small JSON emitters feed loadCollectTask. open
 * prepares a SpreadModelParam so FillTaskCallBackHandler and RowOperateAskExecutor can run on it.
 * step and rows report the combo value, enable states, cached fill area and client calls, which
 * accumulate over a test.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * Sheet navigation and row insert/delete; and the collect task the fill-task tests here share: units A, B,
 * templates T01 (statistics SUM), T02 (detail), optionally T03 (statistics LIST), fill tasks 5401, 5402.
 */
public class FillTaskNavigateTest {

    /**
     * The collect task and its two fill tasks; task A belongs to unit 5301 and task B to 5302.
     */
    static final long COLLECT = 5201L, TASK_A = 5401L, TASK_B = 5402L;

    /**
     * Method names under which row insert and delete requests are dispatched.
     */
    private static final String INSERT = AskExecuteEnum.INSERT_ROW.getM(), DELETE = AskExecuteEnum.DELETE_ROW.getM();

    /** A sheet from "cell,cell|row|..."; a cell is a number, a text, "=formula" or "=formula~value", or blank. */
    static JSONObject sheet(String key, int index, String rows) {
        // An ordered JSONObject keeps rows and cells in insertion order when serialised.
        JSONObject dataTable = new JSONObject(true);
        String[] lines = rows.split("\\|");
        for (int r = 0; r < lines.length; r++) {
            JSONObject row = new JSONObject(true);
            // Limit -1 keeps trailing empty cells, so "end,,," yields four cells.
            String[] cells = lines[r].split(",", -1);
            for (int c = 0; c < cells.length; c++) {
                // "=SUM(B2:B3)~4" gives formula SUM(B2:B3) with value 4, while "=SUM(B2:B3)" alone
                // gives the formula with no value.
                String[] v = cells[c].split("~");
                JSONObject cell = new JSONObject(true);
                if (v[0].startsWith("=")) {
                    cell.put("formula", v[0].substring(1));
                }
                // The pattern matches a formula or the empty string, so formula-only and blank
                // cells get no value.
                if (!v[v.length - 1].matches("=.*|")) {
                    // Only all-digit text becomes an Integer; anything else, "-1" included, stays
                    // a string.
                    cell.put("value", v[v.length - 1].matches("\\d+") ? (Object) Integer.valueOf(v[v.length - 1]) : v[v.length - 1]);
                }
                row.put(String.valueOf(c), cell);
            }
            dataTable.put(String.valueOf(r), row);
        }
        // The sheet at index 0 starts selected, and rowCount is the number of "|"-separated lines.
        return new JSONObject(true).fluentPut("name", key).fluentPut("index", index).fluentPut("isSelected", index == 0)
            .fluentPut("rowCount", lines.length).fluentPut("data", new JSONObject().fluentPut("dataTable", dataTable));
    }

    static JSONObject book(JSONObject... sheets) {
        JSONObject all = new JSONObject(true);
        for (JSONObject sheet : sheets) {
            all.put(sheet.getString("name"), sheet);
        }
        return new JSONObject(true).fluentPut("sheetCount", sheets.length).fluentPut("activeSheetIndex", 0)
            .fluentPut("namedStyles", new JSONArray()).fluentPut("sheets", all);
    }

    static String zip(JSONObject book) {
        return GzipTools.compressJson(book.toJSONString());
    }

    /** Statistics sheet; the total row holds formulas with their last values. */
    static JSONObject t01(int b) {
        // For b = 1 the rows read: a 1 2, b 3 4, sum 4 6.
        return sheet("T01", 0, "item,x,y|a," + b + "," + 2 * b + "|b," + 3 * b + "," + 4 * b + "|sum,=SUM(B2:B3)~" + 4 * b
            + ",=SUM(C2:C3)~" + 6 * b);
    }

    /** Detail sheet: header, one row per person (remark merged over cols 2-3), footer merged over all. */
    static JSONObject t02(String... people) {
        StringBuilder rows = new StringBuilder("name,age,remark,");
        JSONArray spans = new JSONArray();
        // The loop runs once more than there are people; the last pass adds the footer row and its
        // span over all four columns.
        for (int i = 0; i <= people.length; i++) {
            boolean end = i == people.length;
            spans.add(JSON.parseObject("{'row':" + (i + 1) + ",'col':" + (end ? 0 : 2) + ",'rowCount':1,'colCount':" + (end ? 4 : 2) + "}"));
            // Ages count up from 30 (Ann 30, Bob 31). An empty name gets no age, which produces
            // the blank template rows.
            rows.append(end ? "|end,,," : "|" + people[i] + "," + (people[i].isEmpty() ? "" : 30 + i) + ",,");
        }
        return sheet("T02", 1, rows.toString()).fluentPut("spans", spans);
    }

    /** List sheet: two rows per unit and a total row. */
    static JSONObject t03(String n1, int v1, String n2, int v2) {
        // For ("Ann", 5, "Bob", 7) the rows read Ann 5 6 and Bob 7 8, then a total row with
        // formulas only.
        return sheet("T03", 2, "name,n1,n2|" + n1 + "," + v1 + "," + (v1 + 1) + "|" + n2 + "," + v2 + "," + (v2 + 1)
            + "|total,=SUM(B2:B3),=SUM(C2:C3)");
    }

    static String tpl(int i, int rptType, int collectType, JSONObject sheet) {
        // Template i gets id 510i and one entry 511i (e.g. 5101 and 5111), whose stored book holds
        // just that sheet.
        return "{'id':510" + i + ",'number':'T0" + i + "','name':'T0" + i + " name','rpttype':'" + rptType + "','collecttype':'"
            + collectType + "','entryentity':[{'id':511" + i + ",'isnowedit':true,'isnewversion':true,'json_tag':'"
            + zip(book(sheet)) + "'}]}";
    }

    /**
     * Points read row:col:rowCount:colCount, as the growth from 1:1:3:2 to 1:1:5:2 after inserting
     * two rows shows.
     */
    static String area(int tpl, int type, String point) {
        return "{'reportconfid':{'id':510" + tpl + "},'repentryid':511" + tpl + ",'areatype':'" + type + "','areapoint':'"
            + point + "'}";
    }

    static String task(long id, long org, JSONObject book) {
        // The stored workbook is the zipped book, which open reads back.
        return "{'id':" + id + ",'solution':5201,'exeunit':{'id':" + org + "},'taskstatus':'A','trepcontent_tag':'" + zip(book)
            + "'}";
    }

    static String report(long task, int tpl, String fillArea) {
        return "{'filltask':" + task + ",'collecttask':5201,'rpttpl':{'id':510" + tpl + "},'repentryid':511" + tpl
            + ",'exeunit':{'id':" + (task == TASK_A ? 5301 : 5302) + "},'year':'2024','fillarea':'" + fillArea + "'}";
    }

    static String unitRow(int tpl) {
        // Both units fill every template row.
        return "{'rpttpl':{'id':510" + tpl + "},'repentryid':511" + tpl
            + ",'fillunits':[{'fbasedataid':{'id':5301}},{'fbasedataid':{'id':5302}}]}";
    }

    /** Task A: T01 1..4, T02 Ann (one row left), T03 Ann, Bob; task B: T01 10..40, T02 Cid, Dan, Eve, T03 Cid, Dan. */
    static void loadCollectTask(boolean list) {
        JSONObject bookA = book(t01(1), t02("Ann"));
        JSONObject bookB = book(t01(10), t02("Cid", "Dan", "Eve"));
        if (list) {
            // With list set, T03 is put straight into each book's sheets map.
            bookA.getJSONObject("sheets").put("T03", t03("Ann", 5, "Bob", 7));
            bookB.getJSONObject("sheets").put("T03", t03("Cid", 50, "Dan", 70));
        }
        // Unit B sorts before unit A by sortcode. The reports carry the fill areas the row tests
        // use, e.g. task A's T02 report "1:0:1:4" against the template area "1:0:3:4".
        DataStore.loadJson("{'haos_adminorghr':[{'id':5301,'name':'Unit A','sortcode':'020'},"
            + "{'id':5302,'name':'Unit B','sortcode':'010'}],'soehrr_rpttpl':[" + tpl(1, 0, 0, t01(0)) + ","
            + tpl(2, 1, 0, t02("", "", "")) + "," + tpl(3, 0, 1, t03("", 0, "", 0)) + "],'soehrr_rpttplarea':["
            + area(1, 1, "1:1:3:2") + "," + area(1, 4, "3:1:1:2") + "," + area(2, 1, "1:0:3:4") + ","
            + area(3, 2, "1:0:3:3") + "," + area(3, 3, "3:1:1:2") + "],'soehrr_collecttask':[{'id':5201,'number':'CT1',"
            + "'taskfillobjs':[" + unitRow(1) + "," + unitRow(2) + (list ? "," + unitRow(3) : "") + "]}],"
            + "'soehrr_filltask':[" + task(TASK_A, 5301, bookA) + "," + task(TASK_B, 5302, bookB) + "],"
            + "'soehrr_report':[" + report(TASK_A, 1, "1:1:3:2") + "," + report(TASK_A, 2, "1:0:1:4") + ","
            + report(TASK_B, 1, "1:1:3:2") + "," + report(TASK_B, 2, "1:0:3:4")
            + (list ? "," + report(TASK_A, 3, "1:0:3:3") + "," + report(TASK_B, 3, "1:0:3:3") : "") + "]}");
    }

    /** Opens the fill task form as its plugin does: sheet combo, sheet manager, area caches. */
    static SpreadModelParam open(long taskId) {
        // The task is loaded, then the sheet combo and manager are built from its uncompressed
        // workbook. View, key and sheet manager are set before the area caches are initialised.
        FormView view = new FormView("soehrr_filltask", new HRBaseServiceHelper("soehrr_filltask").loadSingle(taskId));
        FillTaskHelper.initEntrySpreadData(view, SpreadJsonHelper.getSpreadJsonByUncompress(FillTaskHelper.getJson(view)));
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spreadap");
        param.setSheetManager(SpreadJsonHelper.getSpreadSheet(view));
        FillTaskService.ins().initCacheData(param);
        return param;
    }

    static FormView view(SpreadModelParam param) {
        return (FormView) param.getView();
    }

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        loadCollectTask(false);
    }

    /** Runs the callback on task A's workbook as the client sends it, sheetName selected. */
    private static String step(SpreadModelParam param, CallBackEnum callBack, String sheetName) {
        // A null sheet sends an empty JSON; otherwise the task A book t01(1), t02("Ann") is sent
        // with that sheet selected.
        String json = sheetName == null ? "" : SpreadJsonHelper.displaySelSheet(zip(book(t01(1), t02("Ann"))), sheetName);
        FillTaskCallBackHandler.ins().invokeMethod(callBack.getM(), json, param, null);
        FormView view = view(param);
        // Reports the combo value, both step enable states, and every setActiveSheet call so far.
        return view.getModel().getValue("sheetcombo") + " previous " + view.getEnable("filltaskpreviousstep") + " next "
            + view.getEnable("filltasknextstep") + " " + view.getClientViewProxy().getCalls("setActiveSheet");
    }

    @Test
    public void nextAndPreviousStepMoveTheActiveSheet() {
        SpreadModelParam param = open(TASK_A);
        // From T01, next activates T02, enables previous and disables next.
        assertEquals("T02 previous true next false [spreadap.setActiveSheet[T02]]", step(param, CallBackEnum.NEXT_STEP, "T01"));
        assertTrue(step(param, CallBackEnum.PREVIOUS_STEP, "T02").startsWith("T01 previous false next true "));
        // at the ends the sheet stays; an empty JSON does nothing
        step(param, CallBackEnum.NEXT_STEP, "T02");
        step(param, CallBackEnum.PREVIOUS_STEP, "T01");
        // After two steps at the ends and an empty JSON, the combo shows T01, no call has been
        // added, and both steps read disabled.
        assertEquals("T01 previous false next false [spreadap.setActiveSheet[T02], spreadap.setActiveSheet[T01]]",
            step(param, CallBackEnum.NEXT_STEP, null));
        // choosing the last sheet in the combo enables the previous step again
        FillTaskHelper.setEnableStep(view(param), book(t01(1).fluentPut("isSelected", false), t02("Ann").fluentPut("isSelected", true)));
        assertEquals("true false", view(param).getEnable("filltaskpreviousstep") + " " + view(param).getEnable("filltasknextstep"));
    }

    /** Runs a row request on the selection; gives the sheet's cached fill area and the client calls. */
    private static String rows(SpreadModelParam param, String method, Object arg, String selection, String sheet) {
        // The selection reads row:col:rowCount:colCount.
        param.setSelector(new SpreadSelector(selection));
        RowOperateAskExecutor.ins().invokeMethod(new SpreadCBackParam(method, arg), param, null);
        // Reads the fill area cached for the sheet after the request.
        return RepCacheService.ins().getFillOrTotalArea(SpreadJsonHelper.getSpreadSheet(param.getView())
            .getInvokerByName(sheet)).getAreaPoint() + " " + view(param).getClientViewProxy().getCalls();
    }

    private static ArrayList<Integer> list(Integer... rows) {
        return new ArrayList<>(Arrays.asList(rows));
    }

    @Test
    public void rowsAreInsertedAndDeletedOnlyInsideTheFillArea() {
        SpreadModelParam param = open(TASK_A);
        // A mutable map asking for two rows.
        Map<String, Object> count = new LinkedHashMap<>(Collections.singletonMap("count", 2));
        // Two rows inserted at row 2 inside 1:1:3:2 stretch the area to 1:1:5:2, and the client
        // gets one insertRows call.
        assertEquals("1:1:5:2 [spreadap.insertRows[2, [2]]]", rows(param, INSERT, count, "2:1:1:1", "T01"));
        String calls = "1:1:3:2 [spreadap.insertRows[2, [2]], spreadap.deleteRows[[2, 3]]]";
        // Deleting rows 2 and 3 shrinks the area back to three rows.
        assertEquals(calls, rows(param, DELETE, list(2, 3), "2:1:2:1", "T01"));
        // outside the area, or every row of the area: refused with a tip; unknown requests are ignored
        rows(param, INSERT, count, "0:0:1:1", "T01");
        // Rows 3-4 reach past the area's last row, 3.
        rows(param, DELETE, list(3, 4), "3:0:2:1", "T01");
        rows(param, "noSuchRequest", count, "1:1:1:1", "T01");
        // None of the refused or unknown requests adds a client call or changes the area.
        assertEquals(calls, rows(param, DELETE, list(1, 2, 3), "1:0:3:1", "T01"));
        assertEquals("[仅填报区允许增行。, 仅填报区允许删行。, 最少保留一行填报区。]", view(param).getMessages(FormView.TIP).toString());
        // the detail sheet's area is the one in its report (one row left)
        view(param).getModel().setValue("sheetcombo", "T02");
        // Two rows added to the report's one-row area give 1:0:3:4.
        assertTrue(rows(param, INSERT, count, "1:0:1:1", "T02").startsWith("1:0:3:4 "));
    }
}
