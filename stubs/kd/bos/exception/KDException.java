// Stand-in for the platform's kd.bos.exception.KDException.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final ErrorCode errorCode;

    public KDException(String message) {
        this(null, new ErrorCode("###", message));
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode == null ? null : format(errorCode.getMessage(), args), cause);
        this.errorCode = errorCode;
    }

    private static String format(String msg, Object... args) {
        return msg == null || args == null || args.length == 0 ? msg : String.format(msg, args);
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
