/*
 * Runs a fill task's validation rules against spreadsheet data and reports which rules failed and
 * which passed. The two checkTask entries load the rules, unzip and parse the task's stored
 * spreadsheet JSON into per-sheet data tables, and pass everything to checkByDto. checkCell
 * instead takes JSON that is already parsed and checks, for each given cell, only the rules whose
 * expression refers to that cell. checkByDto puts cell values into each rule's expression,
 * evaluates both sides of its comparator and compares them, building error maps with localized
 * messages or success maps listing the cells involved. A rule whose cells include an empty or
 * non-numeric value, or whose evaluation throws, counts as a pass.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.RepValidatorDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCheckStyleService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.check.ExpressionEvaluator;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

public class ReportVerApplicationService {

    /**
     * Used by checkCell to read border-style records; it is resolved once, when the class is
     * loaded.
     */
    private static FillTaskCheckStyleService fillTaskCheckStyleService = ServiceFactory.getService(FillTaskCheckStyleService.class);

    private static final Log LOG = LogFactory.getLog(ReportVerApplicationService.class);

    public static ReportVerResult checkTask(DynamicObject fillTask, SpreadModelParam spreadParam) {
        // 获取所有公式
        List<RepValidatorDto> allSheetsVerRules = spreadParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        // Collectors.toMap throws IllegalStateException if two rules share an id; the map is later
        // used to look up a failing rule's level and sheet names.
        Map<Long, RepValidatorDto> verRuleIdMapDto = allSheetsVerRules.stream().collect(Collectors.toMap(ver -> ver.getId(), ver -> ver));

        // 填报表处理
        String compressSpreadJson = fillTask.getString("trepcontent_tag");
        // The stored content is gzip-compressed JSON; Feature.OrderedField keeps the key order of
        // the parsed objects.
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        Map<String, JSONObject> datatableMap = SpreadJsonHelper.sheetNameMapDataTable(spreadJsonObject);
        // No border records are passed here, so a rule's comparison runs only when all its cells
        // hold numbers.
        return checkByDto(datatableMap, allSheetsVerRules, verRuleIdMapDto, Collections.emptyList());
    }

    /**
     * Same flow as the overload above, but the rules come from the template validator cache for
     * this task's id instead of from a sheet manager.
     */
    public static ReportVerResult checkTask(DynamicObject fillTask) {
        // 获取所有公式
        List<RepValidatorDto> allSheetsVerRules = (List<RepValidatorDto>) RptTplValidatorService.getInstance()
                .getRptTplCacheByFillTask(fillTask.getLong("id"));
        // The same duplicate-id rule applies: a repeated rule id makes toMap throw.
        Map<Long, RepValidatorDto> verRuleIdMapDto = allSheetsVerRules.stream().collect(Collectors.toMap(ReportCacheDto::getId, ver -> ver));

        // 填报表处理
        String compressSpreadJson = fillTask.getString("trepcontent_tag");
        String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
        JSONObject spreadJsonObject = JSON.parseObject(uncompressJson, Feature.OrderedField);
        Map<String, JSONObject> datatableMap = SpreadJsonHelper.sheetNameMapDataTable(spreadJsonObject);
        return checkByDto(datatableMap, allSheetsVerRules, verRuleIdMapDto, Collections.emptyList());
    }

    /**
     * Returns one result per param, in the same order; spreadJsonObject must already be
     * uncompressed, and its sheet map is built once and shared by all params.
     */
    public static List<ReportVerResult> checkCell(List<ReportVerParam> params, SpreadModelParam spreadParam, JSONObject spreadJsonObject) {
        List<ReportVerResult> results = Lists.newArrayListWithExpectedSize(10);

        // 获取所有公式
        List<RepValidatorDto> allSheetsVerRules = spreadParam.getSheetManager().getAllSheetRuleByEntity("soehrr_rpttplverrule");
        Map<Long, RepValidatorDto> verRuleIdMapDto = allSheetsVerRules.stream().collect(Collectors.toMap(ver -> ver.getId(), ver -> ver));

        // 填报表处理
        Map<String, JSONObject> datatableMap = SpreadJsonHelper.sheetNameMapDataTable(spreadJsonObject);

        for (ReportVerParam param : params) {
            ReportVerResult result = new ReportVerResult();
            // Builds the reference form used inside expressions, e.g. sheet S1, row 3, col 4 gives
            // "S1!3:4", and keeps only the rules whose expression matches it.
            StringBuilder builder = new StringBuilder(param.getSheetName());
            builder.append("!").append(param.getRow()).append(":").append(param.getCol());
            List<RepValidatorDto> needRules = Lists.newArrayListWithExpectedSize(10);
            for (RepValidatorDto verRuleDto : allSheetsVerRules) {
                if (ExpressionEvaluator.matchOfExpression(verRuleDto.getExpression(), builder.toString())) {
                    needRules.add(verRuleDto);
                }
            }
            // A cell with no matching rule still yields a result that carries only its input
            // param, so the output stays aligned with params.
            if (needRules.isEmpty()) {
                result.setInputParam(param);
                results.add(result);
                continue;
            }

            // Border records are fetched again for every param that has matching rules.
            List<BorderStyleRecordDto> borderStyleRecords = fillTaskCheckStyleService.getAllBorderRecordInManager(spreadParam);
            ReportVerResult check = checkByDto(datatableMap, needRules, verRuleIdMapDto, borderStyleRecords);
            check.setInputParam(param);
            results.add(check);
        }
        return results;
    }

    /**
     * Evaluates each rule on its own; the one result returned collects failed rules as string maps
     * and passed rules as maps of related cells.
     */
    private static ReportVerResult checkByDto(Map<String, JSONObject> datatableMap, List<RepValidatorDto> needRules, Map<Long,
            RepValidatorDto> verRuleIdMapDto, List<BorderStyleRecordDto> borderStyleRecords) {
        ReportVerResult result = new ReportVerResult();
        List<Map<String, String>> errorList = Lists.newArrayListWithExpectedSize(10);
        List<Map<String, Object>> successList = Lists.newArrayListWithExpectedSize(10);

        needRules.forEach(needRule -> {
            boolean evalResult = true;
            String comparator = needRule.getComparator();
            // Spaces are removed so cell references and the comparator match exactly when the
            // expression is split and replaced.
            String expression = needRule.getExpression().replace(" ", "");

            try {
                // 获取校验规则涉及的单元格边框配置信息
                List<BorderStyleRecordDto> cellBorderStyles = borderStyleRecords.stream().filter(
                                record -> record.getOperate() != OperateEnum.DELETE && record.getRptVerRuleId() == needRule.getId())
                        .collect(Collectors.toList());
                // Each item is a cell reference such as "S1!3:4"; exactNum maps it to the raw
                // value stored in that cell.
                List<String> verUnits = ExpressionSplitor.splitItem(expression);
                Map<String, Object> values = exactNum(datatableMap, verUnits);
                boolean needVer = true;
                String afterReplaceExpression = expression;
                // Iteration follows HashMap order, and the loop stops at the first empty or
                // non-numeric value.
                for (Map.Entry<String, Object> entry : values.entrySet()) {
                    String item = entry.getKey();
                    Object cellValue = values.get(item);
                    if (!HRObjectUtils.isEmpty(cellValue) && cellValue instanceof Number) {
                        String cellValStr = cellValue.toString();
                        double cellDouble = Double.parseDouble(cellValStr);
                        // A negative value is wrapped as zero minus its magnitude, so -5 becomes
                        // "(0-5)" and an expression such as A-B does not turn into "3--5".
                        if (cellDouble < 0) {
                            cellValStr = "(0" + cellValStr + ")";
                        }
                        afterReplaceExpression = ExpressionEvaluator.replaceAllForExpression(afterReplaceExpression, item, cellValStr);
                        continue;
                    }
                    // Any empty or non-numeric cell turns off the comparison; when border records
                    // exist, that item is blanked before the split below.
                    needVer = false;
                    if (HRCollUtil.isNotEmpty(cellBorderStyles)) {
                        // 非数字填报，默认通过
                        afterReplaceExpression = ExpressionEvaluator.replaceAllForExpression(afterReplaceExpression, item, "");
                    }
                    break;
                }

                // Entering this block with needVer false still ends in a pass; the comparison
                // itself runs only when every cell was numeric.
                if (HRCollUtil.isNotEmpty(cellBorderStyles) || needVer) {
                    // String.split treats the comparator as a regular expression; "S1!3:4>=S2!5:6"
                    // splits into its two sides, while text without the comparator gives one part,
                    // which counts as a pass.
                    String[] verLeftAndRight = afterReplaceExpression.split(comparator);
                    if (verLeftAndRight.length == 1 || !needVer) {
                        evalResult = true;
                    } else {
                        double value = ExpressionEvaluator.executeExpression(verLeftAndRight[1]);
                        double leftValue = ExpressionEvaluator.executeExpression(verLeftAndRight[0]);
                        // Both sides are evaluated to doubles before comparing; e.g. a left side
                        // of 12.0 and a right side of 10.0 with ">" give true.
                        evalResult = eval(comparator, String.valueOf(leftValue), value);
                    }
                }
            } catch (Exception ex) {
                // Any failure while parsing or evaluating, including a sheet name missing from
                // datatableMap, is logged and the rule counts as passed.
                LOG.info("ReportVerApplicationService.checkByDto executeExpression has error", ex);
                evalResult = true;
            }
            RepValidatorDto repValidatorDto = verRuleIdMapDto.get(needRule.getId());
            if (!evalResult) {
                // The error text is built from the original expression with its references, not
                // from the version with values substituted.
                String[] leftAndRight = expression.split(comparator);
                //校验失败
                Map<String, String> map = Maps.newHashMapWithExpectedSize(6);
                map.put(ReportVerResult.ERROR_LEVEL, repValidatorDto.getChecklevel());

                // The cell field is the text after the first "!" of the left side, so "S1!3:4"
                // gives "3:4".
                String[] cells = leftAndRight[0].split("!");
                String cellStrPoint = cells[1];
                map.put(ReportVerResult.ERROR_SHEET, repValidatorDto.getRptTplName());
                map.put(ReportVerResult.ERROR_SHEET_NUMBER, repValidatorDto.getRptTplNumber());
                map.put(ReportVerResult.ERROR_CELL, cellStrPoint);
                map.put("rptverruleid", String.valueOf(needRule.getId()));
                // needCheck starts at the comparator, e.g. ">=S2!5:6", so the message shows only
                // the comparator and the right side.
                String needCheck = expression.substring(expression.indexOf(comparator));
                for (String unit : ExpressionSplitor.splitItem(needCheck)) {
                    String[] sheetAndCell = unit.split("!");
                    // Each reference is rewritten as the sheet's display name followed by a
                    // spreadsheet position; note that xy2Pos receives the column first and the row
                    // second.
                    StringBuilder builder = new StringBuilder((String) repValidatorDto.getNumberMapNames().get(sheetAndCell[0]));
                    String[] rowAndCol = sheetAndCell[1].split(":");
                    String pos = ExcelUtils.xy2Pos(Integer.parseInt(rowAndCol[1]), Integer.parseInt(rowAndCol[0]));
                    builder.append(pos);
                    needCheck = ExpressionEvaluator.replaceAllForExpression(needCheck, unit, builder.toString());
                }

                setErrorMap(needCheck, comparator, map);
                errorList.add(map);
            } else {
                Map<String, Object> successMap = Maps.newHashMapWithExpectedSize(6);
                setSuccessMap(expression, needRule.getId(), successMap);
                successList.add(successMap);
            }
        });

        result.setErrors(errorList);
        result.setSuccess(successList);
        return result;
    }

    /**
     * Uses Double.compareTo, so 0.0 and -0.0 count as different and NaN equals NaN; an empty left
     * side or an unknown comparator counts as a pass.
     */
    private static boolean eval(String comparator, String left, Double right) {
        if ("".equals(left)) {
            return true;
        }
        switch (comparator) {
            case "=":
                return Double.valueOf(left).compareTo(right) == 0;
            case "<>":
                return Double.valueOf(left).compareTo(right) != 0;
            case ">":
                return Double.valueOf(left).compareTo(right) > 0;
            case ">=":
                return Double.valueOf(left).compareTo(right) >= 0;
            case "<":
                return Double.valueOf(left).compareTo(right) < 0;
            case "<=":
                return Double.valueOf(left).compareTo(right) <= 0;
            default:
                return true;
        }
    }

    /**
     * Groups the referenced cells by sheet key: "S1!3:4+S1!5:6" gives relationpoints {S1=[3:4,
     * 5:6]}, and repeated references are kept.
     */
    public static void setSuccessMap(String expression, Long ruleId, Map<String, Object> successMap) {
        successMap.put("rptverruleid", ruleId);
        Map<String, List<String>> relationPoints = Maps.newHashMapWithExpectedSize(6);
        List<String> sheetAndPoints = ExpressionSplitor.splitItem(expression);
        for (String sheetAndPoint : sheetAndPoints) {
            String[] arr = sheetAndPoint.split("!");
            String sheetKey = arr[0].trim();
            String cellValue = arr[1].trim();
            if (relationPoints.containsKey(sheetKey)) {
                relationPoints.get(sheetKey).add(cellValue);
            } else {
                List<String> valueList = Lists.newArrayListWithExpectedSize(10);
                valueList.add(cellValue);
                relationPoints.put(sheetKey, valueList);
            }
        }

        successMap.put("relationpoints", relationPoints);
    }

    /**
     * Replaces every occurrence of the comparator in the text with its localized word; for any
     * other comparator no message is set.
     */
    private static void setErrorMap(String bcheck, String comparator, Map<String, String> map) {
        switch (comparator) {
            case "=":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim()
                        .replace(comparator, ResManager.loadKDString("等于", "COMPARATOR_0", "sihc-soehrr-business", new Object[0])));
                break;
            case "<>":
                map.put(ReportVerResult.ERROR_MSG,
                        bcheck.trim()
                                .replace(comparator,
                                        ResManager.loadKDString("不等于", "COMPARATOR_1", "sihc-soehrr-business", new Object[0])));
                break;
            case ">":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim()
                        .replace(comparator, ResManager.loadKDString("大于", "COMPARATOR_2", "sihc-soehrr-business", new Object[0])));
                break;
            case ">=":
                map.put(ReportVerResult.ERROR_MSG,
                        bcheck.trim()
                                .replace(comparator,
                                        ResManager.loadKDString("大于或等于", "COMPARATOR_3", "sihc-soehrr-business", new Object[0])));
                break;
            case "<":
                map.put(ReportVerResult.ERROR_MSG, bcheck.trim()
                        .replace(comparator, ResManager.loadKDString("小于", "COMPARATOR_4", "sihc-soehrr-business", new Object[0])));
                break;
            case "<=":
                map.put(ReportVerResult.ERROR_MSG,
                        bcheck.trim()
                                .replace(comparator, ResManager.loadKDString("小于或等于", "COMPARATOR_5", "sihc-soehrr-business", new Object[0])));
                break;
            default:
                break;
        }
    }


    /**
     * A reference that appears twice in items ends up as one key; a sheet missing from
     * datatableMap makes getCellValue throw.
     */
    private static Map<String, Object> exactNum(Map<String, JSONObject> datatableMap, List<String> items) {
        Map<String, Object> result = new HashMap<>();
        items.forEach(item -> {
            String[] sheetAndCell = item.split("!");
            JSONObject datatable = datatableMap.get(sheetAndCell[0]);
            String[] rowAndCol = sheetAndCell[1].split(":");
            int row = Integer.parseInt(rowAndCol[0]);
            int col = Integer.parseInt(rowAndCol[1]);
            result.put(item, getCellValue(datatable, row, col));
        });
        return result;
    }

    /**
     * The data table is keyed by row number and then by column number, both as strings; a missing
     * row or column gives null, which checkByDto treats as non-numeric.
     */
    private static Object getCellValue(JSONObject dataTable, int rowNum, int colNum) {
        JSONObject row = dataTable.getJSONObject(String.valueOf(rowNum));
        if (row == null) {
            return null;
        }
        JSONObject col = row.getJSONObject(String.valueOf(colNum));
        if (col == null) {
            return null;
        }
        return col.get("value");
    }
}
