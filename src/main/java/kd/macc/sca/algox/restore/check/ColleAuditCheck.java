/*
 * Pre-check that lists standard cost difference bills whose billstatus is not "C", for the
 * context's org and cost account, booked within the period's start and end dates. A bill is
 * included when its createtype is outside W, Y and Z, or when it is a charge-off or charged-off
 * bill. Each match adds one detail line with cost center 0. The check then fails with the count of
 * detail lines.
 */
package kd.macc.sca.algox.restore.check;

import com.google.common.collect.Sets;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 会计期间内标准成本差异单中不能存在未审核的单据。
 */
public class ColleAuditCheck extends AbstractSingleCalcCheckAction {
	public void doCheck() {
		CalcCheckContext context = getContext();
		QFilter qfOrg = new QFilter("calorg", "=", context.getOrgId());
		QFilter qfCostAccount = new QFilter("costaccount", "=", context.getCostAccountId());
		QFilter qfStartDate = new QFilter("bookdate", ">=", context.getPeriodStartDate());
		QFilter qfEndDate = new QFilter("bookdate", "<=", context.getPeriodEndDate());
		QFilter qfBillStatus = new QFilter("billstatus", "!=", "C");
		QFilter qfCreateType = new QFilter("createtype", "not in", Sets.newHashSet("W","Y","Z"));
		// 或者为冲销、被冲销的单据
		qfCreateType.or(new QFilter("ischargeoff", "=", true));
		qfCreateType.or(new QFilter("ischargeoffed", "=", true));
		// "0L as costcenter" is a constant column, so every detail row is given cost center 0;
		// rows are ordered by billno.
		DataSet data = QueryServiceHelper.queryDataSet(getAlgoKey("doCheck"), "cal_stdcostdiffbill",
				"billno,0L as costcenter",
				new QFilter[] {qfOrg,qfCostAccount,qfStartDate,qfEndDate,qfBillStatus,qfCreateType},"billno");
		String checkDesc = ResManager.loadKDString("%s张单据没有审核，请检查。", "ColleAuditCheck_0", "macc-sca-algox");
		String detailDesc = ResManager.loadKDString("单据“%s”没有审核。", "ColleAuditCheck_1", "macc-sca-algox");
		while (data.hasNext()) {
			Row row = data.next();
			String billno = row.getString("billno");
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			info.setCostCenter(row.getLong("costcenter"));
            info.setCheckDetailResult(String.format(detailDesc, billno));
            getSingleCheckContext().getCheckDetailResult().add(info);
		}
		data.close();
		// An empty detail list leaves the single check context untouched, so pass is only ever set
		// to false here, never to true.
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		// The count is the size of the whole detail list; for example, three unaudited bills
		// produce the "3张单据没有审核" summary.
		getSingleCheckContext().setCheckResult(String.format(checkDesc, getSingleCheckContext().getCheckDetailResult().size()));
		getSingleCheckContext().setPass(false);
	}
}
