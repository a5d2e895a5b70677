package kd.sdk.sihc.soehrr.common.report;

/**
 * Outcome of a check: success, or failure with the tip to show the user.
 */
public class TipContent {

    private final boolean success;

    private final String tip;

    public TipContent(boolean success, String tip) {
        this.success = success;
        this.tip = tip;
    }

    public static TipContent success() {
        return new TipContent(true, null);
    }

    public static TipContent error(String tip) {
        return new TipContent(false, tip);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTip() {
        return tip;
    }
}
