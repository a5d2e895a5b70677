/*
 * Exercises the cyclic collect-task generator against an in-memory DataStore. setUp clears the
 * store and seeds the shared data: organisations, belong periods, a report template, cyclic task
 * 201 with its message settings and fill units, the DCT code rule, an attachment, and the people
 * data. Each test then loads its own due-date windows and reports, runs the task with a fixed
 * executeDate, and checks the results. Those results are the published collect tasks, the
 * generation records, the isdone flags, the copied attachments and the sent messages. The JSON is
 * written with single quotes, which load turns into double quotes.
 */
package kd.sihc.soehrr.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.task.service.CycGenCollectTaskService;

public class CycGenCollectTaskTest {

    /**
     * Message settings stored as task 201's msgcontent_tag. After load swaps the quotes, each \\'
     * becomes an escaped quote, so this is a JSON string held inside a JSON value. recieverInfo
     * maps fill unit 302 to employee 701 and unit 303 to employee 702.
     */
    private static final String MSG = "{\\'EMAIL\\':true,\\'SYS\\':true,\\'usesceneId\\':601,\\'tempNumber\\':\\'MT01\\',"
        + "\\'emailTitle\\':\\'Due\\',\\'emailContent\\':\\'Dear ${notifier}, fill in ${colltaskname} of ${disunit} for"
        + " ${year}, ${starttime} to ${endtime}.\\',\\'systemContent\\':\\'${colltaskname} (${reportclassify})\\',"
        + "\\'recieverInfo\\':{\\'302\\':[701],\\'303\\':[702]}}";

    @Before
    public void setUp() {
        // Clearing first means every test sees the same ids and a code rule at lastserial 0, so
        // the first number handed out in each test is DCT0001.
        DataStore.clear();
        // Employees link to persons (701 to Li, 702 to Han), and each person has a business email
        // and a user (901, 902). These links are how a fill unit in recieverInfo reaches a mail
        // address and a system-message receiver. The tempvariable row maps fieldname notifiername
        // to the ${notifier} placeholder of usescene 601.
        load("{'haos_adminorghr':[{'id':301,'name':'Head Office'},{'id':302,'name':'Sales'},{'id':303,'name':'Finance'}],"
            + "'soehrr_belongperiod':[{'id':1021,'name':'Q1'},{'id':1024,'name':'Q4'}],"
            + "'soehrr_rpttpl':[{'id':501,'number':'HC01','name':'Headcount','reportclassify':{'id':401,'name':'HR'},"
            + "'periodtype':{'id':1002},'entryentity':[{'id':511,'isnewversion':true,'json_tag':'{\\'sheets\\':{\\'S\\':{}}}'}]}],"
            + "'soehrr_cyccollecttask':[{'id':201,'number':'CYC01','name':'Quarterly','enable':'1','description':'d',"
            + "'org':{'id':301},'disunit':{'id':301},'reportclassify':{'id':401,'name':'HR'},'msgcontent_tag':'" + MSG + "',"
            + "'taskfillobjs':[{'rpttpl':{'id':501},'fillunits':[{'fbasedataid':{'id':302}},{'fbasedataid':{'id':303}}]}]}],"
            + "'bos_coderule':[{'entity':'soehrr_collecttask','prefix':'DCT','length':4,'lastserial':0}],"
            + "'bos_attachment':[{'entity':'soehrr_cyccollecttask','pkid':'201','attachkey':'attachmentpanelap',"
            + "'name':'guide.pdf','url':'/f/guide.pdf','lastmodified':'2026-03-01 10:00:00'}],"
            + "'hrpi_person':[{'id':801,'name':'Li'},{'id':802,'name':'Han'}],"
            + "'hrpi_employee':[{'id':701,'person':{'id':801}},{'id':702,'person':{'id':802}}],"
            + "'hrpi_percontact':[{'person':{'id':801},'busemail':'li@x.com'},{'person':{'id':802},'busemail':'han@x.com'}],"
            + "'hrpi_personuserrel':[{'person':{'id':801},'user':901},{'person':{'id':802},'user':902}],"
            + "'soebs_tempvariable':[{'usescene':601,'fieldname':'notifiername','name':'notifier'}]}");
    }

