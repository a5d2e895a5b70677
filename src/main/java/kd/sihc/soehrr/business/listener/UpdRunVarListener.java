/*
 * When a cell's value changes, marks each runtime variable bound to that cell as deleted unless
 * the new value is a non-empty string that RptTplVarService accepts as a variable. Variables come
 * from the sheet's cache invoker for the soehrr_rpttplvar entity, and the sheet cache is written
 * to the page cache afterwards.
 */
package kd.sihc.soehrr.business.listener;

import java.util.List;

import kd.bos.form.IFormView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.report.dto.RepRuntimeVar;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyListener;
import kd.sihc.soehrr.business.domain.rpttplvar.RptTplVarService;

/**
 * 修改单元格内变量的监听器
 */
public class UpdRunVarListener implements NotifyListener {
    // 视图对象
    private IFormView formView;

    public UpdRunVarListener(IFormView formView) {
        this.formView = formView;
    }


    @Override
    public void doNotify(NotifyEvent event) {
        SheetManager sheetManager = (SheetManager) event.getSource();
        Cell cell = (Cell) event.getParam();
        CacheObjInvoker invoker = sheetManager.getInvoker();
        List<RepRuntimeVar> allVars = invoker.getAllEnableByEntityId("soehrr_rpttplvar");
        for (RepRuntimeVar cacheRuntimeVar : allVars) {
            OperateEnum varOperate = cacheRuntimeVar.getOperate();
            // Variables already marked deleted are skipped, so a valid value never restores them.
            if (varOperate == OperateEnum.DELETE) {
                continue;
            }
            Cell varCell = cacheRuntimeVar.getCell();
            if (cell.equals(varCell)) {
                Object cellValue = cell.getValue();
                boolean isMatch;
                // A non-string value, null, or empty text fails the match; for example, typing the
                // number 5 into a variable cell marks that variable DELETE.
                if (!(cellValue instanceof String)) {
                    isMatch = false;
                } else if (HRStringUtils.isEmpty((String) cellValue)) {
                    isMatch = false;
                } else {
                    String var = cellValue.toString();
                    isMatch = RptTplVarService.getInstance().isMatchVar(var);
                }
                if (!isMatch) {
                    cacheRuntimeVar.setOperate(OperateEnum.DELETE);
                }
            }
        }
        sheetManager.setSheetCache(formView.getPageCache());
    }
}
