/*
 * Turns a range picked in the spreadsheet into an argument inside the parenthesised formula held
 * in the "formula" field. The first notification flagged by the "firstChoice" custom parameter
 * only clears that flag and re-caches the show parameter. Later notifications convert the
 * selection to text such as "A2" or "A2:C3", add the target sheet number and insert it before the
 * closing parenthesis. Finally any "number!" prefix of the source sheet is removed.
 */
package kd.sihc.soehrr.business.listener.formula;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.business.domain.spantable.FormulaFormHelper;

/**
 * 选择完毕后，回到公式编辑界面
 */
public class AfterSelectListener implements NotifyListener {

    private IFormView formView;

    public AfterSelectListener(IFormView formView) {
        this.formView = formView;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        //选择完毕后返回所选单元格对象（SpreadSelector：startRow,endRow,startCol,endCol）
        SpreadSelector selector = (SpreadSelector) event.getParam();

        FormShowParameter formShowParameter = formView.getFormShowParameter();
        //判断是否是主表
        String rptTplId = (String) formShowParameter.getCustomParam("soehrr_rpttpl");
        String tabTableId = formView.getPageCache().get("cacheTabTable");

        String firstChoice = (String) formShowParameter.getCustomParam("firstChoice");
        if (HRStringUtils.isNotEmpty(firstChoice)) {
            formShowParameter.setCustomParam("firstChoice",null);
            formView.cacheFormShowParameter();
            return;
        }
        // Counts as the main table when the template id string contains the cached tab-table id.
        boolean isMainTable = rptTplId.contains(tabTableId);
        //根据返回的单元格被选中的开始行结束行开始列结束列转化为表达式（"A2:C3"）
        String formulaBody = changeSelectPointToFormula(selector);

        //已有表达式，处理后新增单元格
        String pageFormula = (String) formView.getModel().getValue("formula");
        // With no formula in the field there is no parenthesis to extend, so the selection is
        // dropped.
        if (HRStringUtils.isEmpty(pageFormula)) {
            return;
        }

        String resultFormula = assembleFormula(isMainTable, formulaBody, pageFormula);

        //如果是本sheet,将本sheet号去掉
        String srcSheetNumber = (String) formShowParameter.getCustomParam("number");
        // Prefixes for the sheet the form was opened from are stripped. With number "S1",
        // "SUM(S1!A2,S2!B3)" becomes "SUM(A2,S2!B3)". replaceAll reads its first argument as a
        // regular expression.
        if(resultFormula.contains(srcSheetNumber)){
            srcSheetNumber = srcSheetNumber + "!";
            resultFormula = resultFormula.replaceAll(srcSheetNumber, "");
        }

        formView.getModel().setValue("formula", resultFormula);
    }

    /**
     * 组装回到公式界面的最终公式
     */
    private String assembleFormula(boolean isMainTable, String formulaBody, String pageFormula) {
        //根据左右括号的距离判断括号内是否已有内容
        int dis = pageFormula.lastIndexOf(")") - pageFormula.indexOf("(");
        // A gap greater than 1 between the first "(" and the last ")" means arguments already
        // exist. "SUM()" gives 4-3=1 (false) and "SUM(A1)" gives 6-3=3 (true). The next step drops
        // the last character, so the formula is expected to end with ")".
        boolean hasFormulaBody = false;
        if (dis > 1) {
            hasFormulaBody = true;
        }
        //去掉末尾的右括号
        pageFormula = pageFormula.substring(0, pageFormula.length() - 1);
        //工作表编码
        String sheetName = (String) formView.getModel().getValue("tarreport");
        sheetName = FormulaFormHelper.getSpanSheetNumber(sheetName);
        // With sheet "S2" and body "B2:C3", "SUM(A1)" becomes "SUM(A1,S2!B2:C3)" and "SUM()"
        // becomes "SUM(S2!B2:C3)". An empty body only restores the ")".
        if (isMainTable) {
            //自定义表达式不为空
            if (HRStringUtils.isNotEmpty(formulaBody)) {
                pageFormula = pageFormula + (hasFormulaBody ? "," : "") + sheetName + "!";
            }
            pageFormula = pageFormula + formulaBody + ")";
        } else {
            //非主表则要拼接sheet号
            if (HRStringUtils.isNotEmpty(formulaBody)) {
                pageFormula = pageFormula + (hasFormulaBody ? "," : "") + sheetName + "!" + formulaBody + ")";
            } else {
                pageFormula = pageFormula + ")";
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
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        // 如果起始点和结尾点相同，则生成普通公式，否则生成选区公式'A3:B5'
        String formula = excelPoint1;
        // xy2Pos takes column before row. A one-cell selection stays a single reference, while a
        // larger one becomes "start:end".
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula = formula + ":" + excelPoint2;
            return formula;
        }
        return excelPoint1;
    }

}
