package kd.sihc.soehrr.common.enums;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

/**
 * Kinds of spread comments. Every comment line is stamped "【<prefix> <time>】<text>" with the
 * prefix of who wrote it: filling units, the publisher, or the system when a new version changed
 * a value ("【数据】由[old]改为[new]").
 */
public enum CommentTypeEnum {

    FILLING("填报中", "CommentTypeEnum_0"),

    PUBLISH("已发布", "CommentTypeEnum_1"),

    UPDATEV("数据", "CommentTypeEnum_2");

    private final String prefix;

    private final String resourceKey;

    CommentTypeEnum(String prefix, String resourceKey) {
        this.prefix = prefix;
        this.resourceKey = resourceKey;
    }

    /**
     * The prefix in the language of the current user.
     */
    public LocaleString getPrefix() {
        return new LocaleString(ResManager.loadKDString(prefix, resourceKey, "sihc-soehrr-common"));
    }
}
