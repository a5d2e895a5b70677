package kd.sihc.soehrr.business.domain.collecttask;

import static kd.sihc.soehrr.business.domain.collecttask.FillTaskNavigateTest.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;

/**
 * SumReportHelper.sumReport over the two fill tasks of the shared collect task.
 */
public class SumReportHelperTest {

    @Before
    public void setUp() {
        DataStore.clear();
    }

    /** The values (or "=formula") of one column of the sheet, row by row. */
    private static String column(JSONObject book, String sheet, int col) {
        List<Object> values = new ArrayList<>();
        int rowCount = SpreadJsonHelper.getSheetDataBySheetName(book, sheet).getIntValue("rowCount");
        for (int row = 0; row < rowCount; row++) {
            JSONObject cell = SpreadJsonHelper.getDataTable(book, sheet).getJSONObject("" + row).getJSONObject("" + col);
            values.add(cell.containsKey("formula") ? "=" + cell.getString("formula") : cell.get("value"));
        }
        return values.toString();
    }

    /** "[row,col,rowCount]" of the spans of the sheet, sorted. */
    private static String spans(JSONObject book, String sheet) {
        List<String> spans = new ArrayList<>();
        for (Object span : SpreadJsonHelper.getSheetDataBySheetName(book, sheet).getJSONArray("spans")) {
            spans.add("[" + ((JSONObject) span).getIntValue("row") + "," + ((JSONObject) span).getIntValue("col") + ","
                + ((JSONObject) span).getIntValue("rowCount") + "]");
        }
        Collections.sort(spans);
        return String.join("", spans);
    }

    /** Template T02 with this many person rows (its fill area), row heights 20, 21, ... and the extra spans. */
    private static void detailTemplate(int people, String... extraSpans) {
        String[] blank = new String[people];
        Arrays.fill(blank, "");
        JSONObject sheet = t02(blank);
        for (String span : extraSpans) {
            sheet.getJSONArray("spans").add(JSON.parseObject(span));
        }
        JSONArray heights = new JSONArray();
        for (int row = 0; row < people + 2; row++) {
            heights.add(new JSONObject().fluentPut("size", 20 + row));
        }
        DataStore.findById(5112L).set("json_tag", zip(book(sheet.fluentPut("rows", heights))));
        for (DynamicObject area : DataStore.rows("soehrr_rpttplarea")) {
            if (area.getLong("repentryid") == 5112L) {
                area.set("areapoint", "1:0:" + people + ":4");
            }
        }
    }

