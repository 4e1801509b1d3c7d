package kd.wtc.wtabm.common.constants.batch;

/**
 * 批量休假信息常量
 */
public interface BatchVaInfoConstants {
}
