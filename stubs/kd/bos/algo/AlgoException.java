// Stand-in for the platform's kd.bos.algo.AlgoException: failure of a DataSet or AlgoX computation.
package kd.bos.algo;

public class AlgoException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(Throwable cause) {
        super(cause == null ? null : cause.toString(), cause);
    }
}
