/*
 * Exercises the data-check rules of template T01 end to end, from the template page through the
 * rule page and back. The rule callback runs in two steps: the first asks the client for the
 * spread JSON, and the second opens the modal rule page with the existing rules attached. On that
 * page, spread selections build the target value. The returned rule is then split into one cached
 * rule per cell, and deletion asks for confirmation before clearing. DataStore and the registered
 * views are static, so setUp clears both and loads rule R1 before each test opens the template
 * page again.
 */
package kd.sihc.soehrr.business.domain.rpttplvalidatort;

import static kd.sdk.sihc.soehrr.common.enums.CallBackEnum.*;
import static kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.listener.validator.AfterSelectValidatorListener;

/**
 * Check rules of template T01 set on the rule page, picked there from the spread, and deleted.
 */
public class RptTplValidatorTest {

    /**
     * The template page that every callback and every cache lookup in these tests runs against.
     */
    FormView view;

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        // Rule R1 covers area 2:1:3:1 of entry 11, so it is the old rule that the returned rule
        // page later replaces.
        DataStore.loadJson("{'soehrr_rpttplverrule':[{'reportconfid':{'id':1},'repentryid':11,'number':'R1',"
                + "'expression':'T01!2:1>=T02!0:0','comparator':'>=','point':'2:1:3:1','tarvalue':'T02!A1',"
                + "'checklevel':'0','createtime':'2024-01-01 00:00:00'}]}");
        view = openTemplate("0");
    }

    /**
     * The callback is dispatched by its method key getM(), with a spread param built from the
     * template page and the given selector.
     */
    void call(CallBackEnum callBack, String args, String selector) {
        RptTplCallBackHandler.ins().invokeMethod(callBack.getM(), args, param(view, selector), PLUGIN);
    }

    /**
     * Reads the validators cached on the sheet invoker, not DataStore, and formats each one as
     * "point expression [tarvalue] checklevel" so one string compares a whole rule.
     */
    List<String> rules() {
        List<String> result = new ArrayList<>();
        for (RepValidatorDto rule : RepCacheService.ins().getAllRepValidatorAreas(sheet(view).getInvoker())) {
            result.add(rule.getPoint() + " " + rule.getExpression() + " [" + rule.getTarvalue() + "] " + rule.getChecklevel());
        }
        return result;
    }

    /**
     * The event carries no sheet; the listener only uses the selector.
     */
    static void pick(AfterSelectValidatorListener listener, String selector) {
        listener.doNotify(new NotifyEvent(null, new SpreadSelector(selector)));
    }

    @Test
    public void setsPicksAndDeletesRules() {
        // Without spread JSON the handler only asks the client for it, naming
        // DATA_CHECK_INCLUDE_JSON as the callback to return with.
        call(DATA_CHECK, null, "2:1:3:1");
        assertEquals(Arrays.asList(DATA_CHECK_INCLUDE_JSON.getM()), lastArgs(view, "getSpreadJson"));
        call(DATA_CHECK_INCLUDE_JSON, "{json}", "2:1:3:1");
        FormShowParameter shown = view.getShownForms().get(0);
        // Form id and show type are concatenated so a single assertion covers both.
        assertEquals("soehrr_setvalidators" + ShowType.Modal, shown.getFormId() + shown.getOpenStyle().getShowType());
        assertEquals(Arrays.asList("1", "T01", 5L, 11L, "tplpage"), Arrays.asList(shown.getCustomParam("id"),
                shown.getCustomParam("number"), shown.getCustomParam("reportclassify"), shown.getCustomParam("repentryid"),
                shown.getCustomParam("soehrr_rpttpl")));
        // Existing rules reach the page gzip-serialized; the first one decoded is R1.
        assertEquals("T01!2:1>=T02!0:0", GzipTools.<List<RepValidatorDto>>deSerializedBytes(
                (String) shown.getCustomParam("soehrr_rpttplverrule")).get(0).getExpression());

        // the rule page (its new text field holds ""): the target is picked from the spread, then one from T02 added
        FormView page = new FormView(shown, null);
        page.getModel().getDataEntity().set("tarvalue", "");
        page.getModel().setValue("tarreport", "T01");
        page.getPageCache().put("cacheTabTable", "tplpage");
        shown.setCustomParam("newSheetName", "T01");
        shown.setCustomParam("firstChoice", "1");
        AfterSelectValidatorListener listener = new AfterSelectValidatorListener(page);
        // Selectors read row:col:rows:cols counted from zero, so 2:2:3:1 is C3:C5. This first pick
        // still leaves tarvalue empty; the same area picked again below is what fills it.
        pick(listener, "2:2:3:1");
        assertEquals("", page.getModel().getValue("tarvalue"));
        // refused: another shape, or the source area itself on its own sheet
        pick(listener, "2:2:1:3");
        // 2:1:3:1 is B3:B5, the source area itself on T01, so it gets the second tip.
        pick(listener, "2:1:3:1");
        pick(listener, "2:2:3:1");
        // The trailing plus makes the next accepted pick join as a sum.
        page.getModel().setValue("tarvalue", page.getModel().getValue("tarvalue") + "+");
        // Target reports are given as number:id when they are not the current table.
        page.getModel().setValue("tarreport", "T02:1002");
        shown.setCustomParam("newSheetName", "T02");
        pick(listener, "2:1:3:1");
        // 1:3:3:1 is D2:D4 on T02, which is three by one like the source. The final value shows it
        // as the only T02 reference.
        pick(listener, "1:3:3:1");
        assertEquals(Arrays.asList("目标值区域应和源区域行列数量相等，请重新选择目标值区域。", "目标值区域与源区域一致，请重新选择目标值区域。"),
                page.getMessages(FormView.TIP));
        assertEquals("T01!C3:C5+T02!D2:D4", page.getModel().getValue("tarvalue"));

        // the page returns: the old rule of the area is replaced by one rule per cell
        DynamicObject validator = page.getModel().getDataEntity();
        DynamicObject rule = validator.getDynamicObjectCollection("entryentity").addNew()
                .getDynamicObjectCollection("subentryentity").addNew();
        // T01!B3:B5 is the same area as selector 2:1:3:1.
        rule.set("point", "T01!B3:B5");
        rule.set("comparator", ">=");
        rule.set("tarvalue", page.getModel().getValue("tarvalue"));
        rule.set("checklevel", "1");
        RptTplFormHelper.setDataValidation(validator, param(view, "2:1:3:1"));
        // B3:B5 gives three rules. The first is B3 (2:1) >= C3 (2:2) + T02!D2 (1:3), and each row
        // shifts every reference down by one. R1 is gone.
        assertEquals(Arrays.asList("2:1:3:1 T01!2:1>=T01!2:2+T02!1:3 [T01!C3 + T02!D2] 1",
                "2:1:3:1 T01!3:1>=T01!3:2+T02!2:3 [T01!C4 + T02!D3] 1", "2:1:3:1 T01!4:1>=T01!4:2+T02!3:3 [T01!C5 + T02!D4] 1"), rules());
        // 3:1:1:1 is the single cell B4, which now has its own rule.
        assertEquals("T01!3:1>=T01!3:2+T02!2:3", RepCacheService.ins().queryRepValidatorBySelector(param(view, "3:1:1:1")).getExpression());
        RptTplValidatorService service = RptTplValidatorService.getInstance();
        // R1's expression refers to T01 and T02; the TreeSet sorts them so the string is stable.
        assertEquals("[T01, T02]", new TreeSet<>(service.getExpressionSheetNumbers(service.queryByNumber("R1"))).toString());

        // deleting asks first; the plugin then clears the rules of the selection
        call(DEL_DATA_CHECK, null, "3:0:1:3");
        FormView.Message confirm = view.getMessages().get(0);
        assertEquals(FormView.CONFIRM + " " + DEL_DATA_CHECK.getM(), confirm.getKind() + " " + confirm.getCallBackId());
        // Called directly as the answer to the confirm; only the B4 rule is removed, leaving those
        // of B3 and B5.
        service.clearValidators(param(view, "3:0:1:3"));
        assertEquals(2, rules().size());
        assertNull(RepCacheService.ins().queryRepValidatorBySelector(param(view, "3:1:1:1")));
        // With nothing left in the selection, a tip is shown instead of a confirm.
        call(DEL_DATA_CHECK, null, "3:0:1:3");
        assertEquals("暂无可清除的校核规则。", view.getMessages(FormView.TIP).get(0));
    }

    @Test
    public void refusesAreasAndTemplatesItCannotCheck() {
        // Each call breaks one condition, in the order the tips are expected: 2:1:2:2 spans two
        // rows and two columns, then the number is empty, then the classification is null.
        call(DATA_CHECK_INCLUDE_JSON, "{json}", "2:1:2:2");
        view.getModel().setValue("number", "");
        call(DATA_CHECK_INCLUDE_JSON, "{json}", "2:1:1:1");
        view.getModel().setValue("number", "T01");
        view.getModel().setValue("reportclassify", null);
        call(DATA_CHECK_INCLUDE_JSON, "{json}", "2:1:1:1");
        assertEquals(Arrays.asList("不允许选择多行多列的区域设置数据校核。", "请先设置报表编码，再设置数据校核。", "请选择报表分类。"),
                view.getMessages(FormView.TIP));
        // No refused call opens the rule page.
        assertEquals(0, view.getShownForms().size());
    }
}
