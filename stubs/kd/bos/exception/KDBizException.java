/* Stand-in for the host platform (kd.bos.*): a business error whose message is shown to the user. */
package kd.bos.exception;

public class KDBizException extends KDException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bizError", message), message);
    }
}
