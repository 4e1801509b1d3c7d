package kd.wtc.wtabm.business.vaapply.batch;

/**
 * 批量休假信息服务
 */
public class BatchVaInfoService {
}
