// Replacement of the wtbs module: how a start or end is given: custom time, first half or second half of the day.
package kd.wtc.wtbs.common.enums.wtctimerange;

public enum WtcTimeRangeBtnTypeEnum {
    CUSTOM("custom"), HALF_UP("halfup"), HALF_DOWN("halfdown");

    public final String value;

    WtcTimeRangeBtnTypeEnum(String value) {
        this.value = value;
    }
}
