// Replacement of the wtbs module: the attributes of one apply run.
package kd.wtc.wtbs.common.model.bill.unifybill;

import kd.wtc.wtbs.common.enums.bill.unify.BillSourceTypeEnum;

public class UnifyBillApplyAttr {
    private final String appId;
    private final String authEntity;
    private String attachmentCache;
    private BillSourceTypeEnum sourceType;

    public UnifyBillApplyAttr(String appId, String authEntity) {
        this.appId = appId;
        this.authEntity = authEntity;
    }

    public UnifyBillApplyAttr setAttachmentCache(String attachmentCache) {
        this.attachmentCache = attachmentCache;
        return this;
    }

    public void setSourceType(BillSourceTypeEnum sourceType) {
        this.sourceType = sourceType;
    }
}
