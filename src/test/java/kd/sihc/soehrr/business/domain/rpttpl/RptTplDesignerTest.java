/*
 * Checks the template designer end to end on the in-memory store. Opening calls
 * RptTplFormHelper.initEntrySpreadData, which sends the edit entry's workbook to the client and
 * caches that entry's configuration rows in the view's sheet manager. Tests then change that
 * cache, write it back with setSheetCache, and fire SAVE_SPREAD_DATA through
 * RptTplCallBackHandler, which stores the JSON on an entry, persists the cached rows and reloads
 * the cache. Template 1001 has two version entries plus area, auto-area, variable and validation
 * rows keyed by template and entry. A copied template follows the same path, with the source's
 * rows marked as additions, and ends up renamed to its own number.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/** Opening the template designer, and saving its spread and configuration (also as a copy). */
public class RptTplDesignerTest {

    /**
     * An empty plugin; passing it instead of null makes SAVE_SPREAD_DATA a full save rather than a
     * sample save.
     */
    static final IFormPlugin PLUGIN = new IFormPlugin() {
    };

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
    }

    /** A workbook with one sheet keyed by the template number, a named style, a value and a CAL formula at 4:4. */
    static String book(String number, String text) {
        // The sheet key, style name and formula all carry the number, so a copy's renaming can be
        // checked in all three places; the formula sits at row 4, column 4, where area 1203 lies.
        return GzipTools.compressJson("{\"sheetCount\":1,\"activeSheetIndex\":0,\"namedStyles\":[{\"name\":\"" + number
            + "_s1\",\"backColor\":\"#FFFFFF\"}],\"sheets\":{\"" + number + "\":{\"name\":\"" + number
            + "\",\"index\":0,\"isSelected\":true,\"rowCount\":10,\"data\":{\"dataTable\":{\"0\":{\"0\":{\"value\":\""
            + text + "\",\"style\":\"" + number + "_s1\"}},\"4\":{\"4\":{\"formula\":\"SUM(" + number + "!A2:C4)\"}}}}}}}");
    }

    static String entry(long id, boolean edit, boolean newest, String number, String text) {
        // The sample JSON gets "s-" before its text, so it never equals the report JSON of the
        // same entry.
        return "{\"id\":" + id + ",\"seq\":1,\"isnowedit\":" + edit + ",\"isnewversion\":" + newest + ",\"auditdatetime\":null,"
            + "\"samplejson_tag\":\"" + book(number, "s-" + text) + "\",\"json_tag\":\"" + book(number, text) + "\"}";
    }

    static String conf(long id, long tpl, long entry, String fields) {
        // reportconfid is a nested reference, read back as reportconfid_id, while repentryid is a
        // plain number.
        return "{\"id\":" + id + ",\"reportconfid\":{\"id\":" + tpl + "},\"repentryid\":" + entry + "," + fields + "}";
    }

    /** Template T01 (1001): newest version 1101, edit entry 1102; configuration mostly on 1102, area 1202 on 1101. */
    static void loadTemplate() {
        // Areas 1201 and 1203, auto area 1301, variable 1401 and rule 1601 all sit on the edit
        // entry 1102; the rule's expression and target both name sheet T01.
        DataStore.loadJson("{\"soehrr_rpttpl\":[{\"id\":1001,\"number\":\"T01\",\"name\":\"Headcount\",\"collecttype\":\"1\","
            + "\"rpttype\":\"1\",\"status\":\"C\",\"ctrlstrategy\":\"5\",\"issyspreset\":true,\"reportclassify\":null,\"entryentity\":["
            + entry(1101, false, true, "T01", "v1") + "," + entry(1102, true, false, "T01", "v2") + "]}],"
            + "\"soehrr_rpttplarea\":[" + conf(1201, 1001, 1102, "\"areapoint\":\"1:0:3:3\",\"areatype\":\"1\"") + ","
            + conf(1202, 1001, 1101, "\"areapoint\":\"0:0:1:1\",\"areatype\":\"5\"") + ","
            + conf(1203, 1001, 1102, "\"areapoint\":\"4:4:1:1\",\"areatype\":\"4\"") + "],"
            + "\"soehrr_rpttplarea_auto\":[" + conf(1301, 1001, 1102, "\"areapoint\":\"6:0:1:2\",\"areatype\":\"8\"") + "],"
            + "\"soehrr_rpttplvar\":[" + conf(1401, 1001, 1102, "\"point\":\"0:0\",\"reportvar\":{\"id\":1501}") + "],"
            + "\"soehrr_rptclassifyvar\":[{\"id\":1501,\"name\":\"year\",\"number\":\"V01\",\"enable\":\"1\"}],"
            + "\"soehrr_rpttplverrule\":[" + conf(1601, 1001, 1102, "\"number\":\"R1\",\"expression\":\"T01!1:1>=T01!2:1\","
            + "\"comparator\":\">=\",\"tarvalue\":\"T01!B3\",\"point\":\"1:1:1:1\",\"checklevel\":\"0\"") + "]}");
    }

    static FormView openView(long pkId, DynamicObject data) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("soehrr_rpttpl");
        // The pk id is set separately from the data, so the copy test can open the source id with
        // the copy's bill.
        parameter.setPkId(pkId);
        FormView view = new FormView(parameter, data);
        view.addControl(new LargeTextEdit("json"));
        return view;
    }

    /** As the plugin builds it per request: view and spread key; the sheet manager comes from the page cache. */
    static SpreadModelParam param(FormView view) {
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spreadap");
        return param;
    }

    static List<ReportCacheDto> cached(FormView view) {
        // The sheet manager is fetched from the page cache on every call, so the result reflects
        // the latest setSheetCache or reload.
        return SpreadJsonHelper.getSpreadSheet(view).getInvoker().getCacheDtoList();
    }

    static List<Long> ids(List<? extends ReportCacheDto> dtos) {
        List<Long> ids = new ArrayList<>();
        for (ReportCacheDto dto : dtos) {
            ids.add(dto.getId());
        }
        // Sorted so that comparisons do not depend on cache order.
        ids.sort(null);
        return ids;
    }

    static DynamicObject row(String entity, long id) {
        for (DynamicObject row : DataStore.rows(entity)) {
            if (row.getLong("id") == id) {
                return row;
            }
        }
        // Returns null when no row of the entity has that id.
        return null;
    }

    static String json(DynamicObject entry, String key) {
        return GzipTools.uncompressJson(entry.getString(key));
    }

    @Test
    public void openSendsEditWorkbookAndCachesItsConfiguration() {
        loadTemplate();
        FormView view = openView(1001L, RptTplService.getInstance().loadSingle(1001L));
        view.addControl(new Container("legend"));
        view.addControl(new FieldEdit("periodtype"));

        // Opening also builds the legend and, for the cyclic classification 1701, sets up the
        // period type field.
        RptTplFormHelper.initEntrySpreadData(param(view));
        RptSampleFormHelper.loadLegend(view);
        DataStore.loadJson("{\"soehrr_reportclassify\":[{\"id\":1701,\"iscycrpt\":true}]}");
        RptTplFormHelper.isShowPeriodType(view, DataStore.findById(1701L));

        ClientViewProxy proxy = view.getClientViewProxy();
        // The client receives the edit entry's workbook (v2) rather than the newest version's
        // (v1), with the ribbon hidden, toolbar groups set and buttons turned off.
        assertEquals(book("T01", "v2"), proxy.getCalls("setSpreadJson").get(0).getArgs()[0]);
        assertEquals(1, proxy.getCalls("hideRibbonForConfig").size());
        assertEquals(1, proxy.getCalls("setToolbarGroups").size());
        assertEquals(false, proxy.getCalls("setButtonsVisible").get(0).getArgs()[0]);
        // only the edit entry's configuration (area 1202 belongs to the newest version 1101), as stored
        List<ReportCacheDto> dtos = cached(view);
        // Four configuration rows plus the one auto area, all loaded with the QUERY operation.
        assertEquals(Arrays.asList(1201L, 1203L, 1301L, 1401L, 1601L), ids(dtos));
        for (ReportCacheDto dto : dtos) {
            assertEquals(OperateEnum.QUERY, dto.getOperate());
            assertEquals(1102L, dto.getRepEntryId());
        }
        // A cyclic classification makes periodtype visible and required, with 1004 filled in as
        // the default.
        assertFalse(((Container) view.getControl("legend")).getAddedControls().isEmpty());
        assertTrue(view.getVisible("periodtype"));
        assertTrue(((FieldEdit) view.getControl("periodtype")).isMustInput());
        assertEquals(1004L, view.getModel().getDataEntity().getLong("periodtype_id"));
    }

    /** Template 1001 opened in the designer, with unsaved edits: a new lock area, and the variable removed. */
    static FormView openWithEdits() {
        loadTemplate();
        FormView view = openView(1001L, RptTplService.getInstance().loadSingle(1001L));
        RptTplFormHelper.initEntrySpreadData(param(view));
        SheetManager sheetManager = SpreadJsonHelper.getSpreadSheet(view);
        // Adds a new lock area that has no stored row yet; the loop below then marks variable 1401
        // for deletion.
        sheetManager.getInvoker().setCacheDto(
            new AreaSettingDto(new SpreadSelector("8:0:1:3"), view.getModel().getDataEntity(true), AreaSettingEnum.LOCK));
        for (ReportCacheDto dto : sheetManager.getInvoker().getCacheDtoList()) {
            if (dto.getId() == 1401L) {
                dto.setOperate(OperateEnum.DELETE);
            }
        }
        // Stores the edited manager for the view, because the save handler reads the sheet manager
        // from the page cache rather than from this local object.
        sheetManager.setSheetCache(view);
        return view;
    }

    @Test
    public void saveWritesEditEntryAndPersistsCachedConfiguration() {
        FormView view = openWithEdits();
        SheetManager sheetManager = SpreadJsonHelper.getSpreadSheet(view);
        // after the bill is saved the client is asked for its JSON, which comes back as SAVE_SPREAD_DATA
        for (SpreadCommand command : RptTplService.getInstance().afterSaveBillCommands(sheetManager)) {
            command.invokeMethod(param(view));
        }
        // The client is asked for its JSON with saveSpreadData as the callback, which the next
        // line plays back with workbook v3.
        assertEquals("saveSpreadData", view.getClientViewProxy().getCalls("saveSpreadJson").get(0).getArgs()[0]);

        RptTplCallBackHandler.ins().invokeMethod(CallBackEnum.SAVE_SPREAD_DATA.getM(), book("T01", "v3"), param(view), PLUGIN);

        DynamicObjectCollection entries = DataStore.findById(1001L).getDynamicObjectCollection("entryentity");
        // Only the edit entry 1102 takes v3; the newest version 1101 keeps v1.
        assertEquals(book("T01", "v1"), entries.get(0).getString("json_tag"));
        assertEquals(book("T01", "v3"), entries.get(1).getString("json_tag"));
        // The variable marked DELETE is removed from its table.
        assertTrue(DataStore.rows("soehrr_rpttplvar").isEmpty());
        // The new lock area is the fourth area row (index 3), stored with type 5 on template 1001
        // and entry 1102.
        DynamicObject lock = DataStore.rows("soehrr_rpttplarea").get(3);
        assertEquals("8:0:1:3", lock.getString("areapoint"));
        assertEquals("5", lock.getString("areatype"));
        assertEquals(1001L, lock.getLong("reportconfid_id"));
        assertEquals(1102L, lock.getLong("repentryid"));
        // the cache is reloaded from the tables
        assertEquals(Arrays.asList(1201L, 1203L, 1301L, 1601L, lock.getLong("id")), ids(cached(view)));
        assertEquals(OperateEnum.QUERY, cached(view).get(4).getOperate());
    }

    @Test
    public void copiedTemplateOpensWithSourceConfigurationAndSavesUnderItsNumber() {
        loadTemplate();
        // the host's copy: a new bill with the source's data, new number, no ids; pk id = source
        DynamicObject copy = RptTplService.getInstance().loadSingle(1001L);
        copy.set("id", 0L);
        copy.set("number", "T02");
        for (DynamicObject entry : copy.getDynamicObjectCollection("entryentity")) {
            entry.set("id", 0L);
        }
        FormView view = openView(1001L, copy);
        // The iscopy flag marks the view as a copy, and the save resets it to false.
        view.getFormShowParameter().setCustomParam("iscopy", true);

        RptTplFormHelper.initEntrySpreadData(param(view));

        // Opening as a copy appends a suffix to the name, clears issyspreset and keeps a single
        // entry, marked as the edit entry.
        assertEquals("Headcount-复制", copy.getString("name"));
        assertFalse(copy.getBoolean("issyspreset"));
        assertEquals(1, copy.getDynamicObjectCollection("entryentity").size());
        assertTrue(copy.getDynamicObjectCollection("entryentity").get(0).getBoolean("isnowedit"));
        // The five configuration rows are cached as ADD with zero ids and a zero report id, so the
        // source's rows are left in place.
        assertEquals(5, cached(view).size());
        for (ReportCacheDto dto : cached(view)) {
            assertEquals(0L, dto.getId());
            assertEquals(0L, dto.getReportId());
            assertEquals(OperateEnum.ADD, dto.getOperate());
        }

        // The bill is saved first, so its id and entry id exist before SAVE_SPREAD_DATA uses them.
        RptTplService.getInstance().saveOne(copy);
        long copyId = copy.getLong("id");
        long copyEntryId = copy.getDynamicObjectCollection("entryentity").get(0).getLong("id");
        // The client still sends the T01 workbook; the saved JSON must have its sheet key, formula
        // and style renamed to T02, with no T01 left.
        RptTplCallBackHandler.ins().invokeMethod(CallBackEnum.SAVE_SPREAD_DATA.getM(), book("T01", "v3"), param(view), PLUGIN);

        String saved = json(DataStore.findById(copyId).getDynamicObjectCollection("entryentity").get(0), "json_tag");
        assertTrue(saved, saved.contains("\"sheets\":{\"T02\":{\"name\":\"T02\"") && saved.contains("SUM(T02!A2:C4)")
            && saved.contains("\"style\":\"T02_s1\"") && !saved.contains("T01"));
        ClientViewProxy proxy = view.getClientViewProxy();
        // The client is told the new sheet name and formulas, and the copy flag is cleared.
        assertEquals(Arrays.asList("T02"), proxy.getCalls("setSheetNames").get(0).getArgs()[0]);
        assertTrue(String.valueOf(proxy.getCalls("setFormulas").get(0).getArgs()[0]).contains("SUM(T02!A2:C4)"));
        assertEquals(false, view.getFormShowParameter().getCustomParam("iscopy"));
        // the source keeps its rows; the copy has its own, on its entry, with its number in the rules
        assertEquals(5, DataStore.rows("soehrr_rpttplarea").size());
        RepValidatorDto rule = null;
        // Every cached row now points to the copy and its entry, and the loop keeps the validation
        // rule for the checks below.
        for (ReportCacheDto dto : cached(view)) {
            assertEquals(copyId, dto.getReportId());
            assertEquals(copyEntryId, dto.getRepEntryId());
            rule = dto instanceof RepValidatorDto ? (RepValidatorDto) dto : rule;
        }
        assertEquals(5, cached(view).size());
        // The rule's expression and target are rewritten to sheet T02, while the source rule 1601
        // still names T01.
        assertEquals("T02!1:1>=T02!2:1", rule.getExpression());
        assertEquals("T02!B3", rule.getTarvalue());
        assertEquals("T01!1:1>=T01!2:1", row("soehrr_rpttplverrule", 1601L).getString("expression"));
    }

    @Test
    public void saveChoosesTheEntryForTheJson() {
        loadTemplate();
        // a template saved without any entry gets an edit entry, and the area drawn before lands on it
        DataStore.loadJson("{\"soehrr_rpttpl\":[{\"id\":1002,\"number\":\"T03\",\"name\":\"New\"}]}");
        // Template 1002 has no entries at all, and the FILL area below is drawn before its first
        // save.
        FormView view = openView(1002L, RptTplService.getInstance().loadSingle(1002L));
        RptTplFormHelper.initEntrySpreadData(param(view));
        SheetManager sheetManager = SpreadJsonHelper.getSpreadSheet(view);
        sheetManager.getInvoker().setCacheDto(
            new AreaSettingDto(new SpreadSelector("0:0:2:2"), view.getModel().getDataEntity(true), AreaSettingEnum.FILL));
        sheetManager.setSheetCache(view);
        RptTplCallBackHandler.ins().invokeMethod(CallBackEnum.SAVE_SPREAD_DATA.getM(), book("T03", "n"), param(view), PLUGIN);
        // The save creates an edit entry that is not a new version, stores the JSON on it, and
        // ties the area (the fourth row) to that new entry.
        DynamicObject created = DataStore.findById(1002L).getDynamicObjectCollection("entryentity").get(0);
        assertTrue(created.getBoolean("isnowedit"));
        assertFalse(created.getBoolean("isnewversion"));
        assertEquals(book("T03", "n"), created.getString("json_tag"));
        DynamicObject area = DataStore.rows("soehrr_rpttplarea").get(3);
        assertEquals(1002L, area.getLong("reportconfid_id"));
        assertEquals(created.getLong("id"), area.getLong("repentryid"));

        // with no entry marked as being edited, the first one becomes the edit entry
        DataStore.findById(1102L).set("isnowedit", false);
        view = openView(1001L, RptTplService.getInstance().loadSingle(1001L));
        RptTplFormHelper.initEntrySpreadData(param(view));
        RptTplCallBackHandler.ins().invokeMethod(CallBackEnum.SAVE_SPREAD_DATA.getM(), book("T01", "v4"), param(view), PLUGIN);
        // The first entry, 1101, becomes the edit entry, loses its newest-version flag and takes
        // v4, while 1102 keeps v2.
        DynamicObject first = DataStore.findById(1101L);
        assertTrue(first.getBoolean("isnowedit"));
        assertFalse(first.getBoolean("isnewversion"));
        assertEquals(book("T01", "v4"), first.getString("json_tag"));
        assertEquals(book("T01", "v2"), DataStore.findById(1102L).getString("json_tag"));

        // a sample save (no plugin) writes the sample JSON only and leaves the configuration alone
        int areas = DataStore.rows("soehrr_rpttplarea").size();
        // A LOCK area is cached here, yet the save without a plugin writes "sample" to the edit
        // entry's samplejson_tag only, leaving json_tag and the area count unchanged.
        sheetManager = SpreadJsonHelper.getSpreadSheet(view);
        sheetManager.getInvoker().setCacheDto(
            new AreaSettingDto(new SpreadSelector("9:0:1:1"), view.getModel().getDataEntity(true), AreaSettingEnum.LOCK));
        sheetManager.setSheetCache(view);
        RptTplCallBackHandler.ins().invokeMethod(CallBackEnum.SAVE_SPREAD_DATA.getM(), "sample", param(view), null);
        assertEquals("sample", first.getString("samplejson_tag"));
        assertEquals(book("T01", "v4"), first.getString("json_tag"));
        assertEquals(areas, DataStore.rows("soehrr_rpttplarea").size());

        try {
            // An unknown callback name throws KDBizException with the CALLBACK_ERROR message.
            RptTplCallBackHandler.ins().invokeMethod("noSuchCallback", "", param(view), PLUGIN);
            fail();
        } catch (KDBizException e) {
            assertEquals(CusExceptionEnum.CALLBACK_ERROR.getName(), e.getMessage());
        }
    }

    @Test
    public void openRules() {
        loadTemplate();
        // With audit switched on for soehrr_rpttpl, template 1001 in status C opens read-only and
        // status A does not; without the config it is read-only only when the view's own status is
        // VIEW.
        DataStore.loadJson("{\"hbp_basedataconfig\":[{\"entity\":\"soehrr_rpttpl\",\"audit\":true}]}");
        FormView view = openView(1001L, RptTplService.getInstance().loadSingle(1001L));
        assertTrue(RptSampleFormHelper.isView(view));
        view.getModel().setValue("status", "A");
        assertFalse(RptSampleFormHelper.isView(view));
        DataStore.rows("hbp_basedataconfig").clear();
        assertFalse(RptSampleFormHelper.isView(view));
        view.getFormShowParameter().setStatus(OperationStatus.VIEW);
        assertTrue(RptSampleFormHelper.isView(view));

        // A return of false means the number passes with no tip; "T-01" returns true and puts a
        // tip on the number field.
        assertFalse(RptSampleFormHelper.validateNumber("T01", view));
        assertTrue(view.getFieldTips().isEmpty());
        assertTrue(RptSampleFormHelper.validateNumber("T-01", view));
        assertEquals("number", view.getFieldTips().get(0).getFieldKey());

        view.getModel().setValue("periodtype", 1004L);
        // Without a classification, the period type field is hidden and its value cleared.
        RptTplFormHelper.isShowPeriodType(view, null);
        assertFalse(view.getVisible("periodtype"));
        assertEquals(null, view.getModel().getValue("periodtype"));
    }
}
