/*
 * Carries the outcome of one leave check. success() builds a result with no message, fail(msg)
 * builds one that keeps the reason, and the private constructor leaves these two factories as the
 * only way to create it.
 */
package kd.wtc.wtabm.common.entity;

/**
 * 休假校验结果
 */
public class VacationValidResult {

    private final boolean success;

    private final String failMsg;

    private VacationValidResult(boolean success, String failMsg) {
        this.success = success;
        this.failMsg = failMsg;
    }

    public static VacationValidResult success() {
        return new VacationValidResult(true, null);
    }

    public static VacationValidResult fail(String failMsg) {
        return new VacationValidResult(false, failMsg);
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Null for a success result.
     */
    public String getFailMsg() {
        return failMsg;
    }
}
