/*
 * Checks the query services and helpers against one fixed DataStore: collect tasks, fill tasks,
 * fill unit plans, reports, return records, templates, template areas, periods and summary
 * reports. Each assertion pins which seeded rows a query's filter lets through, so the expected
 * counts follow from the seed data. The update tests write through a service and read the row
 * back. The fill-task status read relies on the update made just before it in the same test.
 */
package kd.sihc.soehrr.business.queryservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class QueryServicesTest {

    @Before
    public void setUp() {
        DataStore.clear();
        // Fill tasks 10 and 11 belong to collect task 100 and task 12 to 200. Task 10 has two
        // return records and task 12 has one. Reports 101 and 103 are for 2024.
        DataStore.loadJson("{\"soehrr_collecttask\":[{\"id\":100,\"name\":\"C1\",\"status\":\"A\",\"desc\":\"d\"},"
            + "{\"id\":200,\"name\":\"C2\",\"status\":\"B\"}],"
            + "\"soehrr_cyccollecttask\":[{\"id\":300,\"name\":\"Cyc\",\"enable\":\"1\"}],"
            + "\"soehrr_filltask\":[{\"id\":10,\"billstatus\":\"A\",\"taskstatus\":\"E\",\"solution\":100,\"trepcontent_tag\":\"t\","
            + "\"reportcontent_tag\":\"r\"},{\"id\":11,\"billstatus\":\"C\",\"taskstatus\":\"B\",\"solution\":100},"
            + "{\"id\":12,\"billstatus\":\"A\",\"taskstatus\":\"A\",\"solution\":200}],"
            + "\"soehrr_fillunitplan\":[" + plan(1, "1", "C", 900) + "," + plan(2, "0", "C", 900) + "," + plan(3, "1", "A", 901) + "],"
            + "\"soehrr_report\":[{\"id\":101,\"filltask\":10,\"fillarea\":\"0:0:1:1\",\"year\":\"2024\"},"
            + "{\"id\":102,\"filltask\":11,\"year\":\"2023\"},{\"id\":103,\"filltask\":12,\"year\":\"2024\"}],"
            + "\"soehrr_repulserecord\":[{\"taskid\":10},{\"taskid\":10},{\"taskid\":12}],"
            + "\"soehrr_rpttpl\":[" + tpl(1, "T01", "0", "0", "1", "C", 501) + "," + tpl(2, "T02", "1", "0", "0", "A", 502) + ","
            + tpl(3, "T03", "0", "1", "1", "C", 502) + "],"
            + "\"soehrr_rpttplarea\":[{\"repentryid\":701,\"areatype\":\"FILL\",\"areapoint\":\"0:0:1:1\"},"
            + "{\"repentryid\":701,\"areatype\":\"CAL\"},{\"repentryid\":702,\"areatype\":\"FILL\"}],"
            + "\"soehrr_belongperiod\":[{\"id\":601,\"name\":\"Y\",\"periodtype\":1004},{\"id\":602,\"periodtype\":1001}],"
            + "\"soehrr_sumreports\":[{\"id\":801,\"collecttask\":100,\"importreportdata\":\"1\",\"billstatus\":\"B\","
            + "\"recordjson_tag\":\"{}\",\"trepcontent_tag\":\"x\"},{\"id\":802,\"collecttask\":200}]}");
    }

    /**
     * All plans share disunit 501 and exeunit 502; only id, enable, status and classification
     * vary.
     */
    private static String plan(long id, String enable, String status, long classify) {
        return "{\"id\":" + id + ",\"disunit\":501,\"enable\":\"" + enable + "\",\"scene\":\"A\",\"status\":\"" + status
            + "\",\"reportclassify\":[{\"fbasedataid\":" + classify + "}],\"entryentity\":[{\"exeunit\":502}]}";
    }

    /**
     * All templates share classification 900, period type 1004 and a locked sample, with one
     * current entry whose json_tag is "j" plus the id.
     */
    private static String tpl(long id, String number, String rptType, String collectType, String enable, String status, long org) {
        return "{\"id\":" + id + ",\"number\":\"" + number + "\",\"name\":\"N" + number + "\",\"rpttype\":\"" + rptType
            + "\",\"collecttype\":\"" + collectType + "\",\"enable\":\"" + enable + "\",\"status\":\"" + status
            + "\",\"createorg\":" + org + ",\"reportclassify\":900,\"periodtype\":1004,\"islocksample\":\"1\""
            + ",\"entryentity\":[{\"json_tag\":\"j" + id + "\",\"isnowedit\":true,\"isnewversion\":true}]}";
    }

    private static long[] ids(DynamicObject[] rows) {
        return Arrays.stream(rows).mapToLong(row -> row.getLong("id")).toArray();
    }

    @Test
    public void taskQueriesSelectTheirRows() {
        CollectTaskQueryService collect = ServiceFactory.getService(CollectTaskQueryService.class);
        assertEquals("C1", collect.getCollectTask(100L).getString("name"));
        assertEquals("d", collect.getCollectAllPropertyTaskById(100L).getString("desc"));
        assertEquals("B", collect.getCollectTaskStatus(200L));
        // An id with no row gives a null status.
        assertNull(collect.getCollectTaskStatus(999L));
        assertEquals(2, CollectTaskQueryService.getByTaskId(Arrays.<Object>asList(100L, 200L)).length);
        assertEquals("C2", CollectTaskQueryService.getByTaskId(200L).getString("name"));

        CycleCollectTaskQueryService cyc = ServiceFactory.getService(CycleCollectTaskQueryService.class);
        DynamicObject cycTask = cyc.getAllPropertyTaskById(300L);
        // The changed value is read back through a separate static query, showing that update
        // wrote it.
        cycTask.set("enable", "10");
        cyc.update(cycTask);
        assertEquals("10", CycleCollectTaskQueryService.getByTaskId(Collections.<Object>singletonList(300L))[0].getString("enable"));

        FillTaskQueryService fill = ServiceFactory.getService(FillTaskQueryService.class);
        assertEquals("C", fill.queryBillStatusByFillTaskId(11L));
        assertEquals("r", fill.queryFillTaskWhenCallBack(10L).getString("reportcontent_tag"));
        // 999 matches no row, so only tasks 10 and 12 return.
        assertEquals(2, fill.queryFillTasks(new Object[]{10L, 12L, 999L}).length);
        // Tasks 10 and 11 have solution 100.
        assertEquals(2, fill.queryALlFillTasks(100L).length);
        assertEquals(3, fill.queryALlFillTasksByCollectId(Arrays.asList(100L, 200L)).length);
        assertEquals(12L, fill.queryCertificateById(Arrays.asList(10L, 12L), Collections.singletonList("A"))[0].getLong("id"));
        // With an empty status list, no status filter narrows the two ids.
        assertEquals(2, fill.queryCertificateById(Arrays.asList(10L, 12L), Collections.<String>emptyList()).length);
        DynamicObject task = fill.queryFillTask(10L);
        task.set("taskstatus", "A");
        fill.updateFillTasks(new DynamicObject[]{task});
        assertEquals("A", DataStore.findById(10L).getString("taskstatus"));
        FillTaskService fillTasks = FillTaskService.ins();
        // Task 10 reads "A" only because of the update just above.
        assertEquals("A", fillTasks.getFillTasks(Arrays.asList(10L, 11L), "taskstatus")[0].getString("taskstatus"));
        assertEquals(1, fillTasks.getFillTasks(Collections.singletonList(12L)).length);
        assertEquals(2, fillTasks.getRepulseRecord(10L).length);
        assertEquals(3, RepulseRecordQueryService.getByTaskId(Arrays.asList(10L, 12L)).length);

        FillUnitPalnQueryService plans = ServiceFactory.getService(FillUnitPalnQueryService.class);
        assertEquals(2, plans.queryFillUnitPlan(501L).length);
        assertEquals(2, plans.queryFillUnitPlan(Collections.singletonList(501L)).length);
        // Plans 1 and 2 carry classification 900, but plan 2 has enable "0", so only plan 1
        // remains.
        DynamicObject[] byClass = plans.queryFillUnitPlanByRptcls(501L, 900L);
        assertEquals(1L, byClass[0].getLong("id"));
        assertEquals(1, byClass.length);
        assertEquals(502L, byClass[0].getDynamicObjectCollection("entryentity").get(0).getLong("exeunit"));
        // queryOne returns plan 2 by id even though it is disabled.
        assertEquals("0", plans.queryOne(2L).getString("enable"));

        ReportQueryService reports = ServiceFactory.getService(ReportQueryService.class);
        assertEquals("0:0:1:1", reports.queryReportByFillTask(10L)[0].getString("fillarea"));
        assertEquals(2, reports.queryReportByFillTasks(Arrays.asList(10L, 11L)).length);
        // The QFilter is passed as-is and matches reports 101 and 103.
        assertEquals(2, reports.query(new QFilter("year", "=", "2024").toArray()).length);

        SummaryReportQueryHelper sums = ServiceFactory.getService(SummaryReportQueryHelper.class);
        assertEquals("1", sums.querySummaryReportByCollectTask(100L)[0].getString("importreportdata"));
        assertEquals("{}", sums.querySumReportsById(801L).getString("recordjson_tag"));
        assertEquals("B", sums.querySumReportsBillStatusById(801L).getString("billstatus"));
    }

    @Test
    public void templateQueriesSelectTheirRows() {
        RptTplQueryService query = ServiceFactory.getService(RptTplQueryService.class);
        DynamicObject[] byNumber = query.getRptByNumbers(Collections.singletonList("T01"));
        assertEquals("j1", byNumber[0].getDynamicObjectCollection("entryentity").get(0).getString("json_tag"));
        assertEquals(1004L, query.queryRptTpl(Arrays.asList(1L, 2L))[1].getLong("periodtype"));
        // T02 is neither published nor enabled, T03 is not usable by org 501
        assertEquals(1L, query.queryRptTplByClass(900L, 501L)[0].getLong("id"));
        assertEquals(1, query.queryRptTplByClass(900L, 501L).length);
        // Unlike the class-and-org query, this one returns all three templates of classification
        // 900.
        assertEquals(3, query.queryRptTplByClasses(Collections.singletonList(900L)).length);
        DynamicObject[] areas = query.queryRptTplArea(Collections.singletonList(701L), Collections.singletonList("FILL"));
        assertEquals("0:0:1:1", areas[0].getString("areapoint"));
        assertEquals(1, areas.length);
        // A null type list applies no area type filter, so both areas of entry 701 return.
        assertEquals(2, query.queryRptTplArea(Collections.singletonList(701L), null).length);
        assertEquals("Y", query.queryBelongPeriod(1004L).getString("name"));
        List<String> numbers = Arrays.asList("T01", "T02", "T03");
        assertEquals(3, query.queryNameByNumber(numbers).size());
        Map<String, String> importNames = query.queryImportDataNameByNumber(numbers);
        assertEquals("NT02", importNames.get("T02"));
        assertEquals(2, importNames.size());
        Map<String, String> importTypes = query.queryImportDataTypeByNumber(numbers);
        assertEquals("0", importTypes.get("T01"));
        // These values match rpttype, "0" for T01 and "1" for T02, since both have collecttype
        // "0".
        assertEquals("1", importTypes.get("T02"));

        RptTplService tpls = RptTplService.getInstance();
        assertEquals("NT01", tpls.queryFieldByNumber("T01", true, "id", "name").getString("name"));
        // T02 has enable "0", so the lookup with the flag set finds nothing.
        assertNull(tpls.queryFieldByNumber("T02", true, "id", "name"));
        // T04 has no row, so only T02 returns.
        assertEquals("A", tpls.queryFieldByNumbers(Arrays.asList("T02", "T04"), "status")[0].getString("status"));
        assertEquals(2L, tpls.loadEnableByNumber("T02").getLong("id"));
        assertEquals("j3", tpls.fetchSpreadJsonByNumbers(Collections.singleton("T03")).get("T03"));
        // Only T01 and T03 have enable "1", and T03 comes second.
        DynamicObject[] enabled = tpls.queryEnableByClassify(900L);
        assertEquals(2, enabled.length);
        assertEquals("NT03", enabled[1].getString("name"));
        DynamicObject now = tpls.queryNowEntryEntity(null, 1L);
        assertEquals("j1", tpls.getCurrentJson(now));
        // Of templates 2 and 3, the first row is T02, whose rpttype is "1".
        assertEquals("1", tpls.queryNowEntryEntityByIds(null, Arrays.asList(2L, 3L))[0].getString("rpttype"));
    }
}
