package kd.sdk.sihc.soehrr.common.report.invoker;

import java.util.List;

import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;

/**
 * 报表缓存调用器
 * A cache invoker over a given set of DTOs, e.g. to delete or add the configuration of several
 * templates at once, or the cache of one sheet.
 */
public class ReportCacheInvoker extends CacheObjInvoker {

    private static final long serialVersionUID = 1L;

    public ReportCacheInvoker() {
    }

    /**
     * An invoker holding the given DTOs (the list itself is not changed by the invoker).
     */
    public ReportCacheInvoker(List<ReportCacheDto> cacheDtos) {
        setCacheDtoList(cacheDtos);
    }
}
