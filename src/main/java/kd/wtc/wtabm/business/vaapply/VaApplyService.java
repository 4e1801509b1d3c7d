/*
 * Sets the isdisposable flag on each detail row from its vacation type, overwriting any value the
 * row already had; BatchVaCheckService calls it before the row checks.
 */
package kd.wtc.wtabm.business.vaapply;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;

/**
 * 休假申请单服务
 */
public class VaApplyService {

    /**
     * 明细的补休标识取其休假类型的补休标识
     */
    public void resetBillEntryDisposable(List<DynamicObject> bills, VaAutoOperator vaAutoOperator) {
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                row.set("isdisposable", row.getBoolean("entryvacationtype.isdisposable"));
            }
        }
    }
}
