// Replacement of the wtbs module: the result of a batch check: failed bill ids, messages, and the bills in row order.
package kd.wtc.wtbs.common.bill.batchbill;

import java.util.List;

public class BatchBillCheckResult {
    private final List<Long> failDataIds;
    private final List<String> failMessages;
    private final Object data;

    public BatchBillCheckResult(List<Long> failDataIds, List<String> failMessages, Object data) {
        this.failDataIds = failDataIds;
        this.failMessages = failMessages;
        this.data = data;
    }

    public List<Long> getFailDataIds() {
        return failDataIds;
    }

    public List<String> getFailMessages() {
        return failMessages;
    }

    public Object getData() {
        return data;
    }
}
