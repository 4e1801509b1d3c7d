/*
 * Operation plugin for a leave application bill that fills submit data before the transaction and,
 * inside it, rebuilds entry data and calls the quota interface. Field preparation adds the
 * service-defined fields plus attfilebasef7_id, and a VaBaseSetValidate bound to this plugin is
 * registered. Before the transaction, each bill gets its submitter and submit time on submit
 * operations and its main vacation type list copied from its entries. The VaAutoOperator is cached
 * in a field, so one instance, built either through setVaAutoOperator or lazily in the
 * transaction, serves both the entry reset and the quota call.
 */
package kd.wtc.wtabm.opplugin.web.vaapply;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.opplugin.web.validate.VaBaseSetValidate;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 休假申请单操作插件
 *
 */
public class VaApplyOp extends HRDataBaseOp {
    private static final Log LOGGER = LogFactory.getLog(VaApplyOp.class);

    /**
     * Built at most once per plugin instance; stays null until setVaAutoOperator or
     * beginOperationTransaction creates it, and later calls reuse it even when given other bills.
     */
    private VaAutoOperator vaAutoOperator = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        LOGGER.info("VaApplyOp onPreparePropertys, time:{}", System.currentTimeMillis());
        final List<String> fieldKeys = e.getFieldKeys();
        VaBaseService.getInstance().addOpFields(fieldKeys);
        fieldKeys.add("attfilebasef7_id");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VaBaseSetValidate(this));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs operationArgs) {
        // One timestamp is taken for the whole batch, so every bill submitted together gets the
        // same submit date.
        Date now = new Date();

        LOGGER.info("VaApplyOp.beforeExecuteOperationTransaction.");
        // The current request's user id becomes the submitter of each submitted bill.
        long userId = RequestContext.get().getCurrUserId();
        final DynamicObject[] dataEntities = operationArgs.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            resetCommitMessage( operationArgs.getOperationKey(), dynamicObject,  now, userId);
            resetVaTypeToMain( operationArgs.getOperationKey(), dynamicObject);
        }
    }

    private void resetCommitMessage(String operateKey, DynamicObject formEntity, Date now, long userId ) {
        // Only "submit" and "submiteffect" stamp the submitter; "save" leaves any earlier values
        // as they are.
        if (StringUtils.equalsAny(operateKey, "submit", "submiteffect")) {
            //设置提交人和提交时间
            formEntity.set("submitter", userId);
            formEntity.set("submitdate", now);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        LOGGER.info("beginOperationTransaction.");
        super.beginOperationTransaction(args);

        final DynamicObject[] dataEntities = args.getDataEntities();
        if (dataEntities.length > 0) {
            UnifyBillApplyAttr applyAttr = null;
            if( this.getOption().containsVariable("appnumber")) {
                applyAttr = new UnifyBillApplyAttr(this.getOption().getVariableValue("appnumber"),
                        args.getDataEntities()[0].getDataEntityType().getName());
            }
            List<DynamicObject> billDys  = Arrays.asList(args.getDataEntities());
            // The field may already hold an operator from setVaAutoOperator; only when it is null
            // is one built from this batch and applyAttr.
            if (null == vaAutoOperator) {
                vaAutoOperator = VaBaseService.getInstance().getVaAutoOperator(billDys, applyAttr);
            }

            /* 保存后重置明细补休类型 */
            VaApplyService vaApplyService = new VaApplyService();
            // After the reset, the quota interface is called for every operation key except
            // "save", so a plain save resets entries but makes no quota call.
            vaApplyService.resetBillEntryDisposable(billDys, vaAutoOperator);

            /* 调额度接口(如果开启了)--vaAutoOperator按需查询了数据库，因此下面使用重新包装的vaAutoOperator */
            if (!WTCStringUtils.equals("save",args.getOperationKey()))
                VaBaseService.getInstance().invokeQuotaInterface( args.getOperationKey(),
                    Arrays.asList(args.getDataEntities()), vaAutoOperator, applyAttr);
        }
    }

    /**
     * Builds the operator only if none exists yet; a second call with other bills is ignored.
     */
    public void setVaAutoOperator(List<DynamicObject> billDys, final UnifyBillApplyAttr applyAttr) {
        if (null == vaAutoOperator) {
            vaAutoOperator = VaBaseService.getInstance().getVaAutoOperator(billDys, applyAttr);
        }
    }

    /**
     * Returns null until the operator has been built.
     */
    public VaAutoOperator getVaAutoOperator() {
        return vaAutoOperator;
    }

    /**
     * 明细录入的休假类型，提交保存之前需要补录到主单休假类型
     * @param operateKey 操作编码
     * @param formEntity 单据
     */
    private void resetVaTypeToMain(String operateKey, DynamicObject formEntity) {
        // Runs for save, submit and submiteffect; other operation keys leave the main type list
        // unchanged.
        if (StringUtils.equalsAny(operateKey, "save", "submit", "submiteffect")) {

            final DynamicObjectCollection collection = formEntity.getDynamicObjectCollection("entryentity");
            final DynamicObjectCollection vaTypeCollection = new DynamicObjectCollection();
            // Duplicates are kept: three entries sharing one vacation type give three rows in the
            // main list.
            for (DynamicObject dynamicObject : collection) {
                // 明细录入的休假类型字段
                vaTypeCollection.add(dynamicObject.getDynamicObject("entryvacationtype"));
            }
            final DynamicObjectCollection vacationTypeList = formEntity.getDynamicObjectCollection("vacationtypelist");
            // With no entries, the main list keeps its old values instead of being emptied.
            if (!vaTypeCollection.isEmpty()) {
                // Otherwise the old list is cleared first, so it mirrors the entries in entry
                // order.
                vacationTypeList.clear();
                for (DynamicObject vaType : vaTypeCollection) {
                    final DynamicObject e = vacationTypeList.addNew();
                    // Each new row points to the vacation type through its fbasedataid property.
                    e.set("fbasedataid", vaType);
                }
            }
        }
    }
}
