/*
 * Dispatches spreadsheet callbacks from the report-template sample form to static handlers, keyed
 * by CallBackEnum method names in a map filled once at class load. invokeMethod looks up a handler
 * by name and passes on the raw string argument, the spread model parameter and the form plugin.
 * Some handlers pair up across a client round trip: getSampleFormulas caches the compressed
 * formulas in the view's custom param and requests the spread JSON, and the reply comes back as
 * GET_SAMPLE_SPREADJSON, where getSampleSpreadJson reads those cached formulas again. Handlers
 * that invoke an operation on the parent template view then send that view's form action.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.AutoRowAndColCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CusExceptionEnum;
import kd.sdk.sihc.soehrr.common.report.CallBackFunction;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.properties.SiListEntity;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @describe 报表模板单据体 电子表格组件事件回调监听器
 */
public final class RptSampleCallBackHandler {

    private RptSampleCallBackHandler() {
    }

    /**
     * The map is written only in the static block and read afterwards, and the key is the callback
     * method name from CallBackEnum.
     */
    private static final Map<String, CallBackFunction<String, SpreadModelParam, IFormPlugin>> CALLBACK_SERVICE =
            Maps.newHashMapWithExpectedSize(16);

    static {
        // Each enum name is bound to one handler. A name that is missing here makes invokeMethod
        // throw.
        CALLBACK_SERVICE.put(CallBackEnum.GET_SAMPLE_SPREADJSON.getM(), RptSampleCallBackHandler::getSampleSpreadJson);
        CALLBACK_SERVICE.put(CallBackEnum.GET_SAMPLE_FORMULAS.getM(), RptSampleCallBackHandler::getSampleFormulas);
        CALLBACK_SERVICE.put(CallBackEnum.INSERT_VAR.getM(), RptSampleCallBackHandler::insertVar);
        CALLBACK_SERVICE.put(CallBackEnum.SHEET_CALC.getM(), RptSampleCallBackHandler::sheetCalc);
        CALLBACK_SERVICE.put(CallBackEnum.CROSS_SHEET_CALC.getM(), RptSampleCallBackHandler::crossSheetCalc);
        CALLBACK_SERVICE.put(CallBackEnum.GET_FORMULA_4SAVESHEET.getM(), RptSampleCallBackHandler::getFormulaForSaveSheet);
        CALLBACK_SERVICE.put(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), RptSampleCallBackHandler::onlySaveSample);
        CALLBACK_SERVICE.put(CallBackEnum.SAMPLE_INIT_FORMULAS.getM(), RptSampleCallBackHandler::sampleInitFormulas);
        CALLBACK_SERVICE.put(CallBackEnum.AUTO_ROW_HIGH.getM(), RptSampleCallBackHandler::autoRowHigh);
        CALLBACK_SERVICE.put(CallBackEnum.AUTO_COL_WIDTH.getM(), RptSampleCallBackHandler::autoColWidth);

    }


    /**
     * 样表自动调整列宽
     */
    private static void autoColWidth(String strParam,
                                     SpreadModelParam spreadModelParam,
                                     IFormPlugin plugin) {
        // The autofit command receives a one-element list holding -1 under the column autofit key.
        // Apart from the key, the row handler below sends the same list.
        SiListEntity<Integer> siParam = new SiListEntity<>(Lists.newArrayList(-1));
        Pair<String, SiListEntity<Integer>> param = Pair.of(SpreadProperties.AutoFitColumns.AUTOFITCOLUMNS.k(),
                siParam);
        new AutoRowAndColCommand(param).invokeMethod(spreadModelParam);
    }


    /**
     * 样表自动调整行高
     */
    private static void autoRowHigh(String strParam,
                                    SpreadModelParam spreadModelParam,
                                    IFormPlugin plugin) {
        SiListEntity<Integer> siParam = new SiListEntity<>(Lists.newArrayList(-1));
        Pair<String, SiListEntity<Integer>> param = Pair.of(SpreadProperties.AutoFitRows.AUTOFITROWS.k(),
                siParam);
        new AutoRowAndColCommand(param).invokeMethod(spreadModelParam);
    }



    /**
     * If the formulas decompress to an empty or null list, the user is asked to confirm, and the
     * answer goes to the plugin under the id has_no_formulas. Otherwise the parent's nextstep
     * operation runs directly with has_no_formulas set to "0".
     */
    private static void sampleInitFormulas(String compressFormulasStr,
                                           SpreadModelParam spreadModelParam,
                                           IFormPlugin plugin) {
        String uncompressFormula = GzipTools.uncompressJson(compressFormulasStr);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressFormula, JSONObject.class);

        if (HRCollUtil.isEmpty(formulaArray)) {
            String msg = ResManager.loadKDString("当前步骤未设置计算公式，是否继续操作下一步?",
                    "RptSampleCallBackHandler_0", "sihc-soehrr-business");

            spreadModelParam.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("has_no_formulas", plugin));
        } else {
            IFormView rptTplView = spreadModelParam.getView().getParentView();
            OperateOption option = OperateOption.create();
            option.setVariableValue("has_no_formulas", "0");
            rptTplView.invokeOperation("nextstep", option);
            // Sending the parent view's form action from this view is what delivers the parent's
            // changes to the client.
            spreadModelParam.getView().sendFormAction(rptTplView);
        }
    }


    /**
     * Stores the received spread JSON on the parent view and caches this view's show parameter. It
     * then asks the parent to run receivesamplejson in save-only mode.
     */
    private static void onlySaveSample(String spreadJson, SpreadModelParam spreadModelParam,
                                        IFormPlugin plugin) {
        IFormView view = spreadModelParam.getView();
        SoeHrrPageUtils.setSpreadJsonByPView(view.getParentView(), spreadJson);
        view.cacheFormShowParameter();
        IFormView rptTplView = view.getParentView();
        OperateOption option = OperateOption.create();

        // Set the operation variable "onlySaveSample" to 1, which means only save the sample
        option.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "1");
        rptTplView.invokeOperation("receivesamplejson", option);
        view.sendFormAction(rptTplView);
    }

    /**
     * Sets a formula within the same sheet; formulaEnum is passed to the helper unchanged.
     */
    private static void sheetCalc(String formulaEnum, SpreadModelParam spreadParam, IFormPlugin plugin) {
        RptTplFormHelper.setSameSheetFormula(spreadParam, formulaEnum);
    }


    private static void getFormulaForSaveSheet(String formulas,
                                               SpreadModelParam spreadParam,
                                               IFormPlugin plugin) {
        FormulaFormHelper.getFormulaForSaveSheet(spreadParam, formulas, plugin);
    }


    /**
     * Requests the spread JSON under a callback name built from OPEN_FORMULA_JSON, an underscore
     * and formulaEnum, so the reply carries the formula choice with it.
     */
    private static void crossSheetCalc(String formulaEnum, SpreadModelParam spreadParam, IFormPlugin plugin) {
        GetSpreadJsonCommand spreadJsonCommand =
                new GetSpreadJsonCommand(CallBackEnum.OPEN_FORMULA_JSON.getM() + '_' + formulaEnum);
        spreadJsonCommand.invokeMethod(spreadParam);
    }

    /**
     * callBack : change of insert var
     * @param insertVarId   id of the inserted var, 0 for none
     * @param spreadParam   {@link SpreadModelParam}
     * @param plugin        {@link IFormPlugin}
     */
    private static void insertVar(String insertVarId, SpreadModelParam spreadParam, IFormPlugin plugin) {
        // An id of "0" leaves classifyVar null, which is then passed on as "no variable". A
        // non-numeric id makes parseLong throw NumberFormatException.
        DynamicObject classifyVar = null;
        if (Long.parseLong(insertVarId) != 0L) {
            classifyVar = RptTplVarService.getInstance().loadSingle(Long.parseLong(insertVarId));
        }
        RptTplVarService.getInstance().changeOfInsertVar(classifyVar, spreadParam);
    }


    /**
     * Cache the user-defined sample formulas in the custom param 'formulas'
     * and request the spread json of the sample.
     * @param compressFormulasStr formulas string
     * @param spreadModelParam    {@link SpreadModelParam}
     * @param plugin              {@link IFormPlugin}
     */
    private static void getSampleFormulas(String compressFormulasStr, SpreadModelParam spreadModelParam,
                                          IFormPlugin plugin) {
        // The formulas are cached on the show parameter because they are needed only after the
        // client answers the JSON request below.
        IFormView view = spreadModelParam.getView();
        view.getFormShowParameter().setCustomParam("formulas", compressFormulasStr);
        view.cacheFormShowParameter();
        GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.GET_SAMPLE_SPREADJSON.getM());
        getSpreadJsonCommand.invokeMethod(spreadModelParam);
    }


    /**
     * Second half of the round trip begun in getSampleFormulas. It reads the cached formulas, adds
     * the rule sheet to the returned JSON, and pushes the new JSON to the client. It then caches
     * the enabled template variables in serialized form and hands the JSON to the parent, which
     * saves it in full mode.
     */
    private static void getSampleSpreadJson(String spreadCompressJson,
                                            SpreadModelParam spreadModelParam, IFormPlugin plugin) {
        IFormView view = spreadModelParam.getView();
        String compressFormulasStr = (String) view.getFormShowParameter().getCustomParam("formulas");
        String uncompressFormula = GzipTools.uncompressJson(compressFormulasStr);
        List<JSONObject> formulaArray = JSONArray.parseArray(uncompressFormula, JSONObject.class);
        String newSpreadCompressJson =
                FormulaFormHelper.parseFormulaAddRptSheet(formulaArray, spreadCompressJson, spreadModelParam);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadModelParam.getProxy(),spreadModelParam.getSpreadKey(), newSpreadCompressJson);
        // Variables are loaded by the soehrr_rpttplvar entity id and stored, compressed and
        // serialized, under a custom param of the same name.
        List<RepRuntimeVar> vars =
                spreadModelParam.getSheetManager().getInvoker().getAllEnableByEntityId("soehrr_rpttplvar");
        view.getFormShowParameter().setCustomParam("soehrr_rpttplvar",
                GzipTools.toByteSerialized(vars));

        IFormView rptTplView = view.getParentView();
        SoeHrrPageUtils.setSpreadJsonByPView(rptTplView, newSpreadCompressJson);
        view.cacheFormShowParameter();
        OperateOption option = OperateOption.create();

        // Set the operation variable "onlySaveSample" to 0, which means not only saving the sample
        option.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "0");
        rptTplView.invokeOperation("receivesamplejson", option);
        view.sendFormAction(rptTplView);
    }



    /**
     * Looks up the handler by method name. An unknown name throws KDBizException with the
     * callback-error message, and no handler runs.
     */
    public void invokeMethod(String methodName, String args,
                             SpreadModelParam spreadModelParam,
                             IFormPlugin plugin) {
        CallBackFunction<String, SpreadModelParam, IFormPlugin> function = CALLBACK_SERVICE.get(methodName);
        if (Objects.isNull(function)) {
            throw new KDBizException(CusExceptionEnum.CALLBACK_ERROR.getName());
        }
        function.accept(args, spreadModelParam, plugin);
    }

    /**
     * Holder class; the single instance is created the first time ins() is called.
     */
    private static class Instance {
        private static final RptSampleCallBackHandler INSTANCE = new RptSampleCallBackHandler();

    }

    public static RptSampleCallBackHandler ins() {
        return RptSampleCallBackHandler.Instance.INSTANCE;
    }

}
