// Replacement of the wtbs module: the operator over the bills of one vacation run.
package kd.wtc.wtbs.business.web.applybill.operatecore.va;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

public class VaAutoOperator {
    private final boolean useStartOrEnd;

    public VaAutoOperator(List<DynamicObject> bills, UnifyBillApplyAttr applyAttr) {
        this.useStartOrEnd = bills.stream().flatMap(b -> b.getDynamicObjectCollection("entryentity").stream())
                .allMatch(row -> HRStringUtils.isNotEmpty(row.getString("entrystartmethod")) && HRStringUtils.isNotEmpty(row.getString("entryendmethod")));
    }

    /** true when every row gives its start and end method, so rows resolve through StartTimeVo and EndTimeVo */
    public boolean isUseStartOrEnd() {
        return useStartOrEnd;
    }
}
