// Platform stand-in: the base of validators; errors go to the operation's shared results.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private ValidateContext validateContext;

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.validateContext = validateContext;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return validateContext.getOption();
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        validateContext.getValidateResults().getValidateErrors().computeIfAbsent(dataEntity, k -> new ArrayList<>()).add(message);
    }

    /**
     * In this stub a fatal error is stored exactly like an ordinary one, with no level of its own,
     * unlike the platform, which records it at a fatal error level.
     */
    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addErrorMessage(dataEntity, message);
    }

    public List<ExtendedDataEntity> getFalseDataEntities() {
        Map<ExtendedDataEntity, List<String>> errors = validateContext.getValidateResults().getValidateErrors();
        return Arrays.stream(dataEntities).filter(errors::containsKey).collect(Collectors.toList());
    }

    public static class ValidateContext {
        private final OperateOption option;
        private final ValidateResults validateResults = new ValidateResults();

        public ValidateContext(OperateOption option) {
            this.option = option;
        }

        public OperateOption getOption() {
            return option;
        }

        public ValidateResults getValidateResults() {
            return validateResults;
        }
    }

    public static class ValidateResults {
        private final Map<ExtendedDataEntity, List<String>> validateErrors = new LinkedHashMap<>();

        /** entity to its error messages */
        public Map<ExtendedDataEntity, List<String>> getValidateErrors() {
            return validateErrors;
        }
    }
}
