/*
 * Checks the status updates and report queries of ReportService and ReportQueryService against a
 * DataStore fixture of two templates, three fill tasks in statuses E, D and A, and five reports.
 * Every report shares executing unit 501 and period 601, so the rows differ only by fill task,
 * collect task, template, year and the extra fields; fill task 13 has no row. Each test calls the
 * service and then reads the rows back by id.
 */
package kd.sihc.soehrr.business.domain.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class ReportServiceTest {

    @Before
    public void setUp() {
        // Clears any rows left by an earlier test before the fixture is loaded.
        DataStore.clear();
        // reports 101-105: fill task, collect task, template, unit, year, status; task 13 does not exist
        DataStore.loadJson("{\"soehrr_rpttpl\":[{\"id\":1,\"number\":\"T01\"},{\"id\":2,\"number\":\"T02\"}],"
            + "\"soehrr_filltask\":[{\"id\":10,\"taskstatus\":\"E\"},{\"id\":11,\"taskstatus\":\"D\"},{\"id\":12,\"taskstatus\":\"A\"}],"
            + "\"soehrr_report\":["
            + report(101, 10, 100, 1, "2024", "\"reportstatus\":\"A\",\"repentryid\":701,\"fillarea\":\"0:0:2:2\"") + ","
            + report(102, 10, 100, 2, "2024", "\"reportstatus\":\"B\",\"repentryid\":702") + ","
            + report(103, 11, 100, 1, "2024", "\"repentryid\":701") + ","
            + report(104, 12, 200, 1, "2023", "\"reportstatus\":\"B\"") + ","
            + report(105, 13, 300, 1, "2024", "\"reportstatus\":\"A\"") + "]}");
    }

    /**
     * The extra fields are appended after a comma, so each caller must pass a non-empty fragment.
     */
    private static String report(long id, long fillTask, long collectTask, long tpl, String year, String more) {
        return "{\"id\":" + id + ",\"name\":\"R" + id + "\",\"filltask\":" + fillTask + ",\"collecttask\":" + collectTask
            + ",\"rpttpl\":{\"id\":" + tpl + "},\"exeunit\":501,\"year\":\"" + year + "\",\"belongperiod\":601," + more + "}";
    }

    private static String status(long id) {
        // Returns null when the row has no reportstatus, as with report 103.
        return DataStore.findById(id).getString("reportstatus");
    }

    @Test
    public void fillTaskStatusGoesToEveryReportOfTheTask() {
        // Reports 101 and 102 belong to fill task 10; report 103 belongs to task 11 and keeps no
        // status.
        ReportService.ins().updateFillTaskReportStatus(10L, "B");
        assertEquals("B", status(101));
        assertEquals("B", status(102));
        assertNull(status(103));
    }

    @Test
    public void finishTurnsReportedIntoDoneAndAllElseIntoC_stopTurnsAllIntoC() {
        ReportService service = ReportService.ins();
        // both take collect-task ids (the filter is on collecttask)
        service.updateReportStatusToFinish(Collections.singletonList(100L));
        // Finishing collect task 100 turns the B report (102) into D and the A and empty ones
        // (101, 103) into C; report 104, under task 200, stays B.
        assertEquals("C", status(101));
        assertEquals("D", status(102));
        assertEquals("C", status(103));
        assertEquals("B", status(104));
        service.updateReportStatusToStop(Arrays.asList(200L, 300L));
        assertEquals("C", status(104));
        assertEquals("C", status(105));
        // Stopping leaves 102 in D, because its collect task 100 is not in the list.
        assertEquals("D", status(102));
    }

    @Test
    public void reportQueriesSelectTheirRows() {
        ReportService service = ReportService.ins();
        assertEquals(2, service.loadByFillTask(10L).length);
        DynamicObject[] tpls = service.queryTplByFillTask(10L);
        assertEquals(2, tpls.length);
        // The template number comes through the rpttpl reference, and the fill area from the
        // report row itself.
        assertEquals("T01", tpls[0].getDynamicObject("rpttpl").getString("number"));
        assertEquals("0:0:2:2", tpls[0].getString("fillarea"));
        DynamicObject[] byEntry = service.queryByRepEntryIds(Collections.singletonList(701L));
        assertEquals(2, byEntry.length);
        assertEquals(701L, byEntry[1].getLong("repentryid"));

        // 103 (task in D), 105 (no task), 104 (other year) and 102 (other template) drop out
        List<Pair<DynamicObject, DynamicObject>> pairs = service.queryByFillUnits(Collections.singletonList(501L),
            Collections.singleton("2024"), Collections.singleton(1L), Collections.singleton(601L));
        // With unit 501, the one year, template 1 and period 601, only report 101 remains, paired
        // with its fill task in status E.
        assertEquals(1, pairs.size());
        assertEquals("R101", pairs.get(0).getLeft().getString("name"));
        assertEquals("E", pairs.get(0).getRight().getString("taskstatus"));
        List<DynamicObject> toRun = service.queryBeRunByRptTpl(Collections.singletonList(1L));
        // Fill tasks 10, 11 and 12 all have template-1 reports, yet only task 10 is returned.
        assertEquals(1, toRun.size());
        assertEquals(10L, toRun.get(0).getLong("id"));

        // A match needs fill task 10, entry 701 and template T01, so report 101 gets the first
        // area; the T02 call finds no report, because 102 is on entry 702.
        service.updateFillAreaWhenFillTask("1:1:3:3", 10L, 701L, "T01");
        service.updateFillAreaWhenFillTask("9:9:1:1", 10L, 701L, "T02");
        assertEquals("1:1:3:3", DataStore.findById(101L).getString("fillarea"));

        ReportQueryService query = ServiceFactory.getService(ReportQueryService.class);
        DynamicObject one = query.getRptTplByFillTask(10L, "T02");
        assertEquals(102L, one.getLong("id"));
        assertEquals("2024", one.getString("year"));
        assertEquals(601L, one.getLong("belongperiod"));
        // Fill tasks 11 and 12 each hold a T01 report (103 and 104), and 103 is the one expected.
        assertEquals(103L, query.getRptTplByFillTasks(Arrays.asList(11L, 12L), "T01").getLong("id"));
        assertEquals(2, query.getRptTplByFillTasks(10L).length);
        // A fill task with no report gives null.
        assertNull(query.getRptTplByFillTask(0L, "T01"));
    }
}
