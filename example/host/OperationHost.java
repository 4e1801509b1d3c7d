// Example host: does the platform's part, running an operation plug-in on bills, and its main shows the jobs.
package host;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.wtc.wtabm.opplugin.web.vaapply.VaApplyOp;
import kd.wtc.wtabm.opplugin.web.vaapply.batchbill.BatchVaApplySaveOp;
import kd.wtc.wtabm.opplugin.web.vaapply.batchbill.BatchVaInfoOp;

/**
 * Plays the platform's part for one operation plug-in at a time: run drives the plug-in events in
 * platform order, and the static builders make the bills, rows and reference objects that main
 * feeds through it.
 */
public class OperationHost {

    /** messages of the operation; done when bills went through and were stored, not when all failed, it was cancelled or it threw */
    public record Result(List<String> messages, boolean done) {
    }

    /**
     * The steps run in a fixed order: ids, option, property preparation, validators, then the two
     * transaction events and the save. done is true only when at least one bill passed validation,
     * the operation was not cancelled and nothing threw; bills that fail a validator are left out
     * of the events and the save, but their messages are still returned.
     */
    public static Result run(HRDataBaseOp plugin, String operationKey, OperateOption option, DynamicObject... bills) {
        List<String> messages = new ArrayList<>();
        try {
            for (DynamicObject bill : bills) {
                // Ids are filled before any plug-in step so each bill reaches the validators with
                // a distinct non-zero id; bills that already have one keep it, which lets main run
                // save and then submit on the same objects.
                if (bill.getLong("id") == 0L) {
                    bill.set("id", HRBaseServiceHelper.genId());
                }
            }
            // The option has to be on the plug-in before the events below, since they all run on
            // this same plug-in instance.
            plugin.setOption(option);
            plugin.onPreparePropertys(new PreparePropertysEventArgs());
            AddValidatorsEventArgs validatorsArgs = new AddValidatorsEventArgs();
            plugin.onAddValidators(validatorsArgs);
            // These wrappers are the keys of the error map read below, so the same array must
            // serve both for validation and for the filter that picks the passed bills.
            ExtendedDataEntity[] entities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            AbstractValidator.ValidateContext context = new AbstractValidator.ValidateContext(option);
            // Validators run in the order the plug-in added them, each over all bills, and they
            // share one context so their errors collect in one result.
            for (AbstractValidator validator : validatorsArgs.getValidators()) {
                validator.initialize(entities, operationKey, context);
                validator.validate();
            }
            Map<ExtendedDataEntity, List<String>> errors = context.getValidateResults().getValidateErrors();
            errors.values().forEach(messages::addAll);
            // Passed bills keep their input order; when every bill fails, this array is empty and
            // the events still run on it.
            DynamicObject[] passed = Arrays.stream(entities).filter(e -> !errors.containsKey(e)).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
            plugin.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, passed));
            BeginOperationTransactionArgs args = new BeginOperationTransactionArgs(operationKey, passed);
            plugin.beginOperationTransaction(args);
            // A cancel returns the messages gathered so far and saves nothing.
            if (args.isCancelOperation()) {
                return new Result(messages, false);
            }
            if (passed.length > 0) {
                // All passed bills are saved under the entity name of the first one, so they are
                // expected to share an entity.
                new HRBaseServiceHelper(passed[0].getDataEntityType().getName()).save(passed);
            }
            return new Result(messages, passed.length > 0);
        } catch (RuntimeException e) {
            messages.add(e.getMessage());
            return new Result(messages, false);
        }
    }

    /**
     * Gives the object a new id and uses its number as its name too; the remaining values are read
     * as name and value pairs, so ref("x", "N", "unit", "day") also sets unit to day, and an odd
     * count throws.
     */
    public static DynamicObject ref(String entityName, String number, Object... values) {
        DynamicObject ref = new DynamicObject(entityName);
        ref.set("id", HRBaseServiceHelper.genId());
        ref.set("number", number);
        ref.set("name", number);
        for (int i = 0; i < values.length; i += 2) {
            ref.set((String) values[i], values[i + 1]);
        }
        return ref;
    }

    /** a leave row: type, start "yyyy-MM-dd[ HH:mm]" and method, end and method */
    public static DynamicObject row(DynamicObject type, String start, String startMethod, String end, String endMethod) {
        DynamicObject row = new DynamicObject(null);
        row.set("entryvacationtype", type);
        row.set("entrystartdate", date(start));
        row.set("entrystartmethod", startMethod);
        row.set("entryenddate", date(end));
        row.set("entryendmethod", endMethod);
        return row;
    }

    /** a bill with its rows under entryentity */
    public static DynamicObject bill(String entityName, DynamicObject attFile, DynamicObject... rows) {
        DynamicObject bill = new DynamicObject(entityName);
        bill.set("attfile", attFile);
        bill.getDynamicObjectCollection("entryentity").addAll(Arrays.asList(rows));
        return bill;
    }

    public static DynamicObject batchRow(DynamicObject attFile, DynamicObject... subRows) {
        // A batch row is built like a bill with no entity name and no entries of its own, then
        // gets its detail rows under subentryentity.
        DynamicObject row = bill(null, attFile);
        row.getDynamicObjectCollection("subentryentity").addAll(Arrays.asList(subRows));
        return row;
    }

    public static Date date(String text) {
        try {
            // Text longer than ten characters, the length of the date-only pattern, is read with
            // hours and minutes; unparsable text becomes an IllegalArgumentException.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1001L);
        // Two vacation types, one counted in days and one in hours flagged isdisposable; only the
        // first attendance file gets a quota record, of 10 for the day type, and it is saved so
        // that quota lookups can find it.
        DynamicObject annual = ref("wtbd_vacationtype", "年假", "unit", "day");
        DynamicObject sick = ref("wtbd_vacationtype", "病假", "unit", "hour", "isdisposable", true);
        DynamicObject zhang = ref("wtp_attfilebase", "A001");
        DynamicObject li = ref("wtp_attfilebase", "A002");
        DynamicObject quota = ref("wtp_quotadetail", "Q1", "attfile", zhang, "vacationtype", annual, "quota", 10);
        new HRBaseServiceHelper("wtp_quotadetail").save(new DynamicObject[]{quota});
        OperateOption option = new OperateOption();
        option.setVariableValue("appnumber", "wtabm");
        // The first bill holds two rows of different types, one with no end method; the second
        // holds a single row for the other attendance file.
        DynamicObject bill1 = bill("wtabm_vaapply", zhang, row(annual, "2026-12-14", "halfdown", "2026-12-15", null),
                row(sick, "2026-12-16", "halfup", "2026-12-16", "halfup"));
        DynamicObject bill2 = bill("wtabm_vaapply", li, row(annual, "2026-12-14", "halfup", "2026-12-16", "halfdown"));
        // Save and then submit run on the same bill objects, so submit sees the ids and any fields
        // the save filled in; the quota line after each shows used and frozen as they stand at
        // that point.
        for (String operationKey : new String[]{"save", "submit"}) {
            Result result = run(new VaApplyOp(), operationKey, option, bill1, bill2);
            System.out.println("== VaApplyOp " + operationKey + ": done " + result.done() + ", messages " + result.messages());
            for (DynamicObject bill : new DynamicObject[]{bill1, bill2}) {
                System.out.printf("bill %s %s: %tF %<tR .. %tF %<tR, applytime %s, vatime %s %s, submitter %s%n", bill.get("id"),
                        bill.getString("attfile.number"), bill.getDate("startdate"), bill.getDate("enddate"), bill.get("applytime"),
                        bill.get("vatime"), bill.get("unit"), bill.get("submitter"));
                for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                    System.out.printf("  %s %tF: %s day, %s h, %s%n", row.getString("entryvacationtype.name"), row.getDate("owndate"),
                            row.get("entryvatimeday"), row.get("entryvatimehour"), row.get("entryunit"));
                }
            }
            System.out.printf("quota %s of %s: used %s, frozen %s%n", annual.getString("name"), quota.get("quota"), quota.getBigDecimal("used"), quota.getBigDecimal("frozen"));
        }

        DynamicObject batch = bill("wtabm_batchvaapply", null, batchRow(zhang, row(sick, "2026-12-21", "halfup", "2026-12-21", "halfdown")),
                batchRow(li, row(annual, "2026-12-21", "halfdown", "2026-12-22", "halfup")));
        Result result = run(new BatchVaApplySaveOp(), "save", option, batch);
        System.out.println("== BatchVaApplySaveOp save: done " + result.done() + ", messages " + result.messages());
        for (DynamicObject row : batch.getDynamicObjectCollection("entryentity")) {
            // Only the first detail row of each batch row is printed, so every batch row needs at
            // least one.
            DynamicObject sub = row.getDynamicObjectCollection("subentryentity").get(0);
            System.out.printf("%s: applytime %s %s; first row %tF %s day, %s h%n", row.getString("attfile.number"), row.get("applytime"),
                    row.get("unit"), sub.getDate("owndate"), sub.get("entryvatimeday"), sub.get("entryvatimehour"));
        }

        // Each info row is a bare row carrying just an attendance file; the type, dates and
        // methods set on the header below apply to all of them.
        DynamicObject info = bill("wtabm_batchvainfo", null, bill(null, zhang), bill(null, li));
        info.set("vacationtype", annual);
        info.set("startdate", date("2026-12-22"));
        info.set("enddate", date("2026-12-23"));
        info.set("startmethod", "halfup");
        info.set("endmethod", "halfdown");
        OperateOption infoOption = new OperateOption();
        // The previous batch bill goes to the plug-in serialized as Base64 under parentbillmodel;
        // this option carries no appnumber.
        infoOption.setVariableValue("parentbillmodel", SerializationUtils.serializeToBase64(batch));
        result = run(new BatchVaInfoOp(), "save", infoOption, info);
        System.out.println("== BatchVaInfoOp save: done " + result.done() + ", messages " + result.messages());
        for (DynamicObject row : info.getDynamicObjectCollection("entryentity")) {
            // A row whose checksuccess is unset counts as successful here; only an explicit false
            // prints false.
            System.out.printf("%s: %s day, %s h, %tF, %s, checksuccess %s%n", row.getString("attfile.number"), row.get("vatimeday"),
                    row.get("vatimehour"), row.getDate("owndate"), row.get("unit"), !Boolean.FALSE.equals(row.get("checksuccess")));
        }
    }
}
