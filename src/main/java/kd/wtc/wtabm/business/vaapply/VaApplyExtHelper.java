/*
 * Creates a new overlap-check event on each call; BatchVaCheckService reads the exempt vacation
 * type ids from it.
 */
package kd.wtc.wtabm.business.vaapply;

import kd.sdk.wtc.wtabm.business.va.OnCheckVaApplyOverlapEvent;

/**
 * 休假申请扩展点
 */
public class VaApplyExtHelper {

    /**
     * 重叠校验事件，扩展插件在其中登记不校验重叠的休假类型
     */
    public static OnCheckVaApplyOverlapEvent onCalVaRepeat() {
        return new OnCheckVaApplyOverlapEvent();
    }
}
