/*
 * Validates one batch leave application and writes each employee's computed leave duration back
 * onto its detail rows. validate drops entities that already carry errors and hands only the first
 * remaining one to beginValidate; if none remain it sets not_check_biz_allfail on the operate
 * option instead. beginValidate first applies the basic data rules, then runs either the full
 * apply check or, for change bills, the change check limited to an edited row when one is given.
 * Passing result bills that are leave records have their first detail copied into the application
 * row and its first sub-entry, and all failure messages are attached to the entity.
 */
package kd.wtc.wtabm.opplugin.web.validate.batchbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaApplyService;
import kd.wtc.wtabm.business.vaapply.batch.BatchVaCheckService;
import kd.wtc.wtabm.common.constants.batch.BatchVaApplyConstants;
import kd.wtc.wtabm.common.constants.batch.BatchVaKDString;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.batchbill.BatchBillUnifyService;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.lang.WTCBizException;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * description: 批量请假申请校验
 */
public class BatchVaSaveApplyValidator extends AbstractValidator implements BatchVaApplyConstants {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        // 提取没有校验错误的操作单据数据
        List<ExtendedDataEntity> successDataEntities = BatchBillUnifyService.getInstance().getSuccessDataEntities(this.getDataEntities(), this.getValidateContext().getValidateResults().getValidateErrors());
        if (WTCCollections.isNotEmpty(successDataEntities)) {
            //只校验一条数据
            beginValidate(successDataEntities.get(0));
        } else {
            // 全部失败时，标记不再进行业务校验
            OperateOption option = this.getOption();
            option.setVariableValue("not_check_biz_allfail", "1");
        }
    }

    /**
     * 所有请假数据校验，包含多条校验
     */
    private void beginValidate(ExtendedDataEntity extendedDataEntity) {
        DynamicObject batchVaDy = extendedDataEntity.getDataEntity();

        // 基础的数据规则
        BillResponse billResponse = BatchVaApplyService.INSTANCE.checkDataRule(batchVaDy);
        // When the basic rules fail, only the top error message is recorded and the duration
        // checks are skipped.
        if(!billResponse.isSuccess()){
            this.addErrorMessage(extendedDataEntity,billResponse.topErrMsg());
            return;
        }

        OperateOption option = this.getOption();
        boolean isChangeBill = batchVaDy.getBoolean("ischangebill");

        String appId = BillCommonService.getInstance().getAppIdFromOp(option);
        String authEntityId = "wtabm_batchvaapply";
        long orgId = batchVaDy.getLong("org.id");
        long adminOrgId = batchVaDy.getLong("adminorg.id");

        BatchVaCheckService vaCheckService = new BatchVaCheckService(appId,
                authEntityId,
                orgId,
                adminOrgId);
        // 调用批量请假申请校验
        BatchBillCheckResult billCheckResult;

        int editRowIndex = -1;
        // For a new application editRowIndex stays -1 even if the option carries a row index, so
        // every row is backfilled.
        if (!isChangeBill){
            // 总体校验
            billCheckResult = vaCheckService.checkBatchApply(batchVaDy,this.getOperateKey());
        }else {
            // 调去批量修改校验
            if (option.containsVariable("entryCurrentRowIndex")) {
                String editRowIndexStr = option.getVariableValue("entryCurrentRowIndex");
                editRowIndex = Integer.parseInt(editRowIndexStr);
            }
            String opKey = this.getOperateKey();
            //调整明细校验
            if (editRowIndex > -1){
                opKey = "save";
            }
            billCheckResult = vaCheckService.checkChange(batchVaDy,editRowIndex,opKey);
        }

        // 校验不通过的数据的主键ID
        List<Long> failDataIds = billCheckResult.getFailDataIds();
        List<DynamicObject> billDys = (ArrayList<DynamicObject>) billCheckResult.getData();
        // 回填请假信息【申请时长、单位及请假明细】到请假申请明细中
        DynamicObjectCollection batchVaInfoEntryDyns = batchVaDy.getDynamicObjectCollection("entryentity");
        for (int index = 0; index < batchVaInfoEntryDyns.size(); index++) {
            DynamicObject batchVaInfoEntryDyn = batchVaInfoEntryDyns.get(index);
            DynamicObject billDy = null;
            if (editRowIndex >= 0){
                // 只处理当前编辑行
                if(editRowIndex != index || !WTCCollections.isNotEmpty(billDys)){
                    continue;
                }
                billDy = billDys.get(0);
            }else {
                if (WTCCollections.isNotEmpty(billDys) && billDys.size() > index) {
                    billDy = billDys.get(index);
                }
            }
            // 校验数据不足
            if (billDy == null) {
                // A missing result bill aborts the whole operation with an exception rather than
                // adding a validation error, so the failure messages further down are never
                // recorded.
                throw new WTCBizException(BatchVaKDString.exception());
            }
            // 非请假数据不用赋值申请时长
            if (billDy.getBoolean("isnotleave")) {
                continue;
            }
            // 校验是否通过
            long billId = billDy.getLong("id");
            // Failed bills leave their application row untouched; the reasons surface through the
            // failure messages.
            if (failDataIds.contains(billId)) {
                continue;
            }
            // 获取请假信息
            DynamicObjectCollection entries = billDy.getDynamicObjectCollection("entryentity");
            // 回填值
            if (!WTCCollections.isEmpty(entries)) {
                DynamicObject entry = entries.get(0);
                String unit = entry.getString("entryunit");
                BigDecimal timeDay = entry.getBigDecimal("entryvatimeday");
                // Applytime takes the day duration when the unit equals the DATE code and the hour
                // duration for any other unit, e.g. a DATE unit with 1.5 days and 12 hours stores
                // 1.5.
                BigDecimal timeHour = entry.getBigDecimal("entryvatimehour");
                // 申请时长，按照请假信息进行赋值
                batchVaInfoEntryDyn.set("applytime", BaseSetTimeUnitEnum.DATE.code.equals(unit) ? timeDay : timeHour);
                // 申请单位
                batchVaInfoEntryDyn.set("unit", unit);
                DynamicObjectCollection subEntryEntityColl = batchVaInfoEntryDyn.getDynamicObjectCollection("subentryentity");
                // Only the first sub-entry row receives the leave detail copy; other sub-entry
                // rows are left as they are.
                if (WTCCollections.isNotEmpty(subEntryEntityColl)) {
                    DynamicObject subEntryDy = subEntryEntityColl.get(0);
                    subEntryDy.set("entryvatimeday", timeDay);
                    subEntryDy.set("entryvatimehour", timeHour);
                    subEntryDy.set("owndate", entry.getDate("owndate"));
                    subEntryDy.set("entryunit", unit);
                    subEntryDy.set("specialvatype", entry.get("specialvatype"));
                    subEntryDy.set("specialvamethod", entry.get("specialvamethod"));
                    subEntryDy.set("specialextjson", entry.get("specialextjson"));
                    subEntryDy.set("isdisposable",entry.get("isdisposable"));
                }
            }
        }
        // 记录错误信息
        for (String message : billCheckResult.getFailMessages()) {
            this.addErrorMessage(extendedDataEntity, message);
        }
    }

}
