/*
 * Operation plugin for batch leave information that adds no fields and only registers
 * BatchVaInfoValidator, so all of its checking lies in that validator.
 */
package kd.wtc.wtabm.opplugin.web.vaapply.batchbill;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtabm.opplugin.web.validate.batchbill.BatchVaInfoValidator;

/**
 * <p>
 *     批量休假信息 <br><br>
 * </p>
 *
 */
public class BatchVaInfoOp extends HRDataBaseOp {

    /**
     * Empty override: the field list is left as passed.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BatchVaInfoValidator());
    }

}
