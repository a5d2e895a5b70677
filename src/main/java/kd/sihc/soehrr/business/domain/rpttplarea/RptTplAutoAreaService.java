/*
 * Reads and maintains a report template's automatic number-fetch areas, stored under
 * soehrr_rpttplarea_auto, and each of the three queries here keeps only rows whose area type is
 * SYS_AUTO_NUM. When dimension settings change, updateAutoAreaData drops or marks DELETE the
 * affected areas in the sheet cache reached through the sheet manager's invoker. It then sends the
 * changed selections back to the spreadsheet as a SetAreaCommand. splitAreaByAuto cuts one area
 * into smaller rectangles wherever the ranks of its column indexes or row dimensions break, and
 * groupAreaRange finds those runs of ranks.
 */
package kd.sihc.soehrr.business.domain.rpttplarea;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.SetAreaCommand;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.autogetnum.Rank;
import kd.sdk.sihc.soehrr.common.report.autogetnum.RowDim;
import kd.sdk.sihc.soehrr.common.report.dto.AutoAreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.HrrQfilterUtils;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;

import org.apache.commons.lang3.tuple.Pair;

public class RptTplAutoAreaService extends HRBaseServiceHelper implements QueryInitCache {

    /**
     * The JVM creates INSTANCE once, when this holder class is first initialised on the first call
     * to ins().
     */
    private static class Instance {
        private static final RptTplAutoAreaService INSTANCE = new RptTplAutoAreaService();
    }

    public static RptTplAutoAreaService ins(){
        return Instance.INSTANCE;
    }

    /**
     * Binds the helper to the soehrr_rpttplarea_auto entity; the constructor is public, so callers
     * can create instances besides the shared one.
     */
    public RptTplAutoAreaService() {
        super("soehrr_rpttplarea_auto");
    }


    @Override
    public void refreshCopyNumber(List<ReportCacheDto> cacheDtoList, SpreadModelParam spreadModelParam, DynamicObject oldRptTpl, String newRptTplNumber) {

    }

    @Override
    public DynamicObject[] loadByRptEntryIds(List<Long> rptEntryIds) {
        // The area type is matched against the string form of the enum value, so only
        // automatic-number areas of the given report entries are loaded.
        QFilter entryFilter = new QFilter("repentryid", "in", rptEntryIds)
                .and(new QFilter("areatype", "=",String.valueOf(AreaSettingEnum.SYS_AUTO_NUM.getValue())));

        return loadDynamicObjectArray(entryFilter.toArray());
    }

    @Override
    public List<DynamicObject> queryByRepConfId(long reportConfId, long currentEntryId) {
        QFilter[] qFilters = HrrQfilterUtils.eqReportConf(reportConfId, currentEntryId);
        // The filters are copied into a new list because the list from Arrays.asList has a fixed
        // size and cannot take the added area-type filter.
        List<QFilter> filterList = Lists.newArrayList(Arrays.asList(qFilters));
        filterList.add(new QFilter("areatype", "=", String.valueOf(AreaSettingEnum.SYS_AUTO_NUM.getValue())));
        DynamicObject[] areas = loadDynamicObjectArray(filterList.toArray(new QFilter[0]));
        // The returned list is a fixed-size view over the loaded array, so callers cannot add or
        // remove elements.
        return Arrays.asList(areas);
    }

    @Override
    public String getCacheClass() {
        return AutoAreaSettingDto.class.getName();
    }

    @Override
    public DynamicObject[] queryByRptTplId(List<Long> rptTplId) {
        QFilter rptTplFilter = new QFilter("reportconfid", "in", rptTplId)
                .and(new QFilter("areatype", "=",String.valueOf(AreaSettingEnum.SYS_AUTO_NUM.getValue())));
        return super.loadDynamicObjectArray(new QFilter[]{rptTplFilter});
    }

