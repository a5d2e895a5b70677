package kd.sdk.sihc.soehrr.common.report.autogetnum;

import java.io.Serializable;

/**
 * A row or column of an auto-fetch area, by its 0-based sheet position (its rank).
 */
public abstract class Rank implements Serializable {

    private static final long serialVersionUID = 1L;

    private int rank;

    protected Rank(int rank) {
        this.rank = rank;
    }

    public int getRank() {
        return rank;
    }
}
