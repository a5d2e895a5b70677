/*
 * Tests formulas in the sample page. A same-sheet formula is written into the cell empty and
 * completed by the next spread selection. A cross-sheet formula first asks the client for the
 * spread JSON and then opens a formula page, once the template number is set and saved. On that
 * page, references are built from selections on the current and added sheets. The chosen formula
 * goes back to the sample page through the serialized cell in the form parameters, together with
 * the formulas the client reports.
 */
package kd.sihc.soehrr.business.domain.spantable;

import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.call;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.lastArg;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.param;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.sheetNames;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.listener.AfterSetFormulaSelectListener;
import kd.sihc.soehrr.business.listener.formula.AfterSelectListener;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

public class FormulaTest {

    private FormView sampleView;

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        RptSampleTest.loadTemplates();
        // a locked detail template without report sheet
        DataStore.loadJson("{\"soehrr_rpttpl\":{\"number\":\"T03\",\"enable\":\"1\",\"reportclassify\":{\"id\":7001},"
            + "\"rpttype\":\"1\",\"islocksample\":true,\"entryentity\":[{\"isnowedit\":true}]}}");
        sampleView = RptSampleTest.toSamplePage(RptSampleTest.templateView());
        // Copies the template number into the sample model, where showFormulaPage reads it.
        sampleView.getModel().setValue("number", sampleView.getFormShowParameter().getCustomParam("number"));
    }

    /**
     * Takes the newest setFormulas call and returns the "formula" key of the last entry in its
     * list.
     */
    private static String formulaAt(FormView view) {
        List<?> formulas = (List<?>) lastArg(view, "setFormulas");
        return (String) ((Map<?, ?>) formulas.get(formulas.size() - 1)).get("formula");
    }

    @Test
    public void sameSheetFormulaTakesTheNextSelection() {
        SpreadModelParam param = param(sampleView, "2:1");
        // The cell gets "SUM()" as its value while the formula sent to the client is still null,
        // awaiting a range.
        call(CallBackEnum.SHEET_CALC, "SUM", param);
        assertNull(formulaAt(sampleView));
        assertEquals("SUM()", ((Map<?, ?>) ((List<?>) lastArg(sampleView, "updateCellsValue")).get(0)).get("value"));
        AfterSetFormulaSelectListener listener = new AfterSetFormulaSelectListener(param(sampleView, "0:1:2:2"));
        listener.doNotify(new NotifyEvent(param.getSheetManager(), new SpreadSelector("0:1:2:2")));
        // 0:1:2:2 counts from zero as row:col:rows:cols, so it is rows 1 to 2 of columns B to C,
        // i.e. B1:C2. The formula lands on the pending cell 2:1.
        assertEquals("SUM(B1:C2)", formulaAt(sampleView));
        assertEquals("SUM(B1:C2)", SpreadJsonHelper.getSpreadSheet(sampleView).getCell(2, 1).getFormula());
        // the formula is complete: a later selection changes nothing
        listener.doNotify(new NotifyEvent(param.getSheetManager(), new SpreadSelector("3:3")));
        // Only the two earlier setFormulas calls exist, so the third selection sent nothing.
        assertEquals(2, sampleView.getClientViewProxy().getCalls("setFormulas").size());

    }

    @Test
    public void crossSheetFormulaAddsTheReferencedSheet() {
        call(CallBackEnum.CROSS_SHEET_CALC, "SUM", param(sampleView, "2:1"));
        // The callback key returned to the client names the formula, so the JSON answer knows
        // which formula page to open.
        assertEquals("openFormulaJson_SUM", lastArg(sampleView, "getSpreadJson"));
        // without a template number the formula page does not open
        sampleView.getModel().setValue("number", null);
        RptTplFormHelper.showFormulaPage("SUM", null, param(sampleView, "2:1"), "");
        assertEquals(Arrays.asList("请先设置报表编码，再设置跨表公式。"), sampleView.getMessages(FormView.TIP));
        // nor with a number that is not saved yet
        sampleView.getModel().setValue("number", "T09");
        // T09 is not a stored template, so a second tip is added.
        RptTplFormHelper.showFormulaPage("SUM", null, param(sampleView, "2:1"), "");
        assertEquals(2, sampleView.getMessages(FormView.TIP).size());
        sampleView.getModel().setValue("number", "T01");
        RptTplFormHelper.showFormulaPage("SUM", null, param(sampleView, "2:1"), GzipTools.compressJson(RptSampleTest.SAMPLE));
        FormShowParameter shown = sampleView.getShownForms().get(0);
        // The formula comes back as the ExcelFormulaEnum value, and the classification and
        // template id come from T01.
        assertEquals(Arrays.asList("soehrr_setformula", ExcelFormulaEnum.SUM, 7001L, "7201"), Arrays.asList(shown.getFormId(),
            shown.getCustomParam("formula"), shown.getCustomParam("reportclassify"), shown.getCustomParam("id")));

        // formula page: the current table, then locked non-detail templates of the classification
        FormView formulaView = (FormView) sampleView.getView(shown.getPageId());
        // initDropDownList fills this combo, so the control has to exist first.
        formulaView.addControl(new ComboEdit("tarreport"));
        FormulaFormHelper.initDropDownList(7201L, "T01", formulaView);
        List<ComboItem> items = ((ComboEdit) formulaView.getControl("tarreport")).getComboItems();
        // The current table has no id suffix; other templates appear as number:id, here T02 with
        // 7202.
        assertEquals(Arrays.asList("T01", "T02:7202"), Arrays.asList(items.get(0).getValue(), items.get(1).getValue()));
        assertEquals(2, items.size());
        // a template without report sheet adds nothing
        FormulaFormHelper.addSheetByTableNo("T03", param(formulaView), formulaView);
        formulaView.getModel().setValue("tarreport", "T02:7202");
        FormulaFormHelper.addSheetByTableNo("T02", param(formulaView), formulaView);
        // The T03 call produced no setSpreadJson, and the T02 call sent one spread holding both
        // sheets.
        assertEquals(1, formulaView.getClientViewProxy().getCalls("setSpreadJson").size());
        assertEquals(Arrays.asList("Sheet1", "T02"), sheetNames((String) lastArg(formulaView, "setSpreadJson")));
        formulaView.getModel().setValue("formula", "SUM()");
        // Marks T02 as the sheet the page is showing.
        formulaView.getPageCache().put("cacheTabTable", "T02");
        AfterSelectListener select = new AfterSelectListener(formulaView);
        // The first selection leaves the formula as it was; the repeated one adds T02!A1:A2, which
        // is rows 0 to 1 of column 0.
        select.doNotify(new NotifyEvent(null, new SpreadSelector("0:0:2:1")));
        assertEquals("SUM()", formulaView.getModel().getValue("formula"));
        select.doNotify(new NotifyEvent(null, new SpreadSelector("0:0:2:1")));
        formulaView.getModel().setValue("tarreport", "T01");
        // With tarreport back on the current table T01, cell 1:1 is written as plain B2 and joined
        // with a comma.
        select.doNotify(new NotifyEvent(null, new SpreadSelector("1:1")));
        String formula = (String) formulaView.getModel().getValue("formula");
        assertEquals("SUM(T02!A1:A2,B2)", formula);

        // back on the sample page with the chosen formula; the client reports its formulas
        Cell cell = GzipTools.deSerializedBytes((String) shown.getCustomParam("cell"));
        cell.setFormula(formula);
        sampleView.getFormShowParameter().setCustomParam("cell", GzipTools.toByteSerialized(cell));
        // The client reports MAX(A1) at row 0, column 2, next to the formula coming back from the
        // page.
        call(CallBackEnum.GET_FORMULA_4SAVESHEET, GzipTools.compressJson("[{\"r\":0,\"c\":2,\"f\":\"MAX(A1)\"}]"),
            param(sampleView, "2:1"));
        assertEquals(Arrays.asList("Sheet1", "T02"), sheetNames((String) lastArg(sampleView, "setSpreadJson")));
        assertEquals(formula, formulaAt(sampleView));
        assertEquals("MAX(A1)", SpreadJsonHelper.getSpreadSheet(sampleView).getCell(0, 2).getFormula());
        assertEquals(formula, SpreadJsonHelper.getSpreadSheet(sampleView).getCell(2, 1).getFormula());
        // After applying both formulas and adding the T02 sheet, the spread JSON cached for the
        // page is gone.
        assertNull(SoeHrrPageUtils.getSpreadJsonByPView(sampleView));
    }
}