    /**
     * 维度设置发生了变更，需要修改自动取数的明细数据
     * @param param             入参
     * @param autoGetNumAreas   入参的维度设置相关的所有自动取数数据
     * @param updateDtoMap      指定维度在表格中变化的Map映射
     */
    public void updateAutoAreaData(@NotNull SpreadModelParam param, List<AutoAreaSettingDto> autoGetNumAreas
            , Map<String, AutoAreaSettingDto> updateDtoMap) {

        //需要将自动取数的指定维度的存在更新的选区取消选中状态
        Collection<AutoAreaSettingDto> values = updateDtoMap.values();
        // The list is taken from all values of updateDtoMap, so the selectors sent at the end
        // include every changed area, not only those matched in autoGetNumAreas.
        List<AutoAreaSettingDto> updateAutoAreaList = values.stream().collect(Collectors.toList());
        //这里获取到了invoker，invoker相当于cacheProxy
        CacheObjInvoker invoker = param.getSheetManager().getInvoker();
        for (AutoAreaSettingDto autoGetNumArea : autoGetNumAreas) {
            String areaPoint = autoGetNumArea.getAreaPoint();
            if(updateDtoMap.containsKey(areaPoint)){
                AutoAreaSettingDto newDto = updateDtoMap.get(areaPoint);
                //修改数据，新增逻辑
                // An ADD area with an id is a stored one changed in the cache; like a QUERY one it is marked DELETE.
                if(autoGetNumArea.getOperate() == OperateEnum.ADD && autoGetNumArea.getId() == 0L){
                    // This branch handles an area that was never stored (id 0) and was only added
                    // in the cache: every cached auto area with the same point, the same entity id
                    // as the replacement and operate ADD is removed from the list outright.
                    List<ReportCacheDto> cacheDtoList = invoker.getCacheDtoList();
                    cacheDtoList.removeIf((dto -> {
                        if(dto instanceof AutoAreaSettingDto
                                && HRStringUtils.equals(areaPoint, (((AutoAreaSettingDto) dto).getAreaPoint()))
                                && dto.getEntityId().equals(newDto.getEntityId())
                                && dto.getOperate() == OperateEnum.ADD
                        ){
                            return true;
                        }
                        return false;
                    }));
                }else {
                    //查找得到单元格区域缓存的集合
                    List<AutoAreaSettingDto> cachedAreas = invoker.query("soehrr_rpttplarea_auto");
                    // Any other matched area is marked DELETE twice: in the first cached entry
                    // with the same point (break stops after one match) and in the passed dto
                    // itself.
                    for (AutoAreaSettingDto cachedArea : cachedAreas) {
                        if(HRStringUtils.equals(cachedArea.getAreaPoint(), areaPoint)){
                            cachedArea.setOperate(OperateEnum.DELETE);
                            break;
                        }
                    }
                    autoGetNumArea.setOperate(OperateEnum.DELETE);
                }
            }
        }
        /**
         * 关键方法,执行选区时间
         */
        Map<RptAreaConf, List<SpreadSelector>> commandParam = Maps.newHashMapWithExpectedSize(16);
        // Each changed area becomes a selector built from its area point string.
        List<SpreadSelector> selectorList = updateAutoAreaList.stream().map((dto) -> {
            return new SpreadSelector(dto.getAreaPoint());
        }).collect(Collectors.toList());
        // All selectors go under the single area configuration for automatic numbers, so the
        // command re-selects them with that area setting.
        commandParam.put(param.getSheetManager().areaConf(AreaSettingEnum.SYS_AUTO_NUM), selectorList);
        SetAreaCommand setAreaCommand = new SetAreaCommand(commandParam);
        // The command runs against the spreadsheet through the proxy for this spread key; an empty
        // updateDtoMap still sends an empty selector list.
        setAreaCommand.invokeMethod(param.getProxy(), param.getSpreadKey());
    }


