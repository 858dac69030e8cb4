/*
 * Ensures a sca_calcreport for this run and makes it the current report. The task record id must
 * already be in the args, because the report stores it and the task record is reloaded and handed
 * to RestoreCalcReportHelper at the end. A report id from the args is reused even when no report
 * loads under it, and the final id is written back into the args. Header fields, manufacturing
 * orgs and step entries are filled only for a new report; an existing report just gets its task
 * record link and running state refreshed.
 */
package kd.macc.sca.algox.restore.action;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.algox.enums.CalcReportEntryEnum;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.utils.RestoreCalcReportHelper;

/**
 * 差异分摊-计算报告：取入参的计算报告（没有时新建表头及各计算步骤分录），置为执行中，并作为本次计算的当前报告
 */
public class CreateCalcReportHeaderAction extends AbstractDiffCalcAction {

    private static final String ENTITY = "sca_calcreport";

    /**
     * 报告类型：差异分摊。期末计算的报告用1、4，合法性检查据此区分。
     */
    private static final String REPORTTYPE_DIFFCALC = "3";

    @Override
    protected void doExecute() {
        DiffCalcDataArgs args = getContext().getInputArgs();
        DynamicObject report = CadEmptyUtils.isEmpty(args.getCalcReportId()) ? null
            : BusinessDataServiceHelper.loadSingle(args.getCalcReportId(), ENTITY);
        if (report == null) {
            report = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // Reusing a given id keeps callers that already hold it pointing at this report.
            report.set("id", CadEmptyUtils.isEmpty(args.getCalcReportId()) ? ID.genLongId() : args.getCalcReportId());
            report.set("accountorg", args.getOrgId());
            report.set("costaccount", args.getCostaccountId());
            report.set("period", args.getPeriodId());
            report.set("currency", args.getCurrencyId());
            report.set("taskname", ResManager.loadKDString("差异分摊计算", "CreateCalcReportHeaderAction_0", "macc-sca-algox"));
            report.set("reporttype", REPORTTYPE_DIFFCALC);
            report.set("starttime", TimeServiceHelper.now());
            // The manuorg list comes from the keys of the manuorg-to-cost-type map, and only when
            // factory costing is enabled; otherwise it stays empty.
            if (args.isEnableFactory() && args.getManuorgToCosttypeMap() != null) {
                DynamicObjectCollection manuorgs = report.getDynamicObjectCollection("manuorg");
                for (Long manuorg : args.getManuorgToCosttypeMap().keySet()) {
                    manuorgs.addNew().set("fbasedataid", manuorg);
                }
            }
            // One entry per CalcReportEntryEnum value, all not started; later actions update these
            // by item id, as DiffCalcCheckAction does with calcCheck.
            DynamicObjectCollection entries = report.getDynamicObjectCollection("entryentity");
            for (CalcReportEntryEnum item : CalcReportEntryEnum.values()) {
                DynamicObject entry = entries.addNew();
                entry.set("item", item.id);
                entry.set("itemname", item.getName());
                entry.set("seq", item.seq);
                entry.set("status", TaskRecordProp.TASKENTRY_NOSTART);
            }
        }
        // Set on every run, so a reloaded report is relinked to the current task record.
        report.set("taskrecord", args.getTaskRecordId());
        report.set("type", TaskRecordProp.TASKENTRY_DOING);
        SaveServiceHelper.save(new DynamicObject[] {report});
        args.setCalcReportId(report.getLong("id"));
        // Reloads the task record so the helper sees the state saved by earlier actions.
        RestoreCalcReportHelper.saveDiffCalcReport(args.getCalcReportId(),
            BusinessDataServiceHelper.loadSingle(args.getTaskRecordId(), "sca_taskrecord"));
    }
}
