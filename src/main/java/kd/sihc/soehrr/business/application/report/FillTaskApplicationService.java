/*
 * Turns collection plans into fill reports and into template content for their fill tasks.
 * updateFillTask collects the plans' report classifications and loads their templates. For each
 * plan, analysisFillObj builds one report per fill object and fill-unit organization, plus each
 * organization's list of templates. updateFillTask then assigns new ids to the plan's fill tasks
 * and stores on each task a gzip-compressed spreadsheet JSON, merged from its organization's
 * templates by composeAllRptTemplate. It links the reports to their task and saves all reports in
 * one batch. mergeNameStylesToSrc copies named styles between merged templates, and
 * refreshParentName prefixes style names with a template number and rewrites the cell references
 * to them.
 */
package kd.sihc.soehrr.business.application.report;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 ** 填报任务应用服务
 *
 */
public class FillTaskApplicationService {

    /**
     * Helper for the soehrr_report entity: it creates the empty report objects in analysisFillObj
     * and saves them all at the end of updateFillTask.
     */
    private static final HRBaseServiceHelper REPORT_HELPER = new HRBaseServiceHelper("soehrr_report");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);
    /**
     * Reads a template's version entry, whose json_tag holds the compressed spreadsheet JSON, for
     * composeAllRptTemplate.
     */
    private static final RptTplService rptTplService = RptTplService.getInstance();


    /**
     * Sets id and trepcontent_tag on the given fill tasks in place and saves only the generated
     * reports, not the tasks. Each task is matched to its plan by its solution field and to its
     * organization by exeunit.
     */
    public static void updateFillTask(DynamicObject[] solutions, List<DynamicObject> fillTasks) {
        // 1、根据填报对象的填报单元，妥善处理分组与模板信息
        List<DynamicObject> allReports = Lists.newArrayListWithExpectedSize(10);
        // 获取所有的分类
        List<Long> reportClassifys = Lists.newArrayListWithExpectedSize(solutions.length);
        // One classification id per plan, read through the reportclassify reference; repeated ids
        // are kept and passed on to the template query.
        Arrays.asList(solutions).forEach(solution -> reportClassifys.add(solution.getLong("reportclassify.id")));

        // 获取分类下的模板
        DynamicObject[] rptTpls = RPTTPLQUERYSERVICE.queryRptTplByClasses(reportClassifys);
        // 模板id映射模板
        Map<Long, DynamicObject> repTplMap = Maps.newHashMapWithExpectedSize(rptTpls.length);
        Arrays.asList(rptTpls).forEach(rptTpl -> {
            repTplMap.put(rptTpl.getLong("id"), rptTpl);
        });

        // 遍历收集方案，解析收集方案的填报对象
        Arrays.asList(solutions).forEach(solution -> {
            DynamicObjectCollection fillObjs = solution.getDynamicObjectCollection("taskfillobjs");
            // 获取当前方案的填报任务
            List<DynamicObject> solutionFillTasks = fillTasks.stream().filter(ft -> ft.getLong("solution") == solution.getLong("id")).collect(Collectors.toList());

            // 以org为key，保存模板与report的映射关系，用于解析数据生成fillObj对应的report
            Map<String, Map<Long, List<DynamicObject>>> anaResult = analysisFillObj(solution, fillObjs, repTplMap);
            // ORGREPORT maps each fill-unit organization id to the reports built for it, and
            // ORGREPORTTEMPLATE maps it to the templates it must fill, both in fill-object order.
            Map<Long, List<DynamicObject>> reportMap = anaResult.get("ORGREPORT");
            Map<Long, List<DynamicObject>> reportTemplate = anaResult.get("ORGREPORTTEMPLATE");

            // One new id per fill task of this plan, used by position in the loop below, so
            // ids[index] belongs to solutionFillTasks.get(index).
            long[] ids = ORM.create().genLongIds("soehrr_filltask", solutionFillTasks.size());
            // 一个填报任务对应多个填报对象，所有获取一个rptid版本的对应关系
            Map<Long, Long> rptMapVersionId = fillObjs.stream().collect(Collectors.toMap(fo -> fo.getLong("rpttpl.id"), fo -> fo.getLong("repentryid")));

            // The template-to-version map built just above has no merge function, so toMap throws
            // IllegalStateException when two fill objects of the plan share a template id.
            for (int index = 0; index < solutionFillTasks.size(); index++) {
                DynamicObject fillTask = solutionFillTasks.get(index);
                // 回填id
                fillTask.set("id", ids[index]);
                // exeunit is the organization key produced by analysisFillObj, so a task's exeunit
                // must be one of the plan's fill units; otherwise reportMap.get returns null and
                // the forEach below throws a NullPointerException.
                Long orgId = fillTask.getLong("exeunit");
                // An organization with templates A and B gets one workbook JSON whose sheets are
                // the first sheets of A and B.
                String taskJson = composeAllRptTemplate(reportTemplate.get(orgId), rptMapVersionId);
                fillTask.set("trepcontent_tag", taskJson);
                List<DynamicObject> reports = reportMap.get(orgId);
                reports.forEach(report -> {
                    // The task id set just above is written into each report, so the batch save
                    // links every report to its task.
                    report.set("filltask", fillTask.getLong("id"));
                });
                allReports.addAll(reports);
            }
        });

        // Called once, with the reports of all plans together.
        REPORT_HELPER.save(allReports.toArray(new DynamicObject[0]));
    }


    /**
     * Walks every fill object and each of its fill units (organizations), building per
     * organization a list of templates and a list of new reports. For example, an organization
     * listed under three fill objects gets three templates and three reports, in fill-object
     * order.
     */
    private static Map<String, Map<Long, List<DynamicObject>>> analysisFillObj(DynamicObject solution, DynamicObjectCollection fillObjs, Map<Long, DynamicObject> tplMap) {
        Map<String, Map<Long, List<DynamicObject>>> result = Maps.newHashMapWithExpectedSize(2);
        Map<Long, List<DynamicObject>> orgRptTemplateMap = Maps.newHashMapWithExpectedSize(16);
        Map<Long, List<DynamicObject>> orgReportMap = Maps.newHashMapWithExpectedSize(16);
        long currentUserId = RequestContext.get().getCurrUserId();

        // 版本id列表
        List<Long> rptVersionEntryIds = fillObjs.stream().map(fo -> fo.getLong("repentryid")).collect(Collectors.toList());
        // 版本下局部填报区域
        DynamicObject[] rptAreas = RptTplAreaService.ins().loadByRptEntryIds(rptVersionEntryIds, Lists.newArrayList(AreaSettingEnum.FILL, AreaSettingEnum.DYNAMIC_SUMMARY));
        // 版本id映射版本下区域
        Map<Long, DynamicObject> entryIdMapArea = Arrays.stream(rptAreas).collect(Collectors.toMap(area -> area.getLong("repentryid"), area -> area, (k, v) -> v));

        // When several FILL or DYNAMIC_SUMMARY areas share one version entry, the area map keeps
        // the last one. It is looked up below to set each report's fillarea.
        fillObjs.forEach(fillobj -> {
            DynamicObjectCollection fillUnits = fillobj.getDynamicObjectCollection("fillunits");
            // 填报任务名称
            String reportName = fillobj.getDynamicObject("rpttpl").getString("name");
            // 对应分类
            DynamicObject reportClassify = fillobj.getDynamicObject("rpttpl").getDynamicObject("reportclassify");
            // 对应的版本id
            long rptVersionEntryId = fillobj.getLong("repentryid");


            fillUnits.forEach(fillUnit -> {
                Long orgId = fillUnit.getDynamicObject("fbasedataid").getLong("id");
                List<DynamicObject> rpts;
                // The organization's template list is created the first time its id is seen and
                // then reused.
                if (orgRptTemplateMap.containsKey(orgId)) {
                    rpts = orgRptTemplateMap.get(orgId);
                } else {
                    rpts = Lists.newArrayListWithExpectedSize(10);
                    orgRptTemplateMap.put(orgId, rpts);
                }
                // 读取对应的模板
                DynamicObject rptTpl = tplMap.get(fillobj.getLong("rpttpl.id"));
                rpts.add(rptTpl);

                // 准备的填报对象
                DynamicObject report = REPORT_HELPER.generateEmptyDynamicObject();
                Set<String> ignoreKeys = Sets.newHashSetWithExpectedSize(16);
                ignoreKeys.add("fillunits");

                // Copies the fill object's fields onto the new report except the fillunits
                // collection; the single organization of this unit is set as exeunit below
                // instead.
                HRDynamicObjectUtils.copy(fillobj, report, ignoreKeys, false);
                report.set("name", reportName);
                // 已生成填报任务
                report.set("status", "C");
                // 待填报
                report.set("reportstatus", "A");
                // 分发单位
                report.set("disunit", solution.getDynamicObject("disunit"));
                // 有效
                report.set("enable", "1");
                // 创建者
                report.set("creator", currentUserId);
                // 对应分类
                report.set("reportclassify", reportClassify);

                // 填报单位
                report.set("exeunit", fillUnit.getDynamicObject("fbasedataid"));
                // Organization and year come from the plan, and collecttask holds the plan id, so
                // every report of one plan shares these values.
                report.set("org", solution.getDynamicObject("org"));
                report.set("year", solution.getString("year"));
                report.set("collecttask", solution.getLong("id"));

                // repentryid ties the report to the template version chosen on the fill object,
                // and it is also the key for the fill-area lookup below.
                report.set("iscurrentversion", "1");
                report.set("repentryid", rptVersionEntryId);


                // rptArea is absent when the version has no fill or dynamic-summary area, and
                // fillarea is then left unset.
                DynamicObject rptArea = entryIdMapArea.get(rptVersionEntryId);
                // 存在设置数据填报区域
                if (!HRObjectUtils.isEmpty(rptArea)) {
                    report.set("fillarea", rptArea.getString("areapoint"));
                }


                List<DynamicObject> reportList;
                if (orgReportMap.containsKey(orgId)) {
                    reportList = orgReportMap.get(orgId);
                } else {
                    reportList = Lists.newArrayListWithExpectedSize(10);
                    orgReportMap.put(orgId, reportList);
                }
                reportList.add(report);
            });
        });
        // updateFillTask reads the two maps back under exactly these keys.
        result.put("ORGREPORT", orgReportMap);
        result.put("ORGREPORTTEMPLATE", orgRptTemplateMap);
        return result;
    }


    /**
     * <b>Description: 将orgRptTemplateMap 中的模板列表一次性拼装到一份模板上，
     * 每个模板的第一个工作表以模板上的number表示</b>
     *
     */
    private static String composeAllRptTemplate(List<DynamicObject> rptList, Map<Long, Long> rptMapVersionId) {
        // An organization with no templates gets an empty string as its task content.
        if (HRCollUtil.isEmpty(rptList)) {
            return "";
        }

        // 获取第一个模板
        DynamicObject firstRptTpl = rptList.get(0);
        // The first template's version entry supplies the base workbook; its json_tag is
        // gzip-compressed JSON and is unpacked before parsing.
        DynamicObject newVersionEntry = rptTplService.getEntryById(firstRptTpl, rptMapVersionId.get(firstRptTpl.getLong("id")));
        String firstTemplateJson = newVersionEntry.getString("json_tag");
        String firstUncompressJson = GzipTools.uncompressJson(firstTemplateJson);

        // 获取第一个模板中的工作表
        JSONObject srcSheetJson = JSONObject.parseObject(firstUncompressJson, Feature.OrderedField);
        // OrderedField keeps the sheets in declared order, so the first value of the sheets object
        // is the workbook's first sheet. Any further sheets of that template are dropped when
        // sheets is replaced.
        JSONObject srcFirstSheet = (JSONObject) srcSheetJson.getJSONObject("sheets").values().iterator().next();

        String result;
        // 当前只有一个模板
        if (rptList.size() == 1) {
            // 此时不包含样式，就不比合并了
            srcSheetJson.put("sheets", MapInitHelper.ofMap(firstRptTpl.getString("number"), srcFirstSheet));
            // With one template, the workbook keeps its own named styles and other top-level
            // settings; only its sheets are narrowed to the first one, keyed by the template
            // number.
            srcSheetJson.put("sheetCount", 1);
            result = GzipTools.compressJson(srcSheetJson.toJSONString());
        } else {
            // 多个模板时，第一个工作表默认选中
            srcFirstSheet.put("isSelected", true);
            // With templates [A, B, C], A's first sheet gets index 0 and is selected, B's gets 1
            // and C's gets 2, and activeSheetIndex 0 opens on A.
            srcFirstSheet.put("index", 0);
            srcSheetJson.put("sheets", MapInitHelper.ofMap(firstRptTpl.getString("number"), srcFirstSheet));

            // sheetCount is set to the number of templates in the list.
            srcSheetJson.put("sheetCount", rptList.size());
            srcSheetJson.put("activeSheetIndex", 0);
            for (int index = 1; index < rptList.size(); index++) {
                DynamicObject otherRptTpl = rptList.get(index);
                // 获取模板对应的版本
                Long rptVersionId = rptMapVersionId.get(otherRptTpl.getLong("id"));

                // A template with no version in rptMapVersionId contributes no sheet and no
                // styles.
                if (null != rptVersionId) {
                    DynamicObject entryById = rptTplService.getEntryById(otherRptTpl, rptVersionId);

                    // 获取其他模板，进行拼接到模板上
                    String tarCompressJson = entryById.getString("json_tag");
                    String tarUncompressJson = GzipTools.uncompressJson(tarCompressJson);

                    // 获取模板中的工作表
                    JSONObject spreadJsonObject = JSONObject.parseObject(tarUncompressJson, Feature.OrderedField);
                    JSONObject spreadSheets = (JSONObject) spreadJsonObject.get("sheets");
                    JSONObject tarFirstSheet = (JSONObject) spreadSheets.values().iterator().next();

                    // 合并样式
                    JSONArray tarNameStyles = spreadJsonObject.getJSONArray("namedStyles");
                    // This template's named styles are merged into the base workbook so that its
                    // sheet's cell styles can resolve by name.
                    mergeNameStylesToSrc(srcSheetJson, tarNameStyles);

                    // 防止只默认展示了第一个工作表
                    tarFirstSheet.put("isSelected", false);
                    tarFirstSheet.put("index", index);
                    JSONObject sheets = srcSheetJson.getJSONObject("sheets");
                    // Sheets are keyed by template number, so a later template with the same
                    // number replaces the earlier sheet under that key.
                    sheets.put(rptList.get(index).getString("number"), tarFirstSheet);
                }
            }
            result = GzipTools.compressJson(srcSheetJson.toJSONString());
        }
        return result;
    }


    /**
     * <b>Description:合并样式</b>
     */
    public static void mergeNameStylesToSrc(JSONObject srcSheetJson, JSONArray tarNameStyles) {
        // 目标为空，跳过
        if (HRCollUtil.isEmpty(tarNameStyles)) {
            return;
        }

        // A base workbook with no named styles takes the target array object itself, so later
        // merges append into that same array.
        JSONArray srcNameStyles = srcSheetJson.getJSONArray("namedStyles");
        if (HRCollUtil.isEmpty(srcNameStyles)) {
            srcSheetJson.put("namedStyles", tarNameStyles);
            return;
        }

        // 只需判断第一个样式是否存在即可
        JSONObject tarFirstNameStyle = tarNameStyles.getJSONObject(0);
        // Only the first target style's name decides the merge. With source [s1, s2] and target
        // [s2, s3], s2 is found and nothing is added; with target [s3, s2], both are appended and
        // s2 appears twice.
        if (Objects.isNull(tarFirstNameStyle)) {
            return;
        }

        String tarStyleName = tarFirstNameStyle.getString("name");
        // 存在顶层同名的样式
        Map<String, JSONObject> srcNameMapNode = srcNameStyles.stream().collect(Collectors.toMap(json -> ((JSONObject) json).getString("name"), json -> (JSONObject) json, (k, v) -> v));
        JSONObject jsonObject = srcNameMapNode.get(tarStyleName);
        // 存在同名的，直接过
        if (Objects.nonNull(jsonObject)) {
            return;
        }
        // 直接都到原始的
        srcNameStyles.addAll(tarNameStyles);
    }


    /**
     * <b>Description:重整parentName，对应到新增的层级属性</b>
     */
    public static Map<String, String> refreshParentName(String rptTplNumber, JSONArray tarNameStyles, JSONObject tarFirstSheet) {
        // 目标为空，跳过
        if (HRCollUtil.isEmpty(tarNameStyles)) {
            return Maps.newHashMapWithExpectedSize(16);
        }

        // memo maps each renamed style's old name to its new one; names already starting with the
        // template number are left unchanged and not recorded.
        Map<String, String> memo = Maps.newHashMapWithExpectedSize(16);
        for (Object tarNameStyle : tarNameStyles) {
            JSONObject tarStyle = (JSONObject) tarNameStyle;
            String styleName = tarStyle.getString("name");
            if (styleName.startsWith(rptTplNumber)) {
                continue;
            }
            // With template number T01, style s1 becomes T01s1 and memo records s1 to T01s1; a
            // style already named T01s1 is skipped.
            String newStyleName = rptTplNumber + styleName;
            tarStyle.put("name", newStyleName);
            memo.put(styleName, newStyleName);
        }

        // Only the first sheet's data.dataTable is rewritten, walked as rows, then columns, then
        // each cell's style.
        JSONObject data = tarFirstSheet.getJSONObject("data");
        JSONObject dataTable = data.getJSONObject("dataTable");

        // 第一层 行
        for (Map.Entry<String, Object> rowEntry : dataTable.entrySet()) {
            JSONObject rowJsonObject = (JSONObject) rowEntry.getValue();

            // 第二层 列
            rowJsonObject.entrySet().forEach(colEntry -> {
                JSONObject colJsonObject = (JSONObject) colEntry.getValue();

                // 第三层 样式(判断是否存在样式属性)
                if (colJsonObject.containsKey("style")) {
                    Object colStyle = colJsonObject.get("style");
                    // 存在样式属性
                    // 旧版样式处理方式
                    if (colStyle instanceof JSONObject && ((JSONObject) colStyle).containsKey("parentName")) {
                        JSONObject styleObj = (JSONObject) colStyle;
                        String parentName = styleObj.getString("parentName");
                        if (memo.containsKey(parentName)) {
                            styleObj.put("parentName", memo.get(parentName));
                        }
                    } else if (colStyle instanceof String) {
                        // 新版样式处理方式
                        String styleStr = (String) colStyle;
                        // A string style is itself a named-style reference and is replaced with
                        // the prefixed name.
                        if (memo.containsKey(styleStr)) {
                            colJsonObject.put("style", memo.get(styleStr));
                        }
                    }
                }
            });

        }

        // The returned memo lets callers map other references from old to new style names; an
        // empty target list returns an empty map without touching the sheet.
        return memo;
    }

}