    /**
     * 按行列模块的连续范围拆分自动取数区域
     * @param spreadSelector    原选区
     * @param autoNumArea       原自动取数区域
     * @return 拆分后的选区与自动取数区域的映射
     */
    public Map<SpreadSelector, AutoAreaSettingDto> splitAreaByAuto(SpreadSelector spreadSelector, AutoAreaSettingDto autoNumArea){
        List<ColIndex> colIndexList = autoNumArea.getColIndexList();
        List<RowDim> rowDims = autoNumArea.getRowDims();
        // Each run of consecutive ranks becomes one range, and the rank values are used directly
        // as sheet column and row numbers.
        List<Pair<Integer, Integer>> colRangeList = groupAreaRange(spreadSelector.getSpanCol(), colIndexList);
        List<Pair<Integer, Integer>> rowRangeList = groupAreaRange(spreadSelector.getSpanRow(), rowDims);

        Map<SpreadSelector, AutoAreaSettingDto> result = Maps.newHashMapWithExpectedSize(16);

        //遍历右侧的列模块节点，再遍历下方的行模块节点
        int initCol = spreadSelector.getStartCol();
        int initRow = spreadSelector.getStartRow();
        // Example: a selector starting at column 2 with column ranks 2, 3, null, 5 gives ranges
        // (2,3) and (5,5); for (5,5) the index runs from 3 to 3 and picks the fourth ColIndex.
        for (Pair<Integer, Integer> colPair : colRangeList) {
            Integer startCol = colPair.getLeft();
            Integer endCol = colPair.getRight();
            int spanCol = endCol - startCol + 1;
            //重新构建列字段集合
            List<ColIndex> splitColIndex = Lists.newArrayListWithExpectedSize(spanCol);
            // The list position is the column minus the selector's start column, so a rank must
            // equal the start column plus its position in the list.
            for(int index = startCol - initCol; index < startCol - initCol + spanCol; index++){
                splitColIndex.add(colIndexList.get(index));
            }

            for (Pair<Integer, Integer> rowPair : rowRangeList) {
                Integer startRow = rowPair.getLeft();
                Integer endRow = rowPair.getRight();
                int spanRow = endRow - startRow + 1;
                //重新构建行字段集合
                List<RowDim> splitRowDim = Lists.newArrayListWithExpectedSize(spanRow);
                // Row dimensions are picked the same way, offset by the selector's start row.
                for(int index = startRow - initRow; index < startRow - initRow + spanRow; index++){
                    splitRowDim.add(rowDims.get(index));
                }

                //构造新的选区
                SpreadSelector newSelector = new SpreadSelector(startRow, startCol, endRow, endCol);
                // Each piece gets its own copy made by cloneByStream; only its row dimensions,
                // column indexes and area point are replaced, and every other setting comes from
                // the source area.
                AutoAreaSettingDto splitAutoAreaDto = (AutoAreaSettingDto) HRObjectUtils.cloneByStream(autoNumArea);
                splitAutoAreaDto.setRowDims(splitRowDim);
                splitAutoAreaDto.setColIndexList(splitColIndex);
                splitAutoAreaDto.setAreaPoint(newSelector.getAreaPointStr());
                result.put(newSelector, splitAutoAreaDto);
            }
        }
        // If either list yields no ranges, the result is empty; as a HashMap it does not keep the
        // order of the pieces on the sheet.
        return result;
    }


    /**
     * 行模块和列模块的范围计算，将展开区域中相邻的节点分组
     * 同行，相邻
     * @param spanColOrRow      跨越的行列数
     * @return 各连续范围的起止位置
     */
    private List<Pair<Integer, Integer>> groupAreaRange(int spanColOrRow, List<? extends Rank> rankList) {
        List<Pair<Integer, Integer>> rangeList = Lists.newArrayListWithExpectedSize(10);
        // lastRank of -1 means no run is open; tempStart and tempEnd bound the open run, and add
        // records that the run still has to be stored.
        int lastRank = -1;
        int tempStart = 0;
        int tempEnd = 0;
        boolean add = false;
        for(int index=0; index < rankList.size(); index++ ){
            Rank rowOrCol = rankList.get(index);
            // A null entry closes and stores the open run and resets the state, so consecutive
            // nulls add nothing.
            if(rowOrCol==null){
                if(add){
                    rangeList.add(Pair.of(tempStart, tempEnd));
                    add = false;
                    tempStart = 0;
                    tempEnd = 0;
                    lastRank = -1;
                }
                continue;
            }else {
                // A rank one above the last extends the run; any other non-null rank matches
                // neither branch and is skipped without closing the run, so ranks 2, 3, 7, 4 give
                // the single range (2,4).
                int rank = rowOrCol.getRank();
                if (lastRank == -1) {
                    lastRank = rank;
                    tempStart = rank;
                    tempEnd = rank;
                    add = true;
                } else if (rank == lastRank + 1) {
                    lastRank = rank;
                    tempEnd = rank;
                    add = true;
                }
            }
        }
        // The run still open when the list ends is stored here.
        if(add){
            rangeList.add(Pair.of(tempStart, tempEnd));
        }
        return rangeList;
    }
}
