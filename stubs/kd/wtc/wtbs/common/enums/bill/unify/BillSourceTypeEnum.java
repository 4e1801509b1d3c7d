// Replacement of the wtbs module: where a bill comes from.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum BillSourceTypeEnum {
    IMPORT, OPENAPI
}
