// Replacement of the wtbs module: bill types.
package kd.wtc.wtbs.common.enums.bill;

public enum BillTypeEnum {
    VACATIONBILL("休假申请单");

    private final String billName;

    BillTypeEnum(String billName) {
        this.billName = billName;
    }

    public String getBillName() {
        return billName;
    }
}
