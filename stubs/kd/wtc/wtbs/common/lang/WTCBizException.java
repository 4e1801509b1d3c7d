// Replacement of the wtbs module: a business error.
package kd.wtc.wtbs.common.lang;

public class WTCBizException extends RuntimeException {

    public WTCBizException(String message) {
        super(message);
    }
}