    private static void load(String json) {
        // Every single quote is replaced, so a fixture string cannot hold a literal apostrophe.
        DataStore.loadJson(json.replace('\'', '"'));
    }

    /** A due-date row of cyclic task cid for a belong period of a year, open from start to end. */
    private static String window(long cid, int year, long period, String start, String end) {
        // The data range is always Jan 1 to Mar 31 of the year, whatever the period. For example,
        // window(201, 2026, 1021, "2026-04-01", "2026-04-16") gives startdateval 2026-04-01
        // 00:00:00 and enddateval 2026-04-16 00:00:00, with isdone '0'.
        return "{'cid':" + cid + ",'belongyear':" + year + ",'belongperiod':{'id':" + period + "},'periodtype':{'id':1002},"
            + "'isdone':'0','datastarttimeval':'" + year + "-01-01 00:00:00','dataendtimeval':'" + year
            + "-03-31 23:59:59','startdateval':'" + start + " 00:00:00','enddateval':'" + end + " 00:00:00'}";
    }

    /** A report of template 501 for an org, year and belong period, with its fill task in a status. */
    private static String report(long id, long org, int year, long period, String taskStatus) {
        // Loads two rows. For example, report(551, 303, 2026, 1021, "B") gives fill task 552 in
        // status B, and report 551 for org 303 whose filltask is 552.
        return "{'soehrr_filltask':[{'id':" + (id + 1) + ",'taskstatus':'" + taskStatus + "'}],'soehrr_report':[{'id':" + id
            + ",'rpttpl':{'id':501},'exeunit':{'id':" + org + "},'year':'" + year + "','belongperiod':{'id':" + period
            + "},'filltask':" + (id + 1) + "}]}";
    }

    private static void run(String executeDate) {
        Map<String, Object> params = new HashMap<>();
        params.put("executeDate", executeDate);
        // executeDate travels as a string parameter, which keeps the run independent of the clock.
        new CycGenCollectTask().execute(RequestContext.get(), params);
    }

    private static List<DynamicObject> rows(String entity, String property, Object value) {
        return DataStore.find(entity, new QFilter(property, "=", value).toArray());
    }

