/*
 * Handles the target-range pick for a validation rule and writes it into the "tarvalue" field. The
 * source range comes from the serialized "spread_selector" custom parameter. The first
 * notification flagged by "firstChoice" only clears that flag. A pick is rejected with a tip when
 * its shape differs from the source, or when it is the same range on the same sheet. Otherwise the
 * range, prefixed with the target sheet number, is appended to the expression or replaces its last
 * item.
 */
package kd.sihc.soehrr.business.listener.validator;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;
import kd.sihc.soehrr.common.check.ExpressionSplitor;

/**
 * 选择完目标区域后回到详情页
 */
public class AfterSelectValidatorListener implements NotifyListener {

    private IFormView formView;

    public AfterSelectValidatorListener(IFormView formView) {
        this.formView = formView;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        //选择完目标区域后返回所选单元格对象（SpreadSelector：startRow,endRow,startCol,endCol）
        SpreadSelector selector = (SpreadSelector) event.getParam();

        //判断是否是主表
        String rptTplId = (String) formView.getFormShowParameter().getCustomParam("soehrr_rpttpl");
        //1.目标值区域与源区域行列数量不一致或者目标值区域与源区域完全一致
        String selectorStr = (String)formView.getFormShowParameter().getCustomParam("spread_selector");
        // Deserialized before the firstChoice check, so this runs on every notification.
        SpreadSelector source = (SpreadSelector)GzipTools.deSerializedBytes(selectorStr);

        String firstChoice = (String) formView.getFormShowParameter().getCustomParam("firstChoice");
        if (HRStringUtils.isNotEmpty(firstChoice)) {
            formView.getFormShowParameter().setCustomParam("firstChoice",null);
            formView.cacheFormShowParameter();
            return;
        }

        // Per the tip text, the pick must have the same number of rows and columns as the source.
        if(!source.checkIsParallelArea(selector)){
            formView.showTipNotification(ResManager.loadKDString("目标值区域应和源区域行列数量相等，请重新选择目标值区域。","AfterSelectValidatorListener_0","sihc-soehrr-business"));
            return;
        }

        String newSheetName = (String) formView.getFormShowParameter().getCustomParam("newSheetName");
        String sheetName = (String)formView.getFormShowParameter().getCustomParam("number");

        // The same range is accepted when newSheetName differs from number, that is, on another
        // sheet.
        if(source.equals(selector) && HRStringUtils.equals(newSheetName, sheetName)) {
            formView.showTipNotification(ResManager.loadKDString("目标值区域与源区域一致，请重新选择目标值区域。","AfterSelectValidatorListener_1","sihc-soehrr-business"));
            return;
        }

        String tabTableId = formView.getPageCache().get("cacheTabTable");
        boolean isMainTable = rptTplId.contains(tabTableId);

        //根据返回的单元格被选中的开始行结束行开始列结束列转化为表达式（"A2:C3"）
        String formulaBody = changeSelectPointToFormula(selector);
        //已有表达式，处理后新增单元格
        String pageFormula = (String) formView.getModel().getValue("tarvalue");
        String resultFormula = assembleFormula(isMainTable, formulaBody, pageFormula);
        formView.getModel().setValue("tarvalue", resultFormula);
    }

    /**
     * 组装回到公式界面的最终公式
     */
    private String assembleFormula(boolean isMainTable, String formulaBody, String pageFormula) {
        String sheetName = (String) formView.getModel().getValue("tarreport");
        sheetName = FormulaFormHelper.getSpanSheetNumber(sheetName);
        // For example, sheet "S2" and body "B3:C4" give "S2!B3:C4".
        if (HRStringUtils.isNotEmpty(formulaBody)) {
            formulaBody = sheetName + "!" + formulaBody;
        }

        // After an operator or a parenthesis, or on an empty field, the item is appended. "S1!A1+"
        // becomes "S1!A1+S2!B3".
        if(HRStringUtils.isEmpty(pageFormula) || pageFormula.trim().endsWith("+") || pageFormula.trim().endsWith("-")
                || pageFormula.trim().endsWith("*") || pageFormula.trim().endsWith("/")|| pageFormula.trim().endsWith("(")
                || pageFormula.trim().endsWith(")")) {
            pageFormula = pageFormula + formulaBody;
        }else{
            // Otherwise the last operand is swapped for the new one. With body "S2!C3",
            // "S1!A1+S1!B2" becomes "S1!A1+S2!C3". The item is located by the last occurrence of
            // its text, and if that text is not found the formula is returned unchanged.
            List<String> expressions = ExpressionSplitor.splitItem(pageFormula);
            String lastExpression = expressions.get(expressions.size() - 1);
            int lastIndex = pageFormula.lastIndexOf(lastExpression);
            if(lastIndex != -1){
                String beforeLastItem = pageFormula.substring(0,lastIndex);
                pageFormula = beforeLastItem + formulaBody;
            }
        }
        return pageFormula;
    }

    /**
     * 根据返回的单元格被选中的开始行结束行开始列结束列转化为表达式（"A2:C3"）
     * 都是本界面，所以都不拼接sheet号
     */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        //起止单元格的行列转化为excel格式的单元格位置
        String excelPoint1 = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        // Column comes before row in xy2Pos. Equal corners produce a single reference such as
        // "A2"; otherwise the result is "A2:C3".
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        // 如果起始点和结尾点相同，则生成普通公式，否则生成选区公式'A3:B5'
        String formula = excelPoint1;
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula = formula + ":" + excelPoint2;
            return formula;
        }
        return excelPoint1;
    }

}
