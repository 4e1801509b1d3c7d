/*
 * Holds a leave's end date and end method, and works out the last instant the leave covers; both
 * fields are final and are set once in the constructor.
 */
package kd.wtc.wtabm.common.entity.vaapply;

import java.util.Calendar;
import java.util.Date;

import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.third.util.DateUtils;

/**
 * 结束日期及其结束方式
 */
public class EndTimeVo {

    private final Date date;

    private final String method;

    public EndTimeVo(Date date, String method) {
        this.date = date;
        this.method = method;
    }

    public Date getDate() {
        return date;
    }

    public String getMethod() {
        return method;
    }

    /**
     * 自定义取所填时间，上半天到12点结束，其余到当天最后一秒结束
     */
    public Date getMaxEndDateTime() {
        if (WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(method)) {
            return date;
        }
        Date day = DateUtils.truncate(date, Calendar.DATE);
        // For 2026-12-15 at any time of day, HALF_UP gives 2026-12-15 12:00. Any other non-custom
        // method, null included, gives 2026-12-15 23:59:59: truncate drops the time, then the code
        // steps to the next midnight and back one second.
        return WtcTimeRangeBtnTypeEnum.HALF_UP.value.equals(method) ? DateUtils.addHours(day, 12) : DateUtils.addSeconds(DateUtils.addDays(day, 1), -1);
    }
}
