/*
 * Drives CollectTaskFormService handlers on FormView models of soehrr_collecttask, backed by the
 * in-memory DataStore. The tests cover defaults and guards, rows built from published templates of
 * a classification, fill-unit picking and batch setting, data dates kept inside the fill year, and
 * caps on picks and rows. ORGS and TPLS seed units, permissions, classifications, periods, a fill
 * unit plan and templates. taskWithRows fires the classification change so a test starts from real
 * entry rows. Handlers read and write the shared model, so the order of calls within a test
 * matters.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeSetElem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class CollectTaskFormServiceTest {

    /**
     * Seeds units 11, 12, 13 and 41, org 21, and person 501 bound to user 1; the trailing comma
     * lets further fragments follow.
     */
    static final String ORGS = "'haos_adminorghr':[{'id':11},{'id':12},{'id':13},{'id':41}],'bos_org':{'id':21},"
        + "'hrpi_personuserrel':{'person':501,'user':1},";
    /**
     * User 1 sees all orgs, classification 31 is cyclic and 32 is not, and period 2002 is February
     * 2023. Dispatching unit 41's plan executes by 11 and 12. Only 101 (T2, yearly) and 102 (T1,
     * monthly) are status C in classification 31 under org 21: 103 has status A, 104 belongs to
     * org 22 and 105 to classification 32.
     */
    static final String TPLS = "'perm_useradminorg':{'user':1,'allorg':true},'soehrr_rptclassify':[{'id':31,'iscycrpt':true},{'id':32}],'soehrr_periodtype':[{'id':1001},"
        + "{'id':1002},{'id':1004}],'soehrr_belongperiod':[{'id':1041,'periodtype':1004},{'id':2002,'periodtype':1001,"
        + "'startdate':'2023-02-01','enddate':'2023-02-28'}],'soehrr_fillunitplan':{'disunit':41,'enable':'1','scene':'A',"
        + "'status':'C','reportclassify':[{'fbasedataid':31},{'fbasedataid':32}],'entryentity':[{'exeunit':11},{'exeunit':12}]},"
        + "'soehrr_rpttpl':["
        + tpl(101, "T2", 31, 1004, "C", 21) + tpl(102, "T1", 31, 1001, "C", 21) + tpl(103, "T0", 31, 1001, "A", 21)
        + tpl(104, "T5", 31, 1001, "C", 22) + tpl(105, "T3", 32, 1001, "C", 21) + "]";

    private final CollectTaskFormService service = ServiceFactory.getService(CollectTaskFormService.class);

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
    }

    public static void load(String json) {
        DataStore.loadJson(json.replace('\'', '"'));
    }

    /**
     * Each template gets entries id*10+1 and id*10+2 through "%d1"/"%d2", the second flagged as
     * new version; for example 101 gives 1011 and 1012, and built rows point at 1012.
     */
    static String tpl(long id, String number, long classify, long periodType, String status, long org) {
        return String.format("{'id':%d,'number':'%s','reportclassify':%d,'periodtype':%d,'status':'%s','enable':'1','createorg':%d,"
            + "'entryentity':[{'id':%d1},{'id':%d2,'isnewversion':true}]},", id, number, classify, periodType, status, org, id, id);
    }

    public static String fmt(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Values.toDate(date));
    }

    /**
     * The long constant keeps offset times one day in long arithmetic, so large offsets cannot
     * overflow int.
     */
    static Date day(int offset) {
        return new Date(System.currentTimeMillis() + offset * 86400000L);
    }

    /** Per field the values over the rows (reference ids, dates, units "11+12") joined by ",", fields by "|". */
    public static String ids(List<DynamicObject> rows, String... fields) {
        return Arrays.stream(fields).map(f -> rows.stream().map(row -> row.get(f) instanceof List
            ? ((List<DynamicObject>) row.get(f)).stream().map(u -> u.getString("fbasedataid_id")).collect(Collectors.joining("+"))
            : row.get(f) instanceof Date ? fmt(row.get(f)) : String.valueOf(Values.idOf(row.get(f))))
            .collect(Collectors.joining(","))).collect(Collectors.joining("|"));
    }

    /**
     * A view over a new task that holds only its id, with the taskfillobjs grid as its single
     * control.
     */
    static FormView taskView(long pk) {
        DynamicObject task = new DynamicObject(new DynamicObjectType("soehrr_collecttask"));
        task.set("id", pk);
        FormView view = new FormView("soehrr_collecttask", task);
        view.addControl(new EntryGrid("taskfillobjs"));
        return view;
    }

    /**
     * Wraps one old/new pair at row index 0, with no property attached.
     */
    public static PropertyChangedArgs change(Object oldValue, Object newValue) {
        return new PropertyChangedArgs(null, new ChangeSetElem(null, 0, oldValue, newValue));
    }

    public static DynamicObject row(long id) {
        return DataStore.findById(id);
    }

    /**
     * Builds the close event a list picker sends when these ids are selected.
     */
    public static ClosedCallBackEvent picked(long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        return new ClosedCallBackEvent(null, rows);
    }

    /** Rows of classification 31: T1 (monthly), T2 (yearly). */
    FormView taskWithRows(long classify) {
        load("{" + ORGS + TPLS + "}");
        FormView view = taskView(0L);
        view.getModel().setValue("org", 21L);
        view.getModel().setValue("disunit", 41L);
        view.getModel().setValue("year", "2024");
        view.getModel().setValue("reportclassify", classify);
        service.reportClassifyChangeHandler(change(null, row(classify)), view, null);
        return view;
    }

    @Test
    public void collectTaskDefaultsAndGuards() {
        // Employee 501 has primary company 11, user 1 administers only 11, and the stored task
        // 7001 (classification 32) has start and end times in the past.
        load("{" + ORGS + "'hrpi_empposorgrel':{'person':501,'company':11,'isprimary':true},"
            + "'perm_useradminorg':{'user':1,'adminorg':11},'bos_attachment':{'entity':'soehrr_collecttask','pkid':'900','attachkey':'attachmentpanelap','url':'/t/a.docx'},"
            + "'soehrr_rptclassify':{'id':32},'soehrr_collecttask':{'id':7001,'reportclassify':{'id':32},"
            + "'starttime':'2020-01-01 08:00:00','endtime':'2020-01-02'}}");
        FormView view = new FormView("soehrr_collecttask", DataStore.copy(row(7001)));
        DateTimeEdit endTime = view.addControl(new DateTimeEdit("endtime"));
        ComboEdit year = view.addControl(new ComboEdit("year"));
        AttachmentPanel panel = view.addControl(new AttachmentPanel("attachmentpanelap"));
        IDataModel model = view.getModel();
        // Expected after these calls: the dispatching unit becomes 11, the start time becomes
        // today, the end time is cleared, and belongperiod is hidden for this non-cyclic
        // classification.
        service.initBelowOrg(view);
        service.setDate(model);
        service.setFieldVisable(view);
        service.endTimeHandler(view);
        String today = fmt(new Date()).substring(0, 10);
        // The time of day is stripped so the check does not depend on the clock.
        assertEquals("11|" + today + "|null false", ids(Arrays.asList(model.getDataEntity()), "disunit", "starttime", "endtime")
            .replaceAll(" ..:..:..", "") + " " + view.getVisible("belongperiod"));
        assertEquals(today + " 00:00:00", fmt(endTime.getMinDate()));
        service.setYearComboItems(view);
        int now = Calendar.getInstance().get(Calendar.YEAR);
        // Three years ending with the current one, oldest first.
        assertEquals((now - 2) + "," + (now - 1) + "," + now,
            year.getComboItems().stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
        DynamicObject fillTask = new DynamicObject(new DynamicObjectType("soehrr_filltask"));
        // Solution 900 matches the attachment's pkid. The panel shows its url, and a second
        // attachment row with the same url is stored for task 7001.
        fillTask.set("solution", 900L);
        service.bindParentAttachment(view, fillTask);
        assertEquals("/t/a.docx 900,7001|/t/a.docx,/t/a.docx", panel.getData().get(0).get("url") + " "
            + ids(DataStore.rows("bos_attachment"), "pkid", "url"));

        model.setValue("endtime", day(5));
        service.endTimeChangeHandler(change(null, day(5)), view);
        // The end time moves to the end of the chosen day, down to the millisecond.
        assertEquals(fmt(day(5)).substring(0, 10) + " 23:59:59.999",
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(model.getValue("endtime")));
        // With the admin org moved to 12, initBelowOrg leaves the cleared dispatching unit empty.
        DataStore.rows("perm_useradminorg").get(0).set("adminorg", 12L);
        model.setValue("disunit", null);
        service.initBelowOrg(view);
        assertNull(model.getValue("disunit"));
    }

    @Test
    public void classificationBuildsRowsFromPublishedTemplates() {
        FormView view = taskWithRows(31);
        List<DynamicObject> rows = view.getModel().getEntryEntity("taskfillobjs");
        // Rows come sorted by number (T1, T2) and use the new-version entries. T1 is monthly, with
        // no period or dates yet. T2 is yearly, with period 1041 spanning 2024. Both rows take
        // units 11 and 12 from unit 41's plan.
        assertEquals("102,101|1022,1012|1001,1004|null,1041|null,2024-01-01 00:00:00|null,2024-12-31 23:59:59|11+12,11+12",
            ids(rows, "rpttpl", "repentryid", "periodtype", "belongperiod", "datastarttime", "dataendtime", "fillunits"));
        // The period is disabled on the yearly row; the monthly row has no enable state set.
        assertEquals("false null", view.getEnable("belongperiod", 1) + " " + view.getEnable("belongperiod", 0));

        // With rows present, a classification change only asks for confirmation; the rows stay,
        // and a third is added below them later.
        service.reportClassifyChangeHandler(change(row(31), row(32)), view, null);
        assertEquals("changeReportClass", view.getMessages().get(0).getCallBackId());
        // Template 106 is loaded after the rows exist; the picker's filter yields 106 alone,
        // leaving out the templates already in rows.
        load("{'soehrr_rpttpl':" + tpl(106, "T6", 31, 1002, "C", 21) + "}");
        service.openAddReportF7(null, view);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("hrcs_querylistf7 addreport 106", list.getFormId() + " " + list.getCloseCallBack().getActionId() + " "
            + ids(DataStore.find("soehrr_rpttpl", list.getListFilterParameter().getFilter().toArray()), "id"));
        service.addReportCloseCallBackHandler(picked(106), view);
        // The new third row uses entry 1062 and period type 1002, with no period.
        assertEquals("106|1062|1002|null", ids(rows.subList(2, 3), "rpttpl", "repentryid", "periodtype", "belongperiod"));
    }

    @Test
    public void fillUnitsByPickerAndBatchSettingRollUpIntoExecutionUnits() {
        FormView view = taskWithRows(31);
        IDataModel model = view.getModel();
        List<DynamicObject> rows = model.getEntryEntity("taskfillobjs");
        List<DynamicObject> task = Arrays.asList(model.getDataEntity());
        // Row index 1 is the row being edited. Picking 13 then 11 stores them in that order, and
        // the task's execution units become the union over all rows, 11+12+13.
        service.setFillUnitsShowParameter(new BeforeF7SelectEvent(new ListShowParameter(), 1), null, view);
        service.fillUnitsCloseCallBackHandler(picked(13, 11), view);
        assertEquals("11+12,13+11|11+12+13", ids(rows, "fillunits") + "|" + ids(task, "exeunits"));

        service.openReportUnit(null, view);
        EntryGrid grid = view.getControl("taskfillobjs");
        grid.setSelectRows(0, 1);
        // Template 104 becomes a third row; batch unit 12 then replaces the units of all three
        // selected rows.
        service.addReportCloseCallBackHandler(picked(104), view);
        grid.setSelectRows(0, 1, 2);
        service.batchReportUnitSettingHandler(picked(12), view);
        assertEquals("reportUnit|12,12,12", view.getShownForms().get(0).getCloseCallBack().getActionId() + "|" + ids(rows, "fillunits"));

        grid.setSelectRows(0);
        service.openBatchSetting(null, view);
        FormShowParameter batch = view.getShownForms().get(1);
        // A single selected row passes samePeriod true and its own period type, 1001, to the batch
        // form.
        assertEquals("soehrr_batchsetting true 1001", batch.getFormId() + " " + batch.getCustomParam("samePeriod") + " "
            + batch.getCustomParam("periodtype"));
        DynamicObjectCollection fillOrg = new DynamicObjectCollection(new DynamicObjectType("fillorg"));
        fillOrg.addNew().set("fbasedataid", row(41));
        fillOrg.addNew().set("fbasedataid", row(13));
        Map<String, Object> data = new HashMap<>();
        data.put("fillorg", fillOrg);
        // Period 2002 and these dates lie in 2023. The row gets them moved into fill year 2024,
        // ending on 29 February, and the execution units become 41, 12 and 13.
        data.put("belongperiod", row(2002));
        data.put("datastarttime", Values.toDate("2023-02-01"));
        data.put("dataendtime", Values.toDate("2023-02-28"));
        service.batchTaskSettingCallBackHandler(new ClosedCallBackEvent(null, data), view);
        assertEquals("41+13|2002|2024-02-01 00:00:00|2024-02-29 00:00:00|41+12+13",
            ids(rows.subList(0, 1), "fillunits", "belongperiod", "datastarttime", "dataendtime") + "|" + ids(task, "exeunits"));
    }

    @Test
    public void periodAndDataDatesStayInsideTheFillYear() {
        FormView view = taskWithRows(31);
        IDataModel model = view.getModel();
        List<DynamicObject> first = model.getEntryEntity("taskfillobjs").subList(0, 1);
        model.setValue("belongperiod", 2002L, 0);
        // Picking February 2023 sets the data range to February of the fill year: 2024-02-01 to
        // 2024-02-29.
        service.belongPeriodChangeHandler(change(null, row(2002)), 0, view);
        assertEquals("2024-02-01 00:00:00|2024-02-29 00:00:00", ids(first, "datastarttime", "dataendtime"));
        model.setValue("belongperiod", null, 0);
        // Clearing the period is undone, and the row keeps 2002.
        service.belongPeriodChangeHandler(change(row(2002), null), 0, view);
        assertEquals("2002", ids(first, "belongperiod"));

        model.setValue("dataendtime", Values.toDate("2024-02-29 23:59:59"), 0);
        model.setValue("year", "2025");
        // The year change moves both dates into 2025: 29 February becomes 28 February, and the end
        // time 23:59:59 is kept.
        service.yearChangeHandler(view);
        assertEquals("2025-02-01 00:00:00|2025-02-28 23:59:59", ids(first, "datastarttime", "dataendtime"));
        model.setValue("datastarttime", Values.toDate("2023-01-05 10:20:00"), 0);
        // modifyTime swaps in the fill year and pins the start to 00:00:00 and the end to
        // 23:59:59. So 2023-01-05 10:20 becomes 2025-01-05 00:00:00, and 2023-06-30 08:00 becomes
        // 2025-06-30 23:59:59.
        service.modifyTime("datastarttime", 0, view);
        model.setValue("dataendtime", Values.toDate("2023-06-30 08:00:00"), 0);
        service.modifyTime("dataendtime", 0, view);
        assertEquals("2025-01-05 00:00:00|2025-06-30 23:59:59", ids(first, "datastarttime", "dataendtime"));
        model.setValue("dataendtime", Values.toDate("2023-01-02 08:00:00"), 0);
        // 2023-01-02 would become 2025-01-02, which is before the start of 2025-01-05. The end is
        // therefore cleared, and the tip names entry row 1.
        service.modifyTime("dataendtime", 0, view);
        assertEquals("null 分录第1行", ids(first, "dataendtime") + " " + view.getMessages(FormView.TIP).get(0).substring(0, 5));
    }

    @Test
    public void nonCyclicRowsPublishingUnitAndCaps() {
        FormView view = taskWithRows(32);
        IDataModel model = view.getModel();
        List<DynamicObject> rows = model.getEntryEntity("taskfillobjs");
        // The non-cyclic row takes period type 1004 and period 1041 instead of the template's
        // 1001. It gets no data dates, and the period type column is hidden.
        assertEquals("105|1004|1041|null false", ids(rows, "rpttpl", "periodtype", "belongperiod", "datastarttime") + " "
            + view.getVisible("periodtype"));
        service.openAddReportF7(null, view);
        // 105 is the only template in classification 32 and is already a row, so a tip ("no report
        // to choose") replaces the picker.
        assertEquals("[tip: 暂无可选择的报表。] 0", view.getMessages() + " " + view.getShownForms().size());

        rows.get(0).getDynamicObjectCollection("fillunits").clear();
        DataStore.rows("perm_useradminorg").get(0).set("allorg", false);
        // Without all-org permission, moving the dispatching unit from 11 to 41 fills no units.
        service.disUnitChangeHanlder(change(row(11), row(41)), view, null);
        assertEquals("", ids(rows, "fillunits"));
        DataStore.rows("perm_useradminorg").get(0).set("allorg", true);
        service.addReportCloseCallBackHandler(picked(102), view);
        // With all-org permission back and 102 added as a second row, the same change fills both
        // rows with 11 and 12 from unit 41's plan.
        service.disUnitChangeHanlder(change(row(11), row(41)), view, null);
        assertEquals("11+12,11+12", ids(rows, "fillunits"));
        model.setValue("disunit", null);
        // Clearing the unit is refused with a tip and the unit is reset to 41. A real change to 11
        // keeps 41, caches it as oldUnit and asks for confirmation under changeDisUnit.
        service.disUnitChangeHanlder(change(row(41), null), view, null);
        service.disUnitChangeHanlder(change(row(41), row(11)), view, null);
        assertEquals("41 41 changeDisUnit", ids(Arrays.asList(model.getDataEntity()), "disunit") + " "
            + view.getPageCache().get("oldUnit") + " " + view.getMessages().get(2).getCallBackId());

        // 1001 ids: 13 first, 12 last (the 1001st), and 5001-5999 in between. The row ends with 13
        // alone, and a tip reports the cap of 1000.
        long[] ids = new long[1001];
        for (int i = 0; i < 1001; i++) {
            ids[i] = i == 0 ? 13 : i == 1000 ? 12 : 5000 + i;
        }
        // Index of the row that receives the picked units.
        view.getPageCache().put("selectedRow", "1");
        service.fillUnitsCloseCallBackHandler(picked(ids), view);
        for (int i = 0; i < 97; i++) {
            model.createNewEntryRow("taskfillobjs");
        }
        // Two rows plus 97 new ones make 99. Of the two picked templates, only 102 fits under the
        // cap of 100, and it lands at index 99.
        service.addReportCloseCallBackHandler(picked(102, 101), view);
        assertEquals("13 100 102", ids(rows.subList(1, 2), "fillunits") + " " + rows.size() + " " + rows.get(99).getLong("rpttpl_id"));
        // The tips in order: the dispatching unit may not be cleared, at most 1000 picks, at most
        // 100 rows.
        assertEquals("[发布单位不允许清空。, 最多可选择1000条数据。, 最多可选择100条数据。]", view.getMessages(FormView.TIP).subList(1, 4).toString());
    }
}
