/*
 * Validator hook for batch leave apply whose validate method performs no checks.
 */
package kd.wtc.wtabm.opplugin.web.validate.batchbill;

import kd.bos.entity.validate.AbstractValidator;

public class BatchVaApplyValidator extends AbstractValidator {

    @Override
    public void validate() {

    }
}
