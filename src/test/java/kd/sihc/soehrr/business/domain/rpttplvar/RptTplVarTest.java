/*
 * Checks runtime variables on the sample page derived from a template, as set up by RptSampleTest.
 * These are inserting a variable into a cell and the toolbar that offers variables. It also covers
 * the rules that refuse an insert and the dropping or keeping of variables when a cell is edited.
 * Finally it covers loading variables for a template entry, either parsed from cell text or read
 * from stored rows. Inserted variables live in the cache of the sample sheet's invoker, which the
 * points helper reads back.
 */
package kd.sihc.soehrr.business.domain.rpttplvar;

import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.call;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.lastArg;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.param;
import static kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest.points;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleTest;
import kd.sihc.soehrr.business.listener.UpdRunVarListener;

public class RptTplVarTest {

    /**
     * The template page; some refusal tips land here rather than on the sample page.
     */
    private FormView tplView;

    private FormView sampleView;

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        RptSampleTest.loadTemplates();
        tplView = RptSampleTest.templateView();
        sampleView = RptSampleTest.toSamplePage(tplView);
    }

    /**
     * Simulates the client reporting an edited cell, which UpdRunVarListener checks against the
     * cached variables.
     */
    private void edit(int row, int col, String value) {
        Cell cell = new Cell(row, col);
        cell.setValue(value);
        new UpdRunVarListener(sampleView).doNotify(new NotifyEvent(SpreadJsonHelper.getSpreadSheet(sampleView), cell));
    }

    @Test
    public void insertVariableIntoTheSampleAndDropItWhenEditedAway() {
        // toolbar: common then own variables, one common variable only for cyclic classifications
        DataStore.loadJson("{\"soehrr_rptclassifyvar\":{\"id\":1930583106167799808,\"reportclassify\":0,\"enable\":\"1\"}}");
        RptSampleFormHelper.genSampleToolParam(tplView.getModel().getDataEntity()).invokeMethod(sampleView.getClientViewProxy(), "spreadap");
        String toolbar = String.valueOf(lastArg(sampleView, "setToolbarGroups"));
        // The pattern needs 7101 to appear before 7102.
        assertTrue(toolbar.matches(".*id=7101.*id=7102.*") && !toolbar.contains("id=1930583106167799808"));
        // Only the top-left cell 0:1 of the selection 0:1:2:2 gets the variable, appended to the
        // cell text as #{org}.
        call(CallBackEnum.INSERT_VAR, "7101", param(sampleView, "0:1:2:2"));
        Map<?, ?> update = (Map<?, ?>) ((List<?>) lastArg(sampleView, "updateCellsValue")).get(0);
        assertEquals(Arrays.asList(0, 1, "Amount#{org}"), Arrays.asList(update.get("row"), update.get("col"), update.get("value")));
        // The cached variable keeps the point and the template's report and entry ids.
        RepRuntimeVar var = (RepRuntimeVar) SpreadJsonHelper.getSpreadSheet(sampleView).getInvoker().getCacheDtoList().get(0);
        assertEquals(Arrays.asList("0:1", 7201L, 7211L), Arrays.asList(var.getPoint(), var.getReportId(), var.getRepEntryId()));
        // The new text no longer holds the #{org} token, so the listener is given the cell without
        // it.
        edit(0, 1, "Amount");
        assertEquals(Arrays.asList("x"), points(sampleView));
    }

    @Test
    public void refusedVariablesAndVariableLoading() {
        // The first insert into 1:0 is accepted and blocks the next one in that cell.
        call(CallBackEnum.INSERT_VAR, "7101", param(sampleView, "1:0"));
        // refused: a second variable in a cell (tip on the template page); id 0 is none
        call(CallBackEnum.INSERT_VAR, "7102", param(sampleView, "1:0"));
        assertEquals(Arrays.asList("一个单元格只允许插入一个变量。"), tplView.getMessages(FormView.TIP));
        call(CallBackEnum.INSERT_VAR, "0", param(sampleView, "2:0"));
        // in a dynamic list area only its first column takes variables
        SheetManager sheets = SpreadJsonHelper.getSpreadSheet(sampleView);
        DynamicObject tpl = tplView.getModel().getDataEntity();
        // A dynamic summary area on rows 3 to 4 and columns 0 to 2 is cached. It is written back
        // to the view so that the next callback reads it.
        sheets.getInvoker().setCacheDto(new AreaSettingDto(new SpreadSelector("3:0:2:3"), tpl, AreaSettingEnum.DYNAMIC_SUMMARY));
        sheets.setSheetCache(sampleView);
        // 4:1 lies inside the area but not in its first column, so it is refused with one tip on
        // the sample page.
        call(CallBackEnum.INSERT_VAR, "7102", param(sampleView, "4:1"));
        assertEquals(1, sampleView.getMessages(FormView.TIP).size());
        call(CallBackEnum.INSERT_VAR, "7102", param(sampleView, "4:0"));
        // The edited text still holds a #{...} token, and 4:0 remains among the points.
        edit(4, 0, "x #{year}");
        assertEquals(Arrays.asList("1:0", "4:0"), points(sampleView));

        // loading: none stored -> parsed from whole "#{name}" cells; stored -> ADD unless queried
        SpreadModelParam param = param(sampleView);
        param.getSheetManager().getCell(5, 2).setValue("#{year}");
        param.getSheetManager().getCell(6, 2).setValue("a #{org}");
        // 5:2 holds only "#{year}" and is added; 6:2 has text around its token and is not. The
        // earlier 1:0 and 4:0 stay.
        RptSampleFormHelper.loadVarsByRptTpl(param, tpl, 7211L, false);
        assertEquals(Arrays.asList("1:0", "4:0", "5:2"), points(sampleView));
        DataStore.loadJson("{\"soehrr_rpttplvar\":[{\"reportconfid\":{\"id\":7201},\"repentryid\":7211,"
            + "\"reportvar\":{\"id\":7101},\"point\":\"2:3\"}]}");
        // In both modes the stored row replaces the cached points with just 2:3; only the operate
        // flag differs.
        for (boolean query : new boolean[]{false, true}) {
            RptSampleFormHelper.loadVarsByRptTpl(param, tpl, 7211L, query);
            assertEquals(Arrays.asList("2:3"), points(sampleView));
            assertEquals(query ? "QUERY" : "ADD", SpreadJsonHelper.getSpreadSheet(sampleView).getInvoker().getCacheDtoList().get(0).getOperate().name());
        }
    }
}
