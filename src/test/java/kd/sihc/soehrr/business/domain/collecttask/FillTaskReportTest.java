/*
 * Drives FillTaskCallBackHandler with workbooks built by the FillTaskNavigateTest helpers, then
 * checks what each callback leaves behind. The reject callback opens a message page that carries
 * the serialized task. The audit callback writes one sheet into each report of task A. The import
 * callback copies a saved summary into task A. Each test starts from an empty DataStore and view
 * registry with the collect task fixture loaded by loadCollectTask(false); book, t01, t02, open,
 * view, zip, TASK_A, TASK_B and COLLECT come from the static import of FillTaskNavigateTest.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static kd.sihc.soehrr.business.domain.collecttask.FillTaskNavigateTest.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * Reject, split into the reports, and import of summary data, through FillTaskCallBackHandler.
 */
public class FillTaskReportTest {

    @Before
    public void setUp() {
        // Both stores are static, so they are cleared before the fixture load to keep rows and
        // shown forms of an earlier test out of this test's assertions.
        DataStore.clear();
        FormView.clearViews();
        loadCollectTask(false);
    }

    /**
     * Appends one comment at the given cell indexes of the named sheet, creating the sheet's
     * comments array on first use, and returns the same book so calls can be nested;
     * JSONObject(true) keeps the keys in insertion order.
     */
    static JSONObject comment(JSONObject book, String sheet, int row, int col, String text) {
        JSONObject target = SpreadJsonHelper.getSheetDataBySheetName(book, sheet);
        if (!target.containsKey("comments")) {
            target.put("comments", new JSONArray());
        }
        target.getJSONArray("comments").add(new JSONObject(true).fluentPut("rowIndex", row).fluentPut("colIndex", col)
            .fluentPut("text", text).fluentPut("commentState", 1));
        return book;
    }

    /**
     * Compresses the book with zip and calls the handler by the callback's method name with a null
     * plugin, so these paths run without a form plugin.
     */
    private static void call(CallBackEnum name, JSONObject book, SpreadModelParam param) {
        FillTaskCallBackHandler.ins().invokeMethod(name.getM(), zip(book), param, null);
    }

