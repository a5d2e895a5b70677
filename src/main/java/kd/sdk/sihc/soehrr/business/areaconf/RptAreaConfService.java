package kd.sdk.sihc.soehrr.business.areaconf;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.spread.RptAreaConf;

/**
 * 区域配置服务
 * Gives the drawing configuration (colour, name) of every area type.
 */
public class RptAreaConfService {

    private static class Instance {

        private static final RptAreaConfService INSTANCE = new RptAreaConfService();
    }

    public static RptAreaConfService ins() {
        return Instance.INSTANCE;
    }

    private RptAreaConfService() {
    }

    /**
     * A new configuration for each area type, in enum order.
     */
    public Map<AreaSettingEnum, RptAreaConf> initRptAreaConf() {
        Map<AreaSettingEnum, RptAreaConf> result = new LinkedHashMap<>();
        for (AreaSettingEnum areaSetting : AreaSettingEnum.values()) {
            result.put(areaSetting, new RptAreaConf(areaSetting));
        }
        return result;
    }
}
