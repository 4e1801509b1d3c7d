/*
 * Exercises VaApplyOp and VaApplyBillBizOp on single-person leave bills. Each test builds
 * wtabm_vaapply bills, mostly for attendance file A001, and runs an operation key through the
 * OperationHost helpers. It then checks the messages, whether the run finished, the fields filled
 * on rows and header, and the frozen and used amounts on a quota record saved through
 * HRBaseServiceHelper. Day and hour counts follow the start and end rules of StartTimeVo and
 * EndTimeVo, at 8 hours a day.
 */
package kd.wtc.wtabm.opplugin.web;

import static host.OperationHost.bill;
import static host.OperationHost.date;
import static host.OperationHost.ref;
import static host.OperationHost.row;
import static host.OperationHost.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.OperationHost.Result;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtabm.opplugin.web.vaapply.VaApplyBillBizOp;
import kd.wtc.wtabm.opplugin.web.vaapply.VaApplyOp;

class VaApplyOpTest {

    private final DynamicObject annual = ref("wtbd_vacationtype", "年假", "unit", "day", "isdisposable", true);
    private final DynamicObject attFile = ref("wtp_attfilebase", "A001");

    /**
     * Saves a quota of the given days for A001's annual leave and returns it, so later asserts can
     * read the frozen and used amounts the operations write.
     */
    private DynamicObject quota(int days) {
        DynamicObject quota = ref("wtp_quotadetail", "Q", "attfile", attFile, "vacationtype", annual, "quota", days);
        new HRBaseServiceHelper("wtp_quotadetail").save(new DynamicObject[]{quota});
        return quota;
    }

    /**
     * One-row bill with a halfup start and a halfdown end, so it covers whole days from the start
     * date to the end date.
     */
    private DynamicObject leave(String start, String end) {
        return bill("wtabm_vaapply", attFile, row(annual, start, "halfup", end, "halfdown"));
    }

    private Result save(String key, OperateOption option, DynamicObject... bills) {
        return run(new VaApplyOp(), key, option, bills);
    }

