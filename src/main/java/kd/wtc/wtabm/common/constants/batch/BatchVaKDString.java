/*
 * Supplies the localized message raised when leave-detail validation has too little data to check.
 */
package kd.wtc.wtabm.common.constants.batch;

import kd.bos.dataentity.resource.ResManager;

/**
 * 批量休假提示信息
 */
public class BatchVaKDString {

    public static String exception() {
        return ResManager.loadKDString("请假明细校验数据不足，请重新操作。", "BatchVaKDString_01", "wtc-wtabm-common", new Object[]{});
    }
}
