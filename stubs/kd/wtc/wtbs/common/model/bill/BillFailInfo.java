// Replacement of the wtbs module: failed bills, bill id to message.
package kd.wtc.wtbs.common.model.bill;

import java.util.LinkedHashMap;
import java.util.Map;

public class BillFailInfo {
    private final Map<Long, String> errorInfos = new LinkedHashMap<>();

    public Map<Long, String> getErrorInfos() {
        return errorInfos;
    }
}
