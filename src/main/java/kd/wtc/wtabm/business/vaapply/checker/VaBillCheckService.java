/*
 * Checks that each detail row starts before it ends, and fills the row's day and hour durations,
 * its unit and its own date. checkAll runs checkRow on every row of every bill and keeps only the
 * first failing row's message for each bill id; the open API and import variants return the same
 * result.
 */
package kd.wtc.wtabm.business.vaapply.checker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtabm.common.entity.vaapply.EndTimeVo;
import kd.wtc.wtabm.common.entity.vaapply.StartTimeVo;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillFailInfo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.third.util.DateUtils;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 休假单明细校验，并计算明细时长
 */
public class VaBillCheckService {

    /**
     * These fixed amounts apply to every row and every vacation type.
     */
    private static final BigDecimal HOURS_OF_DAY = new BigDecimal(8);

    private static final BigDecimal HOURS_OF_HALF_DAY = new BigDecimal(4);

    private final List<DynamicObject> bills;

    public VaBillCheckService(ApplyBillCheckEnum checkEnum, UnifyBillEnum billEnum, List<DynamicObject> bills,
                              VaAutoOperator vaAutoOperator, UnifyBillApplyAttr applyAttr) {
        this.bills = bills;
    }

    /**
     * 失败时数据为按单据id的失败信息
     */
    public BillResponse checkAll() {
        BillFailInfo billFailInfo = new BillFailInfo();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
            for (int index = 0; index < rows.size(); index++) {
                // Rows after a failing one are still checked and filled; only the first failure's
                // 1-based row number is kept.
                if (!checkRow(rows.get(index))) {
                    billFailInfo.getErrorInfos().putIfAbsent(bill.getLong("id"), String.format(ResManager.loadKDString(
                            "第%s行：开始时间须早于结束时间。", "VaBillCheckService_01", "wtc-wtabm-business", new Object[]{}), index + 1));
                }
            }
        }
        // On success the data is the bills list itself; on failure it is the BillFailInfo, with
        // messages in that map's order.
        return billFailInfo.getErrorInfos().isEmpty() ? BillResponse.success(bills)
                : BillResponse.fail(new ArrayList<>(billFailInfo.getErrorInfos().values()), billFailInfo);
    }

    public BillResponse checkAllForOpenApi() {
        return checkAll();
    }

    public BillResponse checkAllForImp() {
        return checkAll();
    }

    /**
     * 半天计0.5天，一天8小时，自定义时间按实际小时计
     */
    private boolean checkRow(DynamicObject row) {
        Date startDate = row.getDate("entrystartdate");
        Date endDate = row.getDate("entryenddate");
        String startMethod = row.getString("entrystartmethod");
        String endMethod = row.getString("entryendmethod");
        Date start = new StartTimeVo(startDate, startMethod).getMinStartDateTime();
        Date end = new EndTimeVo(endDate, endMethod).getMaxEndDateTime();
        // Equal start and end fail; a failing row returns before any field is set, so it keeps the
        // values it already had.
        if (!start.before(end)) {
            return false;
        }
        BigDecimal hours;
        if (WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(startMethod) || WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(endMethod)) {
            // A custom method on either side uses the real span: 9:00 to 13:30 is 16,200,000 ms,
            // or 4.50 hours.
            hours = BigDecimal.valueOf(end.getTime() - start.getTime()).divide(BigDecimal.valueOf(DateUtils.MILLIS_PER_HOUR), 2, RoundingMode.HALF_UP);
        } else {
            // Calendar days are counted inclusively on truncated dates; rounding absorbs days that
            // are not exactly 24 hours long, such as across a daylight-saving change.
            long days = Math.round((DateUtils.truncate(endDate, Calendar.DATE).getTime()
                    - DateUtils.truncate(startDate, Calendar.DATE).getTime()) / (double) DateUtils.MILLIS_PER_DAY) + 1;
            hours = HOURS_OF_DAY.multiply(BigDecimal.valueOf(days));
            // A HALF_DOWN start and a HALF_UP end each take off four hours: two days with both
            // give 16 - 4 - 4 = 8 hours, and one day ending HALF_UP gives 4.
            if (WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(startMethod)) {
                hours = hours.subtract(HOURS_OF_HALF_DAY);
            }
            if (WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(endMethod)) {
                hours = hours.subtract(HOURS_OF_HALF_DAY);
            }
        }
        // Days are hours over eight at two decimals, so 12 hours is 1.50 days; the valid durations
        // are set equal to the applied ones.
        BigDecimal days = hours.divide(HOURS_OF_DAY, 2, RoundingMode.HALF_UP);
        String unit = row.getString("entryvacationtype.unit");
        row.set("entryvatimeday", days);
        row.set("entryvatimehour", hours);
        row.set("entryvalidtimeday", days);
        row.set("entryvalidtimehour", hours);
        // An empty vacation type unit falls back to the day code.
        row.set("entryunit", HRStringUtils.isEmpty(unit) ? BaseSetTimeUnitEnum.DATE.code : unit);
        row.set("owndate", DateUtils.truncate(startDate, Calendar.DATE));
        return true;
    }
}
