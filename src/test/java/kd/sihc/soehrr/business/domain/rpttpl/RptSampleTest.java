/*
 * Drives the template wizard through its sample page: changing tabs, running the sample callbacks,
 * and building the report sheet from the sample workbook. Static helpers load classification 7001
 * with two variables and templates 7201 and 7202, open template 7201 with its sheet manager, and
 * build a SpreadModelParam the way a request would. Control passes back and forth between two
 * views. A nextstep or prevstep on the template view queues an operation on the sample view, the
 * sample callback answers, and the template side takes the result through
 * RptTplFormHelper.receiveSampleSpread, using the ONLY_SAVE_SAMPLE value of its last operation.
 * Assertions read the recorded client calls and operation keys of both views.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.container.Tab;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

public class RptSampleTest {

    /** Its sheet is not named after the template. */
    public static final String SAMPLE = "{\"namedStyles\":[{\"name\":\"title\","
        + "\"borderTop\":{\"style\":1}}],\"sheets\":{\"Sheet1\":{\"name\":\"Sheet1\",\"index\":0,"
        + "\"isSelected\":true,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"Org\",\"style\":\"title\"},"
        + "\"1\":{\"value\":\"Amount\",\"style\":{\"parentName\":\"title\"}}}}}}}}";

    /**
     * Builds a one-sheet book whose sheet and only value carry the given name, so the sheet order
     * of a merged book can be checked by name.
     */
    public static String sheetBook(String name) {
        return "{\"sheets\":{\"" + name + "\":{\"name\":\"" + name
            + "\",\"index\":0,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\"" + name + " data\"}}}}}}}";
    }

    /** Classification 7001 with a common and an own variable; T01 being designed, T02 locked. */
    public static void loadTemplates() {
        // Variable 7101 has classification 0 and 7102 has classification 7001; template 7201 keeps
        // the compressed SAMPLE in its entry 7211, while 7202 holds a sheet named T02 that the
        // test formulas refer to.
        DataStore.loadJson("{\"soehrr_reportclassify\":[{\"id\":7001,\"iscycrpt\":false}],"
            + "\"soehrr_rptclassifyvar\":[{\"id\":7101,\"reportclassify\":0,\"enable\":\"1\",\"name\":\"org\"},"
            + "{\"id\":7102,\"reportclassify\":7001,\"enable\":\"1\",\"name\":\"year\"}],"
            + "\"soehrr_rpttpl\":[{\"id\":7201,\"number\":\"T01\",\"enable\":\"1\",\"status\":\"A\","
            + "\"reportclassify\":{\"id\":7001},\"collecttype\":\"0\",\"rpttype\":\"0\",\"islocksample\":false,"
            + "\"entryentity\":[{\"id\":7211,\"isnowedit\":true,\"samplejson_tag\":\""
            + GzipTools.compressJson(SAMPLE) + "\"}]},"
            + "{\"id\":7202,\"number\":\"T02\",\"name\":\"Salary\",\"enable\":\"1\",\"reportclassify\":{\"id\":7001},"
            + "\"rpttype\":\"0\",\"islocksample\":true,\"entryentity\":[{\"id\":7212,\"isnowedit\":true,\"json_tag\":\""
            + GzipTools.compressJson(sheetBook("T02")) + "\"}]}]}");
    }

    public static FormView templateView() {
        // The tab and json controls are added before any helper looks them up, and the sheet
        // manager is built from the template's current JSON.
        FormView view = new FormView("soehrr_rpttpl", new RptTplService().loadSingle(7201L));
        view.addControl(new Tab("tabap"));
        view.addControl(new LargeTextEdit("json"));
        SpreadCommandHelper.genSheetManagerByView(view, RptTplService.getInstance().getCurrentJson(view.getModel().getDataEntity()));
        return view;
    }

    /** As the form plugin builds it for a spread request. */
    public static SpreadModelParam param(FormView view, String selection) {
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spreadap");
        param.setSheetManager(SpreadJsonHelper.getSpreadSheet(view));
        // The selection string names the cell the request acts on, such as 0:0 or 1:1.
        param.setSelector(new SpreadSelector(selection));
        return param;
    }

    public static SpreadModelParam param(FormView view) {
        return param(view, "0:0");
    }

    static void step(FormView tplView, String operateKey) {
        // Each step gets a fresh option, unlike a replayed queued operation, which keeps its own.
        RptSampleFormHelper.changeTab(operateKey, param(tplView), OperateOption.create());
    }

    /** First tab -> sample page, whose spread is loaded as the sample form does. */
    public static FormView toSamplePage(FormView tplView) {
        // After nextstep, the sample view is looked up from the template view and its sheet
        // manager is built from the JSON the template page handed over.
        step(tplView, "nextstep");
        FormView sampleView = (FormView) RptSampleFormHelper.getSampleView(tplView);
        SpreadCommandHelper.genSheetManagerByView(sampleView, SoeHrrPageUtils.getSpreadJsonByPView(tplView));
        return sampleView;
    }

    public static void call(CallBackEnum callBack, String arg, SpreadModelParam param) {
        // The plugin argument is null for every sample callback.
        RptSampleCallBackHandler.ins().invokeMethod(callBack.getM(), arg, param, null);
    }

    public static List<String> sheetNames(String json) {
        return SpreadJsonHelper.getOrderSheetNames(SpreadJsonHelper.getSpreadJsonByUncompress(json));
    }

    private static String onlySave(FormView tplView) {
        // Reads ONLY_SAVE_SAMPLE from the option of the template view's most recent operation;
        // receiveSampleSpread receives this value unchanged, even when it is null.
        return last(tplView.getOperations()).getOption().getVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), null);
    }

    public static Object lastArg(FormView view, String method) {
        // Returns the first argument of the latest client call with that method name.
        return last(view.getClientViewProxy().getCalls(method)).getArgs()[0];
    }

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        loadTemplates();
    }

    @Test
    public void wizardBuildsTheReportSheetFromTheSample() {
        FormView tplView = templateView();
        FormView sampleView = toSamplePage(tplView);
        // The first nextstep reaches secondpage and shows the sample form.
        assertEquals("secondpage", tab(tplView));
        assertEquals("soehrr_rptsample", tplView.getShownForms().get(0).getFormId());
        // Variable 7101 is placed at cell 1:1 of the sample, which later appears as the template's
        // only cached variable point.
        call(CallBackEnum.INSERT_VAR, "7101", param(sampleView, "1:1"));
        // an unlocked sample is first asked for its formulas
        step(tplView, "nextstep");
        // The second nextstep stays on secondpage and only queues SAMPLE_INIT_FORMULAS, since the
        // sample is not locked yet.
        assertEquals("secondpage", tab(tplView));
        assertEquals(Arrays.asList(CallBackEnum.SAMPLE_INIT_FORMULAS.getM()), sampleView.getOperationKeys());
        // A single formula at row 2, column 1 that refers to sheet T02, so T02 has to be pulled
        // into the sample book.
        String formulas = GzipTools.compressJson("[{\"r\":2,\"c\":1,\"f\":\"SUM(B2:B2,T02!A1)\"}]");
        call(CallBackEnum.SAMPLE_INIT_FORMULAS, formulas, param(sampleView));
        // The formula callback queues an operation on the template view; replaying its key with
        // its own option moves to thirdpage, locks the sample and asks the sample for its spread
        // JSON.
        FormView.Operation next = last(tplView.getOperations());
        RptSampleFormHelper.changeTab(next.getKey(), param(tplView), next.getOption());
        assertEquals("thirdpage", tab(tplView));
        assertEquals(Boolean.TRUE, tplView.getModel().getValue("islocksample"));
        assertEquals(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), last(sampleView.getOperationKeys()));

        call(CallBackEnum.GET_SAMPLE_FORMULAS, formulas, param(sampleView));
        // GET_SAMPLE_FORMULAS answers with a getSpreadJson request whose callback is
        // GET_SAMPLE_SPREADJSON.
        assertEquals(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), lastArg(sampleView, "getSpreadJson"));
        call(CallBackEnum.GET_SAMPLE_SPREADJSON, GzipTools.compressJson(SAMPLE), param(sampleView));
        String sampleJson = (String) lastArg(sampleView, "setSpreadJson");
        // The referenced template sheet T02 is appended after the sample's own Sheet1.
        assertEquals(Arrays.asList("Sheet1", "T02"), sheetNames(sampleJson));
        RptTplFormHelper.receiveSampleSpread(param(tplView), onlySave(tplView));

        // On the template page the sample becomes a blank report sheet: it is renamed to T01, its
        // named style is prefixed to T01title with the cell's style reference rewritten to match,
        // and the sheet is locked. The formula is copied to 2:1 with a CAL area covering just that
        // cell, the variable stays at 1:1, the sample JSON is stored on entry 7211, and the
        // handed-over JSON is cleared.
        JSONObject blank = SpreadJsonHelper.getSpreadJsonByUncompress((String) lastArg(tplView, "setSpreadJson"));
        assertEquals(Arrays.asList("T01"), sheetNames(blank.toJSONString()));
        assertEquals("T01title", blank.getJSONArray("namedStyles").getJSONObject(0).getString("name"));
        assertEquals("T01title", SpreadJsonHelper.getDataTable(blank, "T01").getJSONObject("0").getJSONObject("0").getString("style"));
        assertEquals(Arrays.asList("T01"), lastArg(tplView, "lockSheets"));
        SheetManager tplSheets = SpreadJsonHelper.getSpreadSheet(tplView);
        assertEquals("SUM(B2:B2,T02!A1)", tplSheets.getCell(2, 1).getFormula());
        assertEquals(Arrays.asList("1:1"), points(tplView));
        AreaSettingDto cal = (AreaSettingDto) tplSheets.getInvoker().getAllByEntityId("soehrr_rpttplarea").get(0);
        assertEquals(Arrays.asList("2:1:1:1", AreaSettingEnum.CAL), Arrays.asList(cal.getAreaPoint(), cal.getAreaSetting()));
        assertEquals(sampleJson, DataStore.findById(7211L).getString("samplejson_tag"));
        assertNull(SoeHrrPageUtils.getSpreadJsonByPView(tplView));

        // from the sample page once more: the formula cell keeps its one calculation area
        call(CallBackEnum.GET_SAMPLE_FORMULAS, formulas, param(sampleView));
        // Receiving the same sample again must not add a second CAL area for the same formula
        // cell.
        call(CallBackEnum.GET_SAMPLE_SPREADJSON, GzipTools.compressJson(SAMPLE), param(sampleView));
        RptTplFormHelper.receiveSampleSpread(param(tplView), onlySave(tplView));
        assertEquals(1, SpreadJsonHelper.getSpreadSheet(tplView).getInvoker().getAllByEntityId("soehrr_rpttplarea").size());
    }

    @Test
    public void sampleStepRulesAndErrors() {
        FormView tplView = templateView();
        // A failed save stops nextstep before any tab is activated, so the current tab stays null.
        OperationResult failed = new OperationResult();
        failed.setSuccess(false);
        tplView.setOperationResult("save", failed);
        step(tplView, "nextstep");
        assertNull(tab(tplView));
        tplView.setOperationResult("save", new OperationResult());
        FormView sampleView = toSamplePage(tplView);
        // no formulas: the user is asked first
        call(CallBackEnum.SAMPLE_INIT_FORMULAS, GzipTools.compressJson("[]"), param(sampleView));
        // With no formulas, the sample shows a confirmation whose callback id is has_no_formulas.
        assertEquals("has_no_formulas", sampleView.getMessages().get(0).getCallBackId());
        call(CallBackEnum.AUTO_ROW_HIGH, null, param(sampleView));
        assertEquals(Arrays.asList(-1), lastArg(sampleView, "autoFitRows"));
        // previous step only saves the sample
        step(tplView, "prevstep");
        // prevstep returns to firstpage and asks the sample only to save itself.
        assertEquals(Arrays.asList("firstpage", CallBackEnum.ONLY_SAVE_SAMPLE.getM()), Arrays.asList(tab(tplView), last(sampleView.getOperationKeys())));
        String json = GzipTools.compressJson(sheetBook("Sheet1"));
        call(CallBackEnum.ONLY_SAVE_SAMPLE, json, param(sampleView));
        RptTplFormHelper.receiveSampleSpread(param(tplView), onlySave(tplView));
        // An only-save stores the sample JSON on entry 7211 but sends no setSpreadJson to the
        // template page.
        assertTrue(tplView.getClientViewProxy().getCalls("setSpreadJson").isEmpty());
        assertEquals(json, DataStore.findById(7211L).getString("samplejson_tag"));
        // a detail report skips the formulas; the locked sample is locked again on return
        step(tplView, "nextstep");
        // Going forward again with rpttype 1 skips the formula step, jumping straight to thirdpage
        // and asking for the spread JSON.
        tplView.getModel().setValue("rpttype", "1");
        step(tplView, "nextstep");
        assertEquals(Arrays.asList("thirdpage", CallBackEnum.GET_SAMPLE_SPREADJSON.getM()), Arrays.asList(tab(tplView), last(sampleView.getOperationKeys())));
        step(tplView, "prevstep");
        // Going back locks the sample again; unLockSampleByRpt then queues rpt_modify and clears
        // islocksample.
        assertEquals("locksheet", last(sampleView.getOperationKeys()));
        RptSampleFormHelper.unLockSampleByRpt(tplView);
        assertEquals("rpt_modify", last(sampleView.getOperationKeys()));
        assertEquals(Boolean.FALSE, tplView.getModel().getValue("islocksample"));
    }

    private static String tab(FormView view) {
        // Returns null until a tab has been activated.
        return ((Tab) view.getControl("tabap")).getCurrentTab();
    }

    /** Cells of the cached variables of a page, "x" for a dropped one. */
    public static List<String> points(FormView view) {
        List<String> points = new java.util.ArrayList<>();
        for (Object var : SpreadJsonHelper.getSpreadSheet(view).getInvoker().getAllByEntityId("soehrr_rpttplvar")) {
            // Variables marked DELETE stay in the cache, so they are listed as "x" instead of a
            // point.
            points.add(((RepRuntimeVar) var).getOperate() == OperateEnum.DELETE ? "x" : ((RepRuntimeVar) var).getPoint());
        }
        return points;
    }

    public static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException on an empty list.
        return list.get(list.size() - 1);
    }
}
