/*
 * Pre-check that each manufacturing org in the check context, or one org-free pass when none is
 * given, has a successful end-of-period cost calculation as its latest real run. For each org it
 * reads the ten newest sca_calcreport rows for the context's org, cost account and period. It
 * skips runs whose task name contains the localized word for "check". The first remaining row
 * decides the outcome. Each failing org adds one detail line, and the check as a whole fails if
 * any org failed.
 */
package kd.macc.sca.algox.restore.check;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import kd.macc.cad.common.check.CalcCheckDetailResultInfo;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 检查本期最后一次核算是否为期末成本计算且已计算成功。
 */
public class CalcCompleteCheck extends AbstractSingleCalcCheckAction {
	public void doCheck() {
		CalcCheckContext context = getContext();
		boolean pass = true;
		String checkDesc = ResManager.loadKDString("本期未进行期末在产品计算", "CalcCompleteCheck_2", "macc-sca-algox");
		String detailDesc = ResManager.loadKDString("本期未进行期末在产品计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_3", "macc-sca-algox");
		String detailDesc1 = ResManager.loadKDString("本期最后一次核算不为期末成本计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_5", "macc-sca-algox");
		String detailDesc2 = ResManager.loadKDString("本期期末成本计算未成功，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_6", "macc-sca-algox");
		Set<Long> manuorgs = Sets.newHashSetWithExpectedSize(10);
		manuorgs.addAll(context.getManuOrgIds());
		// With no manufacturing orgs the placeholder 0L gives exactly one iteration that is
		// filtered only by org, cost account and period.
		if (manuorgs.isEmpty()) {
			manuorgs.add(0L);
		}
		String checkname = ResManager.loadKDString("检查","CalcCompleteCheck_7", "macc-sca-algox");
		for (Long manuorg : manuorgs) {
			// When CadEmptyUtils treats the id as empty, the org-free messages and filter are
			// used; otherwise org-specific templates are reloaded for each org.
			boolean enableFactory = !CadEmptyUtils.isEmpty(manuorg);
			if (enableFactory) {
				// The templates are reloaded from resources on every org iteration, because the
				// String.format below replaces the %s in place and the next org would otherwise
				// reuse the previous org's formatted text.
				checkDesc = ResManager.loadKDString("本期有生产组织未进行期末在产品计算。", "CalcCompleteCheck_0", "macc-sca-algox");
				detailDesc = ResManager.loadKDString("本期生产组织“%s”未进行期末在产品计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_8", "macc-sca-algox");
				detailDesc1 = ResManager.loadKDString("本期生产组织“%s”最后一次核算不为期末成本计算，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_9", "macc-sca-algox");
				detailDesc2 = ResManager.loadKDString("本期生产组织“%s”期末成本计算未成功，建议先完成期末在产品计算，并确保数据正确，然后再执行差异分摊计算。", "CalcCompleteCheck_10", "macc-sca-algox");
			}
			
			QFilter filter = new QFilter("accountorg", "=", context.getOrgId());
			filter.and("costaccount", "=", context.getCostAccountId());
			filter.and("period", "=", context.getPeriodId());
			if (enableFactory) {
				String manuOrgName = getOrgName(manuorg);
				filter.and("manuorg.fbasedataid", "=", manuorg);
				detailDesc = String.format(detailDesc, manuOrgName);
				detailDesc1 = String.format(detailDesc1, manuOrgName);
				detailDesc2 = String.format(detailDesc2, manuOrgName);
			}
			
			// Only the 10 newest reports by starttime are read; if all 10 are check runs, exists
			// stays false and the "last run is not end-of-period calculation" message is added.
			DataSet resultDs = QueryServiceHelper.queryDataSet(getAlgoKey("report"), "sca_calcreport",
					"id,type,taskname,reporttype,starttime", filter.toArray(), "starttime desc", 10);
			
			if (resultDs.isEmpty()) {
				CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
	            info.setCheckDetailResult(detailDesc);
	            getSingleCheckContext().getCheckDetailResult().add(info);
	            pass = false;
			} else {
				boolean exists = false;
				for (Row row : resultDs) {
					String reporttype = row.getString("reporttype");
					String status = row.getString("type");
					String taskname = row.getString("taskname");
					// Rows with a null task name are also skipped; the first row that passes this
					// test ends the loop through the break below, whatever its type.
					if (null != taskname && !taskname.contains(checkname)) {
						// Example: for org 101 the newest non-check row has reporttype "1" and
						// type "4", so nothing is added. For org 102 it has reporttype "2", so
						// exists becomes false and detailDesc1 is added for 102.
						if ("1".equals(reporttype) || "4".equals(reporttype)) {
							exists = true;
							// Only type "4" or "5" counts as success; any other type adds the "not
							// successful" message while exists stays true.
							if (!"4".equals(status) && !"5".equals(status)) {
								CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
					            info.setCheckDetailResult(detailDesc2);
					            getSingleCheckContext().getCheckDetailResult().add(info);
					            pass = false;
							}
						} else {
							exists = false;
						}
						break;
					}
				}
				if (!exists) {
					CalcCheckDetailResultInfo info = new CalcCheckDetailResultInfo();
		            info.setCheckDetailResult(detailDesc1);
		            getSingleCheckContext().getCheckDetailResult().add(info);
		            pass = false;
				}
			}
			resultDs.close();
		}
		// pass is written only on failure, and the summary is whichever checkDesc was assigned
		// last: the org-specific text once any org was processed with an id.
		if (!pass) {
			getSingleCheckContext().setCheckResult(checkDesc);
            getSingleCheckContext().setPass(pass);
		}
	}
	
	/**
	 * Returns "number/name" of the org read through the cache, or an empty string when no bos_org
	 * record is found.
	 */
	private String getOrgName(Long manuorgId) {
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(manuorgId, "bos_org");
		if (obj != null) {
			return String.format("%s/%s", obj.getString("number"), obj.getString("name"));
		} else {
			return "";
		}
	}
}
