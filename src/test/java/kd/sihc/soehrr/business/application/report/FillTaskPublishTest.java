/*
 * Builds the fixture shared by the report tests and checks publishing and opening of fill tasks.
 * loadFixture loads the following into the in-memory DataStore: orgs, four quarterly periods,
 * template T01 in an old and a current version, template T02, their areas, validation rules and
 * variables, and collect task 600. publish creates one empty fill task per fill unit, lets
 * FillTaskApplicationService.updateFillTask fill it from the collect task, and saves it. open
 * builds a form view on a saved task and runs the helper steps of the form in order. The static
 * helpers q, zip, book, cell and fields keep JSON fixtures short and read results back.
 */
package kd.sihc.soehrr.business.application.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Container;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;

/**
 * Publish and open. DataRetrievalTest and FillTaskSaveCheckTest use the fixture too: collect
 * task 600 for units A and B over templates T01 and T02, with rules, variables and retrieval areas.
 */
public class FillTaskPublishTest {

    /**
     * One named border set, black with style 1 on all four sides, used by T01's 'thin' style.
     */
    private static final String BORDERS = "borderTop:{~},borderRight:{~},borderBottom:{~},borderLeft:{~}"
        .replace("~", "color:'#000000',style:1");

    /** JSON written with ' for ", @1 for template T01's current version and @2 for T02's. */
    public static String q(String json) {
        // Every single quote becomes a double quote, so fixture values cannot hold a quote of
        // their own. @1 and @2 expand to the template id plus the entry id of the version in use:
        // 312 for T01 and 321 for T02.
        return json.replace('\'', '"').replace("@1", "reportconfid:{id:301},repentryid:312")
            .replace("@2", "reportconfid:{id:302},repentryid:321");
    }

    /**
     * Workbook contents are stored gzipped, after the same expansion that q does.
     */
    public static String zip(String json) {
        return GzipTools.compressJson(q(json));
    }

