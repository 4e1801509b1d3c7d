/*
 * Quota work goes through getAskedQuota, which adds up the computed durations of detail rows per
 * stored quota record, and getShortMessage, which reports the first record whose remaining amount
 * is below the amount asked. invokeTryFrozenQuota only checks, bill by bill, while
 * invokeQuotaInterface changes used and frozen for each operation and saves. Rows must already
 * carry entryunit and their durations, so the duration check has to run first.
 */
package kd.wtc.wtabm.business.vaapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.lang.WTCBizException;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 休假申请基础服务：操作字段、操作器及额度
 */
public class VaBaseService {

    private static final Log LOG = LogFactory.getLog(VaBaseService.class);

    private static final VaBaseService INSTANCE = new VaBaseService();

    private static final List<String> OP_FIELDS = Arrays.asList("org", "attfile", "submitter", "submitdate", "isnotleave",
            "ischange", "parentid", "isneedhand", "handperson", "handreason", "startdatestr", "enddatestr", "startdate",
            "enddate", "vatime", "applytime", "unit", "vacationtypelist", "entryvacationtype", "entrystartdate",
            "entryenddate", "entrystartmethod", "entryendmethod", "owndate", "entryunit", "entryvatimeday",
            "entryvatimehour", "entryvalidtimeday", "entryvalidtimehour", "isdisposable");

    public static VaBaseService getInstance() {
        return INSTANCE;
    }

    public void addOpFields(List<String> fieldKeys) {
        // Appends without removing duplicates, so a key already in the list, or a second call,
        // yields repeats.
        fieldKeys.addAll(OP_FIELDS);
    }

    public VaAutoOperator getVaAutoOperator(List<DynamicObject> billDys, UnifyBillApplyAttr applyAttr) {
        return new VaAutoOperator(billDys, applyAttr);
    }

    /**
     * 额度试冻结：逐单校验剩余额度，不写入
     */
    public List<BillResponse> invokeTryFrozenQuota(List<DynamicObject> billDys, VaAutoOperator vaAutoOperator, UnifyBillApplyAttr applyAttr) {
        List<BillResponse> responses = new ArrayList<>(billDys.size());
        for (DynamicObject billDy : billDys) {
            // Each bill is measured alone against the stored used and frozen amounts; the amounts
            // asked by the other bills in the list are not added in.
            String message = getShortMessage(getAskedQuota(Collections.singletonList(billDy)));
            // The bill is the data of both outcomes, so a caller can cast it back after a failure.
            responses.add(message == null ? BillResponse.success(billDy) : BillResponse.fail(Collections.singletonList(message), billDy));
        }
        return responses;
    }

    /**
     * 提交冻结、生效提交使用、审核由冻结转使用、撤销提交释放冻结，其余操作不处理
     */
    public void invokeQuotaInterface(String opKey, List<DynamicObject> billDys, VaAutoOperator vaAutoOperator, UnifyBillApplyAttr applyAttr) {
        // Any other key returns before the quota query, so nothing is read or saved.
        if (!Arrays.asList("submit", "submiteffect", "audit", "unsubmit").contains(opKey)) {
            return;
        }
        Map<DynamicObject, BigDecimal> askedQuota = getAskedQuota(billDys);
        // Only submit and submiteffect need room left; the check throws before any amount changes,
        // so nothing is saved on a shortage.
        if (!"audit".equals(opKey) && !"unsubmit".equals(opKey)) {
            String message = getShortMessage(askedQuota);
            if (message != null) {
                throw new WTCBizException(message);
            }
        }
        LOG.info("VaBaseService.invokeQuotaInterface opKey:{}, quotas:{}", opKey, askedQuota.size());
        for (Map.Entry<DynamicObject, BigDecimal> entry : askedQuota.entrySet()) {
            DynamicObject quota = entry.getKey();
            BigDecimal asked = entry.getValue();
            // For an ask of 1.5 on a record with used 0 and frozen 0: submit makes frozen 1.5,
            // audit then makes used 1.5 and frozen 0, unsubmit takes frozen from 1.5 back to 0,
            // and submiteffect makes used 1.5.
            if ("submiteffect".equals(opKey) || "audit".equals(opKey)) {
                quota.set("used", quota.getBigDecimal("used").add(asked));
            }
            if (!"submiteffect".equals(opKey)) {
                BigDecimal frozen = quota.getBigDecimal("frozen");
                quota.set("frozen", "submit".equals(opKey) ? frozen.add(asked) : frozen.subtract(asked));
            }
        }
        new HRBaseServiceHelper("wtp_quotadetail").save(askedQuota.keySet().toArray(new DynamicObject[0]));
    }

    /**
     * 按额度记录汇总明细申请的时长，没有额度记录的休假类型不控制额度
     */
    private Map<DynamicObject, BigDecimal> getAskedQuota(List<DynamicObject> billDys) {
        // Insertion order is kept, so getShortMessage checks records in the order their rows first
        // appear.
        Map<DynamicObject, BigDecimal> askedQuota = new LinkedHashMap<>();
        HRBaseServiceHelper quotaHelper = new HRBaseServiceHelper("wtp_quotadetail");
        for (DynamicObject billDy : billDys) {
            for (DynamicObject row : billDy.getDynamicObjectCollection("entryentity")) {
                // One query per row, by the bill's attendance file and the row's vacation type;
                // only the first record found is used.
                DynamicObject[] quotas = quotaHelper.queryOriginalArray("id,attfile,vacationtype,quota,used,frozen",
                        new QFilter[]{new QFilter("attfile", "=", billDy.getLong("attfile.id")),
                                new QFilter("vacationtype", "=", row.getLong("entryvacationtype.id"))});
                if (quotas.length > 0) {
                    // The ask is in days when the row unit is the day code and in hours otherwise,
                    // so a 12-hour row with day unit asks 1.50.
                    boolean inDays = BaseSetTimeUnitEnum.DATE.code.equals(row.getString("entryunit"));
                    askedQuota.merge(quotas[0], row.getBigDecimal(inDays ? "entryvatimeday" : "entryvatimehour"), BigDecimal::add);
                }
            }
        }
        return askedQuota;
    }

    private String getShortMessage(Map<DynamicObject, BigDecimal> askedQuota) {
        for (Map.Entry<DynamicObject, BigDecimal> entry : askedQuota.entrySet()) {
            DynamicObject quota = entry.getKey();
            // Remaining is quota minus used minus frozen, so 10 - 2 - 1.5 = 6.5: an ask of 7
            // fails, exactly 6.5 passes, and null means every ask fits.
            BigDecimal left = quota.getBigDecimal("quota").subtract(quota.getBigDecimal("used")).subtract(quota.getBigDecimal("frozen"));
            if (entry.getValue().compareTo(left) > 0) {
                return String.format(ResManager.loadKDString("“%s”额度不足：剩余%s，本次申请%s。", "VaBaseService_01", "wtc-wtabm-business",
                        new Object[]{}), quota.getString("vacationtype.name"), left.stripTrailingZeros().toPlainString(), entry.getValue().stripTrailingZeros().toPlainString());
            }
        }
        return null;
    }
}
