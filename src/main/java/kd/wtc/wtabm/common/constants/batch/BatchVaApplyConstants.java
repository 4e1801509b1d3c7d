package kd.wtc.wtabm.common.constants.batch;

/**
 * 批量休假申请常量
 */
public interface BatchVaApplyConstants {
}
