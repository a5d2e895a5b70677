package kd.sdk.sihc.soehrr.common.report.autogetnum;

/**
 * A column of an auto-fetch area (the column that shows one index).
 */
public class ColIndex extends Rank {

    private static final long serialVersionUID = 1L;

    public ColIndex(int rank) {
        super(rank);
    }
}
