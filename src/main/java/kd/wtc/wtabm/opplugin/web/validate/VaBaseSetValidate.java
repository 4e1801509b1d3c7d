/*
 * Checks vacation apply bills before an operation and writes row totals and date ranges back to
 * each bill header. validate() checks required row fields, splits bills into ordinary bills and
 * bills flagged isnotleave, and drops ordinary bills whose attendance file is reported as not
 * effective. The remaining bills take one of three paths, chosen by option variables: import, open
 * API, or per-bill checks. The repeat check and the save-only quota freeze call
 * getFalseDataEntities, so they must run after the earlier checks have recorded their errors. The
 * VaAutoOperator is stored on the VaApplyOp plugin by setVaAutoOperator, and every later check
 * reads it back from there.
 */
package kd.wtc.wtabm.opplugin.web.validate;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.wtc.wtabm.business.va.OnCheckVaApplyOverlapEvent;
import kd.wtc.wtabm.business.bo.VaRepeatExtensionParam;
import kd.wtc.wtabm.business.vaapply.VaApplyExtHelper;
import kd.wtc.wtabm.business.vaapply.VaBaseService;
import kd.wtc.wtabm.business.vaapply.VaBillRepeatService;
import kd.wtc.wtabm.business.vaapply.checker.VaBillCheckService;
import kd.wtc.wtabm.common.entity.VacationValidResult;
import kd.wtc.wtabm.common.entity.vaapply.EndTimeVo;
import kd.wtc.wtabm.common.entity.vaapply.StartTimeVo;
import kd.wtc.wtabm.opplugin.web.vaapply.VaApplyOp;
import kd.wtc.wtbs.business.bill.BillCommonService;
import kd.wtc.wtbs.business.bill.BillUnifyKDStringHelper;
import kd.wtc.wtbs.business.web.applybill.operatecore.va.VaAutoOperator;
import kd.wtc.wtbs.common.enums.ApplyBillCheckEnum;
import kd.wtc.wtbs.common.enums.bill.BillTypeEnum;
import kd.wtc.wtbs.common.enums.bill.unify.BillSourceTypeEnum;
import kd.wtc.wtbs.common.enums.bill.unify.UnifyBillEnum;
import kd.wtc.wtbs.common.enums.wtctimerange.WtcTimeRangeBtnTypeEnum;
import kd.wtc.wtbs.common.model.BillResponse;
import kd.wtc.wtbs.common.model.bill.BillFailInfo;
import kd.wtc.wtbs.common.model.bill.unifybill.UnifyBillApplyAttr;
import kd.wtc.wtbs.common.util.WTCCollectionIndexUtil;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.util.BooleanUtils;
import kd.wtc.wtbs.common.util.third.util.DateUtils;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtbs.wtp.enums.vaplan.BaseSetTimeUnitEnum;

/**
 * 人员请假信息校验器
 */
public class VaBaseSetValidate extends AbstractValidator {

    private static final Log LOG = LogFactory.getLog(VaBaseSetValidate.class);

    /**
     * Holds the VaAutoOperator between calls: validate() sets it through setVaAutoOperator before
     * any check calls getVaAutoOperator.
     */
    private VaApplyOp vaApplyPlugin;


    public VaBaseSetValidate(VaApplyOp vaApplyPlugin) {
        this.vaApplyPlugin = vaApplyPlugin;
    }

