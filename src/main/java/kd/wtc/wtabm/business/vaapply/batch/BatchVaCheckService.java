/*
 * Converts each batch row into its own wtabm_vaapply bill with a fresh id and checks those bills
 * as single leave bills. check runs in a fixed order: row checks with duration calculation,
 * overlap among the remaining bills, then against stored bills, then a trial quota freeze on save.
 * Failures are reported by generated id and by messages prefixed with the attendance file number.
 */
package kd.wtc.wtabm.business.vaapply.batch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.business.bo.VaRepeatExtensionParam;
import kd.wtc.wtabm.business.vaapply.VaApplyExtHelper;
import kd.wtc.wtabm.business.vaapply.VaApplyService;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.business.vaapply.VaBillRepeatService;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.bill.batchbill.BatchBillCheckResult;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillFailInfo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;

/**
 * 批量休假校验：每行人员生成一张休假申请单，按休假申请单的规则校验
 */
public class BatchVaCheckService {

    /** 批量明细带到休假申请单明细的字段 */
    private static final String[] ENTRY_FIELDS = {"entryvacationtype", "entrystartdate", "entryenddate", "entrystartmethod",
            "entryendmethod", "specialvatype", "specialvamethod", "specialextjson"};

    private final UnifyBillApplyAttr applyAttr;

    public BatchVaCheckService(String appId, String authEntityId) {
        this.applyAttr = new UnifyBillApplyAttr(appId, authEntityId);
    }

    public BatchVaCheckService(String appId, String authEntityId, long orgId, long adminOrgId) {
        this(appId, authEntityId);
    }

    public BatchBillCheckResult checkBatchApply(DynamicObject batchBill, String opKey) {
        // A plain batch has no outside bills, so its rows are compared only with each other and
        // with stored bills.
        return check(toBills(batchBill), new ArrayList<>(), opKey);
    }

    /**
     * 变更单校验，row > -1 时只校验该行
     */
    public BatchBillCheckResult checkChange(DynamicObject batchBill, int row, String opKey) {
        List<DynamicObject> bills = toBills(batchBill);
        // Indexes match batch rows, one bill per row; row 1 of three checks only the second
        // person's bill, and the others are left out even of the overlap check.
        return check(row > -1 ? new ArrayList<>(bills.subList(row, row + 1)) : bills, new ArrayList<>(), opKey);
    }