    @Test
    public void rejectOpensTheMessagePageWithStampedComments() {
        SpreadModelParam param = open(TASK_A);
        // The trace flag is set as the string "1" but appears as true in the opened page's params,
        // so the handler passes it on as a boolean.
        view(param).getFormShowParameter().setCustomParam("fillTaskTraceList", "1");
        call(CallBackEnum.AFTER_GETJSON_TOREPULSE, comment(book(t01(1), t02("Ann")), "T01", 1, 1, "too low"), param);

        // The message page is the first form the reject shows; its form id, page id (form id plus
        // task id 5401 and "session"), show type and close action id are joined so one assertion
        // checks all four.
        FormShowParameter shown = view(param).getShownForms().get(0);
        assertEquals("soehrr_msgsendview soehrr_msgsendview5401session MainNewTabPage repulsebox", shown.getFormId() + " "
            + shown.getPageId() + " " + shown.getOpenStyle().getShowType() + " " + shown.getCloseCallBack().getActionId());
        // A TreeMap sorts the params so their toString is stable; the Base64 filltask entry is
        // removed first and checked separately after deserializing.
        Map<String, Object> params = new TreeMap<>(shown.getCustomParams());
        DynamicObject passed = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) params.remove("filltask"));
        assertEquals("{fillTaskTraceList=true, id=5401, page=repulseDetails, parameteroptype=repulse}", params.toString());
        // The comment in the passed report content gains the stamp prefix; the same content is set
        // into the view's model, while the stored task row still has no reportcontent_tag.
        assertTrue(GzipTools.uncompressJson(passed.getString("reportcontent_tag")).contains("【已发布 "));
        assertEquals(passed.getString("reportcontent_tag"), view(param).getModel().getValue("reportcontent_tag"));
        assertNull(DataStore.findById(TASK_A).get("reportcontent_tag"));
    }

    @Test
    public void auditSplitsTheWorkbookIntoTheTaskReports() {
        JSONObject sent = book(t01(1), t02("Ann"));
        // Cell 1:1 of T01 becomes 9 so the audited copy can be told apart from the fixture value.
        SpreadJsonHelper.getDataTable(sent, "T01").getJSONObject("1").getJSONObject("1").put("value", 9);
        call(CallBackEnum.FILLTASK_AUDIT_REPORT, sent, open(TASK_A));

        // Walks every soehrr_report row; the expected text is the ordered sheet names plus cell
        // 1:1, which is 9 for T01 (the edit above) and 30 for any other template, while an empty
        // json gives just "[]".
        for (DynamicObject report : DataStore.rows("soehrr_report")) {
            JSONObject one = SpreadJsonHelper.getSpreadJsonByUncompress(report.getString("json_tag"));
            String number = report.getDynamicObject("rpttpl").getString("number");
            // task B's reports stay empty; A's hold their own sheet only
            assertEquals(report.getLong("filltask") == TASK_B ? "[]" : "[" + number + "] " + ("T01".equals(number) ? 9 : 30),
                SpreadJsonHelper.getOrderSheetNames(one) + (one.isEmpty() ? "" : " " + SpreadJsonHelper.getDataTable(one,
                    number).getJSONObject("1").getJSONObject("1").get("value")));
        }
    }

    @Test
    public void importTakesTheSummaryIntoTheFillTask() {
        // A real summary of tasks A and B is built and saved as a soehrr_sumreports row, so the
        // import can find it by its generated id.
        Map<String, String> sum = SumReportHelper.sumReport(Arrays.asList(TASK_A, TASK_B), COLLECT);
        DynamicObject sumReports = new HRBaseServiceHelper("soehrr_sumreports").generateEmptyDynamicObject();
        sumReports.set("recordjson_tag", sum.get("recordJson"));
        sumReports.set("trepcontent_tag", sum.get("sheetJson"));
        new HRBaseServiceHelper("soehrr_sumreports").saveOne(sumReports);

        SpreadModelParam param = open(TASK_A);
        FormView view = view(param);
        // One comment on T01 and one on the detail sheet T02, so the last assertion can show which
        // of them survive the import.
        JSONObject sent = comment(comment(book(t01(1), t02("Ann")), "T01", 1, 1, "a"), "T02", 1, 0, "b");
        // without the summary id, or with an unknown one, nothing changes
        call(CallBackEnum.FILLTASK_IMPORT_DATA, sent, param);
        view.getFormShowParameter().setCustomParam("soehrr_sumreports", 5999L);
        call(CallBackEnum.FILLTASK_IMPORT_DATA, sent, param);
        // Neither earlier call refreshed the whole view.
        assertEquals(0, view.getWholeViewUpdates());

        view.getFormShowParameter().setCustomParam("soehrr_sumreports", sumReports.getLong("id"));
        call(CallBackEnum.FILLTASK_IMPORT_DATA, sent, param);
        assertEquals(1, view.getWholeViewUpdates());
        // the detail area takes the summed rows, in the cache and in the task's report
        assertEquals("1:0:4:4", RepCacheService.ins().getFillOrTotalArea(
            SpreadJsonHelper.getSpreadSheet(view).getInvokerByName("T02")).getAreaPoint());
        // The stored fillarea of task A's report for entry 5112 matches the cached area, so the
        // import updates both together.
        assertEquals("1:0:4:4", new HRBaseServiceHelper("soehrr_report").queryOne("fillarea", new QFilter("filltask", "=",
            TASK_A).and("repentryid", "=", 5112L).toArray()).getString("fillarea"));
        // the content is stored on the task (through the variable retrieval's update); detail sheets lose comments
        DynamicObject task = DataStore.findById(TASK_A);
        JSONObject book = SpreadJsonHelper.getSpreadJsonByUncompress(task.getString("trepcontent_tag"));
        JSONObject t01 = SpreadJsonHelper.getSheetDataBySheetName(book, "T01");
        JSONObject t02 = SpreadJsonHelper.getSheetDataBySheetName(book, "T02");
        // Expected: fretridata true; T01 cell 1:1 is 11, the summed value replacing the sent 1;
        // T01 keeps its one comment; T02 row 4 col 0 holds Ann, the last of four summed rows; T02
        // has 6 rows (header, four rows, footer); and T02 has no comments.
        assertEquals("true 11 1 Ann 6 null", task.get("fretridata") + " " + SpreadJsonHelper.getDataTable(book, "T01")
            .getJSONObject("1").getJSONObject("1").get("value") + " " + t01.getJSONArray("comments").size() + " "
            + SpreadJsonHelper.getDataTable(book, "T02").getJSONObject("4").getJSONObject("0").get("value") + " "
            + t02.get("rowCount") + " " + t02.get("comments"));
    }

    @Test(expected = KDBizException.class)
    public void unknownCallbackNameIsRefused() {
        // A name matching no callback makes invokeMethod throw KDBizException, as the test's
        // expected attribute requires.
        FillTaskCallBackHandler.ins().invokeMethod("noSuchCallback", "", open(TASK_A), null);
    }
}
