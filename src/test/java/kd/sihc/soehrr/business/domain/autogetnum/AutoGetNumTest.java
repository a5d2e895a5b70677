/*
 * Tests the auto-fetch areas of template sheet T01 through the RptTplCallBackHandler callbacks
 * with the PLUGIN source. setUp stores auto-fetch area 21 with its analysis-object fields, opens
 * the template view and sets the main fill area 1:0:7:4. askPage fires the get-number callback,
 * which either opens the soehrr_rpttplarea_auto page or shows a tip. pageClosed acts out the
 * page's return: it builds a bill, turns it into an AutoAreaSettingDto marked ADD, splits it with
 * splitAreaByAuto and draws the pieces. autoAreas reads the live areas from the sheet cache, and
 * saved runs the save callback and reads the stored rows, so the tests compare cache and store.
 */
package kd.sihc.soehrr.business.domain.autogetnum;

import static kd.sdk.sihc.soehrr.common.enums.CallBackEnum.*;
import static kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAutoAreaService;

/**
 * Auto-fetch areas of T01 (main area 1:0:7:4, a stored auto-fetch area 2:1:2:2 of analysis
 * object 901), their page filled from the object's fields, and the returned areas split and drawn.
 */
public class AutoGetNumTest {

    /**
     * The template view opened in setUp; every helper works on it.
     */
    FormView view;

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        // Area 21 belongs to template 1, entry 11, at 2:1:2:2 with type 8, object 901 and period
        // field 932. Query fields 931 to 933 belong to object 901 and 934 to object 902. Group
        // field 941 holds items M and F, and a second group row has no id.
        DataStore.loadJson("{'soehrr_rpttplarea_auto':[{'id':21,'reportconfid':{'id':1},'repentryid':11,'areapoint':"
                + "'2:1:2:2','areatype':'8','analyseobject':{'id':901},'dateperiod':{'id':932},'rowdims':'2,3',"
                + "'colindexs':'1,2'}],'hrptmc_anobjqueryfield':[" + field(931, 901, "adminorg") + "," + field(932, 901, "date")
                + "," + field(933, 901, "text") + "," + field(934, 902, "adminorg") + "],'hrptmc_anobjgroupfield':[{'id':941,"
                + "'anobj':{'id':901},'group':[{'itemnumber':'M'},{'itemnumber':'F'}]},{'anobj':{'id':901},"
                + "'group':[{'itemnumber':'Y'}]}],'hrptmc_anobj':[{'id':901}],'hrptmc_calculatefield':[{'id':951,'name':'N'}]}");
        view = openTemplate("0");
        // Auto-fetch areas must lie inside this main area, which covers rows 1 to 7 (1 + 7 - 1)
        // and columns 0 to 3. Row 8 of selector 8:0:1:1 falls outside it.
        RptTplCallBackHandler.ins().invokeMethod(FILL_AREA.getM(), null, param(view, "1:0:7:4"), PLUGIN);
    }

    static String field(long id, long anObj, String complexType) {
        // One query-field row of an analysis object; its alias is "f" plus the id, e.g. f931.
        return "{'id':" + id + ",'anobj':{'id':" + anObj + "},'complextype':'" + complexType + "','valuetype':'x',"
                + "'fieldalias':'f" + id + "','fieldname':'F'}";
    }

    void askPage(String selector) {
        // The callback gets an empty JSON object as payload and the selector as the current
        // selection.
        RptTplCallBackHandler.ins().invokeMethod(SYS_GETNUM_JSON.getM(), "{}", param(view, selector), PLUGIN);
    }

    /** The page closes with its bill read into a new DTO; the plugin splits it by rank and draws the pieces. */
    void pageClosed(String point, long datePeriod, String rowDims, String colIndexes) {
        DynamicObject bill = new HRBaseServiceHelper("soehrr_rpttplarea_auto").generateEmptyDynamicObject();
        // The two base-data fields are set through their _id keys.
        String[] keys = {"areapoint", "areatype", "analyseobject_id", "dateperiod_id", "rowdims", "colindexs"};
        Object[] values = {point, "8", 901L, datePeriod, rowDims, colIndexes};
        for (int i = 0; i < keys.length; i++) {
            bill.set(keys[i], values[i]);
        }
        AutoAreaSettingDto dto = new AutoAreaSettingDto();
        // The DTO is filled from the bill, then marked ADD as a returned page's area would be.
        dto.dyConvert2Dto(bill);
        dto.setOperate(OperateEnum.ADD);
        SpreadModelParam param = param(view, point);
        // The returned area is split into pieces that each span consecutive columns, and the
        // pieces are drawn on the template view.
        RptTplFormHelper.drawAutoArea(RptTplAutoAreaService.ins().splitAreaByAuto(param.getSelector(), dto), param);
    }

    /** Live auto-fetch areas as "point:operate:id:period", sorted. */
    String autoAreas() {
        List<String> live = new ArrayList<>();
        // Reads the auto-fetch areas cached on T01's invoker, giving one string per live area.
        for (AutoAreaSettingDto area : RepCacheService.ins().getAutoGetNumAreas(sheet(view).getInvoker())) {
            live.add(area.getAreaPoint() + ":" + area.getOperate() + ":" + area.getId() + ":" + area.getDatePeriod());
        }
        // Natural order of the strings, so the expected lists do not depend on cache order.
        live.sort(null);
        return live.toString();
    }

    /** Saves the template as the client's save does; its stored auto-fetch areas as "point period", sorted. */
    String saved() {
        // The save callback writes the workbook into this json control, so the control must exist
        // first.
        view.addControl(new LargeTextEdit("json"));
        // Saves the compressed workbook BOOK with selector 0:0:1:1, the way the client's save
        // does.
        RptTplCallBackHandler.ins().invokeMethod(SAVE_SPREAD_DATA.getM(), GzipTools.compressJson(BOOK), param(view, "0:0:1:1"), PLUGIN);
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : DataStore.rows("soehrr_rpttplarea_auto")) {
            // Only point and period id are compared, which is enough to match the cache's point
            // and period.
            rows.add(row.getString("areapoint") + " " + row.getLong("dateperiod_id"));
        }
        rows.sort(null);
        return rows.toString();
    }

    static String values(List<ComboItem> items) {
        List<String> values = new ArrayList<>();
        for (ComboItem item : items) {
            values.add(item.getValue());
        }
        return values.toString();
    }

    @Test
    public void opensThePageAndDrawsTheReturnedAreaSplitByRank() {
        // Selector 4:0:2:4 lies inside the main area and touches no other area, so the page opens.
        askPage("4:0:2:4");
        BillShowParameter shown = (BillShowParameter) view.getShownForms().get(0);
        // The page id is "tplpage_" plus the current user's id.
        assertEquals("soehrr_rpttplarea_auto tplpage_" + RequestContext.get().getCurrUserId(), shown.getFormId() + " " + shown.getPageId());
        // The page gets the template id 1 and entry id 11 as custom parameters.
        assertEquals(Arrays.asList(1L, 11L), Arrays.asList(shown.getCustomParam("reportconfid"), shown.getCustomParam("repentryid")));
        // The selector travels serialized and is read back with deSerializedBytes.
        assertEquals(new SpreadSelector("4:0:2:4"), GzipTools.deSerializedBytes((String) shown.getCustomParam("spread_selector")));
        // The serialized list of all selectors holds a single entry.
        assertEquals(1, ((List<?>) GzipTools.deSerializedBytes((String) shown.getCustomParam("alldata_spread_selector"))).size());

        // the page (a new bill has a row in each entry) fills its combos and entries
        DynamicObject bill = new HRBaseServiceHelper("soehrr_rpttplarea_auto").generateEmptyDynamicObject();
        bill.getDynamicObjectCollection("rowentryentity").addNew().set("groupv", null);
        bill.getDynamicObjectCollection("colentryentity").addNew().set("col", 0);
        // Sets the fill org to query field 931, which the combo is expected to show as its value.
        bill.set("fillorg", new HRBaseServiceHelper("hrptmc_anobjqueryfield").loadSingle(931L));
        FormView page = new FormView(shown, bill);
        // The fillorgrange and dateperiodrange combos go with a colentryentity grid. Only rowno,
        // the one key starting with "r", goes with rowentryentity.
        for (String key : new String[]{"fillorgrange", "dateperiodrange", "rowno"}) {
            page.addControl(new ComboEdit(key));
            page.addControl(new EntryGrid(key.startsWith("r") ? "rowentryentity" : "colentryentity"));
        }
        DynamicObject anObj = new HRBaseServiceHelper("hrptmc_anobj").loadSingle(901L);
        AutoGetNumFormHelper.initDropDownConf(page, anObj);
        AutoGetNumFormHelper.initAnaGroups(page, anObj);
        SpreadModelParam pageParam = new SpreadModelParam();
        pageParam.setView(page);
        AutoGetNumFormHelper.initRowColConf(pageParam);
        // The combos list only object 901's fields of the matching type: adminorg 931 and date
        // 932. rowno offers 5 and 6 for the selector's rows 4 and 5.
        assertEquals("[931][932][5, 6]", values(page.<ComboEdit>getControl("fillorgrange").getComboItems())
                + values(page.<ComboEdit>getControl("dateperiodrange").getComboItems())
                + values(page.<ComboEdit>getControl("rowno").getComboItems()));
        // Entry row 3 of the column entries gets colno D, the fourth of the selector's four
        // columns.
        assertEquals("931 5 D", page.getModel().getValue("fillorgrange") + " " + page.getModel().getValue("row", 1) + " "
                + page.getModel().getEntryRowEntity("colentryentity", 3).getString("colno"));
        AutoGetNumFormHelper.clickGroupItem(pageParam, 0, PLUGIN);
        // Clicking a group item on row 0, which has no group, only shows the expected tip.
        assertEquals(Arrays.asList("请先选择分组，再选择分组项"), page.getMessages(FormView.TIP));
        page.getModel().getEntryRowEntity("rowentryentity", 1).set("groupv", "941");
        // Row 1 now has group 941, so the click opens soehrr_groupitems with items M and F.
        AutoGetNumFormHelper.clickGroupItem(pageParam, 1, PLUGIN);
        assertEquals("soehrr_groupitems", page.getShownForms().get(0).getFormId());
        assertEquals("[M, F]", values(GzipTools.deSerializedBytes((String) page.getShownForms().get(0).getCustomParam("groupitems"))));
        assertEquals("N", HrAnalyseObjService.ins().getCalculateFieldById(951L).getString("name"));

        // the page returns the area with a gap in its columns and a new data period, which the stored area takes too
        pageClosed("4:0:2:4", 935L, "4,5", "0,1,,3");
        assertEquals("[2:1:2:2:ADD:21:935, 4:0:2:2:ADD:0:935, 4:3:2:1:ADD:0:935]", autoAreas());
        String drawn = lastArgs(view, "setArea").toString();
        // The drawn arguments begin with type 8 and include the single-column piece at row 4,
        // column 3.
        assertTrue(drawn, drawn.startsWith("[[{areaType=8, ") && drawn.contains("{row=4, col=3, rowCount=2, colCount=1}"));
        // The saved rows match the cached areas, period 935 included.
        assertEquals("[2:1:2:2 935, 4:0:2:2 935, 4:3:2:1 935]", saved());
    }

    @Test
    public void editsExistingAreasAndRefusesCrossingOnes() {
        // a stored area goes to the page by its id, an area being added whole
        askPage("3:2:1:1");
        assertEquals(21L, ((BillShowParameter) view.getShownForms().get(0)).getPkId());
        assertEquals("[spread_selector]", view.getShownForms().get(0).getCustomParams().keySet().toString());
        pageClosed("4:0:2:4", 932L, "4,5", "0,1,,3");
        // 4:0:1:1 lies inside the unsaved area 4:0:2:2, so the whole DTO of that area is passed
        // serialized instead of a bill id.
        askPage("4:0:1:1");
        assertEquals("4:0:2:2", GzipTools.<AutoAreaSettingDto>deSerializedBytes(
                (String) view.getShownForms().get(1).getCustomParam("soehrr_rpttplarea_auto")).getAreaPoint());

        // returned again: the stored row is marked for deletion, the added one replaced
        pageClosed("2:1:2:2", 932L, "2,3", "1,2");
        pageClosed("4:3:2:1", 932L, "4,5", "3");
        // All three areas now show id 0 and period 932, including the re-returned 2:1:2:2.
        assertEquals("[2:1:2:2:ADD:0:932, 4:0:2:2:ADD:0:932, 4:3:2:1:ADD:0:932]", autoAreas());
        assertEquals("[2:1:2:2 932, 4:0:2:2 932, 4:3:2:1 932]", saved());

        // 3:0:2:2 covers rows 3 and 4 and columns 0 and 1, so it crosses 2:1:2:2 at 3:1 and
        // 4:0:2:2. 5:2:2:2 crosses 4:3:2:1 at 5:3. Each of these gets the first tip, and 8:0:1:1,
        // outside the main area, gets the second.
        askPage("3:0:2:2");
        askPage("5:2:2:2");
        askPage("8:0:1:1");
        assertEquals(Arrays.asList("请在未设置过其他区域的填报区内设置自动取数区。", "请在未设置过其他区域的填报区内设置自动取数区。",
                "请在填报区内设置自动取数区。"), view.getMessages(FormView.TIP));
        // None of the three refused selectors opened a page, so only the two earlier pages remain.
        assertEquals(2, view.getShownForms().size());
    }
}