    @Override
    public void validate() {
        long startTime = System.currentTimeMillis();
        LOG.info("VaBaseSetValidate validate begin ,startTime:{}", startTime);
        // Ordinary bills that pass the required-field check go into the first set. Bills flagged
        // isnotleave go into the second set whatever their required-field result. Because both are
        // HashSets, later loops do not follow the order of getDataEntities().
        Set<ExtendedDataEntity> dataEntities = new HashSet<>(10);
        Set<ExtendedDataEntity> isNotLeaveDataEntities = new HashSet<>(10);
        //必录字段校验
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject formEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntitys = formEntity.getDynamicObjectCollection("entryentity");
            // An empty entry collection fails the required-field check by itself, so an ordinary
            // bill with no rows gets an error and never reaches the later checks.
            boolean mustInputcheckSuccess = !CollectionUtils.isEmpty(entryEntitys);
            // The && short-circuits, so once a row fails, checkCoreMust is not called for later
            // rows. For rows A (no type) and B (no start date), only A's message is added.
            for (DynamicObject entryEntity : entryEntitys) {
                mustInputcheckSuccess = mustInputcheckSuccess && checkCoreMust(extendedDataEntity, entryEntity);
            }
            LOG.info("checkCoreMustSuccess:{}", mustInputcheckSuccess);
            boolean isNotLeave = formEntity.getBoolean("isnotleave");
            // Not-leave bills skip the ordinary checks below. Any required-field messages already
            // added for them still stand.
            if (isNotLeave) {
                isNotLeaveDataEntities.add(extendedDataEntity);
            } else {
                if (mustInputcheckSuccess) {
                    dataEntities.add(extendedDataEntity);
                } else if (CollectionUtils.isEmpty(entryEntitys)) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写休假明细。", "VaBaseSetValidate_10", "wtc-wtabm-opplugin", new Object[]{}));
                }
            }
        }

        if (WTCCollections.isNotEmpty(isNotLeaveDataEntities)) {
         
            // Only not-leave change bills get the parent-change check. Ordinary bills never reach
            // it.
            this.checkChangeBill(isNotLeaveDataEntities);
        }
        if (CollectionUtils.isEmpty(dataEntities)) {
            // With no ordinary bills left, the only remaining work is the handover check and the
            // header sync for not-leave bills.
            updateBillInfo(isNotLeaveDataEntities);
            return;
        }
        final ExtendedDataEntity[] dataEntityArr = dataEntities.toArray(new ExtendedDataEntity[0]);
        // A non-empty value for an attendance file id marks that file as not effective. The value
        // is shown in the error message.
        final Map<Long, String> discardAttFileBoIdMap = BillCommonService.getInstance().getDiscardAttFileBoId(dataEntityArr);
        // Maps each bill object back to its ExtendedDataEntity, so results that come back as bill
        // objects can be turned into errors on the right entity.
        Map<DynamicObject, ExtendedDataEntity> dynamicObjectsMap = new HashMap<>(this.getDataEntities().length);
        for (ExtendedDataEntity dataEntity : dataEntityArr) {
            final DynamicObject formEntity = dataEntity.getDataEntity();
            DynamicObject attFile = formEntity.getDynamicObject("attfile");
            String attFileNumber = discardAttFileBoIdMap.get(attFile.getLong("id"));
            if (HRStringUtils.isNotEmpty(attFileNumber)) {
                this.addErrorMessage(dataEntity, BillUnifyKDStringHelper.notEffAttFile(BillTypeEnum.VACATIONBILL.getBillName(), attFileNumber));
                // A bill with a non-effective attendance file is left out of the map, so no later
                // check or header update in validate() touches it.
                continue;
            }
            dynamicObjectsMap.put(formEntity, dataEntity);
            // Rebuilds the header start and end from the rows, so the checks below receive bills
            // whose header range matches their rows.
            syncEntryTimeToMain(formEntity);
        }

        //行校验影响主表，因此需要进行主表的更新动作
        List<DynamicObject> dynamicObjects = new ArrayList<>(dynamicObjectsMap.keySet());
        // Every ordinary bill failed the attendance-file check; only the not-leave bills remain.
        if (dynamicObjects.isEmpty()) {
            updateBillInfo(isNotLeaveDataEntities);
            return;
        }

        boolean fromImport = this.getOption().containsVariable("importtag_of_datasource");
        boolean fromOpenApi = this.getOption().containsVariable("wtc_wtabm_openapi");
        // If both variables are present, the import branch below is taken, yet
        // createUnifyBillApplyAttr sets the source type to OPENAPI, because that assignment runs
        // last.
        UnifyBillApplyAttr applyAttr = createUnifyBillApplyAttr(fromImport, fromOpenApi);

        // 对action参数设置
        this.vaApplyPlugin.setVaAutoOperator(dynamicObjects, applyAttr);

        if (fromImport) {
            LOG.info("VaBaseSetValidate validate4Import begin ,startTime(millis):{}", System.currentTimeMillis());
            // validate4Import removes failing bills through the values() iterator. That removes
            // their entries from dynamicObjectsMap, so the key list built on the next line holds
            // only bills that passed the import checks.
            validate4Import(dynamicObjectsMap.values(), this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
            List<DynamicObject> checkRepeatDyns = Lists.newArrayList(dynamicObjectsMap.keySet());
            // Repeat errors are keyed by bill id and matched back to each surviving bill.
            BillFailInfo billFailInfo = this.checkRepeat(checkRepeatDyns, this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
            if (!billFailInfo.getErrorInfos().isEmpty()) {
                for (DynamicObject dynamicObject : checkRepeatDyns) {
                    ExtendedDataEntity dataEntity = dynamicObjectsMap.get(dynamicObject);
                    if (billFailInfo.getErrorInfos().containsKey(dynamicObject.getLong("id"))) {
                        String errorMsg = billFailInfo.getErrorInfos().get(dynamicObject.getLong("id"));
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
            // Runs only when the operate key is save, and only for bills without an error so far.
            this.validateQuotaTryFrozen(applyAttr);
            LOG.info("VaBaseSetValidate validate4Import end ,endTime(millis):{}", System.currentTimeMillis());
            // The import path returns here. The header update for the bills it kept has already
            // run inside validate4Import.
            return;
        }

        if (fromOpenApi) {
            // The open API path checks all bills in a single service call instead of one bill at a
            // time.
            VaBillCheckService vaBillCheckService = new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, dynamicObjects, this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
            BillResponse billResponse = vaBillCheckService.checkAllForOpenApi();
            long afterCheck = System.currentTimeMillis();
            LOG.info("VaBaseSetValidate validate afterCheck vaBillCheckService ,startTime:{}", afterCheck);
            if (!billResponse.isSuccess()) {
                // A failed batch check puts the same first message on every bill, and the method
                // returns before the repeat check. An empty message list gives an empty string.
                for (ExtendedDataEntity dataEntity : dynamicObjectsMap.values()) {
                    String message = CollectionUtils.isEmpty(billResponse.getMessage()) ? "" : billResponse.getMessage().get(0);
                    this.addErrorMessage(dataEntity, message);
                }
                return;
            }

            // checkRepeat skips bills that already have errors, so this check mainly covers open
            // API bills that passed the batch check.
            BillFailInfo billFailInfo = this.checkRepeat(dynamicObjects, this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
            if (!billFailInfo.getErrorInfos().isEmpty()) {
                for (ExtendedDataEntity dataEntity : dynamicObjectsMap.values()) {
                    long billId = dataEntity.getDataEntity().getLong("id");
                    String message = billFailInfo.getErrorInfos().get(billId);
                    if (message != null) {
                        this.addErrorMessage(dataEntity, message);
                    }
                }
            }
        } else {
            //逐个单据进行校验
            for (DynamicObject dynamicObject : dynamicObjects) {
                // Each service instance gets a one-element list, so a failure's first message is
                // attached only to that bill.
                VaBillCheckService vaBillCheckService = new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, Lists.newArrayList(dynamicObject), this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
                BillResponse billResponse = vaBillCheckService.checkAll();
                if (!billResponse.isSuccess()) {
                    ExtendedDataEntity dataEntity = dynamicObjectsMap.get(dynamicObject);
                    String message = CollectionUtils.isEmpty(billResponse.getMessage()) ? "" : billResponse.getMessage().get(0);
                    this.addErrorMessage(dataEntity, message);
                }
            }
            //重复校验单独处理，全部校验
            BillFailInfo billFailInfo = this.checkRepeat(dynamicObjects, this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
            if (!billFailInfo.getErrorInfos().isEmpty()) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    ExtendedDataEntity dataEntity = dynamicObjectsMap.get(dynamicObject);
                    if (billFailInfo.getErrorInfos().containsKey(dynamicObject.getLong("id"))) {
                        String errorMsg = billFailInfo.getErrorInfos().get(dynamicObject.getLong("id"));
                        this.addErrorMessage(dataEntity, errorMsg);
                    }
                }
            }
            // The quota freeze comes after the repeat check, so bills with repeat errors are not
            // sent to the freeze.
            this.validateQuotaTryFrozen(applyAttr);
        }
        // Bills that received errors above are still updated: the handover check and the row-total
        // sync run for every bill in the map.
        updateBillInfo(dynamicObjectsMap.values());
        updateBillInfo(isNotLeaveDataEntities);
    }

    /**
     * getValidateSuccessData covers every data entity without an error, including not-leave bills.
     * The toMap merge keeps the first entity for a repeated bill object. Each failed freeze
     * response carries its bill as data, and that bill is used to find the entity for the error.
     */
    private void validateQuotaTryFrozen(UnifyBillApplyAttr applyAttr) {
        if (WTCStringUtils.equals(this.getOperateKey(), "save")) {
            List<ExtendedDataEntity> validateSuccessData = getValidateSuccessData();
            Map<DynamicObject, ExtendedDataEntity> succeedMap = validateSuccessData.stream().collect(Collectors.toMap(ExtendedDataEntity::getDataEntity, edt -> edt, (d1, d2) -> d1));
            List<DynamicObject> successBillDyns = Lists.newArrayList(succeedMap.keySet());
            List<BillResponse> billResponses = VaBaseService.getInstance().invokeTryFrozenQuota(successBillDyns, this.vaApplyPlugin.getVaAutoOperator(), applyAttr);
            for (BillResponse billResponse : billResponses) {
                if (!billResponse.isSuccess()) {
                    DynamicObject billDy = (DynamicObject) billResponse.getData();
                    String message = CollectionUtils.isEmpty(billResponse.getMessage()) ? "" : billResponse.getMessage().get(0);
                    this.addErrorMessage(succeedMap.get(billDy), message);
                }
            }
        }
    }

    private List<ExtendedDataEntity> getValidateSuccessData() {
        // Copies the array into a modifiable list so removeAll can drop the entities that already
        // have errors.
        List<ExtendedDataEntity> successList = WTCCollections.modifiableList(this.getDataEntities());
        List<ExtendedDataEntity> falseDataEntities = this.getFalseDataEntities();
        if (WTCCollections.isNotEmpty(falseDataEntities)) {
            successList.removeAll(falseDataEntities);
        }
        return successList;
    }

    private BillFailInfo checkRepeat(List<DynamicObject> dyList, VaAutoOperator vaAutoOperator, UnifyBillApplyAttr applyAttr) {
        // 排除已校验失败的单据后进行重复性校验
        Map<DynamicObject, DynamicObject> checkedFalseDataEntityMap = this.getFalseDataEntities().stream().collect(Collectors.toMap(ExtendedDataEntity::getDataEntity, ExtendedDataEntity::getDataEntity, (d1, d2) -> d1));
        List<DynamicObject> dynamicObjects = dyList.stream().filter(dynamicObject -> checkedFalseDataEntityMap.get(dynamicObject) == null).collect(Collectors.toList());
        VaBillRepeatService repeatService = new VaBillRepeatService();
        // The extension event supplies vacation types that the overlap check must skip.
        OnCheckVaApplyOverlapEvent onCheckVaApplyOverlapEvent = VaApplyExtHelper.onCalVaRepeat();
        VaRepeatExtensionParam repeatParam = new VaRepeatExtensionParam(dynamicObjects, applyAttr, onCheckVaApplyOverlapEvent.getNeedNotCheckedOverlapVaTypes());
        repeatParam.setVaAutoOperator(vaAutoOperator);
        repeatParam.setUseStartOrEnd(vaAutoOperator.isUseStartOrEnd());
        // The staging check runs first. The history check runs only if the staging check found no
        // errors, so one call reports errors from at most one of the two checks.
        BillFailInfo response = repeatService.checkStagingBillRepeat(repeatParam);
        if (response.getErrorInfos().isEmpty()) {
            response = repeatService.checkHisBillRepeat(repeatParam);
        }
        return response;
    }

    private UnifyBillApplyAttr createUnifyBillApplyAttr(boolean fromImport, boolean fromOpenApi) {
        // Uses the entity type name of the first data entity, or an empty string when the batch is
        // empty.
        String attFileF7AuthEntity = WTCCollectionIndexUtil.getEleFromArr(this.getDataEntities(), 0).isPresent() ?
                WTCCollectionIndexUtil.getEleFromArr(this.getDataEntities(), 0).get()
                        .getDataEntity().getDataEntityType().getName() : "";
        String attachmentCache = this.getAttachmentInfo();
        String appId = BillCommonService.getInstance().getAppIdFromOp(this.getOption());
        UnifyBillApplyAttr applyAttr = new UnifyBillApplyAttr(appId, attFileF7AuthEntity).setAttachmentCache(attachmentCache);
        if (fromImport) {
            applyAttr.setSourceType(BillSourceTypeEnum.IMPORT);
        }
        // This assignment comes after the import one, so OPENAPI wins when both flags are set.
        if (fromOpenApi) {
            applyAttr.setSourceType(BillSourceTypeEnum.OPENAPI);
        }
        return applyAttr;
    }

    private void validate4Import(Collection<ExtendedDataEntity> dataEntities, VaAutoOperator vaAutoOperator, UnifyBillApplyAttr applyAttr) {
        Iterator<ExtendedDataEntity> iterator = dataEntities.iterator();
        while (iterator.hasNext()) {
            ExtendedDataEntity billExt = iterator.next();
            DynamicObject bill = billExt.getDataEntity();
            List<DynamicObject> billDys = Collections.singletonList(bill);
            // Only bills whose isnotleave flag is false are checked. Those are the only bills
            // validate() passes in.
            if (BooleanUtils.isFalse(bill.getBoolean("isnotleave"))) {
                VaBillCheckService vaBillCheckService = new VaBillCheckService(ApplyBillCheckEnum.VACATION, UnifyBillEnum.VA, billDys,
                        vaAutoOperator, applyAttr);
                BillResponse billResponse = vaBillCheckService.checkAllForImp();
                Object data = billResponse.getData();
                if (!billResponse.isSuccess()) {
                    // When the failure data is a BillFailInfo, the bill gets an error and is
                    // removed only if its id is a key. Otherwise it stays in the collection with
                    // no error from this step.
                    if (data instanceof BillFailInfo) {
                        BillFailInfo billFailInfo = (BillFailInfo) data;
                        Object value = billExt.getValue("id");
                        if (billFailInfo.getErrorInfos().containsKey(value)) {
                            this.addErrorMessage(billExt, billFailInfo.getErrorInfos().get(value));
                            iterator.remove();
                        }
                        continue;
                    }

                    String message = CollectionUtils.isEmpty(billResponse.getMessage()) ? "" : billResponse.getMessage().get(0);
                    this.addErrorMessage(billExt, message);
                    // Removing the bill here also removes it from the caller's map, so the
                    // caller's repeat check and header update skip it.
                    iterator.remove();
                }
            }
        }
        // Only bills still in the collection get the handover check and header sync.
        this.updateBillInfo(dataEntities);
    }

    private void updateBillInfo(Collection<ExtendedDataEntity> dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            VacationValidResult result = this.validateNeedHand(dynamicObject);
            if (!result.isSuccess()) {
                // A missing handover is added as a fatal error, while all other checks in this
                // class add ordinary errors.
                this.addFatalErrorMessage(dataEntity, result.getFailMsg());
            }
            // Runs whether or not the handover check passed, so the header totals are always
            // refreshed.
            syncEntryToMain(dynamicObject);
        }
    }

    private String getAttachmentInfo() {
        OperateOption option = this.getValidateContext().getOption();
        // Returns null when the option has no ATTACHMENT_COUNT variable. That value is passed into
        // the apply attributes as the attachment cache.
        return option.getVariableValue("ATTACHMENT_COUNT", null);
    }

    private VacationValidResult validateNeedHand(DynamicObject dynamicObject) {
        boolean isNeedHand = dynamicObject.getBoolean("isneedhand");
        VacationValidResult result = VacationValidResult.success();
        if (isNeedHand) {
            String handPerson = dynamicObject.getString("handperson");
            String handReason = dynamicObject.getString("handreason");
            // Fails when handover is required and either the person or the reason is empty. Both
            // must be filled in.
            if (HRStringUtils.isEmpty(handPerson) || HRStringUtils.isEmpty(handReason)) {
                result = VacationValidResult.fail(ResManager.loadKDString("未填写交接信息。", "VaBaseSetValidate_07", "wtc-wtabm-opplugin", new Object[]{}));
            }
        }
        return result;
    }

    /**
     * 把行上的时间设置到表头的起止日期上
     * 表头起始日期为最早开始日，结束日期为最晚结束日
     *
     * @param dynamicObject 表头对象
     */
    private void syncEntryTimeToMain(DynamicObject dynamicObject) {
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }
        // 分录按照时间先后顺序排序取出开始和结束时间
        List<DynamicObject> dynamicObjects = this.reSort(collection);

        // 按照排序后的第一条和最后一条数据取出起始或者截至的时间和分割符
        DynamicObject startEntry = dynamicObjects.get(0);
        // The sorted copy has the same size as the collection, so this picks the last row after
        // sorting.
        DynamicObject endEntry = dynamicObjects.get(collection.size() - 1);

        StartTimeVo startTimeVo = new StartTimeVo(startEntry.getDate("entrystartdate"), startEntry.getString("entrystartmethod"));
        EndTimeVo endTimeVo = new EndTimeVo(endEntry.getDate("entryenddate"), endEntry.getString("entryendmethod"));

        dynamicObject.set("startdatestr", JSON.toJSONString(startTimeVo));
        dynamicObject.set("enddatestr", JSON.toJSONString(endTimeVo));
        // The stored start and end are taken from the VO methods built from the date and method,
        // not copied straight from the row fields.
        dynamicObject.set("startdate", startTimeVo.getMinStartDateTime());
        dynamicObject.set("enddate", endTimeVo.getMaxEndDateTime());
    }

    /**
     * 把行上的时长汇总到表头，并同步表头的起止日期
     *
     * @param dynamicObject 表头对象
     */
    private void syncEntryToMain(DynamicObject dynamicObject) {
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        // 按行累计计算折算前小时数和天数、折算后的小时数和天数。并根据单位判断最终的单位
        String unit = null;
        BigDecimal totalHours = BigDecimal.ZERO;
        BigDecimal totalDays = BigDecimal.ZERO;
        BigDecimal totalValidHours = BigDecimal.ZERO;
        BigDecimal totalValidDays = BigDecimal.ZERO;
        for (DynamicObject row : collection) {
            String entryUnit = row.getString("entryunit");
            // Hours and days are both summed for every row. The chosen unit decides only which of
            // the two sums is written to the header.
            totalHours = totalHours.add(row.getBigDecimal("entryvatimehour"));
            totalDays = totalDays.add(row.getBigDecimal("entryvatimeday"));
            totalValidHours = totalValidHours.add(row.getBigDecimal("entryvalidtimehour"));
            totalValidDays = totalValidDays.add(row.getBigDecimal("entryvalidtimeday"));
            if (HRStringUtils.isEmpty(unit)) {
                unit = entryUnit;
                continue;
            }
            if (StringUtils.equals(BaseSetTimeUnitEnum.DATE.code, entryUnit)) {
                unit = BaseSetTimeUnitEnum.DATE.code;
            }
        }

        // 本次申请的总有效时长、总时长、时长单位
        dynamicObject.set("vatime",
                StringUtils.equals(BaseSetTimeUnitEnum.DATE.code, unit) ? totalValidDays : totalValidHours);

        dynamicObject.set("applytime",
                StringUtils.equals(BaseSetTimeUnitEnum.DATE.code, unit) ? totalDays : totalHours);

        dynamicObject.set("unit", unit);
        // Refreshes the header start and end again, so the header range matches the rows as they
        // stand after validation.
        this.syncEntryTimeToMain(dynamicObject);
    }

    /**
     * 按照时间和 自定义 起始方式排序
     * 自定义 时间 按照 自定义时间 排序
     *
     * @param dynamicObjectList 表单对象列表
     * @return 排序后的结果
     */
    private List<DynamicObject> reSort(List<DynamicObject> dynamicObjectList) {
        List<DynamicObject> collection = new ArrayList<>(dynamicObjectList.size());
        collection.addAll(dynamicObjectList);
        // Rows with the custom start method are placed by owndate, and all other rows by their
        // start date.
        collection.sort((row1, row2) -> {
            String entryStartMethod1 = row1.getString("entrystartmethod");
            String entryStartMethod2 = row2.getString("entrystartmethod");
            Date entryStartDateTime1 = row1.getDate("entrystartdate");
            Date entryStartDateTime2 = row2.getDate("entrystartdate");
            Date startOwnDate1 = StringUtils.equals(WtcTimeRangeBtnTypeEnum.CUSTOM.value, entryStartMethod1) ?
                    row1.getDate("owndate") : entryStartDateTime1;
            Date startOwnDate2 = StringUtils.equals(WtcTimeRangeBtnTypeEnum.CUSTOM.value, entryStartMethod2) ?
                    row2.getDate("owndate") : entryStartDateTime2;
            //同一天中 上半天排在前面，下半天排在后面，其余按开始时间排序
            if (DateUtils.isSameDay(startOwnDate1, startOwnDate2)) {
                // On the same day a half-up row sorts first and a half-down row sorts last. If
                // row1 is half-down and row2 is half-up, row1's check wins and row1 goes after
                // row2.
                if (StringUtils.equals(entryStartMethod1, WtcTimeRangeBtnTypeEnum.HALF_UP.value)) {
                    return -1;
                } else if (StringUtils.equals(entryStartMethod1, WtcTimeRangeBtnTypeEnum.HALF_DOWN.value)) {
                    return 1;
                } else if (StringUtils.equals(entryStartMethod2, WtcTimeRangeBtnTypeEnum.HALF_UP.value)) {
                    return 1;
                } else if (StringUtils.equals(entryStartMethod2, WtcTimeRangeBtnTypeEnum.HALF_DOWN.value)) {
                    return -1;
                } else {
                    // For same-day rows with no half-day method, the later start time sorts after.
                    return entryStartDateTime1.after(entryStartDateTime2) ? 1 : -1;
                }
            }
            // Rows on different days are ordered by their effective date: owndate for custom rows,
            // the start date otherwise.
            return startOwnDate1.compareTo(startOwnDate2);
        });
        return collection;
    }

    /**
     * 判断必录项是否为空，并给出错误提示
     *
     * @param dataEntity
     * @param dynamicObject
     */
    private boolean checkCoreMust(ExtendedDataEntity dataEntity, DynamicObject dynamicObject) {
        DynamicObject type = dynamicObject.getDynamicObject("entryvacationtype");
        Date startDate = dynamicObject.getDate("entrystartdate");
        Date endDate = dynamicObject.getDate("entryenddate");
        LOG.info("checkCoreMust:type:{}, startDate:{}, endDate:{}", type == null, startDate, endDate);
        boolean result = true;
        // A reference whose primary key is 0 counts as missing, the same as null.
        if (type == null || (Long) type.getPkValue() == 0L) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“休假类型”。", "VaBaseSetValidate_04", "wtc-wtabm-opplugin", new Object[]{}));
            result = false;
        }
        // Each check adds its own message, so one row can produce up to three errors.
        if (startDate == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“开始日期”。", "VaBaseSetValidate_05", "wtc-wtabm-opplugin", new Object[]{}));
            result = false;
        }
        if (endDate == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“结束日期”。", "VaBaseSetValidate_06", "wtc-wtabm-opplugin", new Object[]{}));
            result = false;
        }
        return result;
    }

    //校验已发生变更的单据，不允许再次变更
    private void checkChangeBill(Set<ExtendedDataEntity> dataEntities) {
        LOG.info("失效的休假变更单提交前校验变更开始。");

        // Picks change bills that are not yet in the database and have a parent. They are keyed by
        // parent id, so when two bills share a parent only the first is checked.
        Map<Long, ExtendedDataEntity> collectedDataEntities = dataEntities.stream().filter(
                dy -> dy.getDataEntity().getBoolean("ischange") && !dy.getDataEntity().getDataEntityState().getFromDatabase()
                        && dy.getDataEntity().getLong("parentid") != 0
        ).collect(Collectors.toMap(dynamicObject -> dynamicObject.getDataEntity().getLong("parentid"), dy -> dy, (dy1, dy2) -> dy1));
        if (WTCCollections.isNotEmpty(collectedDataEntities.keySet())) {
            String properties = String.join(",", "id", "isnotleave", "ishavechange");
            QFilter qFilter = new QFilter("id", "in", collectedDataEntities.keySet());
            HRBaseServiceHelper baseServiceHelper = new HRBaseServiceHelper("wtabm_vaapply");
            // Reads only the fields the checks need, straight from the database. An empty result
            // means no parent was found and nothing is flagged.
            DynamicObject[] parentDyns = baseServiceHelper.queryOriginalArray(properties, new QFilter[]{qFilter});
            if (parentDyns == null || parentDyns.length == 0) {
                return;
            }
            for (DynamicObject parentDyn : parentDyns) {
                boolean isHaveChange = parentDyn.getBoolean("ishavechange");
                boolean isNotLeave = parentDyn.getBoolean("isnotleave");
                // A parent that has already been changed is reported first. The cancelled-leave
                // message is used only when the parent has not been changed.
                if (isHaveChange) {
                    String message = ResManager.loadKDString("该单据已发生变更，不能再次变更。", "VaBaseSetValidate_08", "wtc-wtabm-opplugin", new Object[]{});
                    this.addErrorMessage(collectedDataEntities.get(parentDyn.getLong("id")), message);
                } else if (isNotLeave) {
                    String message = ResManager.loadKDString("已销假的数据不能变更。", "VaBaseSetValidate_09", "wtc-wtabm-opplugin", new Object[]{});
                    this.addErrorMessage(collectedDataEntities.get(parentDyn.getLong("id")), message);
                }
            }
        }
    }
}