    /** Orgs, periods, templates T01 (old and current version) and T02, areas, rules, variables, collect task 600. */
    public static void loadFixture() {
        // T01's old version 311 holds only 'old' in cell 0:0. The publish test expects the current
        // version's text there instead.
        String t01Old = zip("{sheets:{T01:{name:'T01',data:{dataTable:{'0':{'0':{value:'old'}}}}}}}");
        // Current T01 content. Row 0 holds both variables. Row 2 holds 1 and 2, with the 2 styled
        // 'thin'. Row 3 holds 5, and row 5 holds the two zeros of retrieval area 5:0:1:2. The
        // Extra sheet does not appear among the published sheets.
        String t01 = zip("{namedStyles:[{name:'thin'," + BORDERS + "}],sheets:{T01:{name:'T01',index:0,rowCount:10,"
            + "data:{dataTable:{'0':{'0':{value:'Unit #{org} in #{year}'}},'2':{'0':{value:1},'1':{value:2,style:'thin'}},"
            + "'3':{'0':{value:5}},'5':{'0':{value:0},'1':{value:0}}}}},Extra:{name:'Extra',index:1}}}");
        // T02 cell 1:0 points at the named style 'wide' through parentName, and row 4 holds the
        // zeros of area 4:0:1:2.
        String t02 = zip("{namedStyles:[{name:'wide',borderLeft:{color:'#123456',style:2}}],sheets:{T02:{name:'T02',"
            + "index:0,data:{dataTable:{'1':{'0':{value:7,style:{parentName:'wide'}}},'4':{'0':{value:0},'1':{value:0}}}}}}}");
        // Area points read row:col:rowCount:colCount. Only T01's current version has a fill area
        // of type 1 (2:0:2:2); area 9:9:1:1 sits on the old version 311. Rule R1 checks T01 alone,
        // while R2 on T02 compares T02!1:0 with T01!3:0. Variables org and year both point at T01
        // 0:0. The "~" text is replaced before q runs, so both fill objects share the quarter
        // type, period 401, the Q1 dates and units 101 and 102.
        DataStore.loadJson(q("{haos_adminorghr:[{id:100,name:'HQ'},{id:101,name:'Unit A'},{id:102,name:'Unit B'}],"
            + "soehrr_rptclassify:[{id:200,name:'Quarterly'}],soehrr_periodtype:[{id:1002,number:'quarter'}],"
            + "soehrr_belongperiod:[" + IntStream.rangeClosed(1, 4).mapToObj(i -> "{id:" + (400 + i)
                + ",name:'Q" + i + "',index:" + i + ",periodtype:{id:1002}}").collect(Collectors.joining(",")) + "],"
            + "soehrr_rpttpl:[{id:301,number:'T01',name:'Staff',reportclassify:{id:200},entryentity:["
            + "{id:311,isnowedit:false,json_tag:'" + t01Old + "'},{id:312,isnowedit:true,isnewversion:true,json_tag:'" + t01 + "'}]},"
            + "{id:302,number:'T02',name:'Pay',reportclassify:{id:200},entryentity:[{id:321,isnowedit:true,json_tag:'" + t02 + "'}]}],"
            + "soehrr_rpttplarea:[{@1,areatype:'1',areapoint:'2:0:2:2'},"
            + "{reportconfid:{id:301},repentryid:311,areatype:'1',areapoint:'9:9:1:1'},"
            + "{@1,areatype:'6',areapoint:'5:0:1:2',srcareapoint:'5:0:1:2'},"
            + "{@2,areatype:'7',areapoint:'4:0:1:2',srcareapoint:'4:0:1:2'}],"
            + "soehrr_rpttplverrule:[{id:501,number:'R1',@1,expression:'T01!2:1=T01!2:0*2',"
            + "comparator:'=',checklevel:'0'},{id:502,number:'R2',@2,"
            + "expression:'T02!1:0>=T01!3:0',comparator:'>=',checklevel:'1'}],"
            + "soehrr_rptclassifyvar:[{id:701,varnumber:'adminorg',name:'org'},{id:702,varnumber:'belongyear',name:'year'}],"
            + "soehrr_rpttplvar:[{reportvar:{id:701},point:'0:0',@1},"
            + "{reportvar:{id:702},point:'0:0',@1}],"
            + "soehrr_collecttask:[{id:600,name:'CT',reportclassify:{id:200},disunit:{id:100},org:{id:100},year:'2024',"
            + "taskfillobjs:[{rpttpl:{id:301},repentryid:312,~},{rpttpl:{id:302},repentryid:321,~}]}]}".replace("~",
            "periodtype:{id:1002},belongperiod:{id:401},datastarttime:'2024-01-01',dataendtime:'2024-03-31',"
            + "fillunits:[{fbasedataid:{id:101}},{fbasedataid:{id:102}}]")));
    }

    /** Publishes collect task 600 as the publish operation does and saves its fill tasks; returns them (A, B). */
    public static List<DynamicObject> publish() {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("soehrr_filltask");
        // Loads collect task 600 the way the publish operation reads its solutions.
        DynamicObject[] solutions = new HRBaseServiceHelper("soehrr_collecttask")
            .loadDynamicObjectArray(new QFilter("id", "=", 600L).toArray());
        List<DynamicObject> fillTasks = new ArrayList<>();
        // Units are created in the order A, B, so callers can take index 0 as unit 101's task.
        for (long unit : new long[]{101L, 102L}) {
            DynamicObject fillTask = taskHelper.generateEmptyDynamicObject();
            fillTask.set("solution", 600L);
            fillTask.set("exeunit", DataStore.findById(unit));
            fillTask.set("disunit", DataStore.findById(100L));
            fillTask.set("org", DataStore.findById(100L));
            fillTask.set("billstatus", "A");
            fillTasks.add(fillTask);
        }
        // The tests expect this call to write each task's workbook (trepcontent_tag) and one
        // soehrr_report row per template and unit.
        FillTaskApplicationService.updateFillTask(solutions, fillTasks);
        // Saved only after updateFillTask, so the stored rows carry what it set.
        taskHelper.save(fillTasks.toArray(new DynamicObject[0]));
        return fillTasks;
    }

