package kd.sdk.sihc.soehrr.business.spread.command;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * Hides the ribbon buttons that do not belong on the given page type (PageTypeEnum.getNum()).
 */
public class HideRbForConfigCommand extends SpreadCommand {

    private final String pageType;

    public HideRbForConfigCommand(String pageType) {
        this.pageType = pageType;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        proxy.invokeControlMethod(spreadKey, "hideRibbonForConfig", pageType);
    }
}
