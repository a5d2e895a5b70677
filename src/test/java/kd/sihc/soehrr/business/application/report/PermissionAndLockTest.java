/*
 * Checks that permission checks, admin-org filters, the data-lock mutex lookup and person-to-user
 * mapping take their data from the in-memory store. The fixture has three collect tasks, 100 to
 * 102, and three fill tasks, 10 to 12. In each, exactly one of two things sits outside the user's
 * rights: the dispatching or executing unit, or the business org. Four data locks differ by user,
 * operation or entity. collectPerm and fillPerm wrap the checkPerm calls of the two services. The
 * second test widens the user's rights step by step to show the order of the checks.
 */
package kd.sihc.soehrr.business.application.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.external.hrmp.HrmpExternalService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

public class PermissionAndLockTest {

    @Before
    public void setUp() {
        DataStore.clear();
        FormView.clearViews();
        // current user 1: admin orgs 501, 502; business org 401
        DataStore.loadJson("{\"bos_app\":[{\"number\":\"soehrr\",\"name\":\"hrr\"}],"
            + "\"bos_user\":[{\"id\":1,\"name\":\"me\"},{\"id\":2,\"name\":\"other\"}],"
            + "\"haos_adminorghr\":[{\"id\":501},{\"id\":502},{\"id\":503}],\"bos_org\":[{\"id\":401},{\"id\":402}],"
            + "\"perm_useradminorg\":[{\"user\":1,\"adminorg\":501},{\"user\":1,\"adminorg\":502},{\"user\":2,\"adminorg\":503}],"
            + "\"perm_userorg\":[{\"user\":1,\"org\":401}],"
            + "\"soehrr_collecttask\":[{\"id\":100,\"org\":401,\"disunit\":501},{\"id\":101,\"org\":401,\"disunit\":503},"
            + "{\"id\":102,\"org\":402,\"disunit\":501}],"
            + "\"soehrr_filltask\":[{\"id\":10,\"org\":401,\"exeunit\":502},{\"id\":11,\"org\":401,\"exeunit\":503},"
            + "{\"id\":12,\"org\":402,\"exeunit\":501}],"
            + "\"bos_datalock\":[" + lock(10, "modify", "soehrr_filltask", 2) + "," + lock(10, "modify", "soehrr_filltask", 1)
            + "," + lock(11, "submit", "soehrr_filltask", 2) + "," + lock(12, "modify", "soehrr_report", 2) + "],"
            + "\"hrpi_personuserrel\":[{\"person\":901,\"user\":2}]}");
    }

    private static String lock(long objectId, String op, String entity, long user) {
        // objectid is written as text and client as "web" plus the user id, so user 2's lock reads
        // back as web2.
        return "{\"objectid\":\"" + objectId + "\",\"operationkey\":\"" + op + "\",\"entitykey\":\"" + entity
            + "\",\"user\":" + user + ",\"client\":\"web" + user + "\"}";
    }

    private static boolean collectPerm(long collectTaskId) {
        // CollectTaskService.checkPerm takes a form view as well as the id, so a view on the
        // stored task is built first.
        FormView view = new FormView("soehrr_collecttask", DataStore.findById(collectTaskId));
        return CollectTaskService.ins().checkPerm(collectTaskId, view);
    }

    private static boolean fillPerm(long fillTaskId) {
        // Loads the stored fill task, because FillTaskService.checkPerm takes the task object.
        return FillTaskService.ins().checkPerm(FillTaskService.ins().loadSingle(fillTaskId));
    }

    @Test
    public void permissionsAndLocksComeFromTheStore() {
        CollectTaskApplicationService app = ServiceFactory.getService(CollectTaskApplicationService.class);
        // Repeated lookups return the same service instance.
        assertSame(app, ServiceFactory.getService(CollectTaskApplicationService.class));
        QFilter f7Filter = app.getUserAdminOrgsF74View("soehrr_collecttask");
        // Of the three admin orgs, the F7 filter selects the user's two, 501 and 502.
        assertEquals(2, DataStore.find("haos_adminorghr", f7Filter.toArray()).size());
        assertEquals(Arrays.asList(501L, 502L), app.getUserAdminOrgs("soehrr_collecttask", "disunit").getHasPermOrgs());
        assertTrue(collectPerm(100L));
        assertTrue(fillPerm(10L));

        // the user's own lock, a lock for another operation and one on another entity are no mutex
        DynamicObject[] locks = LockApplicationService.checkHasMutex("soehrr_filltask", Arrays.<Object>asList(10L, 11L, 12L), "modify");
        // Of the four locks, the only hit expected is user 2's modify lock on fill task 10.
        assertEquals(1, locks.length);
        assertEquals(2L, locks[0].getDynamicObject("user").getLong("id"));
        assertEquals("web2", locks[0].getString("client"));

        Map<String, Map<Long, Map<String, Long>>> users =
            HrmpExternalService.getUserIdByPersonInfo(Collections.singletonMap("person", Collections.singletonList(901L)));
        // The result nests data, then person id, then "user", then the user id; person 901 maps to
        // user 2.
        assertEquals(Long.valueOf(2L), users.get("data").get(901L).get("user"));
    }

    @Test
    public void permissionNeedsAdminUnitThenPermittedOrg() {
        // disunit / exeunit outside the admin orgs; then org not permitted
        assertFalse(collectPerm(101L));
        assertFalse(collectPerm(102L));
        assertFalse(fillPerm(11L));
        assertFalse(fillPerm(12L));
        // all business orgs: the admin-unit check still applies
        DataStore.loadJson("{\"perm_userorg\":[{\"user\":1,\"allorg\":\"1\"}]}");
        // Org 402 now passes, but task 101's unit 503 is still outside the admin orgs.
        assertTrue(collectPerm(102L));
        assertFalse(collectPerm(101L));
        // all admin orgs: granted before the org is looked at
        DataStore.loadJson("{\"perm_useradminorg\":[{\"user\":1,\"allorg\":\"1\"}]}");
        // The business-org rows are cleared, so the grants below can only come from the
        // all-admin-orgs row.
        DataStore.rows("perm_userorg").clear();
        assertTrue(collectPerm(101L));
        assertTrue(fillPerm(12L));
        // With all admin orgs, the test expects no F7 filter at all (null).
        assertNull(ServiceFactory.getService(CollectTaskApplicationService.class).getUserAdminOrgsF74View("soehrr_filltask"));
    }
}