    /** Opens the fill task form as its plugin does; returns the spread parameter of the open form. */
    public static SpreadModelParam open(long fillTaskId) {
        FormView view = new FormView("soehrr_filltask", FillTaskService.ins().loadSingle(fillTaskId));
        // loadLegend4FillTask adds its controls to this container; the open test expects 7 of
        // them.
        view.addControl(new Container("legend"));
        // The task's compressed workbook is read through the view, and the steps below get it
        // uncompressed.
        JSONObject book = SpreadJsonHelper.getSpreadJsonByUncompress(FillTaskHelper.getJson(view));
        FillTaskHelper.initEntrySpreadData(view, book);
        FillTaskHelper.setEnableStep(view, book);
        RptSampleFormHelper.loadLegend4FillTask(view);
        SpreadModelParam param = new SpreadModelParam();
        param.setView(view);
        param.setSpreadKey("spreadap");
        // initCacheData fills this manager with each sheet's areas, rules and check styles. The
        // open test reads them back through the view with the same getSpreadSheet call.
        param.setSheetManager(SpreadJsonHelper.getSpreadSheet(view));
        FillTaskService.ins().initCacheData(param);
        return param;
    }

    public static JSONObject book(String compressed) {
        // Uncompresses a stored workbook tag into its JSON.
        return SpreadJsonHelper.getSpreadJsonByUncompress(compressed);
    }

    /** The given fields of a row, "|"-joined. */
    public static String fields(Object row, String names) {
        // Reads each comma-separated name from either a JSON row or a DynamicObject; dotted names
        // such as exeunit.id go to getString of the DynamicObject. An absent value joins as
        // "null", as in the expected "Pay|321|null".
        return Arrays.stream(names.split(",")).map(name -> row instanceof JSONObject ? ((JSONObject) row).getString(name)
            : ((DynamicObject) row).getString(name)).collect(Collectors.joining("|"));
    }

