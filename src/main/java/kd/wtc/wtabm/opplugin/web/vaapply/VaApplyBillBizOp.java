/*
 * Operation plugin for a leave application bill that rebuilds entry data and then calls the quota
 * interface inside the operation transaction. During property preparation it asks the shared
 * VaBaseService singleton to add the fields the later steps read. When the transaction begins, it
 * builds an optional apply attribute from the "appnumber" option variable and wraps the batch in
 * one VaAutoOperator. It passes that operator first to resetBillEntryDisposable and then to
 * invokeQuotaInterface, so both steps share it.
 */
package kd.wtc.wtabm.opplugin.web.vaapply;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

/**
 * 休假申请单业务逻辑处理
 *
 */
public class VaApplyBillBizOp extends HRDataBaseOp {

    private static final Log LOG = LogFactory.getLog(VaApplyBillBizOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        LOG.info("VaApplyBillBizOp.onPreparePropertys.time:{}", System.currentTimeMillis());
        final List<String> fieldKeys = e.getFieldKeys();
        VaBaseService.getInstance().addOpFields(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOG.info("beginOperationTransaction.");
        super.beginOperationTransaction(args);

        // With no entities there is nothing to reset or send to quota, so both service calls are
        // skipped.
        if (args.getDataEntities().length > 0) {
            UnifyBillApplyAttr applyAttr = null;
            // applyAttr stays null unless the caller set "appnumber"; the entity name of the first
            // bill is used for the whole batch.
            if( this.getOption().containsVariable("appnumber")) {
                applyAttr = new UnifyBillApplyAttr(this.getOption().getVariableValue("appnumber"),
                        args.getDataEntities()[0].getDataEntityType().getName());
            }
            final List<DynamicObject> billDys = Arrays.asList(args.getDataEntities());
            // A fresh operator is built on every transaction here; VaApplyOp instead caches it in
            // a field.
            VaAutoOperator vaAutoOperator = VaBaseService.getInstance().getVaAutoOperator(billDys, applyAttr);
            /* 保存后重置明细补休类型 */
            VaApplyService vaApplyService = new VaApplyService();
            // The reset must run before the quota call because both read the same operator and its
            // loaded data.
            vaApplyService.resetBillEntryDisposable(billDys, vaAutoOperator);

            /* 调额度接口(如果开启了)--vaAutoOperator按需查询了数据库，因此下面使用重新包装的vaAutoOperator */
            VaBaseService.getInstance().invokeQuotaInterface(args.getOperationKey(), billDys, vaAutoOperator, applyAttr);
        }
    }
}
