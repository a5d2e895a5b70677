package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.spread.SpreadSetToolParam;

/**
 * Sets the toolbar of the template designer spread: groups of buttons, each button named by the
 * callback it sends. The main-area buttons follow the template: fill area for a summed
 * statistics template, dynamic list area and list total row for a listed one, dynamic list area
 * for a detail template. Data fetching and checks are offered for statistics templates only.
 */
public class SetToolbarGroupsCommand extends SpreadCommand {

    private final SpreadSetToolParam param;

    public SetToolbarGroupsCommand(SpreadSetToolParam param) {
        this.param = param;
    }

    @Override
    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        boolean detail = RptTypeEnum.DETAIL.getType().equals(param.getRptType());
        boolean list = CollectTypeEnum.LIST.getType().equals(param.getCollectType());
        Map<String, List<String>> groups = new LinkedHashMap<>();
        List<String> area = new ArrayList<>();
        if (detail) {
            area.add(CallBackEnum.DYNAMIC_LIST_AREA.getM());
        } else if (list) {
            area.add(CallBackEnum.DYNAMIC_LIST_AREA.getM());
            area.add(CallBackEnum.LIST_SUMMARY_AREA.getM());
        } else {
            area.add(CallBackEnum.FILL_AREA.getM());
        }
        area.add(CallBackEnum.LOCK_AREA.getM());
        area.add(CallBackEnum.CLEAR_AREA.getM());
        groups.put("area", area);
        if (!detail) {
            List<String> getNum = new ArrayList<>();
            getNum.add(CallBackEnum.LAST_PERIOD_NUM_AREA.getM());
            getNum.add(CallBackEnum.LAST_YEAR_NUM_AREA.getM());
            getNum.add(CallBackEnum.SYS_GETNUM_JSON.getM());
            groups.put("getnum", getNum);
            List<String> check = new ArrayList<>();
            check.add(CallBackEnum.DATA_CHECK.getM());
            check.add(CallBackEnum.DEL_DATA_CHECK.getM());
            groups.put("check", check);
        }
        proxy.invokeControlMethod(spreadKey, "setToolbarGroups", groups);
    }
}
