/*
 * Checks a batch bill's basic data, stops at the first problem and returns it as a failed response
 * with a 1-based row number.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.wtc.wtbs.common.model.BillResponse;

/**
 * 批量休假申请服务
 */
public enum BatchVaApplyService {

    INSTANCE;

    /**
     * 基础数据规则：至少一行，每行有考勤档案，且有明细并填写休假类型、开始及结束日期
     */
    public BillResponse checkDataRule(DynamicObject batchBill) {
        DynamicObjectCollection rows = batchBill.getDynamicObjectCollection("entryentity");
        // An empty batch fails before any row is read.
        if (rows.isEmpty()) {
            return fail(ResManager.loadKDString("请至少添加一行休假人员。", "BatchVaApplyService_01", "wtc-wtabm-business", new Object[]{}));
        }
        for (int index = 0; index < rows.size(); index++) {
            DynamicObject row = rows.get(index);
            if (row.getDynamicObject("attfile") == null) {
                return fail(String.format(ResManager.loadKDString("第%s行：请填写“考勤档案”。", "BatchVaApplyService_02", "wtc-wtabm-business", new Object[]{}), index + 1));
            }
            DynamicObjectCollection subRows = row.getDynamicObjectCollection("subentryentity");
            // A batch row with no detail rows fails the same way as one whose detail row lacks a
            // type, a start or an end.
            if (subRows.isEmpty() || subRows.stream().anyMatch(sub -> sub.getDynamicObject("entryvacationtype") == null
                    || sub.getDate("entrystartdate") == null || sub.getDate("entryenddate") == null)) {
                return fail(String.format(ResManager.loadKDString("第%s行：请填写“休假类型”“开始日期”和“结束日期”。", "BatchVaApplyService_03", "wtc-wtabm-business", new Object[]{}), index + 1));
            }
        }
        return BillResponse.success(batchBill);
    }

    private BillResponse fail(String message) {
        // The failure carries no bill, so callers get only the message.
        return BillResponse.fail(Collections.singletonList(message), null);
    }
}
