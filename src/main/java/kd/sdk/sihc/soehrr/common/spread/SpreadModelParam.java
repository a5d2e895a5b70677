package kd.sdk.sihc.soehrr.common.spread;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * 表格模型参数
 * What a spread request works with: the view holding the spread control, the control key, the
 * current selection and the sheet manager of the spread.
 */
public class SpreadModelParam {

    private IFormView view;

    private String spreadKey;

    private SpreadSelector selector;

    private SheetManager sheetManager;

    /**
     * The client proxy of the view, through which commands reach the spread control.
     */
    public IClientViewProxy getProxy() {
        return view.getService(IClientViewProxy.class);
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public SpreadSelector getSelector() {
        return selector;
    }

    public void setSelector(SpreadSelector selector) {
        this.selector = selector;
    }

    /**
     * The sheet manager set, or else the one the view keeps in its page cache (e.g. the one just
     * built there by SpreadCommandHelper.genSheetManagerByView when the designer opens).
     */
    public SheetManager getSheetManager() {
        if (sheetManager == null && view != null) {
            sheetManager = SheetManager.getSheetCache(view.getPageCache());
        }
        return sheetManager;
    }

    public void setSheetManager(SheetManager sheetManager) {
        this.sheetManager = sheetManager;
    }
}
