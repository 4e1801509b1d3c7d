// Replacement of the wtbs module: the result of a bill service, with its messages and data.
package kd.wtc.wtbs.common.model;

import java.util.List;

public class BillResponse {
    private final boolean success;
    private final List<String> message;
    private final Object data;

    private BillResponse(boolean success, List<String> message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public static BillResponse success(Object data) {
        return new BillResponse(true, List.of(), data);
    }

    public static BillResponse fail(List<String> message, Object data) {
        return new BillResponse(false, message, data);
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }

    public String topErrMsg() {
        return message.isEmpty() ? "" : message.get(0);
    }
}
