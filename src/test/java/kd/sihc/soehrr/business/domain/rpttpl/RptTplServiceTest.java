/*
 * Exercises the report-template service against an in-memory data store. Promoting the entry being
 * edited to a new version must copy its configuration to a fresh edit entry. A batch call copies
 * each template's newest-version configuration to its edit entry, and delete DTOs are built and
 * then run for one template's configuration. A failed promotion must change nothing. Tests load
 * templates through the designer test's static builders, call the service, and compare
 * configuration rows flattened by confRows, checking entries in the store rather than in the view.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.book;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.cached;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.conf;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.entry;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.ids;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.loadTemplate;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.openView;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.openWithEdits;
import static kd.sihc.soehrr.business.domain.rpttpl.RptTplDesignerTest.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/** New version of a template (and the batch repair), and deleting a template's configuration. */
public class RptTplServiceTest {

    /**
     * The four configuration entities whose rows carry a template id (reportconfid) and an entry
     * id (repentryid); confRows and the ownership check walk them in this order, so expected lists
     * are grouped by entity in the same order.
     */
    private static final String[] CONF = {"soehrr_rpttplarea", "soehrr_rpttplarea_auto", "soehrr_rpttplvar", "soehrr_rpttplverrule"};

    @Before
    public void setUp() {
        // Clearing the store and the open views before every test keeps one test's rows and
        // designer views out of the next; each test loads its own templates.
        DataStore.clear();
        FormView.clearViews();
    }

    /** Template T09 (1009): newest version 1191 with a variable and a rule, empty edit entry 1192. */
    private static void loadSecondTemplate() {
        // Only the newest version 1191 owns configuration here, so any row found on 1192
        // afterwards must be a copy; the point and expression values come back out of confRows
        // unchanged.
        DataStore.loadJson("{\"soehrr_rpttpl\":[{\"id\":1009,\"number\":\"T09\",\"name\":\"Leavers\",\"entryentity\":["
            + entry(1191, false, true, "T09", "w1") + "," + entry(1192, true, false, "T09", "w2") + "]}],"
            + "\"soehrr_rpttplvar\":[" + conf(1491, 1009, 1191, "\"point\":\"2:2\",\"reportvar\":{\"id\":1501}") + "],"
            + "\"soehrr_rpttplverrule\":[" + conf(1691, 1009, 1191, "\"number\":\"R9\",\"expression\":\"T09!1:1>0\","
            + "\"comparator\":\">\",\"tarvalue\":\"0\",\"point\":\"1:1:1:1\"") + "]}");
    }

    /** "entity:repentryid:point" of every configuration row. */
    private static List<String> confRows() {
        List<String> rows = new ArrayList<>();
        for (String entity : CONF) {
            for (DynamicObject row : DataStore.rows(entity)) {
                // Each entity keeps its location in a different field: names ending in var use
                // point, names ending in rule use expression, and both area entities
                // (soehrr_rpttplarea_auto ends in auto) use areapoint.
                String point = row.getString(entity.endsWith("var") ? "point" : entity.endsWith("rule") ? "expression" : "areapoint");
                // substring(13) drops the 13-character prefix soehrr_rpttpl, so
                // soehrr_rpttplarea_auto becomes area_auto and a row reads, for example,
                // area_auto:1102:6:0:1:2.
                rows.add(entity.substring(13) + ":" + row.getLong("repentryid") + ":" + point);
            }
        }
        return rows;
    }

    @Test
    public void newVersionPromotesEditEntryAndCopiesItsConfiguration() {
        FormView view = openWithEdits();

        // The template is read back from the store afterwards, so the assertions see what the
        // service saved rather than the view's model.
        RptTplService.getInstance().updRelationData(param(view), view.getModel().getDataEntity(true), "1");

        DynamicObjectCollection entries = DataStore.findById(1001L).getDynamicObjectCollection("entryentity");
        // There are now three entries: the old version, the former edit entry promoted to newest
        // with an audit time, and a new entry appended at the end that is being edited.
        assertEquals(3, entries.size());
        assertFalse(entries.get(0).getBoolean("isnewversion"));
        assertTrue(entries.get(1).getBoolean("isnewversion"));
        assertFalse(entries.get(1).getBoolean("isnowedit"));
        assertNotNull(entries.get(1).getDate("auditdatetime"));
        DynamicObject edit = entries.get(2);
        long editId = edit.getLong("id");
        assertTrue(edit.getBoolean("isnowedit"));
        assertFalse(edit.getBoolean("isnewversion"));
        assertEquals(book("T01", "v2"), edit.getString("json_tag"));
        assertEquals(book("T01", "s-v2"), edit.getString("samplejson_tag"));
        // the promoted entry keeps its configuration with the edits; the new edit entry gets copies,
        // but not of the deleted variable
        assertEquals(Arrays.asList("area:1102:1:0:3:3", "area:1101:0:0:1:1", "area:1102:4:4:1:1", "area:1102:8:0:1:3",
            "area:" + editId + ":1:0:3:3", "area:" + editId + ":4:4:1:1", "area:" + editId + ":8:0:1:3",
            "area_auto:1102:6:0:1:2", "area_auto:" + editId + ":6:0:1:2",
            "verrule:1102:T01!1:1>=T01!2:1", "verrule:" + editId + ":T01!1:1>=T01!2:1"), confRows());
        // the designer now works on the new edit entry
        assertEquals(5, cached(view).size());
        // Every cached DTO has been re-pointed at the new edit entry's id and reset to QUERY.
        for (ReportCacheDto dto : cached(view)) {
            assertEquals(editId, dto.getRepEntryId());
            assertEquals(OperateEnum.QUERY, dto.getOperate());
        }
    }

