package kd.sihc.soehrr.common.constants;

/**
 * Constants of collect tasks.
 */
public interface CollectTaskConstants {

    /**
     * Id of the yearly period type (soehrr_periodtype), the period type of every row of a
     * non-cyclic collect task. Same id as CycleCollectTaskEnum.YEAR.
     */
    Long RPT_YEAR_ID = 1004L;

    /**
     * Id of the one belong period of the yearly period type (soehrr_belongperiod, the whole year).
     */
    Long BELONG_PERIOD_YEAR_ID = 1041L;
}
