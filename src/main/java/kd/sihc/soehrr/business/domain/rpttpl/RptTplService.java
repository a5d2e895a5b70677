/*
 * Manages report templates stored as "soehrr_rpttpl" records. Their "entryentity" rows are
 * versions, flagged isnowedit for the draft being edited and isnewversion for the latest audited
 * version. newNowEditEntry promotes the editing row to latest and appends a fresh editing row that
 * copies its JSON. updRelationData wraps that step in a transaction, rewrites the cached DTOs held
 * by the sheet's CacheObjInvoker, and then re-initialises the report cache. The two
 * copyNewToEditVersion overloads clone cache DTOs onto the editing entry's id with id 0 and
 * operate ADD, so they are saved as new rows. The remaining methods query templates by number,
 * classification or id, or build the spreadsheet commands sent after a save.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.BorderHlStyleCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SaveSprJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.report.invoker.ReportCacheInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表配置 服务类:
 */
public class RptTplService extends HRBaseServiceHelper {

    private static final Log LOG = LogFactory.getLog(RptTplService.class);

    /**
     * Binds the helper to entity "soehrr_rpttpl", so every super query and update in this class
     * targets that entity.
     */
    public RptTplService() {
        super("soehrr_rpttpl");
    }

    /**
     * 新增当前编辑版本记录,并置入之前的json数据
     *
     * @param rptTpl 报表主数据
     */
    public void newNowEditEntry(DynamicObject rptTpl) {

        // 先设置是否当前编辑，再主动新增一条记录
        DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");

        // 已经审核了，旧的改为false,并更新日期
        // 1、先检查最新版本是否为空，分别处理
        // 2、当前编辑版本 与 最新版本不一致，则旧的最新版本取消最新标记
        DynamicObject nowEditEntry = getCurrentEntry(rptTpl);
        // The template must already have an isnowedit row, because nowEditEntry is read below
        // without a null check.
        DynamicObject newVersionEntry = getNewVersionEntry(rptTpl);

        // A different latest row loses its flag, so only the promoted row keeps isnewversion.
        // Example: rows A (latest) and B (editing) end as A plain, B latest and not editing, plus
        // a new editing row C.
        if (newVersionEntry != null && nowEditEntry.getLong("id") != newVersionEntry.getLong("id")) {
            // 当前编辑版本状态 与 最新版本状态不一致
            nowEditEntry.set("isnowedit", false);
            nowEditEntry.set("isnewversion", true);
            newVersionEntry.set("isnewversion", false);
            nowEditEntry.set("auditdatetime", new Date());
        } else {
            // 当前编辑版本状态 与 最新版本状态一致
            nowEditEntry.set("isnowedit", false);
            // Reached when there is no latest row yet, or when the editing row is itself the
            // latest; it is simply promoted.
            nowEditEntry.set("isnewversion", true);
            nowEditEntry.set("auditdatetime", new Date());
        }

        // 新增当前编辑版本
        DynamicObject newEntry = new DynamicObject(entryEntity.getDynamicObjectType());
        // The new draft copies both JSON tags from the row just promoted, so editing continues
        // from the audited content.
        newEntry.set("isnewversion", false);
        newEntry.set("isnowedit", true);
        newEntry.set("samplejson_tag", nowEditEntry.getString("samplejson_tag"));
        newEntry.set("json_tag", nowEditEntry.getString("json_tag"));
        entryEntity.add(newEntry);

        // Persists the flag changes and the appended row in a single update of the whole template.
        super.updateOne(rptTpl);

    }


    /**
     * 获取当前版本对象id
     * 
     * @param reportConf
     * @return
     */
    public long getCurrentEntryId(DynamicObject reportConf) {
        DynamicObject currentEntry = getCurrentEntry(reportConf);
        if (null == currentEntry) {
            // A null template or a template with no editing row both give 0.
            return 0L;
        }
        return currentEntry.getLong("id");
    }

