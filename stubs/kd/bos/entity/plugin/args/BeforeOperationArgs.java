// Platform stand-in: the operation key and the bills that passed validation.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class BeforeOperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private boolean cancelOperation;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
