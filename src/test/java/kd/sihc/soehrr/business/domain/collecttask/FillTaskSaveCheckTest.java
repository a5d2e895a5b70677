/*
 * Exercises save, save-and-submit, the check-rule button and the live per-cell check of
 * FillTaskCallBackHandler on task A, published from the FillTaskPublishTest fixture. setUp reloads
 * that fixture, publishes it and opens task A, keeping its SpreadModelParam and FormView in fields
 * that every helper uses. client() rebuilds the workbook the client would send from the stored
 * content with chosen cells edited, and invoke() runs a callback with it. drawn(), shownResult()
 * and byRule() read back the border calls, the result form and its errors. type() simulates a cell
 * edit through FillTaskUpdCellListener before sending the check-cell callback.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.book;
import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.cell;
import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.fields;
import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.q;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.FillTaskPublishTest;
import kd.sihc.soehrr.business.application.report.ReportVerApplicationService;
import kd.sihc.soehrr.business.application.report.ReportVerParam;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.listener.filltask.FillTaskUpdCellListener;

/**
 * Saving and checking task A of the FillTaskPublishTest fixture (R1 T01!2:1=T01!2:0*2 error, R2 T02!1:0>=T01!3:0 warning).
 */
public class FillTaskSaveCheckTest {

    /**
     * An empty anonymous plugin, passed as the form plugin to every callback call.
     */
    private final IFormPlugin plugin = new IFormPlugin() {
    };

    private long taskA;

    private SpreadModelParam param;

