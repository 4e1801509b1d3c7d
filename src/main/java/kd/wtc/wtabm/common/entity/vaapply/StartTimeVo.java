/*
 * Holds a leave's start date and start method, and works out the earliest instant the leave
 * covers, mirroring EndTimeVo with HALF_DOWN in place of HALF_UP.
 */
package kd.wtc.wtabm.common.entity.vaapply;

import java.util.Calendar;
import java.util.Date;

import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.util.third.util.DateUtils;

/**
 * 开始日期及其开始方式
 */
public class StartTimeVo {

    private final Date date;

    private final String method;

    public StartTimeVo(Date date, String method) {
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
     * 自定义取所填时间，下半天从12点开始，其余从当天0点开始
     */
    public Date getMinStartDateTime() {
        if (WtcTimeRangeBtnTypeEnum.CUSTOM.value.equals(method)) {
            return date;
        }
        Date day = DateUtils.truncate(date, Calendar.DATE);
        // For 2026-12-14 09:30, HALF_DOWN gives 2026-12-14 12:00. Any other non-custom method,
        // null included, gives 2026-12-14 00:00, because truncate drops the time part.
        return WtcTimeRangeBtnTypeEnum.HALF_DOWN.value.equals(method) ? DateUtils.addHours(day, 12) : day;
    }
}
