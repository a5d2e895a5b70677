/*
 * Edits gzip-compressed spreadsheet JSON of report fill tasks: annotation comments and change
 * marks on cells. The JSON holds a `sheets` object whose sheets carry `data.dataTable` (row key →
 * column key → cell object) and a `comments` array. `handManualComments` prefixes user comment
 * lines with an operator type and timestamp. `handVersionChange` compares the cells inside
 * statistics-report fill areas with the stored report JSON of the task. For each changed cell it
 * appends a data-change comment and sets a green dot cell type. `deleteMark`,
 * `deleteDataClassComment` and `deleteComment` remove these additions again. Data, comments and
 * changes are all matched through keys of the form "sheet;row;col".
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.enums.CommentTypeEnum;

/**
 * All members are static, and the JSON passed in is mutated in place.
 */
public class AnnotationHelper {

    public static final String COMMENTS = "comments";

    /**
     * 手动处理批注
     *
     * @param spreadJson BLOB格式的json字符串
     * @param type       操作人类型：填报中，已发布
     * @return 压缩过的json
     */
    public static String handManualComments(String spreadJson, String type) {
        // `OrderedField` keeps key order on parse, so the re-serialized JSON keeps sheets and
        // properties in their original order.
        final String uncompressJson = GzipTools.uncompressJson(spreadJson);
        final JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        final JSONObject sheets = (JSONObject) object.get("sheets");
        // Comment keys use each sheet's `name` field, but the lookup below uses the key in the
        // `sheets` object, so the two must be equal.
        Map<String, List<Object>> newComments = setManualComments(AnnotationHelper.getComments(sheets), type);
        sheets.forEach((key, value) -> {
            // A sheet gets no entry when every comment on it had empty text, and then its
            // `comments` key is dropped entirely.
            if (Objects.nonNull(newComments.get(key))) {
                ((JSONObject) value).put(COMMENTS, newComments.get(key));
            } else {
                ((JSONObject) value).remove(COMMENTS);
            }
        });
        return GzipTools.compressJson(object.toJSONString());
    }

    /**
     * 手动处理版本变化
     *
     * @param spreadJson   BLOB格式的json字符串
     * @param fillTaskDyn  填报任务动态实体
     * @return 压缩过的json
     */
    public static String handVersionChange(String spreadJson, DynamicObject fillTaskDyn) {
        // 填报任务的填充区域
        Map<String, SpreadSelector> fillArea = getSheetsFillArea(fillTaskDyn);
        // Without any statistics fill area the input string is returned as it came, still
        // compressed and never parsed.
        if (fillArea.size() == 0) {
            return spreadJson;
        }
        final String uncompressJson = GzipTools.uncompressJson(spreadJson);
        final JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);

        final JSONObject sheets = object.getJSONObject("sheets");

        // 所有sheet的新的填报数据
        Map<String, Object> newData = getSheetsDatas(sheets);
        // 旧的数据，进行对比的基础
        Map<String, Object> oldData = getReportData(fillTaskDyn.getLong("id"));

        // 数据被改动的值集合
        Map<String, String> changeData = compareVersion(fillArea, oldData, newData);


        Map<String, Object> comments = getComments(sheets);
        Map<String, List<Object>> newComments = setCompVerComments(comments, changeData);
        // Only sheets that end up with at least one comment get their array replaced. It holds
        // both the existing and the new comments.
        newComments.forEach((key, value) -> sheets.getJSONObject(key).put(COMMENTS, value));
        Map<String, Map<String, Object>> newDataMap = markChangeVal(newData, changeData);
        newDataMap.forEach((key, value) -> {
            // Every sheet named in a change key must already have a `data.dataTable` object, or
            // this throws `NullPointerException`.
            JSONObject dataTable = sheets.getJSONObject(key).getJSONObject("data").getJSONObject("dataTable");
            value.forEach((ikey, ivalue) -> {
                // The key splits into [sheet, row, col]. A changed cell in a row that is missing
                // from the new data gets a fresh row object.
                String[] ikeyArr = ikey.split(";");
                ((JSONObject) dataTable.computeIfAbsent(ikeyArr[1], k -> new JSONObject())).put(ikeyArr[2], ivalue);
            });
        });

