/*
 * Service for the "soehrr_filltask" entity, which is bound by the constructor, plus routines that
 * fill and persist spreadsheet caches for fill tasks. initCacheData clears the sheet manager, puts
 * the task's border-style records under their sheet names, and puts each registered QueryInitCache
 * handler's DTOs under their template numbers; it then writes the sheet cache to the view.
 * initCacheData4SumReport does the same for several tasks at once, without border styles.
 * queryRptCurJsonByTask joins a task's reports, templates and area settings into per-task report
 * info. Callers reach a lazily created shared instance through ins().
 */
package kd.sihc.soehrr.business.domain.collecttask;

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
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.filltask.BorderStyleRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.report.invoker.ReportCacheInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.common.entity.RptInfoByFillTask;
import kd.sihc.soehrr.common.entity.TaskRptFillArea;

import org.apache.commons.lang3.ArrayUtils;

public class FillTaskService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(FillTaskService.class);

    private final FillTaskCheckStyleService fillTaskCheckStyleService =
        ServiceFactory.getService(FillTaskCheckStyleService.class);

    private final ReportQueryService reportQueryService =
        ServiceFactory.getService(ReportQueryService.class);
    private final CollectTaskApplicationService collectTaskAppService =
        ServiceFactory.getService(CollectTaskApplicationService.class);

    private final RptTplService rptTplService = RptTplService.getInstance();

    /**
     * Registry of the handlers whose per-task DTOs are loaded into sheet caches, keyed by each
     * handler's entity name. The static block registers exactly two: the validator service and the
     * area service. HashMap iteration gives no fixed order between them.
     */
    private static final Map<String, QueryInitCache> QUERY_CACHE_HANDLERS = Maps.newHashMapWithExpectedSize(16);
    static {
        QUERY_CACHE_HANDLERS.put(RptTplValidatorService.getInstance().getEntityName(), RptTplValidatorService.getInstance());
        QUERY_CACHE_HANDLERS.put(RptTplAreaService.ins().getEntityName(), RptTplAreaService.ins());
    }

    public DynamicObject[] getFillTasks(List<Long> fillTaskIds) {
        // Loads whole objects; the overload below fetches only the listed properties.
        return loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).toArray());
    }

    public DynamicObject[] getFillTasks(List<Long> fillTaskIds, String prop) {
        return query(prop, new QFilter("id", "in", fillTaskIds).toArray());
    }

    public DynamicObject[] getRepulseRecord(Long fillTaskId) {
        // Repulse records live in their own entity, so a separate helper is used, and only ids are
        // returned.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_repulserecord");
        return serviceHelper.query("id", new QFilter("taskid", "=", fillTaskId).toArray());
    }


    public void initCacheData(SpreadModelParam spreadParam) {
        IFormView fillTaskView = spreadParam.getView();
        // The model's id is cast straight to a primitive long, so it must already hold a value; a
        // null would fail on unboxing.
        long taskFillId = (long)fillTaskView.getModel().getValue("id");
        LOG.info("FillTaskService.initCacheData taskFillId = {},fillTaskName = {}", taskFillId, fillTaskView.getModel().getValue("name"));
        // 勾稽公式校验风格
        DynamicObject[] borderStyles = fillTaskCheckStyleService.queryByFillTaskId(taskFillId);
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Cleared first so that entries from an earlier load of this or another task cannot remain
        // alongside the new ones.
        sheetManager.clearAllCache();
        for(DynamicObject borderStyle : borderStyles) {
            BorderStyleRecordDto styleRecordDto = new BorderStyleRecordDto();
            styleRecordDto.dyConvert2Dto(borderStyle);
            // Border styles are keyed by sheet name, while the handler DTOs below are keyed by
            // template number.
            CacheObjInvoker invokerByName = sheetManager.getInvokerByName(styleRecordDto.getSheetName());
            invokerByName.setCacheDto(styleRecordDto);
        }

        // 按模板编号写入各类缓存数据
        for(Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            List<? extends ReportCacheDto> rptTplCaches = queryInitCache.getRptTplCacheByFillTask(taskFillId);
            for(ReportCacheDto rptTplCache : rptTplCaches) {
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(rptTplCache.getRptTplNumber());
                invokerByName.setCacheDto(rptTplCache);
            }
        }

        // Runs only after every invoker is filled, so the view receives the complete cache.
        sheetManager.setSheetCache(fillTaskView);
    }

    public void initCacheData4SumReport(SpreadModelParam spreadParam, List<Long> fillTaskIds) {
        IFormView fillTaskView = spreadParam.getView();
        SheetManager sheetManager = spreadParam.getSheetManager();
        sheetManager.clearAllCache();

        // 按模板编号写入各类缓存数据
        for(Map.Entry<String, QueryInitCache> initCacheEntry : QUERY_CACHE_HANDLERS.entrySet()) {
            QueryInitCache queryInitCache = initCacheEntry.getValue();
            // Entries from all the tasks are merged per handler before any invoker is written, so
            // tasks sharing a template number all feed the same invoker.
            List<AreaSettingDto> rptTplCachesList = Lists.newArrayListWithCapacity(fillTaskIds.size());
            for (Long fillTaskId : fillTaskIds) {
                List<AreaSettingDto> rptTplCaches = (List<AreaSettingDto>) queryInitCache.getRptTplCacheByFillTask(fillTaskId);
                rptTplCachesList.addAll(rptTplCaches);
            }
            for(ReportCacheDto rptTplCache : rptTplCachesList) {
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(rptTplCache.getRptTplNumber());
                invokerByName.setCacheDto(rptTplCache);
            }
        }

        sheetManager.setSheetCache(fillTaskView);
    }

    /**
     * description: 保存依赖中心数据
     */
    public void saveDependencyData(SpreadModelParam spreadParam) {
        List<DataTableManager> dataTableManagers = spreadParam.getSheetManager().getDataTableManagers();
        for(DataTableManager dataTableManager : dataTableManagers) {
            // 先删再增
            dataTableManager.getInvoker().delete();
            dataTableManager.getInvoker().add();
        }
    }

    
    /**
     * description: 根据任务id获取json
     */
    public Map<Long, List<RptInfoByFillTask>> queryRptCurJsonByTask(List<Long> taskIds) {
        DynamicObject[] reports = reportQueryService.queryReportByFillTasks(taskIds);
        // 用到了报表模板, 报表模板区域设置信息
        Set<Long> rptTplIds = Sets.newHashSetWithExpectedSize(reports.length);
        Set<Long> rptTplEntryIds = Sets.newHashSetWithExpectedSize(reports.length);
        // 任务和报表模板的关联
        Map<Long, Set<Long>> taskMapRptTpl = Maps.newHashMapWithExpectedSize(reports.length);
        Map<Long, Long> entryMapRptId = Maps.newHashMapWithExpectedSize(reports.length);

        Map<Long, List<RptInfoByFillTask>> result = Maps.newHashMapWithExpectedSize(16);

        List<TaskRptFillArea> taskRptFillAreas = Lists.newArrayListWithExpectedSize(reports.length);

        for (DynamicObject report : reports) {
            long rptTplId = report.getDynamicObject("rpttpl").getLong("id");
            // 模板填充
            rptTplIds.add(rptTplId);
            // rptEntry 填充
            long rptEntryId = report.getLong("repentryid");
            // Keyed by template id, so if two reports use the same template with different
            // entries, the later report's entry wins. For example, with template 7 on entry 70 and
            // then on entry 71, every task using template 7 resolves to entry 71.
            entryMapRptId.put(rptTplId, rptEntryId);
            rptTplEntryIds.add(rptEntryId);
            // 当前任务下的所有模板
            long fillTaskId = report.getLong("filltask");
            // Groups template ids per task; the set drops a template repeated within one task.
            Set<Long> taskRptIds = taskMapRptTpl.get(fillTaskId);
            if (Objects.isNull(taskRptIds)) {
                taskRptIds = Sets.newHashSetWithExpectedSize(16);
                taskRptIds.add(rptTplId);
                taskMapRptTpl.put(fillTaskId, taskRptIds);
            } else {
                taskRptIds.add(rptTplId);
            }
            // 获取每个任务模板上的填报区域
            TaskRptFillArea taskRptFillArea = new TaskRptFillArea(fillTaskId, rptTplId, report.getString("fillarea"));
            taskRptFillAreas.add(taskRptFillArea);
        }

        // Loads all templates in one query; if ids repeat, the toMap merge keeps the later object.
        DynamicObject[] rptTpls = rptTplService.queryNowEntryEntityByIds(null, rptTplIds);
        Map<Long, DynamicObject> rptTplMaps = Arrays.stream(rptTpls).collect(Collectors.toMap(rpt -> rpt.getLong("id"), rpt -> rpt,
                (key, val) -> val));
        // Area settings of these five types are fetched for all entries in one call, then grouped
        // by entry id.
        List<AreaSettingDto> areaSettingDtos = RptTplAreaService.ins().loadByRptTplEntryIds(
                rptTplEntryIds, Lists.newArrayList(AreaSettingEnum.CAL, AreaSettingEnum.LOCK,
                        AreaSettingEnum.DYNAMIC_SUMMARY, AreaSettingEnum.FILL, AreaSettingEnum.TOTAL_SUMMARY));
        // 根据rptEntry分组
        Map<Long, List<AreaSettingDto>> rptEntryIdMapArea = areaSettingDtos.stream()
                .collect(Collectors.groupingBy(AreaSettingDto::getRepEntryId));

        for (Map.Entry<Long, Set<Long>> taskEntryRpt : taskMapRptTpl.entrySet()) {
            Long fillTaskId = taskEntryRpt.getKey();
            List<RptInfoByFillTask> rptInfoByFillTasks = Lists.newArrayListWithExpectedSize(10);
            // The list is registered before any template is processed, so a task whose templates
            // are all skipped still appears with an empty list.
            result.put(fillTaskId, rptInfoByFillTasks);
            Set<Long> rtIdsOfTask = taskEntryRpt.getValue();
            for(Long rptTplId : rtIdsOfTask) {
                DynamicObject rptTpl = rptTplMaps.get(rptTplId);
                long rptTplPkValue = (Long) rptTpl.getPkValue();
                Long rptEntryId = entryMapRptId.get(rptTplPkValue);
                List<AreaSettingDto> entryAreas = rptEntryIdMapArea.get(rptEntryId);
                // 填充缓存信息
                ReportCacheInvoker cacheInvoker = new ReportCacheInvoker();
                if (HRCollUtil.isNotEmpty(entryAreas)) {
                    cacheInvoker.setCacheDtoList(entryAreas);
                }

                List<AreaSettingDto> totalSummaries = RepCacheService.ins().getExistAreaByType(cacheInvoker, AreaSettingEnum.TOTAL_SUMMARY);
                AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(cacheInvoker);

                DynamicObject rptEntry = rptTplService.getEntryById(rptTpl,rptEntryId);
                // A template with no matching entry is skipped and contributes nothing to the
                // task's list.
                if(null == rptEntry) {
                    LOG.info("FillTaskService.queryRptCurJsonByTask rptTpl={} entry is null", rptTplPkValue);
                    continue;
                }
                RptInfoByFillTask rptTaskInfo = new RptInfoByFillTask();
                rptTaskInfo.setCollectType(rptTpl.getString("collecttype"));
                rptTaskInfo.setRptType(rptTpl.getString("rpttype"));
                rptTaskInfo.setSpreadJson(rptEntry.getString("json_tag"));
                // Only the first total-summary area is used; its direction is computed against
                // this template's invoker.
                if(HRCollUtil.isNotEmpty(totalSummaries)) {
                    AreaSettingDto totalSummary = totalSummaries.get(0);
                    int direct = RptTplAreaService.ins().totalSummaryDirect(cacheInvoker, totalSummary.convert2Selector());
                    rptTaskInfo.setDirect(direct);
                    rptTaskInfo.setTotalSummaryArea(totalSummary);
                }

                rptTaskInfo.setRptTplNumber(rptTpl.getString("number"));
                rptTaskInfo.setRptTplId(rptTplPkValue);
                rptTaskInfo.setFillTaskId(fillTaskId);
                List<AreaSettingDto> cals = RptTplAreaService.ins().getAreaByEntryAndType(cacheInvoker, rptTplPkValue, rptEntryId, AreaSettingEnum.CAL);
                List<AreaSettingDto> locks = RptTplAreaService.ins().getAreaByEntryAndType(cacheInvoker, rptTplPkValue, rptEntryId, AreaSettingEnum.LOCK);
                rptTaskInfo.setCalAreas(cals);
                rptTaskInfo.setLockAreas(locks);
                // Scans every collected fill area; if several reports match the same task and
                // template, the last match sets the value.
                taskRptFillAreas.stream().forEach(data->{
                    if(data.getFillTaskId() == fillTaskId && data.getRptTplId() ==rptTplPkValue){
                        rptTaskInfo.setFillArea(data.getFillArea());
                    }
                });
                // Left unset when the template has neither a fill nor a total area.
                if(Objects.nonNull(fillOrTotalArea)) {
                    rptTaskInfo.setRptTplFillArea(fillOrTotalArea.getAreaPoint());
                }
                rptInfoByFillTasks.add(rptTaskInfo);
            }

        }
        return result;
    }

    /**
     * description: 清空填报任务上关联的hatchsolution
     */
    public void deleteHatchsolution(List<Object> taskIds) {
        // Clears the link on every fill task linked to one of the given ids. Finding none is a no-op.
        for (DynamicObject fillTask : query("id,hatchsolution", new QFilter("hatchsolution", "in", taskIds).toArray())) {
            // Each task is updated with its own call, one after another.
            fillTask.set("hatchsolution",null);
            updateOne(fillTask);
        }
    }

    /**
     * description: 根据采集id获取填报任务
     */
    public DynamicObject getFillTaskByHatchSolution(Long collectId) {
        return queryOne(new QFilter("hatchsolution", "=",collectId));
    }

    public Object[] updateFillTask(DynamicObject[] objects) {
        // A null or empty array returns an empty result without calling update.
        if (ArrayUtils.isEmpty(objects)) {
            return ArrayUtils.EMPTY_OBJECT_ARRAY;
        }
        return update(objects);
    }

    /**
     * description: 校验管理员权限
     */
    @Deprecated
    public boolean checkPerm(DynamicObject fillTask) {
        // 填报任务下的任务组织
        DynamicObject org = fillTask.getDynamicObject("org");
        // 填报任务下的执行单位
        DynamicObject exeUnit = fillTask.getDynamicObject("exeunit");
        // 当前用户在执行单位上的管理组织
        AuthorizedOrgResult userAdminOrgs =
                collectTaskAppService.getUserAdminOrgs("soehrr_filltask", "exeunit");
        // 当前用户有权限的组织
        HasPermOrgResult userHasPermOrgs =
                PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        // Two independent checks follow: admin orgs against the execution unit, then permitted
        // orgs against the task org. All-org rights in either check return true at once, and a
        // failed membership returns false. When a result is empty its check is skipped, and if
        // both are empty the method returns true.
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(exeUnit.getLong("id"))) {
                return false;
            }
        }
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holder idiom: the instance is built on the first ins() call, and the JVM's class
     * initialisation guarantees it is built only once.
     */
    private static class Instance {
        private static final FillTaskService INSTANCE = new FillTaskService();
    }

    public static FillTaskService ins() {
        return FillTaskService.Instance.INSTANCE;
    }

    /**
     * Binds the inherited query and update methods to the fill-task entity.
     */
    public FillTaskService() {
        super("soehrr_filltask");
    }
}