    /**
     * 获取当前版本：
     *
     * @param reportConf
     * @return
     */
    public DynamicObject getCurrentEntry(DynamicObject reportConf) {
        if (null == reportConf) {
            return null;
        }
        DynamicObjectCollection entryEntity = reportConf.getDynamicObjectCollection("entryentity");
        // Returns the first row whose isnowedit is true; null if the template is null or no row is
        // flagged.
        for (DynamicObject entry : entryEntity) {
            boolean isCurrent = entry.getBoolean("isnowedit");
            if (isCurrent) {
                return entry;
            }
        }
        return null;
    }

    /**
     *  获取当前最新版本：
     */
    public DynamicObject getNewVersionEntry(DynamicObject reportConf) {
        if (null == reportConf) {
            return null;
        }
        DynamicObjectCollection entryEntity = reportConf.getDynamicObjectCollection("entryentity");
        // Same scan as getCurrentEntry, but on isnewversion.
        for (DynamicObject entry : entryEntity) {
            boolean isNewVersion = entry.getBoolean("isnewversion");
            if (isNewVersion) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 获取当前版本json
     *
     * @param reportConf
     * @return
     */
    public String getCurrentJson(DynamicObject reportConf) {
        DynamicObject currentEntry = getCurrentEntry(reportConf);
        if (null == currentEntry) {
            // An empty string, not null, is returned when no editing row exists, so callers can
            // store it directly.
            return "";
        }
        return currentEntry.getString("json_tag");
    }


    /**
     *  通过 rptEntryId 获取
     * @param rptTpl
     * @param rptEntryId
     * @return
     */
    public DynamicObject getEntryById(DynamicObject rptTpl, long rptEntryId) {
        if (null == rptTpl) {
            return null;
        }
        DynamicObjectCollection entryEntity = rptTpl.getDynamicObjectCollection("entryentity");
        // Linear match on the row id; null when no row has that id.
        for (DynamicObject entry : entryEntity) {
            if (entry.getLong("id") == rptEntryId) {
                return entry;
            }
        }
        return null;
    }


    /**
     * 更新修改的公式信息
     * 
     * @param spreadModelParam
     * @param reportConf
     */
    public void updRelationData(SpreadModelParam spreadModelParam, DynamicObject reportConf, String mark) {
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        // 更新缓存
        try (TXHandle tx = TX.required()) {
            try {
                CacheObjInvoker invoker = sheetManager.getInvoker();
                // Mark "1" creates a draft. The template is reloaded with only the version fields,
                // then promoted. newNowEditEntry must run before copyNewToEditVersion so that
                // getCurrentEntry returns the freshly appended row.
                if (HRStringUtils.equals(mark, "1")) { // 新增草稿
                    //重新取1次资源，防止被多次修改保存
                    reportConf = RptTplService.getInstance().queryNowEntryEntity("json_tag",
                            reportConf.getLong("id"));
                    newNowEditEntry(reportConf);
                    copyNewToEditVersion(reportConf,invoker);
                }
                // The invoker's DTOs are deleted and then re-added for the template inside the
                // transaction. Any Throwable marks the transaction for rollback and is rethrown as
                // a KDBizException carrying the SAVE_ERROR name.
                invoker.delete();
                invoker.add(reportConf);
            } catch (Throwable e) {
                tx.markRollback();
                LOG.error("RptTplService.updRelationData transaction error", e);
                throw new KDBizException(CusExceptionEnum.SAVE_ERROR.getName());
            }
        }
        // Runs after the transaction block closes, so the cache is re-initialised only when no
        // exception was thrown.
        RepCacheService.ins().customInitReportConfCache(spreadModelParam);
    }


    /**
     *  将新增版本的缓存信息 拷贝到当前编辑版本上
     *
     * @param rptTpl 报表配置主实体 id number等基础信息
     * @param invoker
     */
    public void copyNewToEditVersion(DynamicObject rptTpl, CacheObjInvoker invoker) {
        //复制新版本的变量定义到当前编辑版本
        DynamicObject editEntry = getCurrentEntry(rptTpl);
        // Every DTO in the invoker that is not marked DELETE is duplicated onto this entry id. The
        // copies are appended to the same list, so a list of 3 ends with 6.
        long entryId = editEntry.getLong("id");

        // The list is mutated in place, and DTOs already marked DELETE are not copied.
        List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
        List<ReportCacheDto> copyList = Lists.newArrayListWithExpectedSize(cacheDtoList.size());

        for( ReportCacheDto cacheDto : cacheDtoList){
            if (cacheDto.getOperate() == OperateEnum.DELETE) continue;
            // A stream clone is taken, so the original DTO keeps its own entry id, id and operate
            // value.
            ReportCacheDto editCacheDto = (ReportCacheDto) HRObjectUtils.cloneByStream(cacheDto);
            editCacheDto.setRepEntryId(entryId);
            editCacheDto.setOperate(OperateEnum.ADD);
            editCacheDto.setId(0L); //复制id为0,保存时新增
            copyList.add(editCacheDto);
        }
        // The copies are appended only after the loop, since adding while iterating the same list
        // would break the iteration.
        cacheDtoList.addAll(copyList);
    }


    /**
     * 对容错直接从新版本复制到当前编辑版本中
     *
     * @param rptTpls
     */
    public void copyNewToEditVersion(DynamicObject[] rptTpls) {

        // Every template needs both a latest row and an editing row, because both are dereferenced
        // without checks. DTOs are read by latest-row id, re-pointed to the editing row, grouped
        // per template and written through one new ReportCacheInvoker per template.
        List<Long> rptTplEntryIds = Lists.newArrayListWithExpectedSize(rptTpls.length);
        Map<Long, Long> rptTplIdMapEntryId = Maps.newLinkedHashMapWithExpectedSize(rptTpls.length);
        Map<Long, DynamicObject> rptTplIdMap = Maps.newLinkedHashMapWithExpectedSize(rptTpls.length);
        for (DynamicObject rptTpl : rptTpls) {
            //报表配置主实体id
            DynamicObject newVersionEntry = getNewVersionEntry(rptTpl);
            long entryId = newVersionEntry.getLong("id");
            rptTplEntryIds.add(entryId);

            DynamicObject currentEntry = getCurrentEntry(rptTpl);
            // Template id maps to its editing-row id; this is later matched against each DTO's
            // report id.
            rptTplIdMapEntryId.put(rptTpl.getLong("id"), currentEntry.getLong("id"));
            rptTplIdMap.put(rptTpl.getLong("id"), rptTpl);
        }
        List<ReportCacheDto> reportCacheDtos = RepCacheService.ins().queryRptTplConfByEntryIds(rptTplEntryIds);
        //报表配置id 与容错dto 映射，用于批量创建缓存器
        Map<Long, List<ReportCacheDto>> rptMapConfs = Maps.newHashMapWithExpectedSize(rptTpls.length);

        for (ReportCacheDto cacheDto : reportCacheDtos) {

            ReportCacheDto editCacheDto = (ReportCacheDto) HRObjectUtils.cloneByStream(cacheDto);
            long rptTplId = editCacheDto.getReportId();
            Long entryId = rptTplIdMapEntryId.get(rptTplId);
            editCacheDto.setRepEntryId(entryId);
            editCacheDto.setOperate(OperateEnum.ADD);
            editCacheDto.setId(0L); //复制id为0,保存时新增

            // Groups the clones by report id; for example, DTOs of reports 1, 1, 2 give {1:[a,b],
            // 2:[c]}.
            List<ReportCacheDto> cacheDtosOfRpt = rptMapConfs.get(rptTplId);
            if (Objects.isNull(cacheDtosOfRpt)) {
                //初始化下
                cacheDtosOfRpt = Lists.newArrayListWithExpectedSize(10);
                cacheDtosOfRpt.add(editCacheDto);
                rptMapConfs.put(rptTplId, cacheDtosOfRpt);
            } else {
                cacheDtosOfRpt.add(editCacheDto);
            }
        }

        //批量写入缓存
        for (Map.Entry<Long, List<ReportCacheDto>> entry : rptMapConfs.entrySet()) {
            Long rptTplId = entry.getKey();
            DynamicObject rptTpl = rptTplIdMap.get(rptTplId);
            // A report id that is not among the given templates is skipped.
            if (HRObjectUtils.isEmpty(rptTpl)) {
                continue;
            }
            CacheObjInvoker cacheObjInvoker = new ReportCacheInvoker(entry.getValue());
            cacheObjInvoker.add(rptTpl);
        }
    }



    /**
     * 按照报表分类 查找已启用的报表配置列表
     *
     * @param reportClassifyId
     * @return
     */
    public DynamicObject[] queryEnableByClassify(Long reportClassifyId) {
        // Filters on enabled status and on the given classification.
        QFilter enable = HrrQfilterUtils.enable();
        enable.and(HrrQfilterUtils.eqReportclassify(reportClassifyId));
        // Only templates with islocksample = "1" are listed, with number, name and rpttype.
        enable.and(new QFilter("islocksample", "=", "1"));
        return super.query("number,name,rpttype", enable.toArray());
    }

    /**
     * 通过报表编号获取模板
     *
     * @param tableNumber
     * @return
     */
    public DynamicObject loadEnableByNumber(String tableNumber) {
        // Wraps the single number in a list and returns the first match, or null when nothing
        // matches.
        DynamicObject[] rptTpls = loadEnableByNumbers(Lists.newArrayList(tableNumber));
        if (HRArrayUtils.isEmpty(rptTpls)) {
            return null;
        }
        return rptTpls[0];
    }


    /***
     * 通过报表编号获取报表模板
     *
     * @param tableNumbers
     * @return {@link DynamicObject} 报表模板
     */
    public DynamicObject[] loadEnableByNumbers(Collection<String> tableNumbers) {
        // Loads full objects, not a field projection, restricted to templates whose islocksample
        // is "1"; no enable filter is added here.
        QFilter qFilter = HrrQfilterUtils.inNumbers(tableNumbers);
        qFilter.and(new QFilter("islocksample", "=", "1"));
        return super.loadDynamicObjectArray(qFilter.toArray());
    }

    /**
     * 根据实体编码查询报表配置信息
     *
     * @param tableNumber
     * @return
     */
    public DynamicObject queryFieldByNumber(String tableNumber, boolean isAudit, String... fields) {
        QFilter numberFilter = new QFilter("number", "=", tableNumber);
        // When isAudit is false, only the number is matched; when true, the template must also be
        // enabled and published.
        if (isAudit) {
            // 添加审核状态过滤
            numberFilter.and(HrrQfilterUtils.enable());
            numberFilter.and(HrrQfilterUtils.isPublish());
        }
        return super.queryOne(String.join(",", fields), numberFilter.toArray());
    }

    /**
     * 根据报表编号查询报表配置信息
     *
     * @param tableNumbers 报表编号
     * @param fields 报表配置字段
     * @return
     */
    public DynamicObject[] queryFieldByNumbers(Collection<String> tableNumbers, String... fields) {
        QFilter numberFilter = HrrQfilterUtils.inNumbers(tableNumbers);
        // With no field names, the whole object is queried instead of a projection.
        if (HRArrayUtils.isNotEmpty(fields)) {
            return super.query(String.join(",", fields), numberFilter.toArray());
        }
        return super.query(numberFilter.toArray());
    }

    /**
     * 根据编码获取json对象
     * 
     * @param tableNumbers
     * @return
     */
    public Map<String, String> fetchSpreadJsonByNumbers(Set<String> tableNumbers) {
        // 获取要添加的模板
        DynamicObject[] rptTpls = loadEnableByNumbers(tableNumbers);
        // The linked map keeps the load order. Numbers without a matching locked template are
        // absent, and a template without an editing row maps to "".
        Map<String, String> addSpreadJsonMap = Maps.newLinkedHashMapWithExpectedSize(rptTpls.length);
        for (DynamicObject rptTpl : rptTpls) {
            String currentJson = getCurrentJson(rptTpl);
            addSpreadJsonMap.put(rptTpl.getString("number"), currentJson);
        }

        return addSpreadJsonMap;
    }


    /**
     * 删除指定容错信息
     * @param deleteList
     */
    public void deleteRptTplDtos(List<ReportCacheDto> deleteList) {
        // Wraps the given DTOs in a fresh invoker and deletes them.
        ReportCacheInvoker invoker = new ReportCacheInvoker(deleteList);
        invoker.delete();
    }

    /**
     * 批量标记要删除的容错信息
     * 
     * @param primaryKeyValues
     */
    public List<ReportCacheDto> setCacheDtosDeleteByIds(Object[] primaryKeyValues) {
        // Only marks the loaded templates' DTOs as DELETE and returns them; nothing is removed
        // here. The list can be handed to deleteRptTplDtos.
        DynamicObject[] rptTplList = this.loadDynamicObjectArray(primaryKeyValues);
        List<ReportCacheDto> dtoList = Lists.newArrayListWithExpectedSize(10);

        List<ReportCacheDto> reportCacheDtos = RepCacheService.ins().queryAllRptTplConfs(rptTplList);
        for (ReportCacheDto reportCacheDto : reportCacheDtos) {
            reportCacheDto.setOperate(OperateEnum.DELETE);
        }
        dtoList.addAll(reportCacheDtos);
        return dtoList;
    }



    /**
     * 获取保存后指令:清除高亮 + 保存
     *
     * @param sheetManager 表格组件管理器
     * @return
     */
    public List<SpreadCommand> afterSaveBillCommands(SheetManager sheetManager) {
        // Yields at most two commands. The clear-highlight command is added only when highlight
        // areas exist, and the save command always comes last.
        List<SpreadCommand> commands = Lists.newArrayListWithExpectedSize(2);
        // 高亮区
        List<List<Cell>> highlightAreas = sheetManager.getHighlightArea();
        if (HRCollUtil.isNotEmpty(highlightAreas)) {
            RptAreaConf clearAreaConf = sheetManager.areaConf(AreaSettingEnum.CLEAR);
            BorderHlStyleCommand styleCommand = new BorderHlStyleCommand(Pair.of(clearAreaConf, highlightAreas));
            commands.add(styleCommand);
        }
        // 保存
        SaveSprJsonCommand saveCommand = new SaveSprJsonCommand(CallBackEnum.SAVE_SPREAD_DATA.getM());
        commands.add(saveCommand);
        return commands;
    }

    /**
     * 查询报表模板及其版本分录字段
     * @param tagFieldKey
     * @param rptTplId
     * @return
     */
    public DynamicObject queryNowEntryEntity(String tagFieldKey, long rptTplId) {
        StringBuilder fields = new StringBuilder(100);
        // A null or empty tag field falls back to "json_tag".
        if(HRStringUtils.isEmpty(tagFieldKey)){
            tagFieldKey = "json_tag";
        }
        //字段固化,如果实体后期修改,需要同步此处
        fields.append(tagFieldKey).append(",");
        fields.append("isnewversion").append(",");
        fields.append("isnowedit").append(",");
        fields.append("auditdatetime").append(",");
        //行号,报表分类,填报方式,报表类型,样表json字符串
        fields.append("seq").append(",")
              .append("reportclassify").append(",")
              .append("collecttype").append(",")
              .append("rpttype").append(",")
              .append("samplejson_tag");

        // Loads the template by primary key with the listed header and entry fields only.
        return this.queryOne(fields.toString(), rptTplId);
    }

    /**
     * 批量查询报表模板
     * @param tagFieldKey
     * @param rptTplIds
     * @return
     */
    public DynamicObject[] queryNowEntryEntityByIds(String tagFieldKey, Collection<Long> rptTplIds) {
        StringBuilder fields = new StringBuilder(100);
        // Same field list as queryNowEntryEntity plus "number", applied to all the given ids at
        // once.
        if(HRStringUtils.isEmpty(tagFieldKey)){
            tagFieldKey = "json_tag";
        }
        //字段固化,如果实体后期修改,需要同步此处
        fields.append(tagFieldKey).append(",");
        fields.append("isnewversion").append(",");
        fields.append("isnowedit").append(",");
        fields.append("auditdatetime").append(",");
        //行号,报表分类,填报方式,报表类型,样表json字符串
        fields.append("seq").append(",").append("number").append(",")
            .append("reportclassify").append(",")
            .append("collecttype").append(",")
            .append("rpttype").append(",")
            .append("samplejson_tag");
        QFilter idFilter = new QFilter("id", "in", rptTplIds);
        return this.query(fields.toString(),idFilter.toArray());
    }

    /**
     * Holder idiom: the instance is created when getInstance is first called.
     */
    private static class Instance{
        private static final RptTplService INSTANCE = new RptTplService();
    }

    public static RptTplService getInstance(){
        return Instance.INSTANCE;
    }
}
