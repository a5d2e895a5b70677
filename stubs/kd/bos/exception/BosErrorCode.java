/* Stand-in for the host platform (kd.bos.*): error codes of the platform. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode paramError = new ErrorCode("paramError", "parameter error");

    private BosErrorCode() {
    }
}
