// Replacement of the wtbs module: shared bill messages.
package kd.wtc.wtbs.business.bill;

import kd.bos.dataentity.resource.ResManager;

public class BillUnifyKDStringHelper {

    public static String notEffAttFile(String billName, String attFileNumber) {
        return String.format(ResManager.loadKDString("考勤档案%2$s已废弃，不能提交%1$s。", "BillUnifyKDStringHelper_01", "wtc-wtbs-business", new Object[]{}), billName, attFileNumber);
    }
}
