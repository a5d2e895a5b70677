package kd.sdk.sihc.soehrr.common.enums;

/**
 * What a cached configuration DTO still needs: nothing (loaded as it is stored), to be added, or
 * to be deleted.
 */
public enum OperateEnum {

    QUERY,

    ADD,

    DELETE
}