        return GzipTools.compressJson(object.toJSONString());
    }

    /**
     * 删除单元格样式中的标记
     *
     * @param spreadJsonObject spread的json对象
     */
    public static void deleteMark(JSONObject spreadJsonObject) {
        // A null object is a no-op. A non-null one must have `sheets` with `data.dataTable` on
        // every sheet.
        if (Objects.isNull(spreadJsonObject)) {
            return;
        }
        final JSONObject sheets = (JSONObject) spreadJsonObject.get("sheets");
        sheets.forEach((sheetKey, sheetValue) -> {
            final JSONObject data = ((JSONObject) sheetValue).getJSONObject("data");
            final JSONObject dataTable = data.getJSONObject("dataTable");
            dataTable.forEach((key, value) -> {
                ((JSONObject)value).forEach((ikey, ivalue) -> {
                    // The whole `cellType` is removed, so any cell type on a cell is dropped, not
                    // only the green dot set by `markChangeVal`.
                    Object style = ((JSONObject)ivalue).get("style");
                    if (Objects.nonNull(style) && style instanceof JSONObject) {
                        ((JSONObject) style).remove("cellType");
                    }
                });
            });
        });
    }

    public static void deleteDataClassComment(JSONObject object) {
        final JSONObject sheets = (JSONObject) object.get("sheets");
        // Matches lines that start with 【, then the UPDATEV prefix, then 】. Those lines are the
        // version-change notes to strip.
        String regex = String.format("^【(%s】)", CommentTypeEnum.UPDATEV.getPrefix().getLocaleValue());
        Pattern pattern = Pattern.compile(regex);
        sheets.forEach((sheetKey, sheetValue) -> {
            JSONArray comments = ((JSONObject) sheetValue).getJSONArray(COMMENTS);
            if (Objects.nonNull(comments)) {
                JSONArray newComments = new JSONArray();
                for (Object comment : comments) {
                    JSONObject commentMap = (JSONObject) comment;
                    // Comments with empty text are skipped and so vanish from the rebuilt array.
                    if (HRStringUtils.isEmpty(commentMap.getString("text"))) {
                        continue;
                    }
                    List<String> filterTextArr = Arrays
                        .stream(commentMap.getString("text").split("\n"))
                        .filter((line)-> !pattern.matcher(line).find())
                        .collect(Collectors.toList());
                    // A comment whose lines were all version-change notes is dropped. The kept
                    // ones get their size recomputed for the shorter text.
                    if (filterTextArr.size() > 0) {
                        commentMap.put("text", String.join("\n",filterTextArr));
                        Map<String ,Double> calcWH = AnnotationHelper.calcCommentSize(commentMap.getString("text"));
                        commentMap.put("height", calcWH.get("height"));
                        commentMap.put("width", calcWH.get("width"));
                        newComments.add(commentMap);
                    }
                }
                ((JSONObject) sheetValue).put(COMMENTS, newComments);
            }
        });
    }

    /**
     * Removes the comment array from every sheet and returns the same, mutated object.
     */
    public static JSONObject deleteComment(JSONObject object) {
        final JSONObject sheets = (JSONObject) object.get("sheets");
        sheets.forEach((sheetKey, sheetValue) -> {
            JSONArray comments = ((JSONObject) sheetValue).getJSONArray(COMMENTS);
            if (Objects.nonNull(comments)) {
                ((JSONObject) sheetValue).remove(COMMENTS);
            }
        });
        return object;
    }

    // 将改变的数据进行标记，加绿色圆点
    private static Map<String, Map<String, Object>> markChangeVal(Map<String, Object> newData, Map<String, String> changeData) {
        // The returned map is grouped by sheet name, then keyed by the full "sheet;row;col" key,
        // with the cell JSON to write back.
        final Map<String, Map<String, Object>> newDataMap = new HashMap<>(100);
        changeData.forEach((key, value) -> {
            // A cell cleared from the new data gets a new cell object to carry the mark.
            final JSONObject dataVal = Objects.isNull(newData.get(key)) ? new JSONObject() : (JSONObject) newData.get(key);
            final JSONObject cellType = new JSONObject();
            cellType.put("allowOverflow", true);
            cellType.put("editorType", 1);
            cellType.put("kK", false);
            cellType.put("nK", "");
            cellType.put("typeName", "1");
            final JSONObject dotMark = new JSONObject();
            dotMark.put("backgroundColor", "green");
            dotMark.put("visibility", true);
            dotMark.put("position", new int[]{0});
            cellType.put("dotMark", dotMark);
            JSONObject style = new JSONObject();
            // An existing style object is reused, so the cell keeps its other style properties and
            // only gains or replaces `cellType`.
            if (Objects.nonNull(dataVal.get("style"))) {
                style = dataVal.getJSONObject("style");
            }
            style.put("cellType", cellType);
            dataVal.put("style", style);
            final String sheetName = key.split(";")[0];
            newDataMap.computeIfAbsent(sheetName,
                (k) -> new HashMap<>(16)).put(key, dataVal);
        });
        return newDataMap;
    }

    // 比较数据
    public static Map<String, String> compareVersion(Map<String, SpreadSelector> fillArea,
                                                     Map<String, Object> oldData,
                                                     Map<String, Object> newData) {
        // Scans every cell in each sheet's fill area, bounds inclusive. Example: rows 2..3 and
        // cols 1..2 of sheet T give keys "T;2;1", "T;2;2", "T;3;1" and "T;3;2". The fill area key
        // is a template number, so cells match only where the sheet name equals that number.
        final Map<String, String> changeValsMap = new HashMap<>(newData.size());
        for (Map.Entry<String, SpreadSelector> entry : fillArea.entrySet()) {
            SpreadSelector value = entry.getValue();
            String key = entry.getKey();
            if (Objects.isNull(value)) continue;
            for (int row = value.getStartRow(); row <= value.getEndRow(); row++) {
                for (int col = value.getStartCol(); col <= value.getEndCol(); col++) {
                    String keyName = key + ";" + row + ";" + col;
                    // 判断是否为公式，公式单元格不比较
                    final boolean isFormula = Objects.nonNull(oldData.get(keyName))
                        && Objects.nonNull(((JSONObject) oldData.get(keyName)).get("formula"));

                    // Formula status comes from the old data only; a cell that was a formula in
                    // the stored version is never reported.
                    if (!isFormula) {
                        final String oldV = Objects.isNull(oldData.get(keyName))
                            ? null : ((JSONObject) oldData.get(keyName)).getString("value");
                        final String newV = Objects.isNull(newData.get(keyName))
                            ? null : ((JSONObject) newData.get(keyName)).getString("value");
                        final String nullValue = ResManager.loadKDString("空", "AnnotationHelper_0", "sihc-soehrr-business", new Object[0]);
                        // Null and empty values both become the same localized placeholder, so a
                        // change from null to "" is not reported.
                        final String oldValue = HRStringUtils.isEmpty(oldV) ? nullValue : oldV;
                        final String newValue = HRStringUtils.isEmpty(newV) ? nullValue : newV;
                        if (!HRStringUtils.equals(oldValue, newValue)) {
                            // Stored as the JSON array [old, new] and read back in setCompVerComments.
                            changeValsMap.put(keyName, JSON.toJSONString(new String[]{oldValue, newValue}));
                        }
                    }
                }
            }
        }
        return changeValsMap;
    }

    /**
     * 获取所有sheet的批注
     *
     * @param sheets json中所有sheet
     * @return 以"sheet名;行;列"为key的批注
     */
    public static Map<String, Object> getComments(JSONObject sheets) {
        // Keys use `rowIndex` and `colIndex` as strings. If two comments share a cell, the later
        // one overwrites the earlier.
        Map<String, Object> comments = new HashMap<>(16);
        for (Object sheet : sheets.values()) {
            String sheetName = ((JSONObject) sheet).getString("name");
            if (((JSONObject) sheet).get(COMMENTS) != null) {
                final JSONArray jsonComments = (JSONArray) ((JSONObject) sheet).get(COMMENTS);
                for (Object jsonComment : jsonComments) {
                    final String key = sheetName + ";" + ((JSONObject) jsonComment).getString("rowIndex")
                        + ";" + ((JSONObject) jsonComment).getString("colIndex");
                    comments.put(key, jsonComment);
                }
            }
        }
        return comments;
    }

    private static Map<String, List<Object>> setCompVerComments(final Map<String, Object> comments,
                                                                final Map<String, String> changeData) {
        changeData.forEach((key, value) -> {
            // Reads back the [old, new] pair written by `compareVersion`.
            final String[] values = JSON.parseObject(value, String[].class);
            final String[] keys = key.split(";");
            // 数据修改批注类型：【数据】由[旧值]改为[新值]
            final String dataChangeText = String.format(ResManager.loadKDString("【数据】由[%s]改为[%s]", "AnnotationHelper_1",
                "sihc-soehrr-business", new Object[0]), values[0], values[1]) + "\n";

            JSONObject comment = new JSONObject();
            // A cell without a comment gets a new one with zIndex 1000. An existing comment has
            // the change line appended to its text.
            if (Objects.isNull(comments.get(key))) {
                comment.put("rowIndex", Integer.valueOf(keys[1]));
                comment.put("colIndex", Integer.valueOf(keys[2]));
                comment.put("zIndex", 1000);
                comment.put("text", dataChangeText);
            } else {
                comment = (JSONObject) comments.get(key);
                comment.put("text", comment.get("text") + dataChangeText);
            }
            // 计算批注的高度和宽度
            final Map<String, Double> calcWH = AnnotationHelper.calcCommentSize(comment.getString("text"));
            comment.put("height", calcWH.get("height"));
            comment.put("width", calcWH.get("width"));
            // The caller's `comments` map is modified. The regrouping below therefore covers both
            // untouched and changed comments.
            comments.put(key, comment);
        });
        final Map<String, List<Object>> newCommentMap = new HashMap<>(100);
        comments.forEach((key, value) -> {
            final String sheetName = key.split(";")[0];
            newCommentMap.computeIfAbsent(sheetName,
                (k) -> new ArrayList<>(8)).add(value);
        });
        return newCommentMap;
    }

    /**
     * Height is lines × 16 + 40 and width is longest line × 12.5 + 20. Example: "ab\n" splits into
     * one line; "ab" is 2 GBK bytes, so its length is 1.0, giving height 56 and width 32.5.
     */
    private static Map<String, Double> calcCommentSize(String text) {
        final String[] textArr = text.split("\n");
        double  maxLen = 0.0;
        for (String val : textArr) {
            maxLen = Double.max(maxLen, AnnotationHelper.getTextShowLength(val));
        }
        return MapInitHelper.ofMap(
            "height", textArr.length * 16.0 + 40,
            "width", maxLen * 12.5 + 20
        );
    }

    // 计算字符串在spread中显示的长度
    private static double getTextShowLength(String text) {
        // 字符串长度除以2，大致显示长度的长度
        final double num = text.getBytes(Charset.forName("GBK")).length * 1.0;
        // In GBK an ASCII character counts as 0.5 and a two-byte character as 1.0.
        return num / 2.0;
    }

    private static Map<String, List<Object>> setManualComments(final Map<String, Object> comments, final String type) {
        final Map<String, List<Object>> newCommentMap = new HashMap<>(100);
        // The group's alternatives are the FILLING prefix, the PUBLISH prefix, or the UPDATEV
        // prefix followed by 】. The first two need no closing bracket, so a line stamped "【type
        // time】" matches again when `type` equals one of those prefixes, and it is not stamped
        // twice.
        final String regex = String.format("^【(%s|%s|%s】)",
            CommentTypeEnum.FILLING.getPrefix().getLocaleValue(),
            CommentTypeEnum.PUBLISH.getPrefix().getLocaleValue(),
            CommentTypeEnum.UPDATEV.getPrefix().getLocaleValue());
        final Pattern pattern = Pattern.compile(regex);
        comments.forEach((key, value) -> {
            JSONObject valueMap = (JSONObject) value;
            String text = valueMap.getString("text");
            // Comments with empty text get no entry, so `handManualComments` removes them from
            // their sheet.
            if (HRStringUtils.isNotEmpty(text)) {
                final String[] textArr = text.split("\n");
                StringBuilder newText = new StringBuilder();
                for (String s : textArr) {
                    String textItem = s.trim();
                    if (HRStringUtils.isNotEmpty(textItem)) {
                        Matcher matcher = pattern.matcher(textItem);
                        // Each unprefixed line is stamped with the current time in "yyyy-MM-dd
                        // HH:mm:ss" form. Blank lines are discarded, and every kept line ends with
                        // "\n".
                        if (!matcher.find()) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            String formattedDate = sdf.format(new Date());
                            textItem = String.format("【%s %s】%s", type, formattedDate, textItem);
                        }
                        newText.append(textItem).append("\n");
                    }
                }
                valueMap.put("text", newText);
                valueMap.remove("commentState");
                final Map<String, Double> calcWH = AnnotationHelper.calcCommentSize(valueMap.getString("text"));
                valueMap.put("height", calcWH.get("height"));
                valueMap.put("width", calcWH.get("width"));
                final String sheetName = key.split(";")[0];
                newCommentMap.computeIfAbsent(sheetName,
                    (k) -> new ArrayList<>(8)).add(valueMap);
            }
        });
        return newCommentMap;
    }

    /**
     * 按填表任务获取统计类报表的填报区域
     *
     * @param fillTaskDyn 填表任务动态实体
     * @return 报表模板编码 --> 填报区域
     */
    private static Map<String, SpreadSelector> getSheetsFillArea(DynamicObject fillTaskDyn) {
        final Map<Long, List<RptInfoByFillTask>> rptInfos = FillTaskService.ins().queryRptCurJsonByTask(Collections.singletonList(fillTaskDyn.getLong("id")));
        Map<String, SpreadSelector> selects = new HashMap<>(16);
        rptInfos.forEach((key, values) -> {
            for (RptInfoByFillTask rptInfoByFillTask : values) {
                // Only statistics templates with a non-empty fill area take part in version
                // comparison. When a template number repeats, the later entry wins.
                if (!RptTypeEnum.STATISTICS.getType().equals(rptInfoByFillTask.getRptType())) {
                    continue;
                }
                final String fillArea = rptInfoByFillTask.getFillArea();
                if (HRStringUtils.isNotEmpty(fillArea)) {
                    selects.put(rptInfoByFillTask.getRptTplNumber(), new SpreadSelector(fillArea));
                }
            }
        });
        return selects;
    }

    /**
     * 得到json中所有sheet的datas
     *
     * @param sheets json中所有sheet
     * @return 数据
     */
    private static Map<String, Object> getSheetsDatas(final JSONObject sheets) {
        // Flattens each sheet into keys "sheetName;rowKey;colKey" that map to the raw cell JSON. A
        // sheet without `data.dataTable` throws `NullPointerException`.
        final Map<String, Object> dataMap = new HashMap<>(16);
        for (Object sheet : sheets.values()) {
            String sheetName = ((JSONObject) sheet).getString("name");
            final JSONObject data = ((JSONObject) sheet).getJSONObject("data");
            final JSONObject dataTable = data.getJSONObject("dataTable");
            // 产生如下key-value
            // { sheet1;0;0 : {"value":"1111"},
            //   sheet1;0;1 : {"value":"2222"} }
            dataTable.forEach((key, value) -> {
                ((JSONObject) value).forEach((ikey, ivalue) -> {
                    dataMap.put(sheetName + ";" + key + ";" + ikey, ivalue);
                });
            });
        }
        return dataMap;
    }

    private static Map<String, Object> getReportData(Long fillTaskId) {
        // Cells from all the task's reports share one map, so an identical key from a later report
        // overwrites an earlier one.
        final DynamicObject[] reports = ReportService.ins().loadByFillTask(fillTaskId);
        final Map<String, Object> dataMap = new HashMap<>(16);
        for (DynamicObject report : reports) {
            final String uncompressJson = GzipTools.uncompressJson(report.getString("json_tag"));
            final JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
            final JSONObject sheets = (JSONObject) object.get("sheets");
            dataMap.putAll(getSheetsDatas(sheets));
        }
        return dataMap;
    }

}
