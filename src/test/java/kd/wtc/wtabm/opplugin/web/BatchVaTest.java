/*
 * Exercises the batch leave operations. Each test builds a batch bill whose entry rows pair an
 * attendance file with a leave row, then runs BatchVaApplySaveOp, BatchVaApplyOp or BatchVaInfoOp
 * for an operation key through the OperationHost helpers. It then checks the reported messages,
 * whether the run finished, and the values written back onto rows and quota records. Rows built by
 * leave() span whole days, so the expected day counts can be read straight off the dates.
 */
package kd.wtc.wtabm.opplugin.web;

import static host.OperationHost.batchRow;
import static host.OperationHost.bill;
import static host.OperationHost.date;
import static host.OperationHost.ref;
import static host.OperationHost.row;
import static host.OperationHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.OperationHost.Result;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.opplugin.web.vaapply.batchbill.BatchVaApplyOp;
import kd.wtc.wtabm.opplugin.web.vaapply.batchbill.BatchVaApplySaveOp;
import kd.wtc.wtabm.opplugin.web.vaapply.batchbill.BatchVaInfoOp;

class BatchVaTest {

    /**
     * Annual leave type counted in days and flagged disposable; the save test expects both the
     * unit and the flag to be copied onto the rows.
     */
    private final DynamicObject annual = ref("wtbd_vacationtype", "年假", "unit", "day", "isdisposable", true);
    /**
     * Two attendance files numbered A001 and A002; batch messages about a person are expected to
     * start with that number.
     */
    private final DynamicObject zhang = ref("wtp_attfilebase", "A001");
    private final DynamicObject li = ref("wtp_attfilebase", "A002");

    private DynamicObject batch(DynamicObject... rows) {
        return bill("wtabm_batchvaapply", null, rows);
    }

    /**
     * A halfup start and a halfdown end give midnight of the start day and the last second of the
     * end day, by the rules in StartTimeVo and EndTimeVo. So 14th to 15th counts as two days and a
     * single date as one.
     */
    private DynamicObject leave(DynamicObject attFile, String start, String end) {
        return batchRow(attFile, row(annual, start, "halfup", end, "halfdown"));
    }

    /**
     * Builds an option carrying one variable; the tests use it for entryCurrentRowIndex and
     * parentbillmodel.
     */
    private static OperateOption option(String key, String value) {
        OperateOption option = new OperateOption();
        option.setVariableValue(key, value);
        return option;
    }

    /**
     * Reads a value from the first sub-row of a batch entry row.
     */
    private static BigDecimal sub(DynamicObject row, String key) {
        return row.getDynamicObjectCollection("subentryentity").get(0).getBigDecimal(key);
    }