    @Test
    public void sumsTwoFillTasksBySumListAndDetail() {
        loadCollectTask(true);
        // one span ends where the rows are inserted (row 4), one crosses it
        detailTemplate(3, "{'row':2,'col':1,'rowCount':2,'colCount':1}", "{'row':3,'col':4,'rowCount':2,'colCount':1}");
        Map<String, String> result = SumReportHelper.sumReport(Arrays.asList(TASK_A, TASK_B), COLLECT);
        JSONObject book = SpreadJsonHelper.getSpreadJsonByUncompress(result.get("sheetJson"));
        JSONObject record = JSON.parseObject(result.get("recordJson"));

        // statistics + SUM: fill-area cells summed; the CAL row keeps the template's formulas and values
        assertEquals("[x, 11, 33, =SUM(B2:B3)]", column(book, "T01", 1));
        assertEquals("[y, 22, 44, =SUM(C2:C3)]", column(book, "T01", 2));
        assertEquals(0, SpreadJsonHelper.getDataTable(book, "T01").getJSONObject("3").getJSONObject("2").get("value"));
        JSONObject t01 = record.getJSONObject("T01");
        assertEquals("1:1:3:2 Unit B [{\"v\":2,\"orgId\":\"5301\"},{\"v\":20,\"orgId\":\"5302\"}]", t01.getString("fillArea")
            + " " + t01.getJSONArray("orgs").getJSONObject(1).getString("orgName") + " "
            + t01.getJSONObject("cellSumDetail").getString("1:2"));

        // detail: unit B (sortcode 010) before unit A, rows after rows, spans moved along
        assertEquals("[name, Cid, Dan, Eve, Ann, end]", column(book, "T02", 0));
        assertEquals("1:0:4:4", record.getJSONObject("T02").getString("fillArea"));
        assertEquals("[1,2,1][2,1,2][2,2,1][3,2,1][3,4,1][4,2,1][5,0,1][5,4,1]", spans(book, "T02"));

        // LIST: a block per unit in sortcode order, the total row below summing all blocks
        assertEquals("[name, Cid, Dan, Ann, Bob, total]", column(book, "T03", 0));
        assertEquals("[n1, 50, 70, 5, 7, =SUM(B2:B5)]", column(book, "T03", 1));
        assertFalse(record.containsKey("T03"));

        assertEquals("[T01, T02, T03] T01 3", SpreadJsonHelper.getOrderSheetNames(book) + " "
            + SpreadJsonHelper.getSelectedSheetName(book) + " " + book.get("sheetCount"));

        // linked cells: those with values, less the lock areas given
        AreaSettingDto lock = new AreaSettingDto();
        lock.setAreaPoint("3:0:1:3");
        List<String> linked = SumReportHelper.getLinkedData(result.get("recordJson"), "T01", Collections.singletonList(lock));
        Collections.sort(linked);
        assertEquals("[1:1:1:1, 1:2:1:1, 2:1:1:1, 2:2:1:1]", linked.toString());
    }

    @Test
    public void rulesOfSummingAndShrinkingAreas() {
        assertNull(SumReportHelper.sumReport(Collections.emptyList(), COLLECT));
        loadCollectTask(false);
        // a 4-row template area; a span starts in its last row and ends in the footer
        detailTemplate(4, "{'row':4,'col':1,'rowCount':2,'colCount':1}");
        // unit B kept one detail row only, and typed text into a number cell
        for (DynamicObject report : DataStore.rows("soehrr_report")) {
            if (report.getLong("filltask") == TASK_B && report.getLong("repentryid") == 5112L) {
                report.set("fillarea", "1:0:1:4");
            }
        }
        DynamicObject taskB = DataStore.findById(TASK_B);
        JSONObject bookB = SpreadJsonHelper.getSpreadJsonByUncompress(taskB.getString("trepcontent_tag"));
        SpreadJsonHelper.getDataTable(bookB, "T01").getJSONObject("2").getJSONObject("2").put("value", "n/a");
        taskB.set("trepcontent_tag", zip(bookB));

        Map<String, String> result = SumReportHelper.sumReport(Arrays.asList(TASK_A, TASK_B), COLLECT);
        JSONObject book = SpreadJsonHelper.getSpreadJsonByUncompress(result.get("sheetJson"));
        JSONObject record = JSON.parseObject(result.get("recordJson"));
        // text is kept in the detail of the sum but not added
        assertEquals("[y, 22, 4, =SUM(C2:C3)]", column(book, "T01", 2));
        assertEquals(2, record.getJSONObject("T01").getJSONObject("cellSumDetail").getJSONArray("2:2").size());
        // the 4-row template area shrinks to 2 rows: the footer moves up with its height and the span's footer row
        assertEquals("[name, Cid, Ann, end]", column(book, "T02", 0));
        assertEquals("[1,2,1][2,2,1][3,0,1][3,1,1]", spans(book, "T02"));
        assertEquals("[20, 21, 22, 25]", SpreadJsonHelper.getSheetDataBySheetName(book, "T02").getJSONArray("rows").stream()
            .map(row -> ((JSONObject) row).get("size")).collect(Collectors.toList()).toString());
        assertEquals("1:0:2:4", record.getJSONObject("T02").getString("fillArea"));
    }
}
