// Replacement of the wtbs module: unified bill kinds.
package kd.wtc.wtbs.common.enums.bill.unify;

public enum UnifyBillEnum {
    VA
}
