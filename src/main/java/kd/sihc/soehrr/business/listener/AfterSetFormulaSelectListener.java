/*
 * Reacts to a cell selection on the set-formula form by appending the selected range to the
 * formula of the cell being edited. The edited cell comes from the form's cell parameter, and a
 * selection made while that parameter is null is ignored. The range text replaces the formula's
 * last character, which is its closing parenthesis. The finished formula is then sent to the
 * client, the sheet cache is updated, and the cell parameter is cleared so the next selection does
 * nothing.
 */
package kd.sihc.soehrr.business.listener;

import java.util.Collections;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.SetFormalCommand;
import kd.sdk.sihc.soehrr.common.enums.ExcelFormulaEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * 设置公式界面鼠标选择单元格后的监听器
 */
public class AfterSetFormulaSelectListener implements NotifyListener {

    /**
     * Supplies the form view and is handed to SetFormalCommand to reach the client spread.
     */
    private SpreadModelParam spreadModelParam;

    public AfterSetFormulaSelectListener(SpreadModelParam spreadModelParam) {
        this.spreadModelParam = spreadModelParam;
    }

    @Override
    public void doNotify(NotifyEvent event) {
        SheetManager sheetManager = (SheetManager) event.getSource();
        SpreadSelector selector = (SpreadSelector) event.getParam();
        IFormView formView = spreadModelParam.getView();
        String cellStr = (String) formView.getFormShowParameter().getCustomParam("cell");
        if (cellStr == null) {
            return;
        }
        Cell cell = (Cell) GzipTools.deSerializedBytes(cellStr);
        String value = cell.valueToString();
        //如果单元格无值且非公式，则不处理
        if (HRStringUtils.isEmpty(value) && isNotFormula(value)) {
            return;
        }
        String formulaBody = changeSelectPointToFormula(selector);
        //将选中区域组装到公式中
        String resultFormula = assembleFormula(formulaBody, value);
        Cell sheetCell = sheetManager.getCell(cell.getRow(), cell.getCol());
        //将单元格填上公式
        sheetCell.setFormula(resultFormula);
        SetFormalCommand command = new SetFormalCommand(Collections.singletonList(sheetCell));
        command.invokeMethod(spreadModelParam);
        sheetManager.setSheetCache(formView);
        formView.getFormShowParameter().setCustomParam("cell", null);
        formView.cacheFormShowParameter();
    }

    private boolean isNotFormula(String value) {
        for (ExcelFormulaEnum excelFormulaEnum : ExcelFormulaEnum.values()) {
            // The value must equal a constant name exactly, case included.
            if (excelFormulaEnum.name().equals(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将格子公式组装为完整的
     */
    private String assembleFormula(String formulaBody, String pageFormula) {
        pageFormula = pageFormula.substring(0, pageFormula.length() - 1);
        pageFormula = pageFormula + formulaBody + ")";
        return pageFormula;
    }

    /**
     * 将选中的网格组装为公式
     */
    private String changeSelectPointToFormula(SpreadSelector selector) {
        // A selection whose corners give A1 and B3 yields A1:B3; a single cell yields just A1.
        String excelPoint1 = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        String excelPoint2 = ExcelUtils.xy2Pos(selector.getEndCol(), selector.getEndRow());
        String formula = excelPoint1;
        if (!HRStringUtils.equals(excelPoint1, excelPoint2)) {
            formula += ":" + excelPoint2;
            return formula;
        }
        return excelPoint1;
    }
}
