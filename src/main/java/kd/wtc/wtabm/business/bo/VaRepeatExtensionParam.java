/*
 * Carries the inputs of the overlap checks in VaBillRepeatService: the bills to compare, the
 * vacation type ids exempt from comparison, and whether row ranges are widened by their start and
 * end methods.
 */
package kd.wtc.wtabm.business.bo;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

/**
 * 休假重叠校验参数
 */
public class VaRepeatExtensionParam {

    /**
     * Held as given, not copied, so later changes the caller makes to this list are seen by the
     * checks.
     */
    private final List<DynamicObject> bills;

    private final UnifyBillApplyAttr applyAttr;

    /** 不校验重叠的休假类型id */
    private final Set<Long> needNotCheckedOverlapVaTypes;

    private VaAutoOperator vaAutoOperator;

    /**
     * False by default, which makes the checks compare raw row dates.
     */
    private boolean useStartOrEnd;

    public VaRepeatExtensionParam(List<DynamicObject> bills, UnifyBillApplyAttr applyAttr, Set<Long> needNotCheckedOverlapVaTypes) {
        this.bills = bills;
        this.applyAttr = applyAttr;
        this.needNotCheckedOverlapVaTypes = needNotCheckedOverlapVaTypes;
    }

    public List<DynamicObject> getBills() {
        return bills;
    }

    public Set<Long> getNeedNotCheckedOverlapVaTypes() {
        return needNotCheckedOverlapVaTypes;
    }

    public void setVaAutoOperator(VaAutoOperator vaAutoOperator) {
        this.vaAutoOperator = vaAutoOperator;
    }

    public boolean isUseStartOrEnd() {
        return useStartOrEnd;
    }

    public void setUseStartOrEnd(boolean useStartOrEnd) {
        this.useStartOrEnd = useStartOrEnd;
    }
}
