/*
 * Operation plugin for the batch leave application bill that registers BatchVaApplyValidator and,
 * once the transaction begins, hands all bills and the operation key to BatchVaCheckService for
 * the quota call. The service is built per call from the app id read from the operation option and
 * the fixed entity id "wtabm_batchvaapply".
 */
package kd.wtc.wtabm.opplugin.web.vaapply.batchbill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaCheckService;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaInfoService;
import kd.wtc.wtabm.opplugin.web.validate.batchbill.BatchVaApplyValidator;
import kd.wtc.wtbs.business.bill.BillCommonService;

/**
 * <p>
 *     批量休假申请单操作插件<br><br>
 * </p>
 *
 */
public class BatchVaApplyOp extends HRDataBaseOp {

    /**
     * Logs under the BatchVaInfoService class name, so these messages carry that logger's name
     * rather than this plugin's.
     */
    private static final Log LOG = LogFactory.getLog(BatchVaInfoService.class);

    /**
     * Empty override: the field list is left exactly as passed in.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BatchVaApplyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        LOG.info("BatchVaApplyOp.beginOperationTransaction.");
        /* 调额度接口(如果开启了) */
        if (args.getDataEntities().length > 0) {
            // Reached only when bills exist; every operation key, save included, goes on to the
            // quota call.
            String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
            String authEntityId = "wtabm_batchvaapply";
            BatchVaCheckService batchVaCheckService = new BatchVaCheckService(appId, authEntityId);
            batchVaCheckService.invokeQuotaInterface( args.getDataEntities(),args.getOperationKey());
        }
    }

}
