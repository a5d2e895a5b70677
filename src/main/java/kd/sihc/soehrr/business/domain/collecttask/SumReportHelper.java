/*
 * Merges the filled spreadsheets of several fill tasks into one summary workbook, plus a JSON
 * record of how each sheet was built. sumReport decompresses each task's spread JSON and restores
 * its warning styles. It takes the first task's workbook as the base, merges the other tasks'
 * named styles into it, and groups every task's sheets by sheet key. In the collect task's
 * template order it hands each group to handleTotalSum, handleListSum or handleDetailSum, chosen
 * by report type and collect type, and each rebuilds the sheet from the template's own spread
 * JSON. insertRows, deleteRows, handleSpans and handleValidations keep row data, row heights,
 * merged cells and validations aligned when rows move, and getLinkedData and getFillAreaBySum read
 * a record of that shape back.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.areaconf.RptAreaConfService;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.FillTaskApplicationService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;

public class SumReportHelper {

    private static final Log LOG = LogFactory.getLog(SumReportHelper.class);

    /**
     * Fetched once when the class loads and shared by all calls; it supplies the warning border
     * styles that sumReport puts back onto each task's sheet before merging.
     */
    private static final FillTaskCheckStyleService fillTaskCheckStyleService =
        ServiceFactory.getService(FillTaskCheckStyleService.class);

    /**
     * 汇总多个报表
     * 
     * @param fillTaskIds 填报任务
     * @return 汇总后的报表
     */
    public static Map<String, String> sumReport(final List<Long> fillTaskIds, final Long collectTaskId) {
        // A null or empty id list yields null rather than an empty result map, so callers must
        // check for null.
        if (Objects.isNull(fillTaskIds) || fillTaskIds.size() == 0) {
            return null;
        }
        // 0、获取所有任务
        DynamicObject[] fillTaskDyns = FillTaskService.ins().getFillTasks(fillTaskIds);
        // 1、获取所有报表编码和json化的映射关系、明细填报区域和任务的映射关系
        Map<Long, List<RptInfoByFillTask>> rptInfos = FillTaskService.ins().queryRptCurJsonByTask(fillTaskIds);
        // Keyed by template number only: when several tasks report the same template, the entry of
        // whichever task is visited last wins, and its collect type, report type, fill areas and
        // template JSON drive that sheet's summary.
        Map<String, RptInfoByFillTask> rptNumberMap = new HashMap<>(16);
        // Maps template number to (fill task id to that task's own fill area), filled only for
        // detail reports with a non-empty area; handleDetailSum uses these per-task areas to size
        // and copy rows.
        Map<String, Map<Long, String>> detailFillAreaMap = new HashMap<>(16);
        rptInfos.forEach((fillTaskId, rptInfoList) -> {
            for (RptInfoByFillTask info : rptInfoList) {
                rptNumberMap.put(info.getRptTplNumber(), info);
                if (RptTypeEnum.DETAIL.getType().equals(info.getRptType())) {
                    String fillAreaStr = info.getFillArea();
                    if (HRStringUtils.isNotEmpty(fillAreaStr)) {
                        detailFillAreaMap
                            .computeIfAbsent(info.getRptTplNumber(), k -> new HashMap<>(fillTaskIds.size()))
                            .put(info.getFillTaskId(), fillAreaStr);
                    }
                }
            }
        });
        LOG.info("SumReportHelper.sumReport rptNumberMap = {},detailFillAreaMap = {}", rptNumberMap,
            detailFillAreaMap);

        // 2、转换一下数据，key为报表编码，value为报表json
        JSONObject pendObject = null;
        Map<String, Object> recordJSons = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> pendSumSheet = new LinkedHashMap<>(16);
        final DynamicObject[] fillTaskWarnStyles = fillTaskCheckStyleService.queryWarnByFillTaskIds(fillTaskIds);
        // Groups warning style records by their filltaskid so each task's records can be found by
        // its id inside the loop below.
        Map<Long, List<DynamicObject>> fillTaskWarnStyleMap = Arrays.stream(fillTaskWarnStyles)
            .collect(Collectors.groupingBy(warnStyle -> warnStyle.getLong("filltaskid")));
        for (DynamicObject fillTaskDyn : fillTaskDyns) {
            String spreadJson = fillTaskDyn.getString("trepcontent_tag");
            // The stored content is gzip-compressed; OrderedField keeps JSON key order, so sheets
            // and dataTable rows are visited in their stored order.
            String uncompressJson = GzipTools.uncompressJson(spreadJson);
            JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
            // 把校验提示信息恢复到表样上
            List<DynamicObject> warnStyleByFill = fillTaskWarnStyleMap.get(fillTaskDyn.getLong("id"));
            if (HRCollUtil.isNotEmpty(warnStyleByFill)) {
                fillTaskCheckStyleService.reloadBorderStyle(warnStyleByFill, object);
            }
            // The first task's workbook becomes the base object the summary is written into; each
            // later task only contributes its named styles, so styles referenced by cells copied
            // from any task exist in the base.
            if (Objects.isNull(pendObject)) {
                pendObject = object;
            } else {
                JSONArray tarNameStyles = object.getJSONArray("namedStyles");
                FillTaskApplicationService.mergeNameStylesToSrc(pendObject, tarNameStyles);
            }
            JSONObject sheets = (JSONObject)object.get("sheets");
            sheets.forEach((sheetKey, sheetValue) -> {
                // Each task's sheet is listed under its sheet key together with the task's exeunit
                // object and id; the output order, however, is set later by the collect task's
                // template list.
                pendSumSheet.computeIfAbsent(sheetKey, k -> new ArrayList<>(16)).add(MapInitHelper.ofMap("sheet",
                    sheetValue, "org", fillTaskDyn.getDynamicObject("exeunit"), "taskId", fillTaskDyn.getLong("id")));
            });
        }
        LOG.info("SumReportHelper.sumReport pendSumSheet = {}", pendSumSheet);

        // 3、基于【合集】表样修改

        JSONObject finalPendObject = pendObject;
        // sheetCount counts distinct sheet keys found across all tasks, while only keys that also
        // appear in the collect task's template list are rebuilt below.
        finalPendObject.put("sheetCount", pendSumSheet.size());
        finalPendObject.put("activeSheetIndex", 0);
        // Running sheet position: it advances only for templates that actually had sheets, so the
        // first processed sheet gets index 0 and is the one marked selected.
        AtomicInteger sheetIndex = new AtomicInteger(0);
        List<String> rptTplNumbers = CollectTaskService.ins().getCollectRpttplNumbers(collectTaskId);
        // 按照配置顺序处理各表样
        for (String key : rptTplNumbers) {
            // Sheets are looked up by template number, so a sheet is summed only when its key
            // equals one of the collect task's template numbers.
            List<Map<String, Object>> value = pendSumSheet.get(key);
            // 不存在汇总表样
            if (Objects.isNull(value)) {
                continue;
            }
            String collecttype = rptNumberMap.get(key).getCollectType();
            String rpttype = rptNumberMap.get(key).getRptType();
            // 针对表样统一处理，先计算合计值
            Map<String, JSONObject> handleResult = new HashMap<>(2);
            // Statistics reports with SUM collect type add up cell values, statistics reports with
            // LIST collect type stack each task's rows under one another, and detail reports stack
            // each task's own fill area.
            if (RptTypeEnum.STATISTICS.getType().equals(rpttype)
                && CollectTypeEnum.SUM.getType().equals(collecttype)) {
                // 统计表记录赋值到目标表样
                handleResult = handleTotalSum(value, rptNumberMap.get(key));
            } else if (RptTypeEnum.STATISTICS.getType().equals(rpttype)
                && CollectTypeEnum.LIST.getType().equals(collecttype)) {
                // 处理动态行和动态总计
                handleResult = handleListSum(value, rptNumberMap.get(key));
            } else if (RptTypeEnum.DETAIL.getType().equals(rpttype)) {
                // 处理区域行扩展
                handleResult = handleDetailSum(value, rptNumberMap.get(key), detailFillAreaMap.get(key));
            }
            JSONObject pendSheet = handleResult.get("sheetJson");
            pendSheet.put("index", sheetIndex.get());
            pendSheet.put("isSelected", sheetIndex.get() == 0);
            // Replaces the base workbook's copy of this sheet, which came from the first task,
            // with the rebuilt sheet.
            finalPendObject.getJSONObject("sheets").put(key, pendSheet);
            sheetIndex.set(sheetIndex.get() + 1);
            // handleListSum returns no recordJson, so a list sheet's entry here is null.
            recordJSons.put(key, handleResult.get("recordJson"));
        }
        LOG.info("SumReportHelper.sumReport finalPendObject = {},recordJSons={}", finalPendObject, recordJSons);

        // 删除批注
        AnnotationHelper.deleteMark(AnnotationHelper.deleteComment(finalPendObject));

        String newSpreadJsonStr = GzipTools.compressJson(finalPendObject.toJSONString());
        // The workbook is returned gzip-compressed like the stored input, while the per-template
        // record is returned as plain JSON text.
        return MapInitHelper.ofMap("sheetJson", newSpreadJsonStr, "recordJson", JSON.toJSONString(recordJSons));
    }

    /**
     * 处理统计表合计
     * 
     * @param datas 汇总报表数据集合
     * @param rptInfoByFillTask 汇总报表模板信息
     * @return 结果
     */
    private static Map<String, JSONObject> handleTotalSum(final List<Map<String, Object>> datas,
        final RptInfoByFillTask rptInfoByFillTask) {
        // orgList gets one entry per task in datas order; cellSumDetail maps each "row:col" key to
        // every non-empty value found at that address, each paired with the org id that supplied
        // it.
        List<Map<String, String>> orgList = new ArrayList<>(datas.size());
        Map<String, List<Map<String, Object>>> cellSumDetail = new HashMap<>(16);
        String fillAreaStr = rptInfoByFillTask.getFillArea();
        // The output sheet starts from the template's spread JSON, not from any task, so cells
        // outside the fill area keep the template's content.
        String uncompressJson = GzipTools.uncompressJson(rptInfoByFillTask.getSpreadJson());
        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        // 本报表表样JSON
        JSONObject sheets = (JSONObject)object.get("sheets");
        JSONObject pendSheet = sheets.getJSONObject(rptInfoByFillTask.getRptTplNumber());
        // 自定义统计表，无汇总区域
        if (HRStringUtils.isEmpty(fillAreaStr)) {
            Map<String, Object> sourceJson = new HashMap<>(16);
            sourceJson.put("collecttype", rptInfoByFillTask.getCollectType());
            sourceJson.put("rpttype", rptInfoByFillTask.getRptType());
            sourceJson.put("orgs", orgList);
            sourceJson.put("cellSumDetail", cellSumDetail);
            sourceJson.put("fillArea", rptInfoByFillTask.getFillArea());
            // With no fill area nothing is summed: the template sheet is returned with a record
            // whose orgs and cellSumDetail are empty.
            return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson",
                (JSONObject)JSONObject.toJSON(sourceJson));
        }
        SpreadSelector fillArea = new SpreadSelector(rptInfoByFillTask.getFillArea());
        for (Map<String, Object> data : datas) {
            // 本报表样表JSON
            JSONObject sheetJson = (JSONObject)data.get("sheet");
            // 本报表的组织
            DynamicObject org = (DynamicObject)data.get("org");
            // 记录汇总的组织
            orgList.add(MapInitHelper.ofMap("orgId", org.getString("id"), "orgName", org.getString("name"), "sortcode",
                org.getString("sortcode")));

            JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
            // dataTable keys are row indexes and each row's keys are column indexes, both stored
            // as strings; the fill area bounds are inclusive, so rows 2 to 5 accept keys "2"
            // through "5".
            dataTable.forEach((key, value) -> {
                // 行号如果不在指定的坐标内，则跳过
                if (Integer.parseInt(key) < fillArea.getStartRow() || Integer.parseInt(key) > fillArea.getEndRow()) {
                    return;
                }
                // 列号如果不在指定范围，则跳过
                JSONObject rowV = (JSONObject)value;
                rowV.forEach((ikey, ivalue) -> {
                    if (Integer.parseInt(ikey) < fillArea.getStartCol()
                        || Integer.parseInt(ikey) > fillArea.getEndCol()) {
                        return;
                    }
                    Object cellValue = ((JSONObject)ivalue).get("value");
                    String cellValueStr = ((JSONObject)ivalue).getString("value");
                    // A cell counts only when its value is non-null and its string form is
                    // non-empty; non-numeric text is still recorded here and is filtered out only
                    // when summing.
                    if (Objects.nonNull(cellValue) && HRStringUtils.isNotEmpty(cellValueStr)) {
                        String cellAddrKey = key + ":" + ikey;
                        cellSumDetail.computeIfAbsent(cellAddrKey, k -> new ArrayList<>(16))
                            .add(MapInitHelper.ofMap("v", cellValue, "orgId", org.getString("id")));
                    }
                });
            });
        }
        // 汇总数据写到初始化的表样JSON上
        JSONObject pendDataTable = pendSheet.getJSONObject("data").getJSONObject("dataTable");
        // Excluded cells are keyed as "row:col" so they match cellSumDetail keys exactly.
        List<String> unSumAreaStrArr = getNoSumCell(rptInfoByFillTask);
        cellSumDetail.forEach((key, value) -> {
            String[] keys = key.split(":");
            // 对于计算区和锁定区，不进行数据处理
            if (!unSumAreaStrArr.contains(key)) {
                // Values are added in BigDecimal from their string form, which avoids binary
                // rounding: values 1.1, "2.2" and "n/a" give 3.3, with the text skipped by
                // isValidDouble. A cell whose values are all non-numeric is written as 0.
                BigDecimal accBigDecimal = new BigDecimal(0);
                for (Map<String, Object> valItem : value) {
                    Object numItem = valItem.get("v");
                    if (isValidDouble(numItem)) {
                        accBigDecimal = accBigDecimal.add(new BigDecimal(String.valueOf(numItem)));
                    }
                }
                // Overwrites the template cell's value; the row and column objects for this
                // address must already exist in the template's dataTable.
                pendDataTable.getJSONObject(keys[0]).getJSONObject(keys[1]).put("value", accBigDecimal);
            }
        });
        // The record keeps cellSumDetail for every collected cell, including calculation and lock
        // cells that were not summed; getLinkedData reads it back.
        Map<String, Object> sourceJson = new HashMap<>(16);
        sourceJson.put("collecttype", rptInfoByFillTask.getCollectType());
        sourceJson.put("rpttype", rptInfoByFillTask.getRptType());
        sourceJson.put("orgs", orgList);
        sourceJson.put("cellSumDetail", cellSumDetail);
        sourceJson.put("fillArea", rptInfoByFillTask.getFillArea());
        return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson", (JSONObject)JSONObject.toJSON(sourceJson));
    }

    /**
     * 处理列表需要汇总，以组织排序
     * 
     * @param datas 汇总报表数据集合
     * @param rptInfoByFillTask 汇总报表模板信息
     * @return 结果
     */
    private static Map<String, JSONObject> handleListSum(final List<Map<String, Object>> datas,
        final RptInfoByFillTask rptInfoByFillTask) {
        // Orders the tasks by org sortcode compared as strings, which sets the order of the
        // stacked blocks; lexical comparison puts "10" before "9".
        datas.sort((map1, map2) -> {
            String orderNum1 = ((DynamicObject)map1.get("org")).getString("sortcode");
            String orderNum2 = ((DynamicObject)map2.get("org")).getString("sortcode");
            return orderNum1.compareTo(orderNum2);
        });
        String uncompressJson = GzipTools.uncompressJson(rptInfoByFillTask.getSpreadJson());
        // 本报表表样JSON
        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject)object.get("sheets");
        JSONObject pendSheet = sheets.getJSONObject(rptInfoByFillTask.getRptTplNumber());
        // Without a fill area the template sheet is returned unchanged and no record is produced.
        if (HRStringUtils.isEmpty(rptInfoByFillTask.getFillArea())) {
            return MapInitHelper.ofMap("sheetJson", pendSheet);
        }
        // 合计行跟随展开
        boolean isHasSumArea = Objects.nonNull(rptInfoByFillTask.getTotalSummaryArea());
        // direct 0 means the total row sits at the end of the fill area and 1 means it sits at the
        // start; any other value leaves the area as it is.
        int direct = rptInfoByFillTask.getDirect();
        // 取出填报区域，如果展开方向跟随，则要把合计行排除
        String[] fillAreaArray = rptInfoByFillTask.getFillArea().split(":");
        if (isHasSumArea && direct == 0) {
            // The area string is split on colons. direct 0 reduces the third part by one, and
            // direct 1 also moves the first part down by one, so "3:0:5:4" becomes "4:0:4:4". In
            // the row:col:rows:cols layout that handleDetailSum also builds, this excludes the
            // total row.
            fillAreaArray[2] = String.valueOf(Integer.parseInt(fillAreaArray[2]) - 1);
        } else if (isHasSumArea && direct == 1) {
            fillAreaArray[0] = String.valueOf(Integer.parseInt(fillAreaArray[0]) + 1);
            fillAreaArray[2] = String.valueOf(Integer.parseInt(fillAreaArray[2]) - 1);
        }
        // 填报区实际范围
        SpreadSelector realFillArea = new SpreadSelector(String.join(":", fillAreaArray));

        // 多个报表的填写数据插入到一个表格上
        int fillRows = realFillArea.getSpanRow();
        int insertRowStart = realFillArea.getEndRow() + 1;
        // The template area holds one task's rows, so n tasks need fillRows*(n-1) extra rows
        // inserted right after it; 3 rows and 4 tasks insert 9. A single task inserts nothing.
        // With direct 0 the total row lies at insertRowStart and is pushed down with the following
        // rows.
        insertRows(pendSheet, insertRowStart, fillRows * (datas.size() - 1));
        LOG.info("SumReportHelper.handleListSum sheetJson = {}", pendSheet);
        JSONObject pendDataTable = pendSheet.getJSONObject("data").getJSONObject("dataTable");
        // Missing rows or spans arrays are replaced by empty ones, which are stored back on the
        // sheet at the end.
        JSONArray pendRows = Objects.isNull(pendSheet.getJSONArray("rows")) ? new JSONArray()
            : pendSheet.getJSONArray("rows");
        JSONArray pendSpans = Objects.isNull(pendSheet.getJSONArray("spans")) ? new JSONArray()
            : pendSheet.getJSONArray("spans");
        // 合计行的信息，如果存在合计行，则获取合计行的数据和行样式
        SpreadSelector totalSummaryArea =
            isHasSumArea ? new SpreadSelector(rptInfoByFillTask.getTotalSummaryArea().getAreaPoint()) : null;
        JSONObject totalIns = isHasSumArea
            ? JSONObject.parseObject(
                pendDataTable.getJSONObject(String.valueOf(totalSummaryArea.getStartRow())).toJSONString())
            : null;
        JSONObject sumRowH = isHasSumArea
            ? (pendRows.size() > totalSummaryArea.getStartRow() ? pendRows.getJSONObject(totalSummaryArea.getStartRow())
                : null)
            : null;
        // 汇总行一开始的index
        int startFIdxAftSum = realFillArea.getStartRow();

        // Loads the area configuration; its DYNAMIC_SUMMARY entry, when present, supplies the
        // background colour that deleteFormula paints on cells whose formulas it strips.
        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = RptAreaConfService.ins().initRptAreaConf();
        RptAreaConf areaConf = rptAreaConf.get(AreaSettingEnum.DYNAMIC_SUMMARY);
        // 汇总数据到目标表样
        int len = datas.size();
        for (int index = 0; index < len; index++) {
            Map<String, Object> data = datas.get(index);
            // 本报表样表JSON
            JSONObject sheetJson = (JSONObject)data.get("sheet");
            JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
            JSONArray rows = sheetJson.getJSONArray("rows");
            // Spans that start inside the task's fill area are moved down by the rows already
            // written, fillRows*index, and replace any target span at the same row and column.
            JSONArray spans = sheetJson.getJSONArray("spans");
            // 合并的地方给增加上
            handleSpans(pendSpans, spans, fillRows * index, realFillArea);
            for (int sumIndex = 0; sumIndex < fillRows; sumIndex++) {
                // 每个循环获取原来的一行，然后赋值到新的行上去
                int fromInsertRow = startFIdxAftSum + sumIndex;
                JSONObject fromInsertRowObj = dataTable.getJSONObject(String.valueOf(fromInsertRow));
                // Task rows are read at the same positions as the template area and written into
                // block index. With start row 4, fillRows 3, index 2 and sumIndex 1, task row 5
                // goes to row 4+6+1 = 11.
                int toInsertIndex = startFIdxAftSum + fillRows * index + sumIndex;
                // 对单元格数据进行处理
                pendDataTable.put(String.valueOf(toInsertIndex), deleteFormula(fromInsertRowObj, areaConf));
                // Row heights are copied only when the task has a row entry there; otherwise the
                // target keeps whatever entry it already had.
                if (Objects.nonNull(rows) && fromInsertRow < rows.size()
                    && Objects.nonNull(rows.get(fromInsertRow))) {
                    pendRows.set(toInsertIndex, rows.get(fromInsertRow));
                }
            }
        }
        if (isHasSumArea) {
            // endFIdxAftSum is one past the last data row. With direct 0 the insertion pushed the
            // total row there: area rows 4 to 7 with the total at 7 and 2 tasks give data rows 4
            // to 9 and the total at 10. With direct 1 the total stays above the data at its
            // template row.
            int endFIdxAftSum = startFIdxAftSum + fillRows * datas.size();
            int sumRIndexAftSum = direct == 0 ? endFIdxAftSum : totalSummaryArea.getStartRow();
            // 增加合计行
            handleListSumRow(totalSummaryArea, startFIdxAftSum, endFIdxAftSum, sumRIndexAftSum, pendDataTable);
        }
        pendSheet.put("rows", pendRows);
        pendSheet.put("spans", pendSpans);
        return MapInitHelper.ofMap("sheetJson", pendSheet);
    }

    /**
     * 明细表扩行
     *
     * @param datas 汇总报表数据集合
     * @param rptInfoByFillTask 汇总报表模板信息
     * @return 结果
     */
    private static Map<String, JSONObject> handleDetailSum(final List<Map<String, Object>> datas,
        final RptInfoByFillTask rptInfoByFillTask, Map<Long, String> fillAreas) {
        datas.sort((map1, map2) -> {
            String orderNum1 = ((DynamicObject)map1.get("org")).getString("sortcode");
            String orderNum2 = ((DynamicObject)map2.get("org")).getString("sortcode");
            return orderNum1.compareTo(orderNum2);
        });
        // The template's own fill area decides where rows are placed, while each task's area in
        // fillAreas decides which of that task's rows are copied and how many.
        String rptTplFillArea = rptInfoByFillTask.getRptTplFillArea();
        String uncompressJson = GzipTools.uncompressJson(rptInfoByFillTask.getSpreadJson());
        // 本报表表样JSON
        JSONObject object = JSONObject.parseObject(uncompressJson, Feature.OrderedField);
        JSONObject sheets = (JSONObject)object.get("sheets");
        JSONObject pendSheet = sheets.getJSONObject(rptInfoByFillTask.getRptTplNumber());
        if (HRStringUtils.isEmpty(rptTplFillArea)) {
            // Without a template fill area the template sheet is returned with an empty fillArea
            // in the record.
            return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson",
                (JSONObject)JSONObject.toJSON(MapInitHelper.ofMap("fillArea", "")));
        }
        SpreadSelector fillArea = new SpreadSelector(rptTplFillArea);
        int allSumNum = 0;
        // The rows needed are the sum of the row spans of every task's fill area for this
        // template, so tasks with 3 and 4 rows need 7.
        for (String fillTaskArea : fillAreas.values()) {
            if (HRStringUtils.isNotEmpty(fillTaskArea)) {
                allSumNum+= new SpreadSelector(fillTaskArea).getSpanRow();
            }
        }
        // The template area is resized to exactly that total. With a 5-row area, 7 needed rows
        // insert 2 rows after it. 3 needed rows delete 2, namely the last two rows of the area,
        // and shift later rows up.
        int updateRows = allSumNum - fillArea.getSpanRow();
        if (updateRows >= 0) {
            // 填报区域需要扩行，行插入的位置在填报区域的后一行
            insertRows(pendSheet, fillArea.getEndRow() + 1, updateRows);
        } else {
            // 填报区域需要缩行，行删除的位置在填报区域的后一行
            deleteRows(pendSheet, fillArea.getEndRow() + 1, -updateRows);
        }
        LOG.info("SumReportHelper.handleDetailSum updateRows={}, sheetJson = {}", updateRows, pendSheet);
        JSONObject pendDataTable = pendSheet.getJSONObject("data").getJSONObject("dataTable");
        // Validations are rebuilt from the tasks alone; this array replaces the template's own
        // validations on the sheet.
        JSONArray pendValidations = new JSONArray();
        JSONArray pendRows = Objects.isNull(pendSheet.getJSONArray("rows")) ? new JSONArray()
                : pendSheet.getJSONArray("rows");
        JSONArray pendSpans = Objects.isNull(pendSheet.getJSONArray("spans")) ? new JSONArray()
                : pendSheet.getJSONArray("spans");
        // allSumIndex counts the rows written so far across all tasks. It offsets each task's
        // validations and spans, places its rows, and ends as the total row count.
        int allSumIndex = 0;

        Map<AreaSettingEnum, RptAreaConf> rptAreaConf = RptAreaConfService.ins().initRptAreaConf();
        RptAreaConf areaConf = rptAreaConf.get(AreaSettingEnum.DYNAMIC_SUMMARY);
        // 汇总数据到目标表样
        for (Map<String, Object> data : datas) {
            // 本报表样表JSON
            JSONObject sheetJson = (JSONObject)data.get("sheet");
            Long fillTaskId = (Long) data.get("taskId");
            JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
            JSONArray rows = sheetJson.getJSONArray("rows");
            if (Objects.nonNull(sheetJson.getJSONArray("validations"))) {
                JSONArray validations = sheetJson.getJSONArray("validations");
                // Each task's validations are shifted by the rows already written before they are
                // appended.
                handleValidations(validations, allSumIndex);
                pendValidations.addAll(validations);
            }
            // 填报任务的填报区域
            SpreadSelector fillTaskArea = new SpreadSelector(fillAreas.get(fillTaskId));
            JSONArray spans = sheetJson.getJSONArray("spans");
            // 合并的地方给增加上
            handleSpans(pendSpans, spans, allSumIndex, fillTaskArea);
            // allSumIndex advances together with sumIndex, so tasks are laid out one after another
            // from the template's start row: start row 6 with tasks of 2 and 3 rows fills rows 6-7
            // and then 8-10.
            for (int sumIndex = 0; sumIndex < fillTaskArea.getSpanRow(); sumIndex++, allSumIndex++) {
                // 每个循环获取原来的一行，然后赋值到新的行上去
                int fromInsertRow = fillTaskArea.getStartRow() + sumIndex;
                JSONObject fromInsertRowObj = dataTable.getJSONObject(String.valueOf(fromInsertRow));
                int toInsertIndex = fillArea.getStartRow() + allSumIndex;
                pendDataTable.put(String.valueOf(toInsertIndex), deleteFormula(fromInsertRowObj, areaConf));
                if (Objects.nonNull(rows) && fromInsertRow < rows.size()
                        && Objects.nonNull(rows.get(fromInsertRow))) {
                    pendRows.set(toInsertIndex, rows.get(fromInsertRow));
                }
            }
        }
        // 验证
        pendSheet.put("validations", pendValidations);
        pendSheet.put("rows", pendRows);
        pendSheet.put("spans", pendSpans);
        // The resulting area keeps the template's start row and column, uses the total rows
        // written as its third part and the template's column span as its fourth; getFillAreaBySum
        // returns it from the record.
        String sumFillArea =
            String.join(":", String.valueOf(fillArea.getStartRow()), String.valueOf(fillArea.getStartCol()),
                String.valueOf(allSumIndex), String.valueOf(fillArea.getSpanCol()));
        return MapInitHelper.ofMap("sheetJson", pendSheet, "recordJson",
            (JSONObject)JSONObject.toJSON(MapInitHelper.ofMap("fillArea", sumFillArea)));
    }

    /**
     * sheetJson从指定insertRow起插入insertRows行
     */
    private static void insertRows(JSONObject sheetJson, int insertRow, int insertRows) {
        // Zero or negative counts do nothing, which covers a single task in handleListSum and an
        // exact fit in handleDetailSum.
        if (insertRows <= 0) {
            return;
        }
        JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
        int rowCount = sheetJson.getIntValue("rowCount");
        JSONArray rows = sheetJson.getJSONArray("rows");
        // 处理扩行后数据表
        // 扩展rows到新的行数
        if (Objects.nonNull(rows)) {
            // fastjson's JSONArray.set pads the list with nulls when the index is past the end, so
            // this grows the rows array to cover the new row count.
            rows.set(rowCount + insertRows, null);
        }
        // 将插入位置之后的行下移
        for (int index = 0; (rowCount - index) > insertRow; index++) {
            // Rows move from the bottom up, so none is overwritten before it has moved: with
            // rowCount 10, insertRow 6 and insertRows 2, rows 9 down to 6 go to 11 down to 8. The
            // vacated dataTable keys keep their old rows, and the callers then write every row of
            // the enlarged area.
            int newRowIndex = (rowCount - 1 - index) + insertRows;
            int oldRowIndex = rowCount - 1 - index;
            // row为对应dataTable数据行（报文中的key）
            dataTable.put(String.valueOf(newRowIndex), dataTable.getJSONObject(String.valueOf(oldRowIndex)));
            if (Objects.nonNull(rows) && oldRowIndex < rows.size() && Objects.nonNull(rows.getJSONObject(oldRowIndex))) {
                rows.set(newRowIndex, rows.getJSONObject(oldRowIndex));
                // Unlike dataTable rows, row height entries are cleared at the old index once they
                // have moved.
                rows.set(oldRowIndex, null);
            }
        }
        // 保存行
        sheetJson.put("rows", rows);
        // 处理合并单元格
        JSONArray spans = sheetJson.getJSONArray("spans");
        if (Objects.nonNull(spans)) {
            JSONArray pendAddSpans = new JSONArray();
            for (Object span : spans) {
                // Spans at or below insertRow move down. A span that crosses insertRow is split
                // around the inserted block: a span at row 3 over 4 rows, with 2 rows inserted at
                // 5, becomes rows 3-4 plus a new span at row 7 over 2 rows.
                int spanRow = ((JSONObject)span).getIntValue("row");
                int spanRowCount = ((JSONObject)span).getIntValue("rowCount");
                // 插入行之后的，index需要加insertRows
                if (spanRow >= insertRow) {
                    ((JSONObject)span).put("row", spanRow + insertRows);
                } else if (spanRow < insertRow && (spanRow + spanRowCount) > insertRow) {
                    // 把本条记录的合并范围缩减，新增一条记录
                    ((JSONObject)span).put("rowCount", insertRow - spanRow);
                    pendAddSpans.add(new JSONObject(
                        MapInitHelper.ofMap("row", insertRow + insertRows, "rowCount", spanRowCount - (insertRow - spanRow), "col",
                            ((JSONObject)span).getIntValue("col"), "colCount",
                            ((JSONObject)span).getIntValue("colCount"))));
                }
            }
            // The split-off parts are appended only after the loop, because adding to spans inside
            // the for-each would change the list being iterated.
            spans.addAll(pendAddSpans);
        }
        // 保存rowCount
        sheetJson.put("rowCount", sheetJson.getIntValue("rowCount") + insertRows);
    }

    /**
     * sheetJson从指定deleteRow起删除deleteRows行
     */
    private static void deleteRows(JSONObject sheetJson, int deleteRow, int deleteRows) {
        // Removes the deleteRows rows just before deleteRow, that is rows deleteRow-deleteRows to
        // deleteRow-1. It shifts every row from deleteRow on up by deleteRows and then drops the
        // last deleteRows keys.
        if (deleteRows <= 0) {
            return;
        }
        JSONObject dataTable = sheetJson.getJSONObject("data").getJSONObject("dataTable");
        int rowCount = sheetJson.getIntValue("rowCount");
        JSONArray rows = sheetJson.getJSONArray("rows");
        // 处理缩行后数据表
        // 将删除位置之后的行上移
        for (int index = deleteRow; index < rowCount; index++) {
            // Going top down is safe for an upward shift: with deleteRow 8, deleteRows 2 and
            // rowCount 12, rows 8 to 11 move to 6 to 9, and keys 10 and 11 are then removed.
            int newRowIndex = index - deleteRows;
            int oldRowIndex = index;
            // row为对应dataTable数据行（报文中的key）
            dataTable.put(String.valueOf(newRowIndex), dataTable.getJSONObject(String.valueOf(oldRowIndex)));
            if (Objects.nonNull(rows) && oldRowIndex < rows.size() && Objects.nonNull(rows.getJSONObject(oldRowIndex))) {
                rows.set(newRowIndex, rows.getJSONObject(oldRowIndex));
            }
        }
        // 移除最后n行
        for (int index = 1; index <= deleteRows; index++) {
            // Entries are removed from the end backwards, so each removal index stays valid after
            // the previous removal.
            dataTable.remove(String.valueOf(rowCount - index));
            if (Objects.nonNull(rows) && rowCount - index < rows.size()
                && Objects.nonNull(rows.getJSONObject(rowCount - index))) {
                rows.remove(rowCount - index);
            }
        }
        // 保存行
        sheetJson.put("rows", rows);
        // 处理合并单元格
        JSONArray spans = sheetJson.getJSONArray("spans");
        if (Objects.nonNull(spans)) {
            Iterator<Object> iterator = spans.iterator();
            while (iterator.hasNext()) {
                JSONObject span = (JSONObject)iterator.next();
                int spanStart = span.getIntValue("row");
                int spanRowCount = span.getIntValue("rowCount");
                int spanEnd = spanStart + spanRowCount;
                // Spans are treated as half-open row ranges [row, row+rowCount) and compared with
                // the removed block [deleteStart, deleteEnd).
                int deleteStart = deleteRow - deleteRows;
                int deleteEnd = deleteRow;
                // Spans wholly below the block move up, and a span covering the whole block
                // shrinks by its size. A span inside it is dropped; one starting inside and ending
                // below restarts at deleteStart with its remainder, and one ending inside is cut
                // at deleteStart.
                if (spanStart >= deleteEnd) {
                    span.put("row", spanStart - deleteRows);
                } else if (spanEnd >= deleteStart) {
                    if (spanEnd >= deleteEnd && spanStart < deleteStart) {
                        // 删除前
                        span.put("rowCount", spanRowCount - deleteRows);
                    } else if (spanEnd <= deleteEnd && spanStart >= deleteStart) {
                        // 删除中
                        iterator.remove();
                    } else if (spanStart < deleteEnd && spanEnd >= deleteEnd) {
                        // 删除后
                        span.put("row", deleteStart);
                        span.put("rowCount", spanEnd - deleteEnd);
                    } else if (spanStart < deleteStart && spanEnd >= deleteStart) {
                        // 删除中后
                        span.put("rowCount", deleteStart - spanStart);
                    }
                }
            }
        }

        // 保存rowCount
        sheetJson.put("rowCount", sheetJson.getIntValue("rowCount") - deleteRows);
    }

    /**
     * 获取不参与汇总的单元格，主要是计算区和锁定区
     */
    private static List<String> getNoSumCell(RptInfoByFillTask rptInfoByFillTask) {
        // Collects "row:col" keys, matching those in cellSumDetail, for every cell of the
        // calculation areas and the lock areas. Lock areas are walked over inclusive bounds, and
        // duplicates do no harm because the caller only tests contains.
        List<String> unSumCell = new ArrayList<>(16);
        List<AreaSettingDto> calAreas = rptInfoByFillTask.getCalAreas();
        if (Objects.nonNull(calAreas)) {
            unSumCell = calAreas.stream().flatMap(obj -> new SpreadSelector(obj.getAreaPoint()).toCellList().stream())
                .map(cell -> cell.getRow() + ":" + cell.getCol()).collect(Collectors.toList());
        }
        List<AreaSettingDto> lockAreas = rptInfoByFillTask.getLockAreas();
        if (Objects.nonNull(lockAreas)) {
            for (AreaSettingDto lockArea : lockAreas) {
                SpreadSelector lockAreaSelector = new SpreadSelector(lockArea.getAreaPoint());
                for (int row = lockAreaSelector.getStartRow(); row <= lockAreaSelector.getEndRow(); row++) {
                    for (int col = lockAreaSelector.getStartCol(); col <= lockAreaSelector.getEndCol(); col++) {
                        unSumCell.add(row + ":" + col);
                    }
                }
            }
        }
        return unSumCell;
    }

    /**
     * 处理列表需要汇总的合计行
     */
    private static void handleListSumRow(SpreadSelector totalSummaryArea, int startFIdxAftSum, int endFIdxAftSum,
        int sumRIndexAftSum, JSONObject pendDataTable) {
        // For each column of the total area, writes into the total row a SUM formula covering that
        // column's data rows, startFIdxAftSum to endFIdxAftSum - 1, with positions from
        // ExcelUtils.xy2Pos taking the column first.
        for (int col = totalSummaryArea.getStartCol(); col <= totalSummaryArea.getEndCol(); col++) {
            String formula = ExcelFormulaEnum.SUM.getFormula();
            StringBuilder formulaBuilder = new StringBuilder(100);
            // The enum's formula text loses its last character so that the range and a closing
            // parenthesis can be appended after it.
            String preFormula = formula.substring(0, formula.length() - 1);
            formulaBuilder.append(preFormula);
            formulaBuilder.append(ExcelUtils.xy2Pos(col, startFIdxAftSum));
            formulaBuilder.append(":");
            formulaBuilder.append(ExcelUtils.xy2Pos(col, endFIdxAftSum - 1));
            formulaBuilder.append(")");
            // The total row and each column's cell object must already exist in pendDataTable;
            // only the formula key is set, and the cell's other fields are kept.
            pendDataTable.getJSONObject(String.valueOf(sumRIndexAftSum)).getJSONObject(String.valueOf(col))
                .put("formula", formulaBuilder.toString());
        }
    }

    /**
     * 修改验证范围
     */
    private static void handleValidations(JSONArray validations, int addRows) {
        // Shifts each validation down by addRows: every number in its ranges string is raised
        // through addNumToString, and each condition range's row is raised directly.
        for (Object validation : validations) {
            String rangesStr = ((JSONObject)validation).getString("ranges");
            ((JSONObject)validation).put("ranges", addNumToString(rangesStr, addRows));
            JSONArray cdRanges = ((JSONObject)validation).getJSONObject("condition").getJSONArray("ranges");
            for (Object cdRange : cdRanges) {
                ((JSONObject)cdRange).put("row", ((JSONObject)cdRange).getIntValue("row") + addRows);
            }
        }
    }

    /**
     * 处理合并单元格
     */
    private static void handleSpans(JSONArray pendSpans, JSONArray spans, int addRows, SpreadSelector fillArea) {
        // Only spans whose start row lies within fillArea's inclusive rows are moved; the rest are
        // ignored. The source sheet's span objects are updated in place and added to pendSpans.
        if (Objects.nonNull(spans)) {
            for (Object spanItem : spans) {
                JSONObject span = (JSONObject)spanItem;
                int spanRow = span.getIntValue("row");
                if (spanRow < fillArea.getStartRow() || spanRow > fillArea.getEndRow()) {
                    continue;
                }
                span.put("row", spanRow + addRows);
                // 校验一下，如果存在则先移除
                Iterator<Object> iterator = pendSpans.iterator();
                // A target span at the same row and column is removed first, so an existing span
                // there is replaced rather than duplicated; only the first match is removed.
                while (iterator.hasNext()) {
                    JSONObject pendSpan = (JSONObject)iterator.next();
                    if (pendSpan.getIntValue("row") == span.getIntValue("row")
                        && pendSpan.getIntValue("col") == span.getIntValue("col")) {
                        iterator.remove();
                        break;
                    }
                }
                pendSpans.add(span);
            }
        }
    }

    /**
     * 将字符串中的数字加上一个数
     */
    public static String addNumToString(String input, int num) {
        // Adds num to every run of digits wherever it appears, so "3:2:1:1" with num 5 becomes
        // "8:7:6:6". Other characters pass through unchanged, and a minus sign is not part of a
        // match.
        Pattern pattern = Pattern.compile("\\d+");
        Matcher matcher = pattern.matcher(input);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            int number = Integer.parseInt(matcher.group()) + num;
            // The replacement consists of digits and possibly a leading minus, so
            // appendReplacement's special handling of $ and backslash never comes into play.
            matcher.appendReplacement(result, String.valueOf(number));
        }
        // 把剩下的字符追加到 StringBuffer 中
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * 判断输入的内容是否为合法的double值
     */
    public static boolean isValidDouble(Object obj) {
        // String.valueOf(null) is "null", which does not parse, so null counts as invalid.
        try {
            double value = Double.parseDouble(String.valueOf(obj));
            // Double.parseDouble accepts "NaN" and "Infinity". NaN fails both comparisons and the
            // infinities fall outside the range, so only finite numbers pass.
            return value >= -Double.MAX_VALUE && value <= Double.MAX_VALUE;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 删除单元格的公式，并为其设置背景色
     */
    private static JSONObject deleteFormula(JSONObject copyFrom, RptAreaConf areaConf) {
        // Each entry of the row maps a column key to a cell object. A cell with a formula loses it
        // but keeps its stored value, and if it has a style object its backColor is set, so summed
        // rows show static values in the summary colour.
        JSONObject newCopyFrom = new JSONObject(copyFrom);
        // The colour falls back to the FILL area colour when no DYNAMIC_SUMMARY configuration was
        // found.
        String color = AreaSettingEnum.FILL.getColor();
        if (Objects.nonNull(areaConf)) {
            color = areaConf.getBakColor();
        }
        String finalColor = color;
        newCopyFrom.forEach((key, value) -> {
            if (value instanceof JSONObject) {
                JSONObject valueJson = (JSONObject)value;
                if (Objects.nonNull(valueJson.get("formula"))) {
                    valueJson.remove("formula");
                    Object styleObject = valueJson.get("style");
                    if (styleObject instanceof JSONObject) {
                        valueJson.getJSONObject("style").put("backColor", finalColor);
                    }
                }
            }
        });
        return newCopyFrom;
    }

    /**
     * 获取统计表的合计值可以被计算的范围
     *
     * @param recordJson 汇总报表记录
     * @param sheetName 表名
     * @param lockAreas 锁定区域
     * @return 不在锁定区域内的单元格坐标
     */
    public static List<String> getLinkedData(final String recordJson, final String sheetName,
        final List<AreaSettingDto> lockAreas) {
        // Returns the cell points of the named sheet's summed cells that lie outside every lock
        // area. Other sheets and records that are not SUM statistics contribute nothing, so an
        // unmatched sheetName gives an empty list.
        JSONObject recordObj = JSONObject.parseObject(recordJson);
        List<String> points = new ArrayList<>(16);
        List<String> inLockPoints = new ArrayList<>(16);
        recordObj.forEach((key, value) -> {
            // 如果不是当前的sheet，直接跳过
            if (!sheetName.equals(key)) {
                return;
            }
            // 只处理统计表的合计值
            if (!RptTypeEnum.STATISTICS.getType().equals(((JSONObject)value).getString("rpttype"))
                || !CollectTypeEnum.SUM.getType().equals(((JSONObject)value).getString("collecttype"))) {
                return;
            }
            // 1、获取填报的总的数据区域
            JSONObject sumDetail = ((JSONObject)value).getJSONObject("cellSumDetail");
            sumDetail.forEach((dkey, dvalue) -> {
                // A "row:col" key becomes the one-cell selector "row:col:1:1" for the lock-area
                // test, and the returned points keep this four-part form.
                String point = dkey + ":1:1";
                SpreadSelector spreadSelector = new SpreadSelector(point);
                points.add(point);
                for (AreaSettingDto lockArea : lockAreas) {
                    if (spreadSelector.checkIsInArea(lockArea.convert2Selector())) {
                        inLockPoints.add(point);
                    }
                }
            });
        });
        if (!inLockPoints.isEmpty() && !points.isEmpty()) {
            // removeAll drops every occurrence, so a point lying inside several lock areas, and
            // listed once for each, is removed completely.
            points.removeAll(inLockPoints);
        }
        return points;
    }

    /**
     * 获取各表汇总后的填报区域
     *
     * @param sumReport 汇总任务
     * @return 结果集<sheet,fillArea>
     */
    public static Map<String, String> getFillAreaBySum(final DynamicObject sumReport) {
        // Parses the recordjson_tag string, which has the shape of sumReport's recordJson, and
        // maps each sheet key to its record's fillArea. For SUM sheets this is the template area;
        // for detail sheets it is the expanded area built in handleDetailSum.
        Map<String, String> sheetMapArea = new HashMap<>(16);
        JSONObject recordObj = JSONObject.parseObject(sumReport.getString("recordjson_tag"));
        for (Map.Entry<String, Object> entry : recordObj.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            sheetMapArea.put(key, ((JSONObject)value).getString("fillArea"));
        }
        return sheetMapArea;
    }

}