    public static Object cell(JSONObject book, String sheet, int row, int col) {
        // Row and column keys are string indexes. A row or column that is absent makes
        // getJSONObject return null and the chain fail with a NullPointerException.
        return book.getJSONObject("sheets").getJSONObject(sheet).getJSONObject("data").getJSONObject("dataTable")
            .getJSONObject(String.valueOf(row)).getJSONObject(String.valueOf(col)).get("value");
    }

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        loadFixture();
    }

    @Test
    public void publishGivesEachTaskItsWorkbookAndOneReportPerTemplateAndUnit() {
        List<DynamicObject> tasks = publish();

        // The two fill tasks get different ids.
        assertNotEquals(tasks.get(0).getLong("id"), tasks.get(1).getLong("id"));
        JSONObject book = book(tasks.get(0).getString("trepcontent_tag"));
        JSONObject sheets = book.getJSONObject("sheets");
        // Two sheets are expected: T01 at index 0 and selected, T02 at index 1 and not selected.
        // They follow the order of the fill objects, and T01's Extra sheet is absent.
        assertEquals("2 [T01:0|true, T02:1|false]", book.getIntValue("sheetCount") + " " + sheets.keySet().stream()
            .map(key -> key + ":" + fields(sheets.getJSONObject(key), "index,isSelected")).collect(Collectors.toList()));
        // Publishing keeps the variables unreplaced; retrieval fills them later.
        assertEquals("Unit #{org} in #{year}", cell(book, "T01", 0, 0));
        // The named styles of both templates are merged in template order.
        assertEquals(Arrays.asList("thin", "wide"), book.getJSONArray("namedStyles").stream()
            .map(style -> ((JSONObject) style).getString("name")).collect(Collectors.toList()));

        List<DynamicObject> reports = DataStore.rows("soehrr_report");
        // Four reports, one for each unit and template pair, sorted as exeunit:template text.
        assertEquals("[101:301, 101:302, 102:301, 102:302]", reports.stream().map(report -> fields(report,
            "exeunit.id,rpttpl.id").replace('|', ':')).sorted().collect(Collectors.toList()).toString());
        for (DynamicObject report : reports) {
            long unit = report.getLong("exeunit.id");
            // The unit tells which published task the report must point to: 101 maps to index 0,
            // any other unit to index 1.
            long task = tasks.get(unit == 101L ? 0 : 1).getLong("id");
            assertEquals(task, report.getLong("filltask"));
            // T01's report takes the type-1 area of version 312 (2:0:2:2), not version 311's
            // 9:9:1:1. T02 has no type-1 area, so its fill area is null.
            String expected = report.getLong("rpttpl.id") == 301L ? "Staff|312|2:0:2:2" : "Pay|321|null";
            // The rest comes from the fixture: status C, report status A, enabled, current
            // version, year 2024, collect task 600, period 401 and dispatching unit 100.
            assertEquals(expected + "|C|A|1|1|2024|600|401|100", fields(report, "name,repentryid,fillarea,"
                + "status,reportstatus,enable,iscurrentversion,year,collecttask,belongperiod.id,disunit.id"));
        }
    }

    @Test
    public void openingATaskFillsTheSheetCachesComboStepsAndLegend() {
        List<DynamicObject> tasks = publish();
        long taskA = tasks.get(0).getLong("id");
        DynamicObject reportA = DataStore.find("soehrr_report", new QFilter("filltask", "=", taskA)
            .and("rpttpl", "=", 301L).toArray()).get(0);
        // Widens the stored fill area of unit A's T01 report. The open test expects this 2:0:4:2,
        // not the template's 2:0:2:2, among T01's cached areas.
        reportA.set("fillarea", "2:0:4:2");
        // One check style row belongs to task A on T02 and one to task B on T01. Only task A's row
        // is expected in the cache.
        DataStore.loadJson(q("{soehrr_filltaskcheckstyle:[{filltaskid:" + taskA + ",sheetname:'T02',row:1,col:0,level:'1',"
            + "rptverruleid:502,bordercolor:'a,b,c,d',borderstyle:'0,0,0,2'},{filltaskid:"
            + tasks.get(1).getLong("id") + ",sheetname:'T01',row:2,col:1,level:'0',rptverruleid:501}]}"));

        SpreadModelParam param = open(taskA);

        FormView view = (FormView) param.getView();
        // After opening, the sheet combo shows T01, the previous-step button is disabled, the
        // sheets are ordered T01, T02, and the legend holds 7 controls.
        assertEquals("T01|false|[T01, T02]|7", view.getModel().getValue("sheetcombo") + "|" + view.getEnable(
            "filltaskpreviousstep") + "|" + FillTaskHelper.getOrderSheetNames(view) + "|" + ((Container) view
            .getControl("legend")).getAddedControls().size());
        SheetManager cached = SpreadJsonHelper.getSpreadSheet(view);
        List<AreaSettingDto> areas = cached.getInvokerByName("T01").getAllEnableByEntityId("soehrr_rpttplarea");
        // T01's enabled areas are the report's fill area and the retrieval area 5:0:1:2.
        assertEquals("[2:0:4:2, 5:0:1:2]", areas.stream().map(AreaSettingDto::getAreaPoint).sorted()
            .collect(Collectors.toList()).toString());
        // The area data of the current sheet holds these two areas.
        assertEquals(2, FillTaskHelper.getAreaDataBySheet(param).size());
        // The invoker is found here by the template name Pay, and above by the sheet number T01.
        List<RepValidatorDto> rules = cached.getInvokerByName("Pay").getAllEnableByEntityId("soehrr_rpttplverrule");
        assertEquals(1, rules.size());
        // Only rule 502 is expected for T02. Its number map gives each sheet number its template
        // name.
        assertEquals("502 Staff Pay", rules.get(0).getId() + " "
            + rules.get(0).getNumberMapNames().get("T01") + " " + rules.get(0).getNumberMapNames().get("T02"));
        List<BorderStyleRecordDto> styles = new ArrayList<>();
        cached.getDataTableManagers().forEach(sheet -> styles.addAll(sheet.getInvoker()
            .getAllEnableByEntityId("soehrr_filltaskcheckstyle")));
        // Only task A's T02 style with border styles 0,0,0,2 is cached; task B's row is left out.
        assertEquals("[T02 0,0,0,2]", styles.stream().map(style -> style.getSheetName() + " " + style.getBorderStyle())
            .collect(Collectors.toList()).toString());
    }
}
