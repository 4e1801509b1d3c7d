/*
 * Marks bills whose leave rows overlap in time with another bill of the same attendance file,
 * either among the bills handled together or against stored leave bills. Both checks return
 * failures keyed by bill id and share isOverlap, which skips exempt vacation types and compares
 * row ranges.
 */
package kd.wtc.wtabm.business.vaapply;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.business.bo.VaRepeatExtensionParam;
import kd.wtc.wtabm.common.entity.vaapply.EndTimeVo;
import kd.wtc.wtabm.common.entity.vaapply.StartTimeVo;
import kd.wtc.wtbs.common.model.bill.BillFailInfo;

/**
 * 休假单时间重叠校验
 */
public class VaBillRepeatService {

    /**
     * 本次单据之间的重叠，重叠的两张单据都失败
     */
    public BillFailInfo checkStagingBillRepeat(VaRepeatExtensionParam param) {
        BillFailInfo billFailInfo = new BillFailInfo();
        String message = ResManager.loadKDString("与本次提交的其他休假单时间重叠。", "VaBillRepeatService_01", "wtc-wtabm-business", new Object[]{});
        List<DynamicObject> bills = param.getBills();
        // Each unordered pair is compared once, so three bills give pairs 1-2, 1-3 and 2-3; a bill
        // in several overlapping pairs keeps a single entry because the key is its id.
        for (int i = 0; i < bills.size(); i++) {
            for (int j = i + 1; j < bills.size(); j++) {
                if (isOverlap(bills.get(i), bills.get(j), param)) {
                    billFailInfo.getErrorInfos().put(bills.get(i).getLong("id"), message);
                    billFailInfo.getErrorInfos().put(bills.get(j).getLong("id"), message);
                }
            }
        }
        return billFailInfo;
    }

    /**
     * 与已保存单据的重叠，不含本次单据、变更单的原单及销假单
     */
    public BillFailInfo checkHisBillRepeat(VaRepeatExtensionParam param) {
        BillFailInfo billFailInfo = new BillFailInfo();
        String message = ResManager.loadKDString("与已有的休假单时间重叠。", "VaBillRepeatService_02", "wtc-wtabm-business", new Object[]{});
        Set<Long> excludeIds = new HashSet<>();
        for (DynamicObject bill : param.getBills()) {
            excludeIds.add(bill.getLong("id"));
            excludeIds.add(bill.getLong("parentid"));
        }
        Set<Long> attFileIds = param.getBills().stream().map(bill -> bill.getLong("attfile.id")).collect(Collectors.toSet());
        // One query loads the stored bills for all attendance files at once; isOverlap still
        // matches files pair by pair.
        DynamicObject[] hisBills = new HRBaseServiceHelper("wtabm_vaapply").queryOriginalArray("id,attfile,isnotleave,entryentity",
                new QFilter[]{new QFilter("attfile", "in", attFileIds)});
        for (DynamicObject bill : param.getBills()) {
            for (DynamicObject hisBill : hisBills) {
                // Stored bills flagged isnotleave never count, and only the bills under check get
                // an entry, never the stored ones.
                if (!excludeIds.contains(hisBill.getLong("id")) && !hisBill.getBoolean("isnotleave") && isOverlap(bill, hisBill, param)) {
                    billFailInfo.getErrorInfos().put(bill.getLong("id"), message);
                }
            }
        }
        return billFailInfo;
    }

    /**
     * 同一考勤档案的明细满足 开始1 < 结束2 且 开始2 < 结束1 即重叠
     */
    private boolean isOverlap(DynamicObject bill1, DynamicObject bill2, VaRepeatExtensionParam param) {
        // Bills of different attendance files never overlap, whatever their dates.
        if (bill1.getLong("attfile.id") != bill2.getLong("attfile.id")) {
            return false;
        }
        for (DynamicObject row1 : bill1.getDynamicObjectCollection("entryentity")) {
            for (DynamicObject row2 : bill2.getDynamicObjectCollection("entryentity")) {
                // A row pair is skipped when either row's vacation type is exempt.
                if (param.getNeedNotCheckedOverlapVaTypes().contains(row1.getLong("entryvacationtype.id"))
                        || param.getNeedNotCheckedOverlapVaTypes().contains(row2.getLong("entryvacationtype.id"))) {
                    continue;
                }
                Date[] range1 = getRange(row1, param.isUseStartOrEnd());
                Date[] range2 = getRange(row2, param.isUseStartOrEnd());
                // The comparisons are strict, so ranges that only touch do not overlap: a row
                // ending at noon and one starting at noon both pass.
                if (range1[0].before(range2[1]) && range2[0].before(range1[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    private Date[] getRange(DynamicObject row, boolean useStartOrEnd) {
        Date start = row.getDate("entrystartdate");
        Date end = row.getDate("entryenddate");
        if (!useStartOrEnd) {
            // Raw dates are compared as stored, so a row whose start and end are the same instant
            // overlaps nothing.
            return new Date[]{start, end};
        }
        // With the flag, each range uses the start and end times that StartTimeVo and EndTimeVo
        // derive from each date and its method, the same bounds VaBillCheckService checks.
        return new Date[]{new StartTimeVo(start, row.getString("entrystartmethod")).getMinStartDateTime(),
                new EndTimeVo(end, row.getString("entryendmethod")).getMaxEndDateTime()};
    }
}
