/*
 * Checks the task that activates fill tasks and sends their stored messages. Fill tasks are loaded
 * with start times relative to today. The test expects status-E tasks starting two days ago at
 * midnight, or later today, to move to A, send their stored email and have msgcontent_tag cleared,
 * with modifytime set to today. A status-E task that started three days ago, and a task in status
 * B, are expected to stay as they are.
 */
package kd.sihc.soehrr.business.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class UpdateTaskStatusTaskTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /**
     * Dates are relative to today so that the test does not depend on when it runs.
     */
    private static String day(int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
    }

    /**
     * msgcontent_tag is a JSON array string holding one EMAIL message with content "fill <id>".
     * The triple-escaped quotes survive as quotes inside that inner string.
     */
    private static String task(long id, String status, String start, String mail) {
        return "{\"id\":" + id + ",\"taskstatus\":\"" + status + "\",\"billstatus\":\"A\",\"starttime\":\"" + start
            + "\",\"modifytime\":\"2020-01-01 00:00:00\",\"msgcontent_tag\":\"[{\\\"messageChannel\\\":\\\"EMAIL\\\","
            + "\\\"messageContent\\\":\\\"fill " + id + "\\\",\\\"receiverEmail\\\":\\\"" + mail + "\\\"}]\"}";
    }

    @Test
    public void activatesDueTasksAndSendsTheirStoredMessages() {
        // Task 3 starts three days ago at 23:59:59 and is expected to stay E. Task 4 starts today
        // but is in status B.
        DataStore.loadJson("{\"soehrr_filltask\":[" + task(1, "E", day(-2) + " 00:00:00", "a@x.com") + ","
            + task(2, "E", day(0) + " 23:59:59", "b@x.com") + "," + task(3, "E", day(-3) + " 23:59:59", "c@x.com")
            + "," + task(4, "B", day(0) + " 08:00:00", "d@x.com") + "]}");

        new UpdateTaskStatusTask().execute(RequestContext.get(), new HashMap<>());

        for (DynamicObject row : DataStore.rows("soehrr_filltask")) {
            long id = row.getLong("id");
            if (id <= 2) {
                assertEquals("A", row.getString("taskstatus"));
                assertNull(row.get("msgcontent_tag"));
                // modifytime moves from 2020 to today.
                assertEquals(day(0), new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("modifytime")));
            } else {
                assertEquals(id == 3 ? "E" : "B", row.getString("taskstatus"));
                assertNotNull(row.get("msgcontent_tag"));
            }
        }
        List<DynamicObject> sent = DataStore.rows("soebs_sentmessage");
        // Messages are sent only for tasks 1 and 2, in id order.
        assertEquals(2, sent.size());
        assertEquals("fill 1", sent.get(0).getString("content"));
        assertEquals("b@x.com", sent.get(1).getString("receiveremail"));
    }
}
