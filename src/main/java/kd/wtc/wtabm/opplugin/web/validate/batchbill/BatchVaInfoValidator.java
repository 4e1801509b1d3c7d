/*
 * Validates one batch leave information record and copies computed durations back onto its detail
 * rows. validate passes only the first data entity to beginValidate, which reads the serialized
 * parent bill and the edited row index from the operate option, builds a BatchVaCheckService for
 * the org and admin org, and runs checkBatchVaInfo under the save key. Result bills are matched to
 * detail rows by position, failing rows are flagged, and every failure message is attached to that
 * single entity.
 */
package kd.wtc.wtabm.opplugin.web.validate.batchbill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaCheckService;
import kd.wtc.wtabm.common.constants.batch.BatchVaInfoConstants;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * description: 批量请假校验
 */
public class BatchVaInfoValidator extends AbstractValidator implements BatchVaInfoConstants {

    private static final Log LOG = LogFactory.getLog(BatchVaInfoValidator.class);

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        //只校验一条数据
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        beginValidate(extendedDataEntity);
    }

    /**
     * 所有请假数据校验，包含多条校验
     */
    private void beginValidate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchVaInfoDyn = extendedDataEntity.getDataEntity();
        // 获取主操作单据
        OperateOption option = this.getOption();
        DynamicObject mainBillDy = null;
        // The parent bill arrives as a Base64 serialized object; without this variable mainBillDy
        // stays null and the check service receives null as the main bill.
        if (option.containsVariable("parentbillmodel")) {
            String mainBillModelStr = option.getVariableValue("parentbillmodel");
            mainBillDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(mainBillModelStr);
        }
        // 当前操作明细中行，-1 非明细操作
        int editRowIndex = -1;
        if (option.containsVariable("entryCurrentRowIndex")) {
            String editRowIndexStr = option.getVariableValue("entryCurrentRowIndex");
            // Integer.parseInt throws NumberFormatException if the variable holds a non-numeric
            // string, so callers must pass a plain integer.
            editRowIndex = Integer.parseInt(editRowIndexStr);
        }
        LOG.info("BatchVaInfoValidator.beginValidate editRowIndex:{}", editRowIndex);

        String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
        String authEntityId = "wtabm_batchvaapply";
        long orgId = batchVaInfoDyn.getLong("org.id");
        long adminOrgId = batchVaInfoDyn.getLong("adminorg.id");
        // A zero admin org id means the field is unset on the info record, so the parent bill's
        // admin org is used when one was supplied.
        if (adminOrgId == 0L && mainBillDy != null) {
            adminOrgId = mainBillDy.getLong("adminorg.id");
        }
        LOG.info("BatchVaInfoValidator.beginValidate appId:{},orgId:{},adminOrgId:{}", appId, orgId, adminOrgId);

        BatchVaCheckService vaCheckService = new BatchVaCheckService(appId,
                authEntityId,
                orgId,
                adminOrgId);

        /*校验请假信息*/
        BatchBillCheckResult billCheckResult = vaCheckService.checkBatchVaInfo(batchVaInfoDyn, mainBillDy, editRowIndex, "save");

        // 校验不通过的数据的主键ID
        List<Long> failDataIds = billCheckResult.getFailDataIds();
        List<DynamicObject> billDys = (ArrayList<DynamicObject>) billCheckResult.getData();

        // 回填请假信息【天、小时时长、归属日期、单位】到请假申请明细中
        // 所有员工一起校验，因此【请假申请单与请假信息】按照顺序绑定
        DynamicObjectCollection batchVaInfoEntryDyns = batchVaInfoDyn.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < batchVaInfoEntryDyns.size(); index++) {
            DynamicObject batchVaInfoEntryDyn = batchVaInfoEntryDyns.get(index);
            // Rows beyond the result list are marked failed, e.g. three detail rows with two
            // result bills leave row index 2 with checksuccess false; this loop only ever sets the
            // flag to false.
            if (billDys.size() <= index) { // 校验数据不足
                batchVaInfoEntryDyn.set("checksuccess", false);
            }
            else {
                DynamicObject billDy = billDys.get(index);
                // A failed id only flags the row; the duration, date and unit values below are
                // still copied from the result bill.
                long pkId = billDy.getLong("id");
                // 校验不通过
                if (failDataIds.contains(pkId)) {
                    batchVaInfoEntryDyn.set("checksuccess", false);
                }
                // 回填值
                DynamicObjectCollection entries = billDy.getDynamicObjectCollection("entryentity");
                // Only the first detail row of each result bill is read, and rows whose bill has
                // no details keep their existing values.
                if (WTCCollections.isNotEmpty(entries)) {
                    // 请假信息中明细第一条即为当前请假申请单处理的数据
                    DynamicObject entry = entries.get(0);
                    batchVaInfoEntryDyn.set("vatimeday", entry.getBigDecimal("entryvatimeday"));
                    batchVaInfoEntryDyn.set("vatimehour", entry.getBigDecimal("entryvatimehour"));
                    batchVaInfoEntryDyn.set("owndate", entry.getDate("owndate"));
                    batchVaInfoEntryDyn.set("unit", entry.getString("entryunit"));
                }
            }
        }
        // 记录错误信息
        for (String message : billCheckResult.getFailMessages()) {
            // Every message goes to the single validated entity, whichever row produced it.
            this.addErrorMessage(extendedDataEntity, message);
        }
    }

}