    @Test
    void saveBackfillsEveryRow() {
        DynamicObject batch = batch(leave(zhang, "2026-12-14", "2026-12-15"), leave(li, "2026-12-14", "2026-12-14"));
        Result result = run(new BatchVaApplySaveOp(), "save", new OperateOption(), batch);
        assertTrue(result.done(), result.messages().toString());
        DynamicObject first = batch.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal(2).compareTo(first.getBigDecimal("applytime")));
        assertEquals("day", first.get("unit"));
        assertEquals(0, new BigDecimal(16).compareTo(sub(first, "entryvatimehour")));
        assertEquals(date("2026-12-14"), first.getDynamicObjectCollection("subentryentity").get(0).get("owndate"));
        assertEquals(true, first.getDynamicObjectCollection("subentryentity").get(0).get("isdisposable"));
        assertEquals(0, BigDecimal.ONE.compareTo(batch.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("applytime")));
    }

    @Test
    void changeBillChecksTheEditedRowOnly() {
        DynamicObject batch = batch(leave(zhang, "2026-12-14", "2026-12-15"), leave(li, "2026-12-14", "2026-12-14"));
        batch.set("ischangebill", true);
        assertTrue(run(new BatchVaApplySaveOp(), "submit", option("entryCurrentRowIndex", "1"), batch).done());
        assertNull(batch.getDynamicObjectCollection("entryentity").get(0).get("applytime"));
        assertEquals(0, BigDecimal.ONE.compareTo(batch.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("applytime")));
    }

    @Test
    void cancelEntryCancelsTheOperation() {
        DynamicObject batch = batch(leave(zhang, "2026-12-14", "2026-12-15"));
        assertFalse(run(new BatchVaApplySaveOp(), "cancelentry", new OperateOption(), batch).done());
        assertFalse(batch.getDataEntityState().getFromDatabase());
    }

    @Test
    void submitFreezesAndAuditUsesQuota() {
        DynamicObject quota = ref("wtp_quotadetail", "Q", "attfile", zhang, "vacationtype", annual, "quota", 5);
        new HRBaseServiceHelper("wtp_quotadetail").save(new DynamicObject[]{quota});
        DynamicObject batch = batch(leave(zhang, "2026-12-14", "2026-12-15"), leave(li, "2026-12-14", "2026-12-14"));
        assertTrue(run(new BatchVaApplyOp(), "submit", new OperateOption(), batch).done());
        assertEquals(0, new BigDecimal(2).compareTo(quota.getBigDecimal("frozen")));
        assertTrue(run(new BatchVaApplySaveOp(), "audit", new OperateOption(), batch).done());
        assertEquals(0, BigDecimal.ZERO.compareTo(quota.getBigDecimal("frozen")));
        assertEquals(0, new BigDecimal(2).compareTo(quota.getBigDecimal("used")));
    }

    @Test
    void infoChecksRowsAgainstTheParentsOtherRows() {
        DynamicObject parent = batch(leave(li, "2026-12-22", "2026-12-22"), leave(zhang, "2026-12-01", "2026-12-01"));
        DynamicObject info = bill("wtabm_batchvainfo", null, bill(null, zhang), bill(null, li));
        info.set("vacationtype", annual);
        info.set("startdate", date("2026-12-21"));
        info.set("enddate", date("2026-12-22"));
        info.set("startmethod", "halfdown");
        info.set("endmethod", "halfdown");
        OperateOption option = option("parentbillmodel", SerializationUtils.serializeToBase64(parent));
        Result result = run(new BatchVaInfoOp(), "save", option, info);
        assertEquals(List.of("A002：与本次提交的其他休假单时间重叠。"), result.messages());
        DynamicObject first = info.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(0, new BigDecimal("1.5").compareTo(first.getBigDecimal("vatimeday")));
        assertEquals(date("2026-12-21"), first.get("owndate"));
        assertEquals("day", first.get("unit"));
        assertNull(first.get("checksuccess"));
        assertEquals(false, info.getDynamicObjectCollection("entryentity").get(1).get("checksuccess"));

        // Limiting the check to row 0, Zhang's, leaves only the non-clashing row, so the same info
        // bill now saves.
        option.setVariableValue("entryCurrentRowIndex", "0");
        assertTrue(run(new BatchVaInfoOp(), "save", option, info).done());
    }

    @Test
    void dataRuleVacationCheckAndOverlapFail() {
        DynamicObject noRows = batch();
        assertEquals(List.of("请至少添加一行休假人员。"), run(new BatchVaApplySaveOp(), "save", new OperateOption(), noRows).messages());
        DynamicObject noType = batch(batchRow(zhang, row(null, "2026-12-14", null, "2026-12-14", null)));
        assertEquals(List.of("第1行：请填写“休假类型”“开始日期”和“结束日期”。"), run(new BatchVaApplySaveOp(), "save", new OperateOption(), noType).messages());

        // The reversed row's message carries both the file number and the row number, and the
        // failing row is not back-filled.
        DynamicObject reversed = batch(leave(zhang, "2026-12-16", "2026-12-14"), leave(li, "2026-12-14", "2026-12-14"));
        Result result = run(new BatchVaApplySaveOp(), "save", new OperateOption(), reversed);
        assertEquals(List.of("A001：第1行：开始时间须早于结束时间。"), result.messages());
        assertNull(reversed.getDynamicObjectCollection("entryentity").get(0).get("applytime"));

        // Both of Zhang's rows cover the 15th, so each row gets a message and the run does not
        // finish.
        DynamicObject overlap = batch(leave(zhang, "2026-12-14", "2026-12-15"), leave(zhang, "2026-12-15", "2026-12-15"));
        result = run(new BatchVaApplySaveOp(), "save", new OperateOption(), overlap);
        assertEquals(2, result.messages().size());
        assertFalse(result.done());
    }
}