    @Test
    public void batchRepairCopiesNewestVersionConfigurationToEditEntries() {
        loadTemplate();
        loadSecondTemplate();
        RptTplService service = RptTplService.getInstance();

        // Both templates go through one call; for each, the newest version's rows are copied to
        // its edit entry, so T09's variable and rule appear on 1192 and T01's area appears on
        // 1102.
        service.copyNewToEditVersion(service.loadDynamicObjectArray(new Object[]{1001L, 1009L}));

        List<String> rows = confRows();
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("area:1102:0:0:1:1", "var:1192:2:2", "verrule:1192:T09!1:1>0",
            "area:1101:0:0:1:1", "var:1191:2:2", "verrule:1191:T09!1:1>0")));
        // 6 + 1 + 2 + 2 = 11 rows in total, of which T09 accounts for four: its variable and rule
        // on 1191 plus their copies on 1192.
        assertEquals(6 + 1 + 2 + 2, rows.size());
        for (String entity : CONF) {
            for (DynamicObject row : DataStore.rows(entity)) {
                // Copies stay with their own template. T09's entries are 1191 and 1192, and T01's
                // are below 1191 (1101, 1102), so the entry id alone tells which reportconfid a
                // row must carry.
                assertEquals(row.getLong("repentryid") >= 1191L ? 1009L : 1001L, row.getLong("reportconfid_id"));
            }
        }
    }

    @Test
    public void deletingTemplatesRemovesAllTheirConfiguration() {
        loadTemplate();
        loadSecondTemplate();
        RptTplService service = RptTplService.getInstance();

        // Builds one DELETE DTO per configuration row of template 1001 without touching the store;
        // the ids are compared in the order the service returns them.
        List<ReportCacheDto> dtos = service.setCacheDtosDeleteByIds(new Object[]{1001L});
        assertEquals(Arrays.asList(1201L, 1202L, 1203L, 1301L, 1401L, 1601L), ids(dtos));
        for (ReportCacheDto dto : dtos) {
            assertEquals(OperateEnum.DELETE, dto.getOperate());
        }
        // Still eight rows, so building the DTOs deleted nothing.
        assertEquals(8, confRows().size());

        service.deleteRptTplDtos(dtos);

        // Only T09's rows are left, and the template record 1001 itself survives because just its
        // configuration is deleted.
        assertEquals(Arrays.asList("var:1191:2:2", "verrule:1191:T09!1:1>0"), confRows());
        assertNotNull(DataStore.findById(1001L));
    }

    @Test
    public void newVersionFailureIsReportedAsSaveError() {
        loadTemplate();
        FormView view = openView(1001L, RptTplService.getInstance().loadSingle(1001L));
        // Builds the designer's spread data from the entry being edited before the store is
        // changed underneath it.
        RptTplFormHelper.initEntrySpreadData(param(view));
        // meanwhile the edit entry was promoted elsewhere: no entry is being edited any more
        DataStore.findById(1102L).set("isnowedit", false);
        List<String> before = confRows();
        try {
            // With no entry left to promote, the service raises KDBizException carrying the
            // SAVE_ERROR name as its message.
            RptTplService.getInstance().updRelationData(param(view), view.getModel().getDataEntity(true), "1");
            fail();
        } catch (KDBizException e) {
            assertEquals(CusExceptionEnum.SAVE_ERROR.getName(), e.getMessage());
        }
        // Configuration rows, entry count and audit time are as before, so the failure leaves no
        // partial new version.
        assertEquals(before, confRows());
        assertEquals(2, DataStore.findById(1001L).getDynamicObjectCollection("entryentity").size());
        assertNull(DataStore.findById(1102L).get("auditdatetime"));
    }
}
