package kd.sdk.sihc.soehrr.common.report.autogetnum;

/**
 * A row of an auto-fetch area (the row that shows one dimension item).
 */
public class RowDim extends Rank {

    private static final long serialVersionUID = 1L;

    public RowDim(int rank) {
        super(rank);
    }
}
