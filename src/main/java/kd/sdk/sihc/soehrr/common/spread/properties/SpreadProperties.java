package kd.sdk.sihc.soehrr.common.spread.properties;

/**
 * Names of properties of the spread control, as the client knows them.
 */
public final class SpreadProperties {

    private SpreadProperties() {
    }

    /**
     * Fits the column widths to the content.
     */
    public enum AutoFitColumns {

        AUTOFITCOLUMNS("autoFitColumns");

        private final String k;

        AutoFitColumns(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }

    /**
     * Fits the row heights to the content.
     */
    public enum AutoFitRows {

        AUTOFITROWS("autoFitRows");

        private final String k;

        AutoFitRows(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }
}