    /**
     * Compares with compareTo, so 2 and 2.00 count as equal despite their different scale.
     */
    private static void assertDecimal(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void saveFillsRowsHeaderAndMainTypes() {
        // Row 1 runs from midnight on the 15th to 12:00 on the 16th, 1.5 days or 12 hours. Row 2
        // runs from 12:00 to the end of the 14th, 0.5 days. The rows are deliberately out of date
        // order.
        DynamicObject bill = bill("wtabm_vaapply", attFile, row(annual, "2026-12-15", "halfup", "2026-12-16", "halfup"),
                row(annual, "2026-12-14", "halfdown", "2026-12-14", null));
        Result result = save("save", new OperateOption(), bill);
        assertTrue(result.done(), result.messages().toString());
        DynamicObject first = bill.getDynamicObjectCollection("entryentity").get(0);
        assertDecimal("1.5", first.get("entryvatimeday"));
        assertDecimal("12", first.get("entryvatimehour"));
        assertEquals(date("2026-12-15"), first.get("owndate"));
        assertEquals("day", first.get("entryunit"));
        assertTrue(first.getBoolean("isdisposable"));
        // The header takes the earliest row start, 14th 12:00, and the latest row end, 16th 12:00,
        // regardless of row order.
        assertEquals(date("2026-12-14 12:00"), bill.get("startdate"));
        assertEquals(date("2026-12-16 12:00"), bill.get("enddate"));
        // applytime and vatime are the row sum, 1.5 + 0.5 = 2.
        assertDecimal("2", bill.get("applytime"));
        assertDecimal("2", bill.get("vatime"));
        assertEquals("day", bill.get("unit"));
        // Two entries are expected although both rows use the same type.
        assertEquals(2, bill.getDynamicObjectCollection("vacationtypelist").size());
        assertTrue(bill.getDataEntityState().getFromDatabase());
        // startdatestr is expected to carry the start method of the earliest row, halfdown.
        assertTrue(bill.getString("startdatestr").contains("halfdown"));
    }

    @Test
    void hourTypeAndCustomTimeGiveHourHeader() {
        DynamicObject sick = ref("wtbd_vacationtype", "病假", "unit", "hour");
        // A custom range of 09:00 to 12:30 is taken as typed, giving 3.5 hours, and the hour-based
        // type makes the header unit hour.
        DynamicObject bill = bill("wtabm_vaapply", attFile, row(sick, "2026-12-14 09:00", "custom", "2026-12-14 12:30", "custom"));
        assertTrue(save("save", new OperateOption(), bill).done());
        assertDecimal("3.5", bill.get("applytime"));
        assertEquals("hour", bill.get("unit"));
    }

    @Test
    void submitStampsSubmitterAndFreezesQuotaSubmitEffectUses() {
        // The submitter stamped on the bill comes from the request context's current user.
        RequestContext.get().setCurrUserId(7L);
        DynamicObject quota = quota(10);
        DynamicObject bill = leave("2026-12-14", "2026-12-15");
        assertTrue(save("submit", new OperateOption(), bill).done());
        assertEquals(7L, bill.get("submitter"));
        assertNotNull(bill.get("submitdate"));
        // Submit freezes the 2 days out of the quota of 10; submiteffect on a one-day bill for the
        // 21st records the day straight as used.
        assertDecimal("2", quota.get("frozen"));
        assertTrue(save("submiteffect", new OperateOption(), leave("2026-12-21", "2026-12-21")).done());
        assertDecimal("1", quota.get("used"));
    }

    @Test
    void quotaShortFailsSaveAndSubmitWithoutWriting() {
        // A quota of 1 cannot cover two days, so both save and submit stop with the shortage
        // message and frozen stays 0.
        DynamicObject quota = quota(1);
        DynamicObject bill = leave("2026-12-14", "2026-12-15");
        Result saved = save("save", new OperateOption(), bill);
        assertFalse(saved.done());
        assertTrue(saved.messages().get(0).contains("额度不足"), saved.messages().toString());
        Result submitted = save("submit", new OperateOption(), bill);
        assertFalse(submitted.done());
        assertTrue(submitted.messages().get(0).contains("额度不足"));
        assertDecimal("0", quota.getBigDecimal("frozen"));
    }

    @Test
    void overlapInOneRunAndWithStoredBillFails() {
        // Two bills in one run overlap on the 15th, so each gets the same message.
        Result staged = save("save", new OperateOption(), leave("2026-12-14", "2026-12-15"), leave("2026-12-15", "2026-12-16"));
        assertEquals(List.of("与本次提交的其他休假单时间重叠。", "与本次提交的其他休假单时间重叠。"), staged.messages());
        assertTrue(save("save", new OperateOption(), leave("2026-12-14", "2026-12-15")).done());
        // Once 14th to 15th is stored, a later bill on the 15th clashes with the stored bill
        // instead. The same day for file A002 is accepted.
        Result stored = save("save", new OperateOption(), leave("2026-12-15", "2026-12-15"));
        assertEquals(List.of("与已有的休假单时间重叠。"), stored.messages());
        DynamicObject otherPerson = bill("wtabm_vaapply", ref("wtp_attfilebase", "A002"), row(annual, "2026-12-15", null, "2026-12-15", null));
        assertTrue(save("save", new OperateOption(), otherPerson).done());
    }

    @Test
    void requiredFieldsHandOverAndEndBeforeStart() {
        // A row with nothing set yields the three required-field messages in the order type, start
        // date, end date; a bill with no rows yields the detail message.
        DynamicObject empty = bill("wtabm_vaapply", attFile, new DynamicObject(null));
        assertEquals(List.of("请填写“休假类型”。", "请填写“开始日期”。", "请填写“结束日期”。"), save("save", new OperateOption(), empty).messages());
        assertEquals(List.of("请填写休假明细。"), save("save", new OperateOption(), bill("wtabm_vaapply", attFile)).messages());
        DynamicObject noHandOver = leave("2026-12-14", "2026-12-14");
        // Setting isneedhand with only handperson filled still counts as missing hand-over
        // information.
        noHandOver.set("isneedhand", true);
        noHandOver.set("handperson", "张三");
        assertEquals(List.of("未填写交接信息。"), save("save", new OperateOption(), noHandOver).messages());
        // A reversed single bill reports the row number without a file prefix, unlike the batch
        // message.
        DynamicObject reversed = bill("wtabm_vaapply", attFile, row(annual, "2026-12-16", null, "2026-12-14", null));
        assertEquals(List.of("第1行：开始时间须早于结束时间。"), save("save", new OperateOption(), reversed).messages());
    }

    @Test
    void changeBillOfChangedOrCancelledParentFails() {
        // The parents are saved first, and the change bills then point at them through parentid.
        // An already-changed parent and a cancelled one (isnotleave) give the two messages in bill
        // order.
        DynamicObject changed = leave("2026-12-14", "2026-12-14");
        changed.set("ishavechange", true);
        DynamicObject cancelled = leave("2026-12-21", "2026-12-21");
        cancelled.set("isnotleave", true);
        assertTrue(save("save", new OperateOption(), changed, cancelled).done());
        Result result = save("save", new OperateOption(), changeOf(changed), changeOf(cancelled));
        assertEquals(List.of("该单据已发生变更，不能再次变更。", "已销假的数据不能变更。"), result.messages());
    }

    /**
     * Builds a change bill with ischange set and parentid read from the parent after it was saved.
     */
    private DynamicObject changeOf(DynamicObject parent) {
        DynamicObject change = leave("2026-12-14", "2026-12-14");
        change.set("isnotleave", true);
        change.set("ischange", true);
        change.set("parentid", parent.getLong("id"));
        return change;
    }

    @Test
    void discardedAttendanceFileFails() {
        // Flagging the file discarded makes save fail with a message that names the file's number.
        attFile.set("isdiscard", true);
        assertEquals(List.of("考勤档案A001已废弃，不能提交休假申请单。"), save("save", new OperateOption(), leave("2026-12-14", "2026-12-14")).messages());
    }

    @Test
    void importAndOpenApiReportPerBill() {
        // With the import tag, the reversed bill reports its message, yet the run as a whole still
        // counts as done.
        OperateOption imported = new OperateOption();
        imported.setVariableValue("importtag_of_datasource", "1");
        DynamicObject reversed = bill("wtabm_vaapply", attFile, row(annual, "2026-12-16", null, "2026-12-14", null));
        Result result = save("save", imported, reversed, bill("wtabm_vaapply", ref("wtp_attfilebase", "A002"), row(annual, "2026-12-14", null, "2026-12-14", null)));
        assertEquals(List.of("第1行：开始时间须早于结束时间。"), result.messages());
        assertTrue(result.done());

        OperateOption openApi = new OperateOption();
        // Under the open-API flag, the two overlapping A001 bills report one message each. A003's
        // separate bill is still saved and marked as coming from the database.
        openApi.setVariableValue("wtc_wtabm_openapi", "1");
        DynamicObject apart = bill("wtabm_vaapply", ref("wtp_attfilebase", "A003"), row(annual, "2026-12-14", "halfup", "2026-12-14", "halfup"));
        result = save("save", openApi, leave("2026-12-14", "2026-12-15"), leave("2026-12-15", "2026-12-15"), apart);
        assertEquals(2, result.messages().size());
        assertTrue(apart.getDataEntityState().getFromDatabase());
    }

    @Test
    void bizOpResetsDisposableAndCallsQuotaForItsKey() {
        DynamicObject quota = quota(10);
        DynamicObject bill = leave("2026-12-14", "2026-12-14");
        assertTrue(save("save", new OperateOption(), bill).done());
        // The stored row's isdisposable is cleared by hand. Running the biz op for submit sets it
        // back from the type's flag and freezes the single day.
        bill.getDynamicObjectCollection("entryentity").get(0).set("isdisposable", false);
        assertTrue(run(new VaApplyBillBizOp(), "submit", new OperateOption(), bill).done());
        assertTrue(bill.getDynamicObjectCollection("entryentity").get(0).getBoolean("isdisposable"));
        assertDecimal("1", quota.get("frozen"));
    }
}
