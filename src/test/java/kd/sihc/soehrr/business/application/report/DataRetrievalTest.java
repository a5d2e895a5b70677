/*
 * Checks what retrieval does to a published fill task: template variables are replaced and cells
 * of earlier reports are copied into the task's workbook. setUp starts from an empty data store
 * and view registry and resets the static computer field of ReportPeroidApplicationService by
 * reflection. It then loads the shared fixture and publishes it, keeping unit A's task. Each test
 * loads earlier reports built by history, runs ReportApplicationService.dataRetrival or
 * dataRetrival4VariableRetrive on the task, and reads the stored workbook back through book and
 * cell.
 */
package kd.sihc.soehrr.business.application.report;

import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.book;
import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.cell;
import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.q;
import static kd.sihc.soehrr.business.application.report.FillTaskPublishTest.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

/** Variables and last-period / same-period-last-year areas of a published fill task. */
public class DataRetrievalTest {

    /**
     * Id of the fill task of unit 101 (Unit A), the first task that publish returns.
     */
    private long taskA;

    @Before
    public void setUp() throws Exception {
        DataStore.clear();
        FormView.clearViews();
        // the period service keeps the periods of the first store it read; each test has a new store
        Field computer = ReportPeroidApplicationService.class.getDeclaredField("computer");
        computer.setAccessible(true);
        // A null value makes the service build its periods again from the store loaded below, not
        // from the previous test's store.
        computer.set(null, null);
        FillTaskPublishTest.loadFixture();
        taskA = FillTaskPublishTest.publish().get(0).getLong("id");
    }

    /**
     * JSON of one current-version report with dispatching unit 100 and a gzipped one-sheet
     * workbook. For example, history(801, 301, 101, "D", "2023", 404, "T01", 5, "12.5", "n/a")
     * puts "12.5" in T01 cell 5:0 and "n/a" in 5:1. A period of 0 still writes
     * belongperiod:{id:0}.
     */
    private static String history(long id, long tpl, long unit, String status, String year, long period, String sheet,
                                  int row, String v0, String v1) {
        return "{id:" + id + ",rpttpl:{id:" + tpl + "},exeunit:{id:" + unit + "},disunit:{id:100},iscurrentversion:'1',"
            + "reportstatus:'" + status + "',year:'" + year + "',belongperiod:{id:" + period + "},json_tag:'"
            + zip("{sheets:{" + sheet + ":{name:'" + sheet + "',data:{dataTable:{'" + row + "':{'0':{value:'" + v0
            + "'},'1':{value:'" + v1 + "'}}}}}}}") + "'}";
    }

    /** A copied numeric text is written as a number, not as text. */
    private static BigDecimal num(Object value) {
        assertTrue(value instanceof Number);
        return new BigDecimal(value.toString());
    }

    @Test
    public void retrievalReplacesVariablesAndCopiesFinishedEarlierReports() {
        // Report 801 (status D, T01, unit A, Q4 2023) and report 804 (status D, T02, unit A, Q1
        // 2023) are the ones the assertions expect to be copied. Report 802 matches 801 but has
        // status C, and report 803 belongs to unit 102.
        DataStore.loadJson(q("{soehrr_report:[" + history(801, 301, 101, "D", "2023", 404, "T01", 5, "12.5", "n/a") + ","
            + history(802, 301, 101, "C", "2023", 404, "T01", 5, "99", "99") + ","
            + history(803, 302, 102, "D", "2023", 401, "T02", 4, "88", "88") + ","
            + history(804, 302, 101, "D", "2023", 401, "T02", 4, "3", "-4") + "]}"));

        ReportApplicationService.dataRetrival(FillTaskService.ins().loadSingle(taskA));

        DynamicObject stored = DataStore.findById(taskA);
        // The retrieval flag is stored as the text "true", and a retrieval time is written with
        // it.
        assertEquals("true", stored.getString("fretridata"));
        assertNotNull(stored.getDate("lastrdtime"));
        JSONObject book = book(stored.getString("trepcontent_tag"));
        // Both variables in T01 cell 0:0 are filled: #{org} with the executing unit's name and
        // #{year} with the collect task's year 2024.
        assertEquals("Unit Unit A in 2024", cell(book, "T01", 0, 0));
        // The numeric text "12.5" from report 801 is written as a number. The text "n/a" next to
        // it stays text.
        assertEquals(new BigDecimal("12.5"), num(cell(book, "T01", 5, 0)));
        assertEquals("n/a", cell(book, "T01", 5, 1));
        assertEquals(new BigDecimal("3"), num(cell(book, "T02", 4, 0)));
        assertEquals(new BigDecimal("-4"), num(cell(book, "T02", 4, 1)));
        // Cell 2:1 lies outside the retrieval areas, so it keeps the template value 2.
        assertEquals(2, cell(book, "T01", 2, 1));
    }

    @Test
    public void reportWithoutPeriodTakesLastYearsReportWithoutPeriod() {
        // Removes the period from every T02 report the fixture's publish created, so unit A's T02
        // report has no period.
        for (DynamicObject report : DataStore.find("soehrr_report", new QFilter("rpttpl", "=", 302L).toArray())) {
            report.set("belongperiod", null);
        }
        // Last year's T02 report is loaded with period 0. The assertion expects its 3 in cell 4:0
        // of the period-less report.
        DataStore.loadJson(q("{soehrr_report:[" + history(804, 302, 101, "D", "2023", 0, "T02", 4, "3", "4") + "]}"));

        ReportApplicationService.dataRetrival(FillTaskService.ins().loadSingle(taskA));

        assertEquals(new BigDecimal("3"), num(cell(book(DataStore.findById(taskA).getString("trepcontent_tag")), "T02", 4, 0)));
    }

    @Test
    public void retrievalRunsOnceButVariablesCanBeFilledAgain() {
        // The workbook as published, with its variables still unreplaced, is kept for the
        // variable-only retrieval below.
        String original = DataStore.findById(taskA).getString("trepcontent_tag");
        ReportApplicationService.dataRetrival(FillTaskService.ins().loadSingle(taskA));
        DataStore.loadJson(q("{soehrr_report:[" + history(801, 301, 101, "D", "2023", 404, "T01", 5, "12", "13") + "]}"));
        ReportApplicationService.dataRetrival(FillTaskService.ins().loadSingle(taskA));
        // The cell stays 0 although report 801 now matches, so a second dataRetrival on the same
        // task copies nothing.
        assertEquals(0, cell(book(DataStore.findById(taskA).getString("trepcontent_tag")), "T01", 5, 0));

        DynamicObject task = FillTaskService.ins().loadSingle(taskA);
        // Puts the published workbook back on the loaded task, so the #{org} and #{year} text is
        // there to be replaced again.
        task.set("trepcontent_tag", original);
        ReportApplicationService.dataRetrival4VariableRetrive(task);
        JSONObject book = book(DataStore.findById(taskA).getString("trepcontent_tag"));
        // The variables are filled while area cell 5:0 keeps 0, so dataRetrival4VariableRetrive
        // replaces variables without copying earlier reports.
        assertEquals("Unit Unit A in 2024|0", cell(book, "T01", 0, 0) + "|" + cell(book, "T01", 5, 0));
    }
}
