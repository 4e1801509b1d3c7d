// Replacement of the wtbs module: common bill services.
package kd.wtc.wtbs.business.bill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BillCommonService {
    private static final BillCommonService INSTANCE = new BillCommonService();

    public static BillCommonService getInstance() {
        return INSTANCE;
    }

    public String getAppIdFromOp(OperateOption option) {
        return option.getVariableValue("appnumber", null);
    }

    /** attendance file id to number, for the bills whose attendance file is discarded */
    public Map<Long, String> getDiscardAttFileBoId(ExtendedDataEntity[] dataEntities) {
        Map<Long, String> discarded = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject attFile = dataEntity.getDataEntity().getDynamicObject("attfile");
            if (attFile != null && attFile.getBoolean("isdiscard")) {
                discarded.put(attFile.getLong("id"), attFile.getString("number"));
            }
        }
        return discarded;
    }
}
