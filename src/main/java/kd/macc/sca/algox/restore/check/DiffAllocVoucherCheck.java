/*
 * Reports bills in the purchase difference allocation entity (sca_purchdiffalloc) that already
 * carry a voucher in the context's organization, cost account and period. Each such bill becomes
 * one detail entry with its bill number and cost center, worded by business type. Any entry fails
 * the check and sets a summary count.
 */
package kd.macc.sca.algox.restore.check;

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
 * 差异分配单（在制或完工）存在已生成凭证的单据
 */
public class DiffAllocVoucherCheck extends AbstractSingleCalcCheckAction {
	@Override
	protected void doCheck() {
		CalcCheckContext context = getContext();
		// 查询期间内的已生成凭证的 差异分配单（在制或完工）
		QFilter selfilter = new QFilter("org.id", "=", context.getOrgId());
		selfilter.and("costaccount.id", "=", context.getCostAccountId());
		selfilter.and("period.id", "=", context.getPeriodId());
		// A voucher number other than a single space counts as a generated voucher, so bills
		// holding exactly one space are left out.
		selfilter.and("vouchernum", "!=", " ");

		DataSet resultDs = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "sca_purchdiffalloc"
				, "biztype,billno,costcenter", selfilter.toArray(), "biztype,billno");

		// With no matching bill, the data set is closed and the check returns without setting a
		// result, so the pass state stays as it was.
		if (resultDs.isEmpty()) {
			resultDs.close();
			return;
		}

		String checkDesc = ResManager.loadKDString("%s张单据已生成凭证，请检查。", "DiffAllocVoucherCheck_0",
				"macc-sca-algox", new Object[0]);
		String factDetailDesc = ResManager.loadKDString("差异分配单（完工）单据“%s”已生成凭证。", "DiffAllocVoucherCheck_1",
				"macc-sca-algox", new Object[0]);
		String inDetailDesc = ResManager.loadKDString("差异分配单（在制）单据“%s”已生成凭证。", "DiffAllocVoucherCheck_2",
				"macc-sca-algox", new Object[0]);
		while (resultDs.hasNext()) {
			Row row = resultDs.next();
			String billno = row.getString("billno");
			// 检查结果
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			// 单据所在成本中心id
			info.setCostCenter(row.getLong("costcenter"));
			// Business type "00" gets the completed-allocation wording; every other value,
			// including null, gets the in-process wording.
			if ("00".equals(row.getString("biztype"))) {
				info.setCheckDetailResult(String.format(factDetailDesc, billno));
			} else {
				info.setCheckDetailResult(String.format(inDetailDesc, billno));
			}
			getSingleCheckContext().getCheckDetailResult().add(info);
		}
		resultDs.close();
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		// The count is the size of the whole detail list, so three matched bills give
		// "3张单据已生成凭证，请检查。".
		getSingleCheckContext().setCheckResult(String.format(checkDesc, getSingleCheckContext().getCheckDetailResult().size()));
		getSingleCheckContext().setPass(false);

	}
}