    /** Fill unit ids of a collect task's fill objects, "period:org,org;...". */
    private static String fillObjs(DynamicObject collectTask) {
        // For example, one fill object of period 1021 with unit 302 prints as "1021:302,;";
        // trailing separators are kept.
        StringBuilder sb = new StringBuilder();
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            sb.append(fillObj.getLong("belongperiod_id")).append(':');
            for (DynamicObject unit : fillObj.getDynamicObjectCollection("fillunits")) {
                sb.append(unit.getLong("fbasedataid_id")).append(',');
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void publishesTheDueWindowAndRemindsItsFillUnits() {
        // Only the Q1 window is open on 2026-04-05, because Q4 starts 2026-10-01. Finance (303)
        // already has a Q1 2026 report whose fill task is in status B, so Sales (302) is the only
        // expected fill unit.
        load("{'soehrr_querydisdate':[" + window(201, 2026, 1021, "2026-04-01", "2026-04-16") + ","
            + window(201, 2026, 1024, "2026-10-01", "2026-10-16") + "]}");
        load(report(551, 303, 2026, 1021, "B"));

        run("2026-04-05 10:00:00");

        List<DynamicObject> tasks = DataStore.rows("soehrr_collecttask");
        assertEquals(1, tasks.size());
        DynamicObject task = tasks.get(0);
        // The number comes from the code rule: DCT plus serial 1 padded to length 4. The name is
        // the cyclic task's name followed by the same serial, 0001.
        assertEquals("DCT0001", task.getString("number"));
        assertEquals("Quarterly0001", task.getString("name"));
        // Year, org, disunit and the start and end times all match the window and cyclic task 201,
        // and the status is A.
        assertEquals("2026|301|301|A|201|2026-04-01 00:00:00|2026-04-16 00:00:00", task.getString("year") + "|"
            + task.getLong("org_id") + "|" + task.getLong("disunit_id") + "|" + task.getString("status") + "|"
            + task.getLong("cyctask_id") + "|" + Values.toStr(task.getDate("starttime")) + "|"
            + Values.toStr(task.getDate("endtime")));
        assertEquals("1021:302,;", fillObjs(task));
        DynamicObject fillObj = task.getDynamicObjectCollection("taskfillobjs").get(0);
        assertEquals(501L, fillObj.getLong("rpttpl_id"));
        // 511 is the template entry marked isnewversion.
        assertEquals(511L, fillObj.getLong("repentryid"));
        // The data start is copied from the window's datastarttimeval.
        assertEquals("2026-01-01 00:00:00", Values.toStr(fillObj.getDate("datastarttime")));

        // genstatus 1 marks a published window; recordsWindowsThatAreNotPublished expects 0.
        DynamicObject record = DataStore.rows("soehrr_autocollrecord").get(0);
        assertEquals("1|201|DCT0001|Quarterly0001", record.getInt("genstatus") + "|" + record.getLong("cyctask") + "|"
            + record.getString("number") + "|" + record.getString("name"));
        assertNotNull(record.getString("description"));
        List<String> done = new ArrayList<>();
        for (DynamicObject window : DataStore.rows("soehrr_querydisdate")) {
            done.add(window.getString("isdone"));
        }
        // Rows come back in load order: the Q1 window is marked done, while the Q4 window stays
        // open.
        assertEquals("[1, 0]", done.toString());
        // The cyclic task's attachment is copied for the new task, with pkid set to the new task's
        // key.
        assertEquals(1, rows("bos_attachment", "entity", "soehrr_collecttask").size());
        assertEquals(String.valueOf(task.getPkValue()),
            rows("bos_attachment", "entity", "soehrr_collecttask").get(0).getString("pkid"));

        // the publish handed the task out to Sales only, so only Sales' person is reminded
        List<DynamicObject> fillTasks = rows("soehrr_filltask", "solution", task.getPkValue());
        assertEquals(1, fillTasks.size());
        assertEquals(302L, fillTasks.get(0).getLong("exeunit_id"));
        List<DynamicObject> sent = DataStore.rows("soebs_sentmessage");
        assertEquals(2, sent.size());
        // Placeholders are filled from the data: notifier becomes Li, colltaskname becomes
        // Quarterly0001, disunit becomes Head Office (org 301), year becomes 2026, and the dates
        // are the date parts of the start and end times.
        assertEquals("EMAIL|li@x.com|Dear Li, fill in Quarterly0001 of Head Office for 2026, 2026-04-01 to 2026-04-16.",
            sent.get(0).getString("channel") + "|" + sent.get(0).getString("receiveremail") + "|"
            + sent.get(0).getString("content"));
        // The system message carries the fill task's id as busobjid.
        assertEquals("MC|901|Quarterly0001 (HR)|" + fillTasks.get(0).getPkValue(), sent.get(1).getString("channel") + "|"
            + sent.get(1).getLong("receiver") + "|" + sent.get(1).getString("content") + "|"
            + sent.get(1).getString("busobjid"));
    }

    /**
     * Task 202's enable is '10' rather than '1', and no collect task is expected for its window.
     */
    @Test
    public void matchesReportsPerWindowAndNumbersEachTask() {
        // two windows of the task due at once (2025 Q4 late, 2026 Q1); Sales reported 2026 Q1 only,
        // and Finance's 2026 Q1 report belongs to a terminated fill task
        load("{'soehrr_querydisdate':[" + window(201, 2025, 1024, "2026-01-01", "2026-04-16") + ","
            + window(201, 2026, 1021, "2026-04-01", "2026-04-16") + "," + window(202, 2026, 1021, "2026-04-01", "2026-04-16")
            + "],'soehrr_cyccollecttask':[{'id':202,'number':'CYC02','name':'Off','enable':'10'}]}");
        load(report(551, 302, 2026, 1021, "B"));
        // A fill task in status D does not count as reported, so Finance stays among the 2026 fill
        // units.
        load(report(561, 303, 2026, 1021, "D"));

        run("2026-04-05 10:00:00");

        Map<String, String> byYear = new TreeMap<>();
        Set<String> numbers = new TreeSet<>();
        for (DynamicObject task : DataStore.rows("soehrr_collecttask")) {
            byYear.put(task.getString("year"), fillObjs(task));
            numbers.add(task.getString("number"));
        }
        // TreeMap orders by year. The 2025 Q4 window has no reports, so it takes both units. In
        // 2026 Q1 Sales reported with status B, which leaves only Finance.
        assertEquals("{2025=1024:302,303,;, 2026=1021:303,;}", byYear.toString());
        // One run numbers its tasks from a single serial. TreeSet makes the check independent of
        // row order.
        assertEquals("[DCT0001, DCT0002]", numbers.toString());
        assertEquals(2, DataStore.rows("soehrr_autocollrecord").size());
        // All three windows are expected to be marked done, including task 202's.
        assertEquals(3, rows("soehrr_querydisdate", "isdone", "1").size());
        // Two messages per reminded unit: 2 units for 2025 plus 1 unit for 2026 gives 3 × 2 = 6.
        assertEquals(6, DataStore.rows("soebs_sentmessage").size());
    }

    @Test
    public void recordsWindowsThatAreNotPublished() {
        // all units reported: a record with a taken number, no task
        load("{'soehrr_querydisdate':[" + window(201, 2026, 1021, "2026-04-01", "2026-04-16") + "]}");
        load(report(551, 302, 2026, 1021, "B"));
        // Status F counts as reported, like B. No unit is left, yet the number DCT0001 is still
        // taken and recorded with genstatus 0.
        load(report(561, 303, 2026, 1021, "F"));
        run("2026-04-05 10:00:00");
        DynamicObject record = DataStore.rows("soehrr_autocollrecord").get(0);
        assertEquals("0|DCT0001", record.getInt("genstatus") + "|" + record.getString("number"));
        assertEquals(0, DataStore.rows("soehrr_collecttask").size());

        // publish refused (a task numbered by hand has the next number): a record with the error,
        // no attachments, no messages
        load("{'soehrr_collecttask':[{'number':'DCT0002'}],"
            + "'soehrr_querydisdate':[" + window(201, 2026, 1024, "2026-10-01", "2026-10-16") + "]}");
        // The next serial yields DCT0002, which the hand-numbered task already holds.
        run("2026-10-05 10:00:00");
        record = DataStore.rows("soehrr_autocollrecord").get(1);
        assertEquals("0|DCT0002|number DCT0002 already exists", record.getInt("genstatus") + "|"
            + record.getString("number") + "|" + record.getString("description"));
        assertEquals(1, DataStore.rows("soehrr_collecttask").size());
        // Only the cyclic task's own attachment remains, because nothing was copied.
        assertEquals(1, DataStore.rows("bos_attachment").size());
        assertEquals(0, DataStore.rows("soebs_sentmessage").size());
        // The refused window is still marked done, alongside the first one.
        assertEquals(2, rows("soehrr_querydisdate", "isdone", "1").size());
    }

    @Test
    public void remindsTaskWithFillTasksBesideOneWithout() {
        // Task 9 refers to cyclic task 201 but has no fill tasks.
        load("{'soehrr_querydisdate':[" + window(201, 2026, 1021, "2026-04-01", "2026-04-16") + "],"
            + "'soehrr_collecttask':[{'id':9,'name':'B','cyctask':{'id':201},'disunit':{'id':301}}]}");
        run("2026-04-05 10:00:00");
        // Both units are reminded with two messages each, giving 4.
        assertEquals(4, DataStore.rows("soebs_sentmessage").size());
        Object published = rows("soehrr_collecttask", "number", "DCT0001").get(0).getPkValue();
        // Task 9 adds no messages, while the published task sends its 4 again, so the total is 8.
        new CycGenCollectTaskService().sendMsg(Arrays.asList(9L, published));
        assertEquals(8, DataStore.rows("soebs_sentmessage").size());
    }
}
