/*
 * Dispatches spreadsheet toolbar callbacks by method name to static handlers registered once at
 * class load: insert or delete rows and columns, and Excel upload. Each row and column handler
 * first updates the template's variable structure through RptTplVarService using the selected
 * indexes, then sends the matching command to the spreadsheet, so variable positions move together
 * with the grid. The upload handler rebuilds the SheetManager from the uploaded compressed JSON
 * and removes every sheet after the first. Unknown method names are ignored, and one instance is
 * shared through ins().
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.DeleteColCommand;
import kd.sdk.sihc.soehrr.business.spread.command.DeleteRowCommand;
import kd.sdk.sihc.soehrr.business.spread.command.InsertColCommand;
import kd.sdk.sihc.soehrr.business.spread.command.InsertRowCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetSheetNameCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadJsonHelper;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.report.CallBackFunction;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 报表表格工具栏 请求回调执行器
 *
 */
public final class RptTplToolBarAskExecutor {

        private static final Log LOG = LogFactory.getLog(RptTplToolBarAskExecutor.class);

        private static final RptTplVarService rptTplVarService =RptTplVarService.getInstance();

        private RptTplToolBarAskExecutor(){
        }

        /**
         * Keys are AskExecuteEnum method strings. The map is filled in the static block and only
         * read afterwards.
         */
        private static final Map<String, CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin>> EXECUTOR_SERVICE = Maps.newHashMapWithExpectedSize(16);

        static {

            // 插入行
            EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_ROW.getM(), RptTplToolBarAskExecutor::insertRow);
            // 插入列
            EXECUTOR_SERVICE.put(AskExecuteEnum.INSERT_COL.getM(), RptTplToolBarAskExecutor::insertCol);
            // 删除行
            EXECUTOR_SERVICE.put(AskExecuteEnum.DELETE_ROW.getM(), RptTplToolBarAskExecutor::deleteRow);
            // 删除列
            EXECUTOR_SERVICE.put(AskExecuteEnum.DELETE_COL.getM(), RptTplToolBarAskExecutor::deleteCol);

