// Replacement of the wtbs module: the kinds of apply-bill check.
package kd.wtc.wtbs.common.enums;

public enum ApplyBillCheckEnum {
    VACATION
}
