/*
 * Handles spreadsheet requests to insert or delete rows, choosing a handler by the request's
 * method name. Each handler finds the active sheet's fill or total area in the sheet cache and
 * checks that the selected rows lie inside it, showing a tip and stopping if not. It then resizes
 * the area, writes it back to the sheet cache, and only after that runs the spread command that
 * changes the rows. One shared instance is reached through ins().
 */
package kd.sihc.soehrr.business.domain.collecttask;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.sihc.soehrr.business.spread.command.DeleteRowCommand;
import kd.sdk.sihc.soehrr.business.spread.command.InsertRowCommand;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.report.CallBackFunction;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 行操作请求响应
 *
 **/
public class RowOperateAskExecutor {

    private static final Log LOG = LogFactory.getLog(RowOperateAskExecutor.class);

    /**
     * Private so that the only instance is the one held by the nested holder class.
     */
    private RowOperateAskExecutor() {

    }

    /**
     * Maps a request method name to its handler; it is filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>> EXECUTOR_SERVICE =
            Maps.newHashMapWithExpectedSize(16);

    /**
     * set map
     */
    static {
        // 增加行
        EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_ROW.getM(), RowOperateAskExecutor::insertRow);
        // 删除行
        EXECUTOR_SERVICE.put(AskExecuteEnum.DELETE_ROW.getM(), RowOperateAskExecutor::deleteRow);
    }

    /**
     * Deletes the selected rows when they all belong to the fill area and at least one area row
     * would remain.
     */
    @SuppressWarnings("rawtypes")
    private static void deleteRow(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // 获取选中行
        List<Integer> selectIndexList = (ArrayList) spreadCBackParam.getSpreadParam();

        // 获取sheet cache信息
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        String activeSheetName = FillTaskHelper.getActiveSheetName(spreadModelParam.getView());
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        // 获取填报区域信息
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
        if (Objects.isNull(fillOrTotalArea)) {
            return;
        }
        // 选区
        SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
        int startRow = spreadSelector.getStartRow();
        int endRow = spreadSelector.getEndRow();
        int spanRow = spreadSelector.getSpanRow();


        // 组装数据
        List<Integer> fillIndexList = Lists.newArrayListWithCapacity(spanRow);
        // Lists every row index in the area, for example startRow 5 and spanRow 3 give 5, 6 and 7.
        for (int i = startRow; i < startRow + spanRow; i++) {
            fillIndexList.add(i);
        }

        // Any selected row outside the area refuses the whole delete.
        if (!fillIndexList.containsAll(selectIndexList)) {
            spreadModelParam.getView().showTipNotification(ResManager.loadKDString("仅填报区允许删行。", "RowOperateAskExecutor_2", "sihc-soehrr-business"));
            return;
        }
        // Deleting is allowed only when the area has more than one row and not every area row is
        // selected; with spanRow 3 and one selected row the new span is 2 and endRow drops by 1.
        if (spanRow > 1 && selectIndexList.size() != spanRow) {
            // 删除行
            int newSpanRow = spanRow - selectIndexList.size();
            int newEndRow = endRow - selectIndexList.size();
            // 更新spanRow与endRow
            spreadSelector.setSpanRow(newSpanRow);
            spreadSelector.setEndRow(newEndRow);
            // Puts the shrunk position back on the area object so that the cache write below saves
            // it.
            fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());
            // 更新修改的区域到sheet
            sheetManager.setSheetCache(spreadModelParam.getView());
            // Row removal runs only after the new area size has been stored.
            DeleteRowCommand deleteRowCommand = new DeleteRowCommand(selectIndexList.toArray(new Integer[0]));
            deleteRowCommand.invokeMethod(spreadModelParam);
        } else {
            spreadModelParam.getView().showTipNotification(ResManager.loadKDString("最少保留一行填报区。", "RowOperateAskExecutor_0", "sihc-soehrr-business"));
        }
    }

    /**
     * Inserts rows next to the selection when the first selected row lies inside the fill area,
     * and widens the area by the inserted count.
     */
    private static void insertRow(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        // 获取sheet cache信息
        SheetManager sheetManager = spreadModelParam.getSheetManager();
        String activeSheetName = FillTaskHelper.getActiveSheetName(spreadModelParam.getView());
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        // 获取填报区域信息
        AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
        if (Objects.isNull(fillOrTotalArea)) {
            return;
        }

        SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
        int startRow = spreadSelector.getStartRow();
        int spanRow = spreadSelector.getSpanRow();
        int endRow = spreadSelector.getEndRow();

        Integer[] selectRows = spreadModelParam.getSelector().getSelectionsRows();
        // Only the first selected row is checked, and an empty selection array throws here.
        Integer row = selectRows[0];
        // The range check includes both ends, startRow and endRow.
        if (!(row >= startRow) || !(row <= endRow)) {
            spreadModelParam.getView().showTipNotification(ResManager.loadKDString("仅填报区允许增行。", "RowOperateAskExecutor_1", "sihc-soehrr-business"));
            return;
        }

        // 获取增加行
        @SuppressWarnings("unchecked")
        LinkedHashMap<String, Object> invokeParamsData = (LinkedHashMap<String, Object>) spreadCBackParam.getSpreadParam();
        // The count arrives as an untyped map value, so it is turned into a string and parsed; a
        // value that is not numeric throws NumberFormatException.
        int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));
        // 添加行
        int newSpanRow = spanRow + count;

        // Only the span is enlarged here; the new area position is taken from the selector.
        spreadSelector.setSpanRow(newSpanRow);
        fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());

        // 更新修改的区域到sheet
        sheetManager.setSheetCache(spreadModelParam.getView());

        // The command receives the count together with every selected row, not just the first.
        InsertRowCommand insertRowCommand = new InsertRowCommand(Pair.of(count, selectRows));
        insertRowCommand.invokeMethod(spreadModelParam);

    }

    /**
     * 执行请求
     *
     * @param spreadCBackParam 请求数据
     * @param plugin            调用插件
     * @param spreadModelParam  spread所需模型参数
     */
    public void invokeMethod(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        String methodName = spreadCBackParam.getMethodName();
        CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin> function = EXECUTOR_SERVICE.get(methodName);
        // Method names with no registered handler are ignored silently.
        if (Objects.isNull(function)) {
            return;
        }
        function.accept(spreadCBackParam, spreadModelParam, plugin);
    }

    private static class Instance {

        private static final RowOperateAskExecutor INSTANCE = new RowOperateAskExecutor();
    }

    /**
     * The holder class creates the instance the first time this is called.
     */
    public static RowOperateAskExecutor ins() {
        return RowOperateAskExecutor.Instance.INSTANCE;
    }
}