            // 导入excel
            EXECUTOR_SERVICE.put(AskExecuteEnum.UPLOAD_FILE.getM(), RptTplToolBarAskExecutor::uploadFile);
        }

        /**
         *  导入excel
         * @param spreadCBackParam 表格回调参数
         * @param spreadModelParam
         */
        private static void uploadFile(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam, IFormPlugin plugin) {
            // The order matters: the old SheetManager is dropped, the sheet is renamed to the
            // template number, and then a new manager is built from the uploaded JSON.
            IFormView view = spreadModelParam.getView();

            // SheetManager先移除, 之后重新生成
            spreadModelParam.getSheetManager().removeSheetManager(view);
            String rptTplNumber = (String) spreadModelParam.getView().getModel().getValue("number");
            LOG.info("RptTplToolBarAskExecutor.uploadFile rptTplNumber = {}",rptTplNumber);
            new SetSheetNameCommand(new String[]{rptTplNumber}).invokeMethod(spreadModelParam); //以编码为sheetName

            //生成新的SheetManager
            String compressSpreadJson = (String) spreadCBackParam.getSpreadParam();
            //导入Sheet数据是压缩的,要解压
            String uncompressJson = GzipTools.uncompressJson(compressSpreadJson);
            // OrderedField keeps keys in source order, so getOrderSheetNames lists sheets as they
            // appear in the file and index 0 is the sheet kept.
            JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson,Feature.OrderedField); //必须加,按解析时语句顺序排序
            SpreadCommandHelper.genSheetManagerByView(view,spreadJsonObject);

            //再移除，只保留第一个sheet
            List<String> orderSheetNames = SpreadJsonHelper.getOrderSheetNames(spreadJsonObject);
            // For example, three sheets lead to deleting indexes [1, 2]; one sheet, or none, leads
            // to no deletion.
            if(HRCollUtil.isNotEmpty(orderSheetNames) && orderSheetNames.size() > 1){
                List<Integer> sheetIndexes = Lists.newArrayListWithExpectedSize(orderSheetNames.size() - 1);
                for(int i=1;i<orderSheetNames.size();i++){
                    sheetIndexes.add(i);
                }
                SpreadClientInvoker.invokeDeleteSheets(spreadModelParam.getProxy(),spreadModelParam.getSpreadKey(),sheetIndexes);
            }
        }


        /**
         * 删除列
         *
         * @param spreadModelParam
         */
        private static void deleteCol(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam,
                                         IFormPlugin plugin) {
            // The callback parameter is expected to be a list of column indexes, which need not be
            // contiguous.
            List<Integer> selectIndexList = (ArrayList<Integer>)spreadCBackParam.getSpreadParam();  //选择的列索引list,不连续

            //更新变量结构
            rptTplVarService.updateVarDeleteCol(spreadModelParam,selectIndexList);

            // 删除
            DeleteColCommand deleteColCommand = new DeleteColCommand(selectIndexList.toArray(new Integer[]{}));
            // Runs after the variable update, so the variables are shifted using the indexes as
            // they were before the deletion.
            deleteColCommand.invokeMethod(spreadModelParam);
        }


        /**
         * 删除行
         *
         * @param spreadModelParam
         */
        private static void deleteRow(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam,
                                         IFormPlugin plugin) {
            // Same contract as deleteCol, using row indexes.
            List<Integer> selectIndexList = (ArrayList<Integer>) spreadCBackParam.getSpreadParam();  //选择的行索引list,不连续

            //更新变量结构
            rptTplVarService.updateVarDeleteRow(spreadModelParam,selectIndexList);

            DeleteRowCommand deleteRowCommand = new DeleteRowCommand(selectIndexList.toArray(new Integer[]{}));
            deleteRowCommand.invokeMethod(spreadModelParam);
        }


        /**
         * 插入列
         *
         * @param spreadModelParam
         */
        private static void insertCol(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam,
                                         IFormPlugin plugin) {
            LinkedHashMap<String, Object> invokeParamsData =
                (LinkedHashMap<String, Object>)spreadCBackParam.getSpreadParam();

            // String.valueOf lets "count" arrive as a number or a string; a missing or non-numeric
            // value throws NumberFormatException.
            int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));
            // 选中的列
            Integer[] selectCols = spreadModelParam.getSelector().getSelectionsCols();

            //更新变量结构
            rptTplVarService.updateVarInsertCol(spreadModelParam,Arrays.asList(selectCols),count);

            // 列插入
            InsertColCommand insertColCommand = new InsertColCommand(Pair.of(count, selectCols));
            // The count and the current column selection are sent together, matching what the
            // variable update used.
            insertColCommand.invokeMethod(spreadModelParam);
        }


        /**
         * 插入行
         *
         * @param spreadModelParam
         */
        private static void insertRow(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam,
                                         IFormPlugin plugin) {
            LinkedHashMap<String, Object> invokeParamsData =
                (LinkedHashMap<String, Object>)spreadCBackParam.getSpreadParam();
            // 选中的行
            Integer[] selectRows = spreadModelParam.getSelector().getSelectionsRows();

            // The rows come from the current selector, not from the callback parameter; only
            // "count" is read from the callback.
            int count = Integer.parseInt(String.valueOf(invokeParamsData.get("count")));

            //更新变量结构
            rptTplVarService.updateVarInsertRow(spreadModelParam,Arrays.asList(selectRows),count);

            // 行插入
            InsertRowCommand insertRowCommand = new InsertRowCommand(Pair.of(count, selectRows));
            insertRowCommand.invokeMethod(spreadModelParam);
        }


        /**
         * 执行回调
         *
         * @param spreadCBackParam
         * @param spreadModelParam
         */
        public void invokeMethod(SpreadCBackParam spreadCBackParam, SpreadModelParam spreadModelParam,
                                 IFormPlugin plugin) {
            String methodName = spreadCBackParam.getMethodName();
            CallBackFunction<SpreadCBackParam, SpreadModelParam, IFormPlugin> function =
                EXECUTOR_SERVICE.get(methodName);
            // A method name with no registered handler returns without doing anything.
            if (Objects.isNull(function)) {
                return;
            }
            function.accept(spreadCBackParam, spreadModelParam, plugin);
        }

        private static class Instance{
            private static final RptTplToolBarAskExecutor INSTANCE = new RptTplToolBarAskExecutor();
        }

        public static RptTplToolBarAskExecutor ins(){
            return RptTplToolBarAskExecutor.Instance.INSTANCE;
        }
}