    /**
     * 请假信息每行人员一张单据，并与主单其他行一起校验重叠
     */
    public BatchBillCheckResult checkBatchVaInfo(DynamicObject batchVaInfo, DynamicObject parentBill, int row, String opKey) {
        // Each info row becomes a bill with a single detail row taken from the header, so every
        // person gets the same type, dates and methods.
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject infoRow : batchVaInfo.getDynamicObjectCollection("entryentity")) {
            DynamicObject entry = newBill(infoRow, bills).getDynamicObjectCollection("entryentity").addNew();
            entry.set("entryvacationtype", batchVaInfo.get("vacationtype"));
            entry.set("entrystartdate", batchVaInfo.get("startdate"));
            entry.set("entryenddate", batchVaInfo.get("enddate"));
            entry.set("entrystartmethod", batchVaInfo.get("startmethod"));
            entry.set("entryendmethod", batchVaInfo.get("endmethod"));
        }
        List<DynamicObject> parentBills = parentBill == null ? new ArrayList<>() : toBills(parentBill);
        // The parent row at this index is left out, and the other parent rows take part only in
        // the overlap check; -1 or an out-of-range index keeps them all.
        if (row > -1 && row < parentBills.size()) {
            parentBills.remove(row);
        }
        return check(bills, parentBills, opKey);
    }

    /**
     * 按批量单的全部人员调用额度接口
     */
    public void invokeQuotaInterface(DynamicObject[] batchBills, String opKey) {
        List<DynamicObject> bills = Arrays.stream(batchBills).flatMap(batchBill -> toBills(batchBill).stream())
                .filter(bill -> !bill.getBoolean("isnotleave")).collect(Collectors.toList());
        VaAutoOperator vaAutoOperator = VaBaseService.getInstance().getVaAutoOperator(bills, applyAttr);
        // 计算明细时长
        new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, bills, vaAutoOperator, applyAttr).checkAll();
        // The duration pass just before fills each row's unit and durations, which the quota
        // calculation reads; its response is not looked at before this call.
        VaBaseService.getInstance().invokeQuotaInterface(opKey, bills, vaAutoOperator, applyAttr);
    }

    /**
     * Bills follow row order and get new ids on every call, so ids from two conversions of the
     * same batch never match.
     */
    private List<DynamicObject> toBills(DynamicObject batchBill) {
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject row : batchBill.getDynamicObjectCollection("entryentity")) {
            DynamicObject bill = newBill(row, bills);
            bill.set("ischange", batchBill.getBoolean("ischangebill"));
            for (DynamicObject subRow : row.getDynamicObjectCollection("subentryentity")) {
                DynamicObject entry = bill.getDynamicObjectCollection("entryentity").addNew();
                for (String field : ENTRY_FIELDS) {
                    entry.set(field, subRow.get(field));
                }
            }
        }
        return bills;
    }

    private DynamicObject newBill(DynamicObject row, List<DynamicObject> bills) {
        DynamicObject bill = new DynamicObject("wtabm_vaapply");
        bill.set("id", HRBaseServiceHelper.genId());
        bill.set("attfile", row.get("attfile"));
        bill.set("isnotleave", row.getBoolean("isnotleave"));
        bill.set("parentid", row.getLong("parentid"));
        bills.add(bill);
        return bill;
    }

    /**
     * 逐单校验明细，再校验重叠，保存时试冻结额度；otherBills 只参与重叠校验
     */
    private BatchBillCheckResult check(List<DynamicObject> bills, List<DynamicObject> otherBills, String opKey) {
        List<Long> failDataIds = new ArrayList<>();
        List<String> failMessages = new ArrayList<>();
        // Bills flagged isnotleave skip every check and never fail, yet they stay in the returned
        // bill list.
        List<DynamicObject> leaveBills = bills.stream().filter(bill -> !bill.getBoolean("isnotleave")).collect(Collectors.toList());
        List<DynamicObject> allBills = new ArrayList<>(leaveBills);
        // Outside bills join only the operator and the overlap checks; they get no row check and
        // no reported failure.
        allBills.addAll(otherBills);
        VaAutoOperator vaAutoOperator = VaBaseService.getInstance().getVaAutoOperator(allBills, applyAttr);
        new VaApplyService().resetBillEntryDisposable(leaveBills, vaAutoOperator);
        for (DynamicObject bill : leaveBills) {
            // Each bill is checked alone, so a bad row fails only its own bill.
            BillResponse response = new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, List.of(bill), vaAutoOperator, applyAttr).checkAll();
            if (!response.isSuccess()) {
                addFail(bill, response.topErrMsg(), failDataIds, failMessages);
            }
        }
        // Bills that failed the row check leave the overlap set, so they get no second message and
        // cause no overlap failure for others.
        allBills.removeIf(bill -> failDataIds.contains(bill.getLong("id")));
        VaRepeatExtensionParam repeatParam = new VaRepeatExtensionParam(allBills, applyAttr, VaApplyExtHelper.onCalVaRepeat().getNeedNotCheckedOverlapVaTypes());
        repeatParam.setVaAutoOperator(vaAutoOperator);
        repeatParam.setUseStartOrEnd(vaAutoOperator.isUseStartOrEnd());
        VaBillRepeatService repeatService = new VaBillRepeatService();
        BillFailInfo billFailInfo = repeatService.checkStagingBillRepeat(repeatParam);
        // Stored bills are checked only when no staged overlap was found: if A and B overlap each
        // other and C overlaps a stored bill, only A and B fail in this call.
        if (billFailInfo.getErrorInfos().isEmpty()) {
            billFailInfo = repeatService.checkHisBillRepeat(repeatParam);
        }
        for (DynamicObject bill : leaveBills) {
            String message = billFailInfo.getErrorInfos().get(bill.getLong("id"));
            if (message != null) {
                addFail(bill, message, failDataIds, failMessages);
            }
        }
        // Only save tries the freeze, and only for leave bills that passed both earlier stages.
        if ("save".equals(opKey)) {
            List<DynamicObject> successBills = leaveBills.stream().filter(bill -> !failDataIds.contains(bill.getLong("id"))).collect(Collectors.toList());
            for (BillResponse response : VaBaseService.getInstance().invokeTryFrozenQuota(successBills, vaAutoOperator, applyAttr)) {
                if (!response.isSuccess()) {
                    addFail((DynamicObject) response.getData(), response.topErrMsg(), failDataIds, failMessages);
                }
            }
        }
        // The returned list holds every generated bill, including failed and non-leave ones.
        return new BatchBillCheckResult(failDataIds, failMessages, new ArrayList<>(bills));
    }

    private void addFail(DynamicObject bill, String message, List<Long> failDataIds, List<String> failMessages) {
        failDataIds.add(bill.getLong("id"));
        failMessages.add(bill.getString("attfile.number") + "：" + message);
    }
}
