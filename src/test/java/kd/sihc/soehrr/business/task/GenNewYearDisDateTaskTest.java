/*
 * Exercises the yearly roll of distribution dates on cyclic tasks. The tests expect the previous
 * year's entryentity rows to be copied into the target year with every date moved one year later.
 * The target year comes from the "year" parameter, or from the current year when that parameter is
 * missing or empty. A task that already has rows for the target year, or has no rows of the year
 * before it, is expected to stay unchanged, so running the task twice adds nothing.
 */
package kd.sihc.soehrr.business.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;

public class GenNewYearDisDateTaskTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * For example, row(2026, "1024", "10") gives a data range from 2026-10-01 00:00:00 to
     * 2026-10-28 23:59:59, and a start and end of 2027-01-04 and 2027-01-18.
     */
    private static String row(int year, String period, String month) {
        return "{'belongyear':" + year + ",'periodtype':{'id':1002},'belongperiod':{'id':" + period + "},"
            + "'datastarttimeval':'" + year + "-" + month + "-01 00:00:00','dataendtimeval':'" + year + "-" + month
            + "-28 23:59:59','startdateval':'" + (year + 1) + "-01-04 00:00:00','enddateval':'" + (year + 1)
            + "-01-18 00:00:00'}";
    }

    private static void load(String rows) {
        // Wraps task rows with belong periods 1021 and 1024 so that copied rows can resolve their
        // period; quotes are swapped as in the other tests.
        DataStore.loadJson(("{'soehrr_belongperiod':[{'id':1021,'name':'Q1'},{'id':1024,'name':'Q4'}],"
            + "'soehrr_cyccollecttask':[" + rows + "]}").replace('\'', '"'));
    }

    private static void run(String year) {
        Map<String, Object> params = new HashMap<>();
        // A null year leaves the key absent, which the tests use as a separate case from an empty
        // string.
        if (year != null) {
            params.put("year", year);
        }
        new GenNewYearDisDateTask().execute(RequestContext.get(), params);
    }

    /** belongyear, belongperiod id and the four dates of each distribution-date row of a task. */
    private static List<String> dates(long taskId) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject entry : DataStore.findById(taskId).getDynamicObjectCollection("entryentity")) {
            rows.add(entry.getInt("belongyear") + " " + entry.getLong("belongperiod_id") + " "
                + Values.toStr(entry.getDate("datastarttimeval")) + " " + Values.toStr(entry.getDate("dataendtimeval"))
                + " " + Values.toStr(entry.getDate("startdateval")) + " " + Values.toStr(entry.getDate("enddateval")));
        }
        return rows;
    }

    @Test
    public void copiesLastYearsRowsOneYearLater() {
        // Running for 2027 should copy only the two 2026 rows, appending them after the existing
        // three, so five rows result.
        load("{'id':201,'number':'CYC01','entryentity':[" + row(2025, "1021", "01") + "," + row(2026, "1021", "01")
            + "," + row(2026, "1024", "10") + "]}");

        run("2027");

        List<String> rows = dates(201);
        assertEquals(5, rows.size());
        // The 2026 Q1 row is copied with every date moved exactly one year later.
        assertEquals("2027 1021 2027-01-01 00:00:00 2027-01-28 23:59:59 2028-01-04 00:00:00 2028-01-18 00:00:00",
            rows.get(3));
        assertEquals("2027 1024 2027-10-01 00:00:00 2027-10-28 23:59:59 2028-01-04 00:00:00 2028-01-18 00:00:00",
            rows.get(4));
        // The copied row's period id resolves to the Q4 period row.
        assertEquals("Q4", DataStore.findById(201).getDynamicObjectCollection("entryentity").get(4)
            .getDynamicObject("belongperiod").getString("name"));
    }

    @Test
    public void skipsTasksThatHaveTheYearOrNothingToCopy() {
        // The current year is read from the clock, since a run without a year targets it.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // Task 201 already has a 2027 row. Task 202 has no 2026 row to copy.
        load("{'id':201,'entryentity':[" + row(2026, "1021", "01") + "," + row(2027, "1024", "10") + "]},"
            + "{'id':202,'entryentity':[" + row(2025, "1021", "01") + "]}");
        List<String> before201 = dates(201);

        run("2027");
        // A second run must change nothing either.
        run("2027");
        assertEquals(before201, dates(201));
        assertEquals(1, dates(202).size());

        // without a year the current year is rolled, and only once
        DataStore.clear();
        load("{'id':203,'entryentity':[" + row(thisYear - 1, "1021", "03") + "]}");
        run(null);
        // The empty string also targets the current year. By then that year's row exists, so the
        // row count stays at 2.
        run("");
        List<String> rows = dates(203);
        assertEquals(2, rows.size());
        // Twenty-nine characters cover the year, the period id and the data start, for example
        // "2026 1021 2026-03-01 00:00:00".
        assertEquals(thisYear + " 1021 " + thisYear + "-03-01 00:00:00", rows.get(1).substring(0, 29));
    }
}
