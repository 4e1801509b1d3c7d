/*
 * Save-side operation plugin for the batch leave application bill that registers
 * BatchVaSaveApplyValidator. When the transaction begins, it either cancels the operation or
 * passes the bills to BatchVaCheckService for the quota call. The cancelentry and uncancelentry
 * keys end the operation at once, save skips the quota call, and any other key with bills reaches
 * it.
 */
package kd.wtc.wtabm.opplugin.web.vaapply.batchbill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaCheckService;
import kd.wtc.wtabm.opplugin.web.validate.batchbill.BatchVaSaveApplyValidator;
import kd.wtc.wtbs.business.bill.BillCommonService;

/**
 * <p>
 *     批量休假申请单保存操作插件<br><br>
 * </p>
 *
 */
public class BatchVaApplySaveOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(BatchVaApplySaveOp.class);

    /**
     * Empty override: no extra fields are requested.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BatchVaSaveApplyValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        LOG.info("BatchVaApplySaveOp.beginOperationTransaction.");
        String operationKey = args.getOperationKey();

        /*取消和取消撤销的时候直接取消不走后续流程*/
        if ("cancelentry".equals(operationKey) || "uncancelentry".equals(operationKey)) {
            // For "cancelentry" and "uncancelentry" the operation is marked cancelled and returns
            // before any quota work, even when bills exist.
            args.setCancelOperation(true);
            return;
        }
        /* 调额度接口(如果开启了) */
        if (args.getDataEntities().length > 0) {
            // Unlike BatchVaApplyOp, a plain "save" makes no quota call; only other operation keys
            // do.
            if( !"save".equals(operationKey)){
                String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
                // Same fixed entity id as BatchVaApplyOp, so both plugins check against the batch
                // application entity.
                String authEntityId = "wtabm_batchvaapply";
                BatchVaCheckService batchVaCheckService = new BatchVaCheckService(appId, authEntityId);
                batchVaCheckService.invokeQuotaInterface( args.getDataEntities(),args.getOperationKey());
            }
        }
    }

}
