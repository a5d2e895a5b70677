package kd.sdk.sihc.soehrr.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * Messages of the module's own errors. PARAM_ERROR has a %s for the parameter name; the others
 * read well alone and also with extra String.format arguments, which format ignores.
 */
public enum CusExceptionEnum {

    CALLBACK_ERROR("回调方法不存在。", "CusExceptionEnum_0"),

    DATA_ERROR("数据处理异常。", "CusExceptionEnum_1"),

    PARAM_ERROR("参数%s错误。", "CusExceptionEnum_2"),

    SAVE_ERROR("保存失败。", "CusExceptionEnum_3");

    private final String name;

    private final String resourceId;

    CusExceptionEnum(String name, String resourceId) {
        this.name = name;
        this.resourceId = resourceId;
    }

    public String getName() {
        return ResManager.loadKDString(name, resourceId, "sihc-soehrr-common");
    }
}
