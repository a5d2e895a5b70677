/*
 * Checks AnnotationHelper against fill task A's workbook. Manual comments get a publish stamp and
 * resized boxes. Changed statistics fill values then get data notes and a green dot mark, judged
 * against the reports. Each removal step runs on the previous step's result. Books come from the
 * FillTaskNavigateTest builders, with comments added through FillTaskReportTest.comment.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import static kd.sihc.soehrr.business.domain.collecttask.FillTaskNavigateTest.*;
import static kd.sihc.soehrr.business.domain.collecttask.FillTaskReportTest.comment;
import static org.junit.Assert.*;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;

/**
 * Comment stamping and version-change marks on the workbook of fill task A.
 */
public class AnnotationHelperTest {

    /**
     * An already stamped line; the assertions expect it to pass through stamping and version
     * marking unchanged.
     */
    private static final String OLD = "【填报中 2024-01-01 10:00:00】earlier";

    @Before
    public void setUp() {
        DataStore.clear();
        loadCollectTask(false);
    }

    /** "row:col" of each comment of the sheet to its text, with its width and height. */
    private static Map<String, String> comments(JSONObject book, String sheet) {
        // TreeMap sorts keys as strings, so "1:1" < "1:2" < "2:1" and toString gives a stable
        // order.
        Map<String, String> texts = new TreeMap<>();
        JSONArray list = SpreadJsonHelper.getSheetDataBySheetName(book, sheet).getJSONArray("comments");
        // A sheet with no comments array yields an empty map.
        for (int i = 0; list != null && i < list.size(); i++) {
            JSONObject c = list.getJSONObject(i);
            texts.put(c.get("rowIndex") + ":" + c.get("colIndex"), c.get("text") + " " + c.get("width") + "x" + c.get("height"));
        }
        return texts;
    }

    @Test
    public void commentsAreStampedAndChangedFillCellsMarked() {
        JSONObject book = comment(comment(book(t01(1), t02("Ann")), "T01", 1, 1, "  need check \n\n" + OLD), "T01", 2, 2, "");
        JSONObject stamped = SpreadJsonHelper.getSpreadJsonByUncompress(AnnotationHelper.handManualComments(zip(book),
            CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue()));
        // blank lines and empty comments go; the new line is stamped; the size fits the widest line (40 GBK bytes)
        String text = comments(stamped, "T01").toString();
        // Box height follows the line count: one line gives 56.0 and two lines give 72.0, as the
        // later assertions also show.
        assertTrue(text, text.matches("\\{1:1=【已发布 [-0-9]{10} [:0-9]{8}】need check\n" + OLD + "\n 270.0x72.0}"));
        assertNull(SpreadJsonHelper.getSheetDataBySheetName(stamped, "T01").getJSONArray("comments")
            .getJSONObject(0).get("commentState"));

        // the reports hold the version last audited; values of statistics fill areas are compared with it
        DynamicObject task = DataStore.findById(TASK_A);
        // Writes the stored workbook (t01(1): 1, 2, 3, 4 in the fill cells) into the reports,
        // giving the baseline for comparison.
        ReportService.ins().splitSpreadJson2Rpt(TASK_A, task.getString("trepcontent_tag"));
        book = comment(book(t01(1), t02("Ann")), "T01", 1, 1, OLD + "\n");
        JSONObject t01 = SpreadJsonHelper.getDataTable(book, "T01");
        // Expected notes: cell 1:1 goes from 1 to 5, cell 2:1 from 3 to blank, and cell 1:2 is
        // removed, so it goes from 2 to blank.
        t01.getJSONObject("1").getJSONObject("1").put("value", 5);
        t01.getJSONObject("2").getJSONObject("1").put("value", "");
        t01.getJSONObject("1").remove("2");
        // The total row, the header row and the detail sheet T02 are edited too, yet the result
        // carries no notes for them.
        t01.getJSONObject("3").getJSONObject("1").put("value", 8);
        t01.getJSONObject("0").getJSONObject("1").put("value", "xx");
        SpreadJsonHelper.getDataTable(book, "T02").getJSONObject("1").getJSONObject("1").put("value", 99);

        JSONObject result = SpreadJsonHelper.getSpreadJsonByUncompress(AnnotationHelper.handVersionChange(zip(book), task));
        // Cell 1:1 keeps OLD and gains the note as a second line, so it is 72.0 high; the new
        // single-line notes are 56.0 high.
        assertEquals("{1:1=" + OLD + "\n【数据】由[1]改为[5]\n 251.25x72.0, 1:2=【数据】由[2]改为[空]\n 151.25x56.0, 2:1=【数据】由[3]改为[空]\n 151.25x56.0}",
            comments(result, "T01").toString());
        assertTrue(comments(result, "T02").isEmpty());
        assertEquals("green", SpreadJsonHelper.getDataTable(result, "T01").getJSONObject("2").getJSONObject("1")
            .getJSONObject("style").getJSONObject("cellType").getJSONObject("dotMark").get("backgroundColor"));

        AnnotationHelper.deleteDataClassComment(result);
        // Only the data notes go: 1:1 drops back to one line and 56.0 high, while its width stays
        // 251.25.
        assertEquals("{1:1=" + OLD + " 251.25x56.0}", comments(result, "T01").toString());
        AnnotationHelper.deleteMark(result);
        assertNull(SpreadJsonHelper.getDataTable(result, "T01").getJSONObject("2").getJSONObject("1")
            .getJSONObject("style").get("cellType"));
        assertTrue(comments(AnnotationHelper.deleteComment(result), "T01").isEmpty());
    }
}
