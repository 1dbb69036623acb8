package elephant.rpc.server.service;

/**
 * A business error a service throws on purpose; the client's call throws one with the same code
 * and message.
 */
public class BizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private int code;

    public BizException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
