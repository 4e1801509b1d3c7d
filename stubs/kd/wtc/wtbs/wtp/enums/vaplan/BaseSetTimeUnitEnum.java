// Replacement of the wtbs module: time units of vacation settings.
package kd.wtc.wtbs.wtp.enums.vaplan;

public enum BaseSetTimeUnitEnum {
    DATE("day"), HOUR("hour");

    public final String code;

    BaseSetTimeUnitEnum(String code) {
        this.code = code;
    }
}
