/*
 * Fails the restore check when bills of the context's cost account already have vouchers in the
 * current period. The group-bill switch from CalServiceHelper picks the source: standard cost
 * difference bills within the period's book dates, or merged difference bills by period id. Cost
 * adjustment bills are then read in every case. Each hit becomes a detail entry, and a non-empty
 * detail list sets a summary count and marks the check as not passed.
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
import kd.macc.sca.algox.restore.CalServiceHelper;

/**
 * 检查已生成凭证的单据：标准成本差异单或成本差异合并单，以及成本调整单
 */
public class ForwardVoucherCheck extends AbstractSingleCalcCheckAction {
	public void doCheck() {
		CalcCheckContext context = getContext();
		DataSet data;
		/** 先查询成本差异单 **/
		boolean isGroupDiffBill = CalServiceHelper.isGroupDiffBill();
		DataSet resDataset=null;
		String detailDesc=null;
		if (!isGroupDiffBill) {
			QFilter filter = new QFilter("costaccount", "=", context.getCostAccountId());
			filter.and("bookdate", ">=", context.getPeriodStartDate());
			filter.and("bookdate", "<=", context.getPeriodEndDate());
			filter.and("isvoucher", "=", "1");
			// Creation types Y, Z and G are reported whatever their charge-off state.
			filter.and("createtype", "in", Sets.newHashSet("Y", "Z", "G"));
			data = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cal_stdcostdiffbill",
					"billno,0L as costcenter", filter.toArray(), "billno");
			QFilter filter21 = new QFilter("costaccount", "=", context.getCostAccountId());
			filter21.and("bookdate", ">=", context.getPeriodStartDate());
			filter21.and("bookdate", "<=", context.getPeriodEndDate());
			filter21.and("isvoucher", "=", "1");
			// W is reported only when the bill is neither a charge-off nor charged off;
			// Y and Z are already covered by the query above.
			filter21.and("createtype", "in", Sets.newHashSet("W"));
			filter21.and("ischargeoff", "=", false);
			filter21.and("ischargeoffed", "=", false);
			DataSet data2 = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cal_stdcostdiffbill",
					"billno,0L as costcenter", filter21.toArray(), "billno");
			// Rows of both queries are combined into one data set, which the detail loop reads
			// once and then closes.
			resDataset = data.union(data2);
			detailDesc = ResManager.loadKDString("标准成本差异单“%s”已生成凭证。", "ForwardVoucherCheck_3",
					"macc-sca-algox", new Object[0]);
		}else{
			// Merged bills are matched by period id instead of a book date range, and here W is
			// included without any charge-off condition.
			QFilter filter = new QFilter("costaccount", "in", context.getCostAccountId());
			filter.and("period", "=", context.getPeriodId());
			filter.and("createtype", "in", Sets.newHashSet("W", "Y", "Z", "G"));
			filter.and("isvoucher", "=", true);
			// No sort order is passed, so entries follow the order the query returns.
			resDataset = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cal_costdiffgroupbill", "billno,0L as costcenter", filter.toArray(), null);
			detailDesc = ResManager.loadKDString("合并单据“%s”已生成凭证。", "ForwardVoucherCheck_2",
					"macc-sca-algox", new Object[0]);
		}
		while(resDataset.hasNext()){
			Row row = resDataset.next();
			String billno = row.getString("billno");
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			info.setCostCenter(row.getLong("costcenter"));
			info.setCheckDetailResult(String.format(detailDesc, billno));
			getSingleCheckContext().getCheckDetailResult().add(info);
		}
		resDataset.close();

		// 增加成本调整单
		QFilter filterch = new QFilter("costaccount", "=", context.getCostAccountId());
		filterch.and("bookdate", ">=", context.getPeriodStartDate());
		filterch.and("bookdate", "<=", context.getPeriodEndDate());
		filterch.and("isvoucher", "=", "1");
		// Same two-query split as the standard cost difference bills: Y and Z always, W
		// only when not charged off.
		filterch.and("createtype", "in", Sets.newHashSet("Y", "Z"));
		data = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cal_costadjust_subentity",
				"billno,0L as costcenter", filterch.toArray(), "billno");
		QFilter filter1ch = new QFilter("costaccount", "=", context.getCostAccountId());
		filter1ch.and("bookdate", ">=", context.getPeriodStartDate());
		filter1ch.and("bookdate", "<=", context.getPeriodEndDate());
		filter1ch.and("isvoucher", "=", "1");
		filter1ch.and("createtype", "in", Sets.newHashSet("W"));
		filter1ch.and("ischargeoff", "=", false);
		filter1ch.and("ischargeoffed", "=", false);
		DataSet data2 = QueryServiceHelper.queryDataSet(this.getAlgoKey("doCheck"), "cal_costadjust_subentity",
				"billno,0L as costcenter", filter1ch.toArray(), "billno");
		// Unlike the standard cost difference bills, creation type G is not among the adjustment
		// types queried.
		resDataset = data.union(data2);
		detailDesc = ResManager.loadKDString("成本调整单“%s”已生成凭证。", "ForwardVoucherCheck_4",
				"macc-sca-algox", new Object[0]);
		while(resDataset.hasNext()){
			Row row = resDataset.next();
			String billno = row.getString("billno");
			CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
			info.setCostCenter(row.getLong("costcenter"));
			info.setCheckDetailResult(String.format(detailDesc, billno));
			getSingleCheckContext().getCheckDetailResult().add(info);
		}
		resDataset.close();

		String checkDesc = ResManager.loadKDString("%s张单据已生成凭证，请检查", "ForwardVoucherCheck_0",
				"macc-sca-algox", new Object[0]);

		// If no query finds anything, the check is left untouched. Otherwise the count covers
		// difference and adjustment bills together: two difference bills and one adjustment bill
		// give "3张单据已生成凭证，请检查".
		if (CadEmptyUtils.isEmpty(getSingleCheckContext().getCheckDetailResult())) {
			return;
		}
		getSingleCheckContext().setCheckResult(String.format(checkDesc, getSingleCheckContext().getCheckDetailResult().size()));
		getSingleCheckContext().setPass(false);
	}
}