    private FormView view;

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        FillTaskPublishTest.loadFixture();
        // publish() returns the created fill tasks, and the first is task A, whose rules R1 and R2
        // the class comment describes.
        taskA = FillTaskPublishTest.publish().get(0).getLong("id");
        param = FillTaskPublishTest.open(taskA);
        view = (FormView) param.getView();
    }

    /** The stored workbook as the client sends it back, cells {sheet, row, col, value, ...} changed. */
    private String client(Object... edits) {
        JSONObject book = book(DataStore.findById(taskA).getString("trepcontent_tag"));
        // The edits are read in groups of four (sheet, row, col, value), so their count must be a
        // multiple of four, and each edited cell must already exist in the stored dataTable, whose
        // keys are strings.
        for (int i = 0; i < edits.length; i += 4) {
            JSONObject dataTable = book.getJSONObject("sheets").getJSONObject((String) edits[i]).getJSONObject("data")
                .getJSONObject("dataTable");
            dataTable.getJSONObject(String.valueOf(edits[i + 1])).getJSONObject(String.valueOf(edits[i + 2]))
                .put("value", edits[i + 3]);
        }
        // Returned compressed, in the form the handler receives from the client.
        return GzipTools.compressJson(book.toJSONString());
    }

    private void invoke(CallBackEnum callBack, String json) {
        FillTaskCallBackHandler.ins().invokeMethod(callBack.getM(), json, param, plugin);
    }

    /** Each setCellBorders call as "sheet@row:col=color/style" of the given side of its first cell. */
    private List<String> drawn(String side) {
        // Argument 0 of each recorded call is the sheet index and argument 1 a list of cell maps,
        // of which only the first is formatted.
        return view.getClientViewProxy().getCalls("setCellBorders").stream().map(call -> {
            Map<?, ?> cell = (Map<?, ?>) ((List<?>) call.getArgs()[1]).get(0);
            Map<?, ?> border = (Map<?, ?>) cell.get(side);
            return call.getArgs()[0] + "@" + cell.get("row") + ":" + cell.get("col") + "=" + border.get("color") + "/"
                + border.get("style");
        }).collect(Collectors.toList());
    }

    /**
     * The result page must be the last shown form; its checkresult param holds the ReportVerResult
     * as Base64.
     */
    private ReportVerResult shownResult() {
        List<FormShowParameter> shown = view.getShownForms();
        FormShowParameter results = shown.get(shown.size() - 1);
        assertEquals("soehrr_validatorresults", results.getFormId());
        return (ReportVerResult) SerializationUtils.deSerializeFromBase64((String) results.getCustomParam("checkresult"));
    }

    /** Each error as its "|"-joined level, sheet name, sheet number, cell and message, by rule id. */
    private static Map<String, String> byRule(ReportVerResult result) {
        // toMap throws on a duplicate key, so each rule id may appear only once among the errors.
        return result.getErrors().stream().collect(Collectors.toMap(error -> error.get("rptverruleid"), error -> String.join(
            "|", error.get("level"), error.get("sheetname"), error.get("sheetnumber"), error.get("cell"), error.get("msg"))));
    }

    /**
     * Builds one rule entry (id, expression, comparator, check level) in the relaxed notation that
     * q() converts for DataStore.loadJson.
     */
    private static String rule(long id, String expression, String comparator, String level) {
        return "{id:" + id + ",@1,expression:'" + expression + "',comparator:'"
            + comparator + "',checklevel:'" + level + "'}";
    }

    @Test
    public void saveStoresWorkbookStampsCommentsAndMovesAttachments() {
        String panel = "{entity:'soehrr_filltask',pkid:'" + taskA + "',attachkey:'attachmentpanelap',";
        // Two attachments sit on task A's panel; after saving, only pay.xlsx has moved, onto the
        // report of template 302, and x.txt has not.
        DataStore.loadJson(q("{bos_attachment:[" + panel + "name:'pay.xlsx',url:'/f/p',description:'Pay'}," + panel
            + "name:'x.txt',url:'/f/x',description:'misc'}]}"));
        // Sets T01 2:1 to 3 and adds an unstamped comment at that same cell.
        JSONObject book = book(client("T01", 2, 1, 3));
        book.getJSONObject("sheets").getJSONObject("T01").put("comments",
            JSONArray.parseArray(q("[{rowIndex:2,colIndex:1,text:'please check'}]")));

        invoke(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, GzipTools.compressJson(book.toJSONString()));

        String stored = DataStore.findById(taskA).getString("trepcontent_tag");
        // Save writes the content to the task row and sets the same value into the view's model.
        assertEquals(stored, view.getModel().getValue("trepcontent_tag"));
        JSONObject saved = book(stored);
        assertEquals(3, cell(saved, "T01", 2, 1));
        String comment = saved.getJSONObject("sheets").getJSONObject("T01").getString("comments");
        // The saved comment text gains a bracketed prefix before "please check".
        assertTrue(comment, comment.matches(".*text\":\"\u3010[^\"]+\u3011please check.*"));
        assertEquals(1, view.getWholeViewUpdates());
        Object payReport = DataStore.find("soehrr_report", new QFilter("filltask", "=", taskA)
            .and("rpttpl", "=", 302L).toArray()).get(0).getPkValue();
        List<DynamicObject> moved = DataStore.find("bos_attachment", new QFilter("entity", "=", "soehrr_report").toArray());
        assertEquals(1 + "|" + payReport + "|pay.xlsx", moved.size() + "|" + fields(moved.get(0), "pkid,name"));
    }

    @Test
    public void saveAndSubmitSubmitsOnlyWhenEveryRulePasses() {
        // R1 passes with T01 2:1 = 2 (T01 2:0 is therefore 1), so 3 breaks it, and T02 1:0 = 1
        // breaks R2. The result page lists two errors and no confirm is raised, yet the content is
        // still saved.
        invoke(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, client("T01", 2, 1, 3, "T02", 1, 0, 1));
        assertEquals(3, cell(book(DataStore.findById(taskA).getString("trepcontent_tag")), "T01", 2, 1));
        assertEquals(2, shownResult().getErrors().size());
        assertTrue(view.getMessages(FormView.CONFIRM).isEmpty());

        // With 2, R1 passes and only the warning rule R2 fails, so a confirm with callback id
        // submit_confirm_callback is raised instead of submitting.
        invoke(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, client("T01", 2, 1, 2, "T02", 1, 0, 1));
        assertEquals("submit_confirm_callback", view.getMessages().get(view.getMessages().size() - 1).getCallBackId());
        assertTrue(view.getOperationKeys().isEmpty());

        // client() starts from the stored book, which the last call saved with T01 2:1 = 2, so
        // only T02 is edited; 7 satisfies R2, both rules pass and submit runs without another
        // result page.
        invoke(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA, client("T02", 1, 0, 7));
        assertEquals(Collections.singletonList("submit"), view.getOperationKeys());
        assertEquals(1, view.getShownForms().size());
    }

    @Test
    public void checkRuleButtonReportsAndBordersEachFailingCell() {
        // The same failing values as the first save-and-submit call.
        invoke(CallBackEnum.FILL_CHECKRULE_BUTTON, client("T01", 2, 1, 3, "T02", 1, 0, 1));

        Map<String, String> errors = byRule(shownResult());
        // Level 0 marks the error rule R1 (id 501) and 1 the warning rule R2 (502), followed by
        // sheet name, sheet number, cell and message.
        assertTrue(errors.get("501"), errors.get("501").matches("0\\|Staff\\|T01\\|2:1\\|.+StaffA3\\*2"));
        assertTrue(errors.get("502"), errors.get("502").startsWith("1|Pay|T02|1:0|"));
        // The failing cells get red and orange top borders of style 2, each prefixed with its
        // sheet index, and both are kept as border records in the manager.
        assertTrue(drawn("borderTop").containsAll(Arrays.asList("0@2:1=#FF0000/2", "1@1:0=#FF8C00/2")));
        assertEquals(2, new FillTaskCheckStyleService().getAllBorderRecordInManager(param).size());

        // With no edits the stored workbook passes both rules, giving one success message and no
        // new result page.
        invoke(CallBackEnum.FILL_CHECKRULE_BUTTON, client());
        assertEquals(1, view.getMessages(FormView.SUCCESS).size());
        assertEquals(1, view.getShownForms().size());
    }

    /** The user types value into a cell of sheet; the client then sends the workbook json back. */
    private void type(String sheet, int row, int col, Object value, String json) {
        view.getModel().setValue("sheetcombo", sheet);
        LinkedHashMap<String, Object> change = new LinkedHashMap<>();
        change.put("r", row);
        change.put("c", col);
        change.put("v", value);
        // The change uses keys r, c and v for row, column and value, and is wrapped as post data
        // in a notify event on the sheet manager.
        NotifyEvent event = new NotifyEvent(param.getSheetManager(), new SpreadPostDataInfo(Collections.singletonList(change)));
        // Counts earlier getSpreadJson requests so the one this edit adds can be picked out.
        int before = view.getClientViewProxy().getCalls("getSpreadJson").size();
        new FillTaskUpdCellListener(param).doNotify(event);
        List<ClientViewProxy.Call> asked = view.getClientViewProxy().getCalls("getSpreadJson");
        // The listener must ask the client for the workbook exactly once, naming the check-cell
        // callback, and must cancel the event; the json then comes back through invoke.
        assertEquals((before + 1) + CallBackEnum.FILLTASK_CHECK_CELL.getM() + true,
            asked.size() + "" + asked.get(before).getArgs()[0] + event.isCancel());
        invoke(CallBackEnum.FILLTASK_CHECK_CELL, json);
    }

    @Test
    public void liveCheckBordersAFailingCellAndRestoresItOncePassing() {
        // 3 breaks R1, so cell 2:1 of sheet 0 gets a red left border of style 2 and one border
        // record is kept.
        type("T01", 2, 1, 3, client("T01", 2, 1, 3));
        assertEquals(Arrays.asList("0@2:1=#FF0000/2"), drawn("borderLeft"));
        List<BorderStyleRecordDto> records = new FillTaskCheckStyleService().getAllBorderRecordInManager(param);
        assertEquals(1, records.size());

        // Typing 2 makes R1 pass: the border is redrawn black with style 1, the earlier record is
        // marked DELETE and the manager holds no records.
        type("T01", 2, 1, 2, client());
        assertEquals("0@2:1=#000000/1", drawn("borderLeft").get(1));
        assertEquals(OperateEnum.DELETE, records.get(0).getOperate());
        assertTrue(new FillTaskCheckStyleService().getAllBorderRecordInManager(param).isEmpty());

        // No ReportVerParam is left in the page cache under the class name plus page id after the
        // live checks.
        assertEquals(null, view.getPageCache().get(ReportVerParam.class.getName() + view.getPageId()));
    }

    @Test
    public void liveCheckOnTheSecondSheetRecordsAFailingCellOnce() {
        // Both 1 and 2 fail R2 (T01 3:0 is above 2), yet after the save a single
        // soehrr_filltaskcheckstyle row is stored for the cell, with level 1, rule 502 and only
        // the fourth border side set.
        type("T02", 1, 0, 1, client("T02", 1, 0, 1));
        type("T02", 1, 0, 2, client("T02", 1, 0, 2));
        invoke(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA, client("T02", 1, 0, 2));

        List<DynamicObject> styles = DataStore.rows("soehrr_filltaskcheckstyle");
        assertEquals(1, styles.size());
        assertEquals(taskA + "|T02|1|0|1|502|0,0,0,2|#00000000,#00000000,#00000000,#123456", fields(styles.get(0),
            "filltaskid,sheetname,row,col,level,rptverruleid,borderstyle,bordercolor"));
    }

    @Test
    public void ruleChecksCompareNumbersAndLetUncheckableRulesPass() {
        // Six more rules on T01 join R1 and R2, so every one of the 8 rules lands in either errors
        // or success.
        DataStore.loadJson(q("{soehrr_rpttplverrule:[" + String.join(",", rule(511, "T01!3:0<>T01!2:0+4", "<>", "0"),
            rule(512, "T01!3:0<=T01!2:1", "<=", "1"), rule(513, "T01!2:0-T01!5:0>3", ">", "0"),
            rule(514, "T01!0:0<T01!2:0", "<", "0"), rule(515, "T09!1:1=T01!2:0", "=", "0"),
            rule(516, "T01!2:1 = T01!3:0 / T01!5:1", "=", "0")) + "]}"));
        DynamicObject fillTask = FillTaskService.ins().loadSingle(taskA);
        // T01 5:0 becomes -3, so rule 513 computes 1 - (-3) = 4, which is greater than 3, and
        // passes.
        fillTask.set("trepcontent_tag", client("T01", 5, 0, -3));

        ReportVerResult result = ReportVerApplicationService.checkTask(fillTask);

        Map<String, String> errors = byRule(result);
        // 511 fails because T01 3:0 equals T01 2:0 + 4 = 5, and 512 because 5 is above T01 2:1;
        // both are reported at T01 3:0, and 8 - 2 = 6 rules succeed.
        assertEquals(Arrays.asList("511", "512"), errors.keySet().stream().sorted().collect(Collectors.toList()));
        assertTrue(errors.get("511"), errors.get("511").matches("0\\|Staff\\|T01\\|3:0\\|.+StaffA3\\+4"));
        assertTrue(errors.get("512"), errors.get("512").matches("1\\|Staff\\|T01\\|3:0\\|.+StaffB3"));
        // isValid returns 0 when there is at least one error.
        assertEquals(0, result.isValid());
        assertEquals(6, result.getSuccess().size());
        Map<String, Object> passed = result.getSuccess().stream().filter(s -> s.get("rptverruleid").equals(513L))
            .findFirst().get();
        // The relationpoints of a passed rule map each sheet to the cells its expression reads, in
        // order of appearance.
        assertEquals(Collections.singletonMap("T01", Arrays.asList("2:0", "5:0")), passed.get("relationpoints"));
    }
}
