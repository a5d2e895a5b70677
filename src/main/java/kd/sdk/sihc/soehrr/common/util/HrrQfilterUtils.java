package kd.sdk.sihc.soehrr.common.util;

import java.util.Collection;

import kd.bos.orm.query.QFilter;

/**
 * Common query conditions. Each call returns a new filter, so callers may and() onto it.
 */
public final class HrrQfilterUtils {

    private HrrQfilterUtils() {
    }

    /**
     * Matches every row (every stored row has a non-zero id).
     */
    public static QFilter all() {
        return new QFilter("id", "!=", 0L);
    }

    public static QFilter enable() {
        return new QFilter("enable", "=", "1");
    }

    /**
     * Audited (published) bills.
     */
    public static QFilter isPublish() {
        return new QFilter("status", "=", "C");
    }

    public static QFilter eqNumber(String number) {
        return new QFilter("number", "=", number);
    }

    public static QFilter inNumbers(Collection<String> numbers) {
        return new QFilter("number", "in", numbers);
    }

    public static QFilter eqReportclassify(Long reportClassifyId) {
        return new QFilter("reportclassify", "=", reportClassifyId);
    }

    /**
     * Configuration rows of one template (reportconfid) and one of its version entries
     * (repentryid).
     */
    public static QFilter[] eqReportConf(long reportConfId, long repEntryId) {
        return new QFilter[]{new QFilter("reportconfid", "=", reportConfId), new QFilter("repentryid", "=", repEntryId)};
    }
}
