/*
 * Turns material-use collection entries (sca_matusecollect) into material allocation bills
 * (sca_matalloc) for each cost account, then saves them and returns counts and messages in an
 * AllocResult. Work runs either inline in batches of 20000 entries or, when the matAllocUseAlgox
 * parameter is 1, as one AlgoX job per cost account. Each batch first runs splitScaAndAcaBill,
 * which reads cost records and stores lookup maps (billOrgMap, billBizInfoMap, billStdCostMap,
 * matCostInfoMap) in the shared costAccountMap. toScaBills then prices bills from material cost
 * info, and toAcaBills prices them from the actual cost of cost records; both read those maps, so
 * the split must run first. Entries that yield no bill leave a reason in the result's reason map,
 * keyed by a generated bill number, and the import turns these into an error list at the end.
 */
package kd.macc.sca.algox.alloc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.cad.common.helper.CostChangeRecHelper;
import kd.macc.cad.common.helper.ElementHelper;
import kd.macc.cad.common.helper.ImportServiceHelper;
import kd.macc.cad.common.helper.MatAllocDataHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProgressHelper;
import kd.macc.cad.common.output.AllocResult;
import kd.macc.cad.common.utils.BigDecimalUtils;
import kd.macc.cad.common.utils.CadBgParamUtils;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.sca.algox.alloc.function.ScaMatAllocFunction;

public class ScaMatAllocHelper {
	
	private static final Log logger = LogFactory.getLog(ScaMatAllocHelper.class);
	/**
	 * Builds and saves the bills for every cost account map and returns the combined result. When
	 * a progress id is given and getMatAllocUseAlgox is true, the whole job goes to toAllocAlgox
	 * instead. Each map must carry org, costaccountId, costaccountnum, currentperiodId, currencyId
	 * and amtprecision, which the later steps read or cast directly.
	 */
	public static AllocResult toAlloc(List<Map<String, Object>> costAccountList,String progressId) {
		logger.info("标准成本材料耗用分配导入开始：{}",costAccountList);
		if (StringUtils.isNotBlank(progressId)) {
			
			// The AlgoX path can only be reached when a non-blank progress id is passed; without
			// one the inline batch loop always runs.
			boolean isUseAlgox = getMatAllocUseAlgox();
			if (isUseAlgox) {
				logger.info("标准成本材料耗用分配导入开始(Algox)：{}",costAccountList);
				return toAllocAlgox(costAccountList, progressId);
			}
		}
		if (!StringUtils.isEmpty(progressId)) {
			ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "ScaMatAllocHelper_2", "macc-sca-algox", new Object[0]), 0, 100, "%");
		}
		
		
		AllocResult res = new AllocResult();
		res.setReasonMap(new HashMap<String, String>());
		int totalCount = 0;
		int successCount = 0;
		
		// Splits 99 percent of progress evenly across cost accounts, so the list must not be empty
		// because its size is the divisor. For example, with 3 accounts each gets 33: 3 (a tenth)
		// goes to the query step and the remaining 30 is shared by its batches.
		int unitMapProcess = 99/costAccountList.size();
		// Computed once for all accounts; the same fields are added to the query select list below
		// so that setBillData can copy them by key.
		Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
		
		for(Map<String, Object> costAccountMap : costAccountList) {
			int accountPartProcess = unitMapProcess;
			
			int queryDataProcess = accountPartProcess/10;
			accountPartProcess = unitMapProcess - queryDataProcess;
			
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("查询领料数据", "ScaMatAllocHelper_10", "macc-sca-algox", new Object[0]), 0, "%");
			}
			// A cost account with no source entries still advances progress by its full share
			// before being skipped.
			List<Long> srcbills = MatAllocDataHelper.getImportDataToList(costAccountMap, "sca");
			
			if(srcbills==null || srcbills.isEmpty()) {
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "ScaMatAllocHelper_2", "macc-sca-algox", new Object[0]), unitMapProcess, "%");
				}
				continue ;
			}
			// totalCount counts every source entry, while successCount counts only the bills that
			// were built, so the fail count is simply their difference.
			totalCount += srcbills.size();
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理数据导入", "ScaMatAllocHelper_20", "macc-sca-algox", new Object[0]), queryDataProcess, "%");
			}
			// Each partition of 20000 entry ids becomes one query and one save round. For example,
			// 45000 ids give 3 batches of 20000, 20000 and 5000.
			List<List<Long>> billsList = Lists.partition(srcbills, 20000);
			Set<String> calcKeys = CalcKeycolHelper.getCostaccountKeyCols((Long)costAccountMap.get("org"),(Long)costAccountMap.get("costaccountId"),"sca");
			List<String> extCalcKeys = CalcKeycolHelper.getExtendKeyCol(calcKeys);
			// The select suffix holds fields for the extended key columns, plus shared extension
			// fields that are not already key columns. This way no field comes in twice from these
			// two sources.
			StringBuilder extSelFields = new StringBuilder();
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_matusecollect");
			if (!CadEmptyUtils.isEmpty(extCalcKeys)) {
				for (String extKey : extCalcKeys) {
					extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType,extKey));
				}
			}
			if (!CadEmptyUtils.isEmpty(allMatAllocField)) {
				for (Map.Entry<String, IDataEntityProperty> entry : allMatAllocField.entrySet()) {
					if (!extCalcKeys.contains(entry.getKey()))
						extSelFields.append(CalcKeycolHelper.getEntityUseFields(entityType,entry.getKey()));
				}
			}
			logger.info("标准成本材料耗用分配源单数{},共{}批",totalCount,billsList.size());
			
			
			
			// Batch progress uses integer division, e.g. 30 over 2 batches gives 15 each. When
			// there are more batches than percent points, each step adds 0.
			int unitPartProcess = accountPartProcess / billsList.size();
			for(int i=0;i<billsList.size();i++) {
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, generateBatchTip(i+1, billsList.size()), 0, "%");
					
				}
				List<DynamicObject> bills = getListDynObj(billsList.get(i),extSelFields.toString());
				// Collects the allocation bills built by both the standard-cost path and the
				// cost-record path for this batch; only these are saved and counted as successes.
				List<DynamicObject> billList = new ArrayList<>(10);
				long start = System.currentTimeMillis();
				logger.info("标准成本材料耗用分配分批开始,index={}", i);
				List<DynamicObject> scaProcessList = new ArrayList<>();
				List<DynamicObject> acaProcessList = new ArrayList<>();
				Map<String, Date> costRecDateMap = new HashMap<>(16);
				List<Long> sourceBillEntryIds = new ArrayList<>();
				//1.拆分标准成本与其他单据
				long tmpStart = System.currentTimeMillis();
				// Must run before toScaBills and toAcaBills. It fills costRecDateMap and
				// sourceBillEntryIds, and it puts the per-batch lookup maps into costAccountMap,
				// replacing those of the previous batch.
				splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList,sourceBillEntryIds,costRecDateMap);
				logger.info("标准成本材料耗用分配分批耗时1,{}",System.currentTimeMillis() - tmpStart);
				//2.按标准成本拆分核算
				Long orgId = (Long) costAccountMap.get("org");
				// Cost driver standards for the org. setBillData uses them to find a cost driver
				// for entries that have no cost object.
				Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId,"sca");
				tmpStart = System.currentTimeMillis();
				toScaBills(scaProcessList, costAccountMap, billList,costRecDateMap, res,matAllocStdMap,calcKeys);
				logger.info("标准成本材料耗用分配分批耗时2,{}",System.currentTimeMillis() - tmpStart);
				//3.按核算成本拆分核算
				tmpStart = System.currentTimeMillis();
				toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds,matAllocStdMap,calcKeys);
				logger.info("标准成本材料耗用分配分批耗时3,{}",System.currentTimeMillis() - tmpStart);
				successCount+=billList.size();				
				//6.保存单据数据
				tmpStart = System.currentTimeMillis();
				// Saves in chunks of 10000, then wraps change records, then runs coAlloc. coAlloc
				// passes bill ids to the allocation helper, so it must come after the save.
				Lists.partition(billList,10000).forEach(list -> {
					SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
					CostChangeRecHelper.wrapRecs(list);
					
					coAlloc(list);
					
				});
				
				logger.info("标准成本材料耗用分配分批耗时4,{}",System.currentTimeMillis() - tmpStart);
				//7.添加分批导入文本
				Map<String, String> reasonMap = res.getReasonMap();
				
				// Only runs when some entries of this batch produced no bill. It then lists the
				// cost-record bills that were built with a zero amount under a fixed reason key.
				if (billList.size()<bills.size()) {
					String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
					if (!StringUtils.isEmpty(useAmountIsEmptyTip)) {
						reasonMap.put("useAmountIsEmptyTip",useAmountIsEmptyTip);
					}
				}
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, generateBatchTip(i + 1, billsList.size()), unitPartProcess, "%");
				}
				logger.info("标准成本材料耗用分配分批结束,index={},耗时={}", i,System.currentTimeMillis() - start);				
			}
		}
		res.setTotalCount(totalCount);
		res.setSuccessCount(successCount);
		res.setFailCount(totalCount-successCount);
		Map<String, String> reasonMap = res.getReasonMap();
		// The success flag is only cleared when an entry lacks a cost record or material cost
		// info. If it is still set but no bill was built, the import is reported as failed with a
		// "no data in period" message.
		if(res.isSuccess()) {
			if (successCount == 0) {
				res.setSuccess(false);
				reasonMap.put("false", ResManager.loadKDString("导入失败。当前期间内没有可导入的数据。", "ScaMatAllocHelper_21", "macc-sca-algox", new Object[0]));
			}
			else 
				reasonMap.put("success", generateCountTip(res));
		}else {
			// Failure report: the first row carries the counts, then generateFailBillTip adds one
			// row per distinct message. The empty-amount tip is taken out before that so it is not
			// listed as an error, and it is put back after the map is cleared. If it was never
			// set, its key maps to null.
			List<String[]> errorList = Lists.newArrayList();
			
			errorList.add(new String[] { ResManager.loadKDString("材料耗用分配导入数据", "ScaMatAllocHelper_22", "macc-sca-algox", new Object[0]), "Error", generateCountTip(res) });
			String useAmountIsEmptyTip = reasonMap.get("useAmountIsEmptyTip");
			if (useAmountIsEmptyTip != null) {
				reasonMap.remove("useAmountIsEmptyTip");
			}
			
			generateFailBillTip(reasonMap, errorList);
			reasonMap.clear();
			reasonMap.put("useAmountIsEmptyTip",useAmountIsEmptyTip);
			
			
			res.setErrorList(errorList);
		}
		// successQty is added on every path, including the failure path where the reason map was
		// just cleared.
		res.getReasonMap().put("successQty", String.valueOf(successCount));
		
		return res;
	}
	

	/**
	 * 获取材料耗用分配，字段与材料分配单的公共字段一致的字段
	 * @return
	 */
	private static Map<String, IDataEntityProperty> getExtFieldMap() {
		// Keeps only fields whose parent is the sca_matusecollect main entity itself, which drops
		// entry-level fields.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_matusecollect");
		Map<String, IDataEntityProperty> allMatCollectField = entityType.getAllFields();
		allMatCollectField.entrySet().removeIf(entry->!CadEmptyUtils.equals(entry.getValue().getParent().toString(), "sca_matusecollect"));
		
		MainEntityType matAllocEntityType = MetadataServiceHelper.getDataEntityType("sca_matalloc");
		Map<String, IDataEntityProperty> allMatAllocField = matAllocEntityType.getAllFields();
		// Keeps only sca_matalloc fields whose key contains an underscore, whose parent is the
		// sca_matalloc main entity, and that exist on the collection header with the same property
		// type. For example, a header field present on both entities with matching types stays,
		// but the same key with different types is dropped.
		allMatAllocField.entrySet().removeIf(entry-> !entry.getKey().contains("_") || !allMatCollectField.containsKey(entry.getKey())
				|| !CadEmptyUtils.equals(entry.getValue().getParent().toString(), "sca_matalloc")
				|| (allMatCollectField.containsKey(entry.getKey())
						&& allMatCollectField.get(entry.getKey()).getPropertyType() != entry.getValue().getPropertyType()) );
			
		return allMatAllocField;
	}

	/**
	 * Loads header and entry columns of sca_matusecollect for the given entry ids, giving one row
	 * per entry. Entry columns are aliased (entryid, seq, material, qty, sourcebillentryid and so
	 * on), and the rest of the class reads each row by these aliases. extSelFields is appended
	 * directly after the last field.
	 */
	private static List<DynamicObject> getListDynObj(List<Long> entryIds,String extSelFields) {
		QFilter entityIdFilter = new QFilter("entryentity.id", "in", entryIds);
		return QueryServiceHelper.query("sca_matusecollect",
				"id, billno,bookdate, bizdate, org, manuorg, costcenter, biztype,srcbiztype, appnum, sourcebillid, srcauditdate, auditdate,"
						+ "entryentity.id As entryid, entryentity.seq As seq, "
						+ "entryentity.material As material, entryentity.material.baseunit As baseunit, entryentity.material.group As materialgroup,"
						+ " entryentity.matversion AS matversion,entryentity.auxpty AS auxpty,entryentity.qty AS qty,"
						+ " entryentity.warehouse AS warehouse, entryentity.location AS location,"
						+ "entryentity.outinvtype AS outinvtype,entryentity.costobject AS costobject, entryentity.unit AS unit,"
						+ "entryentity.sourcebillentryid AS sourcebillentryid,"
						+ "entryentity.isrework AS isrework,"
						+ "entryentity.configuredcode AS configuredcode,"
						+ "entryentity.tracknumber AS tracknumber,"
						+ "entryentity.project AS project,"
						+ "entryentity.lotcoderule AS lotcoderule,"
						+ "entryentity.subproductnum AS subproductnum"+extSelFields,
				entityIdFilter.toArray());
	}
	
	/**
	 * Adds one error row per distinct message. A key is cut at its first underscore, so a reason
	 * stored under "MU001_2_CA01" shows as "MU001 :" plus the message. Several entries of one
	 * source bill with the same text therefore collapse into a single row. Keys without an
	 * underscore are kept whole.
	 */
	private static void generateFailBillTip(Map<String, String> reasonMap, List<String[]> errorList) {
		Set<String> tipSet = new HashSet<>(16);
		for (Entry<String, String> entry : reasonMap.entrySet()) {
			String key = entry.getKey();
			String msg = null;
			if (key.indexOf('_') >= 0) {
				msg = key.substring(0,key.indexOf('_')) + " :" + entry.getValue();
			}
			else 
				msg = key + " :" + entry.getValue();
			if (tipSet.contains(msg))
				continue;
			tipSet.add(msg);
			errorList.add(new String[] { ResManager.loadKDString("材料耗用分配导入数据", "ScaMatAllocHelper_22", "macc-sca-algox", new Object[0]), "Error", msg });
		}
	}
	
	/**
	 * Lists only bills built from cost records (entrysrc calrec) whose useamount is zero, one
	 * message per bill separated by CRLF. It returns an empty string when there is none, and
	 * callers then skip storing it.
	 */
	private static String generateUseAmountIsEmptyTip(List<DynamicObject> billList) {
		StringBuilder sb = new StringBuilder();
		for (DynamicObject bill : billList) {
			if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("useamount")) == 0
					&& "calrec".equals(bill.getString("entrysrc"))) {
					
				String msg = String.format(ResManager.loadKDString("“%s”金额为空，请检查相应的核算成本记录实际成本。",
								"ScaMatAllocHelper_5", "macc-sca-algox", new Object[0]),
						bill.getString("billno"));
				sb.append(msg);
				sb.append("\r\n");
			}
		}
		if (!StringUtils.isEmpty(sb.toString()))
			return sb.toString();
		return "";
	}
	
	/**
	 * Fills the localized count message with the result's success and fail counts, so those counts
	 * must be set before it is called.
	 */
	private static String generateCountTip(AllocResult res) {
		return String.format(ResManager.loadKDString("导入成功。成功【%1$s】条，失败【%2$s】条。",
				"ScaMatAllocHelper_23", "macc-sca-algox", new Object[0]), res.getSuccessCount(), res.getFailCount());
	}
	
	/**
	 * Formats the "batch curr of total" progress text; curr is passed 1-based by the callers.
	 */
	private static String generateBatchTip(int curr,int total) {
		return String.format(ResManager.loadKDString("正在执行第【%1$s】批导入，共【%2$s】批。",
				"ScaMatAllocHelper_24", "macc-sca-algox", new Object[0]), curr, total);
	}

	/**
	 * Builds bills for entries whose source entry has no D-type cost record, pricing them from the
	 * actual cost of cost records. getCalCostRecord is indexed by source bill id and then by
	 * source bill entry id. If either level has no records, the entry gets a reason and is
	 * skipped. Once all bills are built, entry rows receive the default element and subelement of
	 * their material.
	 */
	private static void toAcaBills(List<DynamicObject> acaProcessList, Map<String, Object> costAccountMap,
			List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res,
			List<Long> acaBillEntryIds,Map<String, Long> matAllocStdMap,Set<String> calcKeys) {
		if(acaProcessList.isEmpty())
			return;
		
		Long costAccountId = (Long) costAccountMap.get("costaccountId");
		Long orgId = (Long) costAccountMap.get("org");
		Map<Long, Map<Long, List<DynamicObject>>> costRecords = MatAllocDataHelper.getCalCostRecord(costAccountId,
				acaBillEntryIds);
		List<DynamicObject> tempBillList = new ArrayList<>(10);
		Set<Long> materialIds = Sets.newHashSetWithExpectedSize(16);
		for(DynamicObject bill : acaProcessList) {
			String rowIndex = bill.getString("seq");
			// Bill number is source bill number, entry seq and cost account number joined by
			// underscores, e.g. "MU001_2_CA01". The same string is the reason-map key, which
			// generateFailBillTip later cuts at the first underscore.
			String billno = bill.getString("billno") + "_" + rowIndex + "_"
					+ (String) costAccountMap.get("costaccountnum");
			Long sourcebillid = bill.getLong("sourcebillid");
			Long sourcebillentryid = bill.getLong("sourcebillentryid");
			Map<Long, List<DynamicObject>> entryIdActualCostMap = costRecords.get(sourcebillid);
			boolean hasRec = true;
			List<DynamicObject> calCostRecList = null;
			if (entryIdActualCostMap == null || entryIdActualCostMap.isEmpty())
				hasRec = false;
			else {
				calCostRecList = entryIdActualCostMap.get(sourcebillentryid);
				if (calCostRecList == null || calCostRecList.isEmpty()) {
					hasRec = false;
				}
			}
			if (!hasRec) {
				// With a null result the entry is still skipped, but no reason is recorded and the
				// success flag is left unchanged.
				if (res != null) {
					Map<String, String> reasonMap = res.getReasonMap();
					reasonMap.put(billno, ResManager.loadKDString("存在分录未找到关联的核算成本记录。", "ScaMatAllocHelper_7", "macc-sca-algox", new Object[0]));
					res.setSuccess(false);
				}
				continue;
			}
			DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
			allocBill.set("entrysrc", "calrec");
			allocBill.set("billno", billno);
			allocBill.set("matcostinfo", sourcebillentryid);
			// hasRec guarantees a non-empty list here, so useamount is always the actualcost of
			// the first record in the list.
			if (calCostRecList != null && !calCostRecList.isEmpty()) 
				allocBill.set("useamount", calCostRecList.get(0).getBigDecimal("actualcost"));
			Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
			setBillData(allocBill, bill, costAccountMap, costRecDateMap,matAllocStdMap,allMatAllocField);
			allocBill.set("isreturnitem", bill.getBoolean("isrework"));
			
			Long costobject = bill.getLong("costobject");
			// Only entries with a cost object get a detail row and a confirmed direct allocation.
			// The others keep the cost driver set in setBillData and are picked up by coAlloc
			// after saving.
			if (costobject != null && costobject != 0) {
				setAllocDetail(allocBill, bill, calCostRecList);
				setDirAllocData(allocBill);
			}
			materialIds.add(allocBill.getLong("material"));
			
			// noupdatecalfields comes from the third element of the billBizInfoMap value for this
			// entry, or null when there is none.
			CalcKeycolHelper.genMatAllocCalcKey(calcKeys, null, getNoupdatecalfields(costAccountMap, bill), allocBill, bill,"sca");
			
			tempBillList.add(allocBill);
		}
		
		// As used here, index 0 of each value is written as the element and index 1 as the
		// subelement. Materials with no default entry keep their rows unchanged.
		Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId, materialIds);
		for(DynamicObject bill : tempBillList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
			if(rows==null || rows.isEmpty()) 
				continue;
			Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
			if(matToSubEle==null)
				continue;
			for(DynamicObject row : rows) {
				row.set("elemententry", matToSubEle[0]);
				row.set("subelemententry", matToSubEle[1]);
				DynamicObjectCollection subentryentity = row.getDynamicObjectCollection("subentryentity");
				
				// A subentry is only added when the collection exists and is empty, which happens
				// when setAllocDetail skipped every record because its subactualcost was zero. It
				// then carries the row's price and amount under the default element.
				if(subentryentity!=null && subentryentity.isEmpty()) {
					DynamicObject subentry = subentryentity.addNew();
					subentry.set("element",row.get("elemententry"));
					subentry.set("subelement",row.get("subelemententry"));
					subentry.set("standardcost",row.get("price"));
					subentry.set("standardamt",row.get("amount"));
				}
			}
		}
		billList.addAll(tempBillList);
	}
	
	
	
	
	
	/**
	 * Same outcome as toAlloc, but each cost account's entry ids are handed to an AlgoX job. The
	 * job groups them by groupId and reduces each group with ScaMatAllocFunction, built from the
	 * account map. Each output row's json column must hold a serialized AllocResult, which
	 * dealAlgoxRes merges. Success and fail counts come only from those merged results.
	 */
	public static AllocResult toAllocAlgox(List<Map<String, Object>> costAccountList,String progressId) {
		
		logger.info("标准成本材料耗用分配导入开始algox：{}",costAccountList);
		if (!StringUtils.isEmpty(progressId)) {
			ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "ScaMatAllocHelper_2", "macc-sca-algox", new Object[0]), 0, 100, "%");
		}
		AllocResult res = new AllocResult();
		res.setReasonMap(new HashMap<String, String>());
		int totalCount = 0;
		
		int unitMapProcess = 99/costAccountList.size();
		for(Map<String, Object> costAccountMap : costAccountList) {
			// Marks the shared account map before it is passed to the reduce function.
			costAccountMap.put("isAlgox", Boolean.TRUE);
			int accountPartProcess = unitMapProcess;
			
			int queryDataProcess = accountPartProcess/10;
			accountPartProcess = unitMapProcess - queryDataProcess;
			
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("查询领料数据", "ScaMatAllocHelper_10", "macc-sca-algox", new Object[0]), 0, "%");
			}
			
			List<Long> srcbills = MatAllocDataHelper.getImportDataToList(costAccountMap, "sca");
			
			if(srcbills==null || srcbills.isEmpty()) {
				if (!StringUtils.isEmpty(progressId)) {
					ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理中", "ScaMatAllocHelper_2", "macc-sca-algox", new Object[0]), unitMapProcess, "%");
				}
				continue ;
			}
			totalCount += srcbills.size();
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, String.format(ResManager.loadKDString("总共%s条数据，正在进行导入", "ScaMatAllocHelper_25", "macc-sca-algox", new Object[0]),srcbills.size()), queryDataProcess, "%");
			}
			
			int batchSize = 20000;
			
			// Input rows carry only the entry id and its group number; the grouping column decides
			// which ids one reduce call receives.
			RowMeta rm = new RowMeta(new String[]{"id","groupId"}, new DataType[]{DataType.LongType,DataType.IntegerType});
			
			List<Object[]> dataList = Lists.newArrayListWithExpectedSize(1024);
			
			int count = 0;
			int groupId = 0;
			for(Long bill : srcbills) {
				Object[] obj = new Object[2];
				obj[0] = bill;
				obj[1] = groupId;
				dataList.add(obj);
				// Advances the group after every batchSize ids, e.g. 45000 ids give group 0 with
				// 20000, group 1 with 20000 and group 2 with 5000.
				if(++count>=batchSize) {
					count = 0;
					++groupId;
				}
			}
			DataSet ds = Algo.create("ScaMatAllocHelper.toAllocAlgox").createDataSet(dataList, rm);
			
			JobSession session = AlgoX.createSession("ScaMatAllocHelper-toAlloc");
			
			DataSetX dsx = session.fromInput(new DataSetInput(ds));
			
			dsx = dsx.groupBy(new String[]{"groupId"}).reduceGroup(new ScaMatAllocFunction(costAccountMap));
			
			DataSetOutput resOutput = new DataSetOutput(dsx.getRowMeta());
			dsx.output(resOutput);
			try {
				logger.info("标准成本材料耗用分配源单数algox开始,总数{},batchSize{}", totalCount,batchSize);
				
				long algoXStart = System.currentTimeMillis();
				
				// The commit runs under a TX.notSupported handle and waits up to two hours for the
				// job to finish.
				try(TXHandle h = TX.notSupported()){
					session.commit(2, TimeUnit.HOURS);
				}
				logger.info("标准成本材料耗用分配源单数algox结束,耗时{}", System.currentTimeMillis() - algoXStart);
				
			} catch (Exception e) {
				// The exception is rethrown after logging, so a failed job ends the whole import
				// and any remaining cost accounts are not processed.
				logger.error(e);
				throw e;
			}
			// The output can only be read after the commit has finished; it is closed after
			// merging whether or not it had rows.
			DataSet resDs = session.readDataSet(resOutput.getId());
			
			if (!resDs.isEmpty()) {
				dealAlgoxRes(resDs, res);
			}
			resDs.close();
			if (!StringUtils.isEmpty(progressId)) {
				ProgressHelper.setProgress(progressId, ResManager.loadKDString("处理数据导入", "ScaMatAllocHelper_20", "macc-sca-algox", new Object[0]), accountPartProcess, "%");
			}
		}
		// Unlike toAlloc, the fail count is not derived from totalCount here; it is the sum of the
		// fail counts reported by the groups.
		res.setTotalCount(totalCount);
		Map<String, String> reasonMap = res.getReasonMap();
		if(res.isSuccess()) {
			// The same end-of-run rules as toAlloc apply, using the merged success count.
			if (res.getSuccessCount() == 0) {
				res.setSuccess(false);
				reasonMap.put("false", ResManager.loadKDString("导入失败。当前期间内没有可导入的数据。", "ScaMatAllocHelper_21", "macc-sca-algox", new Object[0]));
			}
			else 
				reasonMap.put("success", generateCountTip(res));
		}else {
			// Builds the same failure report as toAlloc, keeping the empty-amount tip out of the
			// error rows and restoring it after the clear.
			List<String[]> errorList = Lists.newArrayList();
			
			errorList.add(new String[] { ResManager.loadKDString("材料耗用分配导入数据", "ScaMatAllocHelper_22", "macc-sca-algox", new Object[0]), "Error", generateCountTip(res) });
			String useAmountIsEmptyTip = reasonMap.get("useAmountIsEmptyTip");
			if (useAmountIsEmptyTip != null) {
				reasonMap.remove("useAmountIsEmptyTip");
			}
			
			generateFailBillTip(reasonMap, errorList);
			reasonMap.clear();
			reasonMap.put("useAmountIsEmptyTip",useAmountIsEmptyTip);
			
			
			res.setErrorList(errorList);
		}
		res.getReasonMap().put("successQty", String.valueOf(res.getSuccessCount()));
		return res;
	}
	/**
	 * Merges each group's AllocResult into res. Any failed group clears the overall success flag,
	 * and the counts are added together. Empty-amount tips are joined with CRLF, so tips "A" and
	 * "B" become "A\r\nB". The other reasons are copied over, and a later group's message replaces
	 * an earlier one with the same key. Rows with an empty json column or a null parse result are
	 * skipped.
	 */
	private static void dealAlgoxRes(DataSet ds, AllocResult res) {
		String json = null;
		for(Row row : ds) {
			json = row.getString("json");
			if (StringUtils.isEmpty(json))
				continue;
			AllocResult subRes = JSONObject.parseObject(json, AllocResult.class);
			if (subRes == null)
				continue;
			if (!subRes.isSuccess()) {
				res.setSuccess(subRes.isSuccess());
			}
			
			res.setSuccessCount(subRes.getSuccessCount() + res.getSuccessCount());
			res.setFailCount(subRes.getFailCount() + res.getFailCount());
			
			Map<String, String> reasonMap = subRes.getReasonMap();
			if(reasonMap==null || reasonMap.isEmpty())
				continue;
			
			if(reasonMap.containsKey("useAmountIsEmptyTip")) {
				String msg = reasonMap.remove("useAmountIsEmptyTip");
				if (res.getReasonMap().containsKey("useAmountIsEmptyTip")) {
					res.getReasonMap().put("useAmountIsEmptyTip", res.getReasonMap().get("useAmountIsEmptyTip")+"\r\n"+msg);
				}
				else 
					res.getReasonMap().put("useAmountIsEmptyTip", msg);
			}
			res.getReasonMap().putAll(reasonMap);
			
		}
	}
	
	
	/**
	 * Runs the body of one inline batch for entries that are already loaded: split, price, save
	 * and direct-allocate. res receives this group's success and fail counts by overwriting them
	 * rather than adding to them, so it holds the outcome of a single group.
	 */
	public static void toAllocSubMethod(List<DynamicObject> bills, Map<String, Object> costAccountMap,int groupId,AllocResult res,Set<String> calcKeys) {

		List<DynamicObject> billList = new ArrayList<>(10);
		logger.info("标准成本材料耗用分配分批开始,index={}", groupId);
		List<DynamicObject> scaProcessList = new ArrayList<>();
		List<DynamicObject> acaProcessList = new ArrayList<>();
		Map<String, Date> costRecDateMap = new HashMap<>(16);
		List<Long> sourceBillEntryIds = new ArrayList<>();
		//1.拆分标准成本与其他单据
		long tmpStart = System.currentTimeMillis();
		// Must precede the two pricing steps, because it stores the lookup maps they read in
		// costAccountMap.
		splitScaAndAcaBill(costAccountMap, bills, scaProcessList, acaProcessList,sourceBillEntryIds,costRecDateMap);
		logger.info("标准成本材料耗用分配分批耗时1,{},index={}",System.currentTimeMillis() - tmpStart,groupId);
		//2.按标准成本拆分核算
		Long orgId = (Long) costAccountMap.get("org");
		Map<String, Long> matAllocStdMap = MatAllocDataHelper.getMatAllocStdMap(orgId,"sca");
		tmpStart = System.currentTimeMillis();
		toScaBills(scaProcessList, costAccountMap, billList,costRecDateMap, res,matAllocStdMap,calcKeys);
		logger.info("标准成本材料耗用分配分批耗时2,{},index={}",System.currentTimeMillis() - tmpStart,groupId);
		//3.按核算成本拆分核算
		tmpStart = System.currentTimeMillis();
		toAcaBills(acaProcessList, costAccountMap, billList, costRecDateMap, res, sourceBillEntryIds,matAllocStdMap,calcKeys);
		logger.info("标准成本材料耗用分配分批耗时3,{}",System.currentTimeMillis() - tmpStart);
		//6.保存单据数据
		tmpStart = System.currentTimeMillis();
		Lists.partition(billList,10000).forEach(list -> {
			SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
			CostChangeRecHelper.wrapRecs(list);
			
			coAlloc(list);
			
		});
		
		res.setSuccessCount(billList.size());
		// Failures are entries that produced no bill, whether from a missing price, a missing cost
		// record or a duplicate bill number.
		res.setFailCount(bills.size()-billList.size());
		
		if (billList.size()<bills.size()) {
			String useAmountIsEmptyTip = generateUseAmountIsEmptyTip(billList);
			if (!StringUtils.isEmpty(useAmountIsEmptyTip)) {
				res.getReasonMap().put("useAmountIsEmptyTip",useAmountIsEmptyTip);
			}
		}
		
		logger.info("标准成本材料耗用分配分批耗时4,{}",System.currentTimeMillis() - tmpStart);
	}
	
	
	/**
	 * Adds one detail row holding the entry's qty, the bill's useamount as amount, and a price of
	 * useamount divided by qty at 10 decimals, HALF_UP. For example, 100 over 3 gives
	 * 33.3333333333. qty must be non-zero for the division.
	 */
	private static void setAllocDetail(DynamicObject allocBill, DynamicObject bill,
			List<DynamicObject> calCostRecList) {
		
		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entryentity.addNew();
		entry.set("costobejctentry", bill.getLong("costobject"));
		
		BigDecimal price = allocBill.getBigDecimal("useamount").divide(bill.getBigDecimal("qty"),10,RoundingMode.HALF_UP);
		entry.set("qty", bill.getBigDecimal("qty"));
		entry.set("amount", allocBill.get("useamount"));
		entry.set("price",price);
		
		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		if (calCostRecList == null || calCostRecList.isEmpty())
			return;
		// Deduplicates cost records by element, subelement, material, version and aux property;
		// the last record with a given key wins. The subentries are then added in the HashMap's
		// iteration order.
		Map<String, DynamicObject> onlyMap = new HashMap<>(16);
		for (DynamicObject calRec : calCostRecList) {
			StringBuilder key = new StringBuilder();

			key.append(calRec.get("element")).append("@");
			key.append(calRec.get("subelement")).append("@");
			key.append(calRec.get("material")).append("@");
			key.append(calRec.get("matversion")).append("@");
			key.append(calRec.get("auxpty"));
			
			onlyMap.put(key.toString(), calRec);

		}
		
		for (DynamicObject calCostRec : onlyMap.values()) {
			BigDecimal subactualcost = (BigDecimal)calCostRec.get("subactualcost");
			// Records with zero subactualcost get no subentry, which can leave the collection
			// empty for toAcaBills to fill with a default element.
			if (BigDecimal.ZERO.compareTo(subactualcost) == 0)
				continue;
			DynamicObject subentry = subentryentity.addNew();
			subentry.set("element", calCostRec.get("element"));
			subentry.set("subelement", calCostRec.get("subelement"));
			subentry.set("standardcost", calCostRec.get("subunitactualcost"));
			subentry.set("standardamt", subactualcost);
			subentry.set("submaterial",calCostRec.get("material"));
			subentry.set("submatverison",calCostRec.get("matversion"));
			subentry.set("subauxpty",calCostRec.get("auxpty"));
			subentry.set("subqty", allocBill.get("useqty"));
		}
	}
	
	/**
	 * Marks the bill as a confirmed direct allocation by the current user, dated now. Setting the
	 * cost driver to 0 keeps coAlloc from allocating it again.
	 */
	private static void setDirAllocData(DynamicObject allocBill) {
		allocBill.set("billstatus", "A");
		allocBill.set("auditor", RequestContext.get().getCurrUserId());
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue());
		allocBill.set("alloctor", RequestContext.get().getCurrUserId());
		allocBill.set("allocatedate", new Date());
		allocBill.set("usetype", ScaAllocEnum.USETYPE_DRIECT.getValue());
		allocBill.set("costdriver", 0L);
	}

	/**
	 * Copies header data from the collection row onto a new allocation bill with a fresh id from
	 * DB.genLongId. The bill starts as an automatic, unallocated, public-use bill; callers change
	 * this with setDirAllocData when there is a cost object. Cost-record data is taken from the
	 * maps that splitScaAndAcaBill stored in costaccountMap.
	 */
	private static void setBillData(DynamicObject allocBill, DynamicObject bill,
			Map<String, Object> costaccountMap,
			Map<String, Date> costRecDateMap, Map<String, Long> matAllocStdMap,
			Map<String, IDataEntityProperty> matAllocExtFieldMap) {
		allocBill.set("id", DB.genLongId("sca_matalloc"));
		allocBill.set("org", bill.getLong("org"));
		allocBill.set("manuorg", bill.getLong("manuorg"));
		allocBill.set("costcenter", bill.getLong("costcenter"));
		allocBill.set("biztype", bill.getString("biztype"));
		allocBill.set("srcbiztype", bill.getString("srcbiztype"));
		allocBill.set("bizdate", bill.getDate("bookdate"));
		allocBill.set("nsrcauditdate", bill.getDate("auditdate"));
		
		Long costobjectId = bill.getLong("costobject");
		// A cost driver is only looked up for entries without a cost object, because only those
		// are allocated through coAlloc.
		if(costobjectId==null || costobjectId==0) {
			Long costdriverId = MatAllocDataHelper.getMatAllocStdCostDriver(bill.getLong("org"), bill.getLong("manuorg"),
				bill.getLong("costcenter"), bill.getLong("material"), bill.getLong("matversion"),
				bill.getLong("auxpty"), bill.getLong("materialgroup"), matAllocStdMap);
			allocBill.set("costdriver", costdriverId);
		}
		allocBill.set("material", bill.getLong("material"));
		allocBill.set("matversion", bill.getLong("matversion"));
		allocBill.set("auxpty", bill.getLong("auxpty"));
		allocBill.set("useqty", bill.getBigDecimal("qty"));
		allocBill.set("warehouse", bill.getLong("warehouse"));
		allocBill.set("location", bill.getLong("location"));
		allocBill.set("costobject", bill.getLong("costobject"));
		allocBill.set("lotcoderule", bill.get("lotcoderule"));
		allocBill.set("unit", bill.getLong("unit"));
		allocBill.set("baseunit", bill.getLong("baseunit"));
		allocBill.set("appnum", bill.getString("appnum"));
		allocBill.set("costaccount", costaccountMap.get("costaccountId"));
		allocBill.set("period", costaccountMap.get("currentperiodId"));
		allocBill.set("currency", costaccountMap.get("currencyId"));
		allocBill.set("billstatus", "A");
		allocBill.set("alloctype", ScaAllocEnum.ALLOCTYP_AUTO.getValue());
		allocBill.set("allocstatus", ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue());
		allocBill.set("matcollect", bill.getLong("entryid"));
		allocBill.set("matusesrcbillentryid", bill.getLong("sourcebillentryid"));
		allocBill.set("usetype", ScaAllocEnum.USETYPE_PUBLIC.getValue());
		// Uses the bookdate of the first matching cost record, or the collection's audit date when
		// there is none.
		Date costRecDate = getCostRecDate(costRecDateMap,costaccountMap,bill);
		allocBill.set("srcsyncdate", costRecDate);
		allocBill.set("configuredcode", bill.getLong("configuredcode"));
		allocBill.set("tracknumber", bill.getLong("tracknumber"));
		allocBill.set("project", bill.getLong("project"));
		allocBill.set("lotcoderule", bill.getString("lotcoderule"));
		allocBill.set("subproductnum", bill.getString("subproductnum"));
		// When a cost record exists for this entry, infoArr holds its entry id, its aux property
		// and its noupdatecalfields, as built in splitScaAndAcaBill.
		if(costaccountMap.get("billBizInfoMap")!=null) {
			@SuppressWarnings("unchecked")
			Map<String,Object[]> billBizInfoMap = (Map<String,Object[]>) costaccountMap.get("billBizInfoMap");
			String keyValue = String.format("%s@%s", costaccountMap.get("costaccountId"),bill.getLong("sourcebillentryid"));
			Object[] infoArr = billBizInfoMap.get(keyValue);
			if(infoArr!=null) {
				allocBill.set("costrecordentryid", infoArr[0]);
				allocBill.set("srcauxpty", infoArr[1]);
			}
		}
		
		allocBill.set("creator", RequestContext.get().getCurrUserId());
		allocBill.set("createtime", new Date());
		allocBill.set("modifier", RequestContext.get().getCurrUserId());
		allocBill.set("modifytime", new Date());
		// Extension fields are copied by the same key from the query row, which selected them
		// through extSelFields.
		if (!CadEmptyUtils.isEmpty(matAllocExtFieldMap)) {
			for (Map.Entry<String, IDataEntityProperty> entry : matAllocExtFieldMap.entrySet()) {
				allocBill.set(entry.getKey(), bill.get(entry.getKey()));
			}
		}

	}
	private static Date getCostRecDate(Map<String, Date> costRecDateMap,
			Map<String, Object> costaccountMap,DynamicObject bill) {
		// Key format costaccountId@sourcebillentryid, e.g. "1001@2002", matches the dateKey built
		// from cost-record rows in splitScaAndAcaBill.
		String dateKey = costaccountMap.get("costaccountId")+"@"+bill.getLong("sourcebillentryid");
		Date costRecDate = costRecDateMap.get(dateKey)==null ? bill.getDate("auditdate") : 
			costRecDateMap.get(dateKey);
		return costRecDate;
	}
	/**
	 * Prices standard-cost entries in chunks of 45000. Entries are grouped by getMatUseBillMatKey
	 * so that each distinct key needs one price lookup. Entries that already have a standard cost
	 * from a cost record are still grouped but are not sent to the price query. After the bills
	 * are built, default elements are filled in and every group that produced no bill is reported.
	 */
	private static void toScaBills(List<DynamicObject> scaProcessListTotal, Map<String, Object> costAccountMap,
			List<DynamicObject> billList, Map<String, Date> costRecDateMap, AllocResult res,Map<String, Long> matAllocStdMap,Set<String> calcKeys) {

		List<List<DynamicObject>> scaProcessListSS = Lists.partition(scaProcessListTotal, 45000);
		
		for(int i=0;i<scaProcessListSS.size();i++) {
			
			List<DynamicObject> scaProcessList = scaProcessListSS.get(i);
			Map<String, List<DynamicObject>> billMap = new HashMap<>(16);
			List<Map<String, Object>> matCostInfoObjects = new ArrayList<>(10);
			
			StringBuilder matKey = new StringBuilder();
			
			Map<Long, DynamicObject> matMap = new HashMap<>(16);
			// Fills matMap, keyed by material id. getMatUseBillMatKey, wrapMatInfoParam and
			// putNotMatMsg read material flags and names from it.
			MatAllocDataHelper.dealBatchDataToSca(scaProcessList, costAccountMap, matMap,matAllocStdMap);
			
			Long costaccountId = (Long) costAccountMap.get("costaccountId");
			@SuppressWarnings("unchecked")
			Map<String,Object[]> billStdCostMap = (Map<String,Object[]>) costAccountMap.get("billStdCostMap");
			
			for (DynamicObject bill : scaProcessList) {
				String matUseBillMatKey = getMatUseBillMatKey(bill, matMap, costAccountMap, matKey);
				billMap.computeIfAbsent(matUseBillMatKey, s -> new ArrayList<>()).add(bill);
				String keyValue = costaccountId+"@"+bill.getLong("sourcebillentryid");
				if(billStdCostMap!=null && billStdCostMap.containsKey(keyValue)) {
					continue;
				}
				Map<String, Object> param = wrapMatInfoParam(bill, matMap, costAccountMap, matUseBillMatKey);
				matCostInfoObjects.add(param);
			}
			Set<Long> hasCostInfoMatIdSet = new HashSet<>(16);
			Set<String> hasCostInfoMatSet = new HashSet<>(16);
			List<DynamicObject> tempList = new ArrayList<>(16);
			Long org = (Long) costAccountMap.get("org");
			logger.info("matCostInfoObjects size:{}", matCostInfoObjects.size());
			
			Map<String, List<Map<String, Object>>> matCostInfoMap =  null;
			if (!matCostInfoObjects.isEmpty()) {
				logger.info("材料耗用分配：需要取价的参数个数：{}", matCostInfoObjects.size());
				// The query result is keyed by the uniqueID of each request, which is the group
				// key, so setBillInfoForStd can look it up by billMap key.
				matCostInfoMap = ImportServiceHelper.getMatCost(matCostInfoObjects, org, costaccountId, "4");
			}
			else {
				// An empty map still lets setBillInfoForStd build bills for entries whose price
				// comes only from billStdCostMap.
				matCostInfoMap = Maps.newHashMapWithExpectedSize(1);
			}
			
			if (matCostInfoMap != null) {
				setBillInfoForStd(costAccountMap, billMap, costRecDateMap, matCostInfoMap, tempList, hasCostInfoMatSet,
						hasCostInfoMatIdSet,matAllocStdMap,calcKeys);
				billList.addAll(tempList);
				fillEntrySubElement(org, billList, hasCostInfoMatIdSet);
			}
			if(res!=null) {
				putNotMatMsg(billMap, costAccountMap, hasCostInfoMatSet, res, matMap);
			}
		}
	}

	/**
	 * 生成标准成本分配单
	 * 
	 * @param costAccountMap
	 * @param billMap
	 * @param matCostInfoMap
	 * @param billList
	 * @param hasCostInfoMatIdSet
	 *            有价格的物料
	 */
	private static void setBillInfoForStd(Map<String, Object> costAccountMap,
			Map<String, List<DynamicObject>> billMap, Map<String, Date> costRecDateMap,
			Map<String, List<Map<String, Object>>> matCostInfoMap, List<DynamicObject> billList,
			Set<String> hasCostInfoMatSet, Set<Long> hasCostInfoMatIdSet,Map<String, Long> matAllocStdMap,Set<String> calcKeys) {
		
		// For each group, the first queried cost info applies to all of its entries, even those
		// that also have a cost-record price. When the query returned nothing, each entry falls
		// back to getBillCostInfoMap, and entries with neither source are skipped. A group key
		// counts as priced once any entry in it produced a bill.
		String costAccountNum = (String)costAccountMap.get("costaccountnum");
		Integer amtPrecision = (Integer)costAccountMap.get("amtprecision");
		
		Set<String> hasGenBillNo = new HashSet<>(32);
		
		for (Entry<String, List<DynamicObject>> billEntry : billMap.entrySet()) {
			String matCostInfoKey = billEntry.getKey();
			List<DynamicObject> bills = billEntry.getValue();
			Map<String, Object> matCostInfo = null;
			List<Map<String, Object>> matCostInfoList = matCostInfoMap.get(matCostInfoKey);
			if (!CadEmptyUtils.isEmpty(matCostInfoList)) {
				matCostInfo = matCostInfoList.get(0);
			}
			for (DynamicObject bill : bills) {
				Map<String, Object> billCostInfo = null;
				if(matCostInfo!=null) {
					billCostInfo = matCostInfo;
				}
				else 
					billCostInfo = getBillCostInfoMap(costAccountMap, bill);
				
				if(billCostInfo==null)
					continue ;
				
				String rowIndex = bill.getString("seq");
				String billno = bill.getString("billno") + "_" + rowIndex + "_"
						+ costAccountNum;
				
				// Two entries that give the same bill number produce one bill only; the second is
				// dropped without a reason, so it counts as a failure.
				if (hasGenBillNo.contains(billno))
					continue;
				hasGenBillNo.add(billno);
				DynamicObject allocBill = BusinessDataServiceHelper.newDynamicObject("sca_matalloc");
				
				allocBill.set("billno", billno);
				allocBill.set("entrysrc", "calcres");
				allocBill.set("matcostinfo", billCostInfo.get("matcostinfoid"));
				allocBill.set("keycol", billCostInfo.get("keycol"));
				allocBill.set("keycolid", billCostInfo.get("keycolid"));
				
				Map<String, IDataEntityProperty> allMatAllocField = getExtFieldMap();
				setBillData(allocBill, bill, costAccountMap, costRecDateMap,matAllocStdMap,allMatAllocField);
				allocBill.set("isreturnitem", bill.getBoolean("isrework"));
				
				
				BigDecimal totalStandardamt = BigDecimal.ZERO;
				BigDecimal qty = bill.getBigDecimal("qty");
				BigDecimal standardcost = BigDecimal.ZERO;
				
				// Queried cost info has no totalamt, so the amount is totalprice times qty rounded
				// to amtprecision, HALF_UP. For example, 12.345 × 4 = 49.380, which gives 49.38 at
				// precision 2. Cost-record info carries totalamt, which is used unchanged, with
				// totalprice used as the price.
				if(!billCostInfo.containsKey("totalamt")) {
					standardcost = billCostInfo.get("totalprice")==null ? BigDecimal.ZERO : 
						(BigDecimal)billCostInfo.get("totalprice");
					totalStandardamt = standardcost.multiply(qty).setScale(amtPrecision, RoundingMode.HALF_UP);
				}else {
					standardcost = (BigDecimal)billCostInfo.get("totalprice");
					totalStandardamt = (BigDecimal)billCostInfo.get("totalamt");
				}
				
				allocBill.set("useamount", totalStandardamt);
				
				Long costobject = bill.getLong("costobject");
				// Entries with a cost object get a single detail row with the standard price and
				// amount, and are confirmed as direct allocations.
				if (costobject != null && costobject != 0) {
					DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
					DynamicObject entry = entryentity.addNew();
					entry.set("costobejctentry", bill.getLong("costobject"));
					entry.set("qty", bill.getBigDecimal("qty"));
					entry.set("price", standardcost);
					entry.set("amount", totalStandardamt);
					setDirAllocData(allocBill);
				}
				
				CalcKeycolHelper.genMatAllocCalcKey(calcKeys, null, getNoupdatecalfields(costAccountMap, bill), allocBill, bill,"sca");
				
				billList.add(allocBill);
				hasCostInfoMatSet.add(matCostInfoKey);
				hasCostInfoMatIdSet.add(bill.getLong("material"));
			}
		}
	}
	
	/**
	 * Returns the third element of this entry's billBizInfoMap value. It returns null when the map
	 * is missing, the key is absent, the array is shorter than three, or the element is null.
	 */
	private static String getNoupdatecalfields(Map<String, Object> costAccountMap, DynamicObject bill) {
		if(costAccountMap.get("billBizInfoMap")!=null) {
			@SuppressWarnings("unchecked")
			Map<String,Object[]> billBizInfoMap = (Map<String,Object[]>) costAccountMap.get("billBizInfoMap");
			String keyValue = String.format("%s@%s", costAccountMap.get("costaccountId"),bill.getLong("sourcebillentryid"));
			Object[] obj = billBizInfoMap.get(keyValue);
			if (obj != null && obj.length >= 3)
				if(obj[2]!=null) return (String)obj[2];
		 }
		return null;
	}
	
	/**
	 * Builds cost info from the cost record's standard cost: matcostinfoid, totalamt from
	 * standardcost and totalprice from unitstandardcost. Key columns are added from
	 * matCostInfoMap, where index 1 is keycol and index 0 is keycolid. Returns null when the entry
	 * has no such record, and the caller then skips the entry.
	 */
	private static Map<String, Object> getBillCostInfoMap(Map<String, Object> costAccountMap, DynamicObject bill) {
		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		@SuppressWarnings("unchecked")
		Map<String,Object[]> billStdCostMap = (Map<String,Object[]>)costAccountMap.get("billStdCostMap");
		@SuppressWarnings("unchecked")
		Map<Long, Object[]> matCostInfoMap = (Map<Long, Object[]>)costAccountMap.get("matCostInfoMap");
		
		String keyValue = costaccountId+"@"+bill.getLong("sourcebillentryid");
		if(billStdCostMap!=null && billStdCostMap.containsKey(keyValue)) {
			Object[] costInfo = billStdCostMap.get(keyValue);
			
			Map<String, Object> billCostInfoMap = Maps.newHashMapWithExpectedSize(10);
			billCostInfoMap.put("matcostinfoid", costInfo[0]);
			billCostInfoMap.put("totalamt", costInfo[1]);
			billCostInfoMap.put("totalprice",costInfo[2]);
			Object[] costKeyCol = matCostInfoMap.get(costInfo[0]);
			if (costKeyCol != null) {
				billCostInfoMap.put("keycol",costKeyCol[1]);
				billCostInfoMap.put("keycolid",costKeyCol[0]);
			}
			return billCostInfoMap;
		}
		return null;
	}

	/**
	 * Builds one price request for getMatCost. The material must be present in matMap, because its
	 * flags are read without a null check. assist carries the aux property only when the material
	 * uses one, otherwise 0. invorg is the storage org of a D-type cost record, or 1 when none is
	 * found.
	 */
	private static Map<String, Object> wrapMatInfoParam(DynamicObject bill, Map<Long, DynamicObject> matMap,
			Map<String, Object> costAccountMap, String matUseBillMatKey) {
		Date bizDate = bill.getDate("srcauditdate");
		DynamicObject mat = matMap.get(bill.getLong("material"));
		Long matVerId = 0L;
		if (mat.getBoolean("isusematver")) {
			matVerId = bill.getLong("matversion");
		}
		Long auxptyId = 0L;
		if (mat.getBoolean("isuseauxpty")) {
			auxptyId = bill.getLong("auxpty");
		}
		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		Long org = (Long) costAccountMap.get("org");
		
		Long invorg = 1L;
		if(costAccountMap.get("billOrgMap")!=null) {
			@SuppressWarnings("unchecked")
			Map<String,Long> billOrgMap = (Map<String,Long>) costAccountMap.get("billOrgMap");
			String keyValue = costaccountId+"@"+bill.getLong("sourcebillentryid");
			invorg = billOrgMap.get(keyValue)==null ? 1L : billOrgMap.get(keyValue);
		}
		
		Map<String, Object> param = new HashMap<>();
		param.put("uniqueID", matUseBillMatKey);
		param.put("invorg", invorg);
		param.put("material", bill.getLong("material"));
		param.put("assist", auxptyId);
		param.put("configuredcode", bill.getLong("configuredcode"));
		param.put("tracknumber", bill.getLong("tracknumber"));
		param.put("lot", bill.getString("lotcoderule"));
		param.put("project",bill.getLong("project"));
		param.put("date", bizDate);
		return param;
	}

	/**
	 * Group key is invorg@material@version@aux@srcauditdate@dimensions. Version and aux property
	 * become 0 unless the material uses them. For example, invorg 1 and material 100 with neither
	 * flag give a key starting "1@100@0@0@". Because getCalcDimenStr appends the raw auxpty again,
	 * entries that differ in aux property never share a key.
	 */
	private static String getMatUseBillMatKey(DynamicObject bill, Map<Long, DynamicObject> matMap,
			Map<String, Object> costAccountMap, StringBuilder matKey) {
		matKey.setLength(0);
		Long matId = bill.getLong("material");
		DynamicObject mat = matMap.get(matId);
		long matVerId = 0;
		if (mat != null && mat.getBoolean("isusematver")) {
			matVerId = bill.getLong("matversion");
		}
		long auxptyId = 0;
		if (mat != null && mat.getBoolean("isuseauxpty")) {
			auxptyId = bill.getLong("auxpty");
		}

		Date bizDate = bill.getDate("srcauditdate");
		Long costaccountId = (Long) costAccountMap.get("costaccountId");
		Long invorg = 1L;
		if(costAccountMap.get("billOrgMap")!=null) {
			@SuppressWarnings("unchecked")
			Map<String,Long> billOrgMap = (Map<String,Long>) costAccountMap.get("billOrgMap");
			String keyValue = costaccountId+"@"+bill.getLong("sourcebillentryid");
			invorg = billOrgMap.get(keyValue)==null ? 1L : billOrgMap.get(keyValue);
		}
		matKey.setLength(0);
		matKey.append(invorg).append('@')
		.append(matId).append('@')
		.append(matVerId).append('@')
		.append(auxptyId).append('@')
		.append(bizDate);
		matKey.append('@').append(getCalcDimenStr(bill));
		return matKey.toString();
	}

	/**
	 * Joins aux property, configured code, track number, project and lot rule with @; a null
	 * object gives an empty string.
	 */
	private static String getCalcDimenStr(DynamicObject dyo) {
		if(dyo==null)
			return "";
		StringBuilder calcDimenStr = new StringBuilder();
		calcDimenStr.append(dyo.getString("auxpty"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("configuredcode"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("tracknumber"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("project"));
		calcDimenStr.append('@');
		calcDimenStr.append(dyo.getString("lotcoderule"));
		return calcDimenStr.toString();
	}

	/**
	 * Reads completed (billstatus C) cost records of this cost account for the batch's source
	 * entries, limited to the current period when its dates are found. Entries whose non-zero
	 * source entry id has no D-type record go to acaProcessList, and their ids go to
	 * sourceBillEntryIds. All others go to scaProcessList, including entries whose source entry id
	 * is 0. The lookup maps built along the way are stored in costAccountMap for the later steps.
	 */
	private static void splitScaAndAcaBill(Map<String, Object> costAccountMap, List<DynamicObject> bills,
			List<DynamicObject> scaProcessList, List<DynamicObject> acaProcessList, List<Long> sourceBillEntryIds,Map<String, Date> costRecDateMap) {
		
		List<Long> matUseSrcBillEntryIds = new ArrayList<>();
		bills.forEach(bill->{
			long srcBillEntryId = bill.getLong("sourcebillentryid");
			// An id of 0 is left out, so such entries can never land in the cost-record list.
			if (srcBillEntryId != 0) 
				matUseSrcBillEntryIds.add(srcBillEntryId);
		});
		
		String fields = "entry.id entryid,storageorgunit, bookdate, costaccount, entry.bizbillentryid AS bizbillentryid, "
				+ "entry.accounttype AS accounttype,entry.assist auxpty"
				+ ",entry.material material"
				+ ",entry.noupdatecalfields noupdatecalfields"
				+ ",entry.matcostid matcostid"
				+ ",entry.standardcost standardcost"
				+ ",entry.unitstandardcost unitstandardcost";
		
		
		List<QFilter> qfList = new ArrayList<>();
		qfList.add(new QFilter("entry.bizbillentryid", QCP.in, matUseSrcBillEntryIds));
		qfList.add(new QFilter("costaccount", QCP.equals, costAccountMap.get("costaccountId")));
		qfList.add(new QFilter("billstatus", QCP.equals, "C"));
		Long currentperiodId = (Long) costAccountMap.get("currentperiodId");
		Date[] periodDate = PeriodHelper.getPeriodStartAndEndTime(currentperiodId);
		if (periodDate != null) {
			qfList.add(new QFilter("bookdate", QCP.large_equals, periodDate[0]));
			qfList.add(new QFilter("bookdate", QCP.less_equals, periodDate[1]));
		}
		DataSet costRecordDs = QueryServiceHelper.queryDataSet("costrecrod", "cal_costrecord_subentity",
				fields, qfList.toArray(new QFilter[0]), null);

		Map<String,Long> billOrgMap = new HashMap<>(16);
		Map<String,Object[]> billBizInfoMap = new HashMap<>(16);
		Set<Long> existCostRecScaBizBillIds = new HashSet<>();
		StringBuilder dateKey = new StringBuilder();
		Map<Long, String> nonUpdateCalFieldsMap = Maps.newHashMapWithExpectedSize(10);
		Map<String,Object[]> billStdCostMap = Maps.newHashMapWithExpectedSize(10);
		Set<Long> matcostIds = Sets.newHashSetWithExpectedSize(10);
		for(Row row : costRecordDs) {
			Long bizbillentryid = row.getLong("bizbillentryid");
			Long storageorgunit = row.getLong("storageorgunit");
			
			dateKey.setLength(0);
			dateKey.append(row.getLong("costaccount")).append('@').append(bizbillentryid);
			// Only the first bookdate read for each cost account and entry is kept; billBizInfoMap
			// and billStdCostMap instead keep the last row.
			costRecDateMap.putIfAbsent(dateKey.toString(), row.getDate("bookdate"));
			// Only D-type records route the entry to standard-cost pricing and supply the storage
			// org used in its price key.
			if ("D".equalsIgnoreCase(row.getString("accounttype"))) {
				existCostRecScaBizBillIds.add(row.getLong("bizbillentryid"));
				billOrgMap.put(dateKey.toString(), storageorgunit);
			}
			billBizInfoMap.put(dateKey.toString(), new Object[] {row.getLong("entryid"),row.getLong("auxpty"),row.getString("noupdatecalfields")});
			
			String noupdatecalfields = row.getString("noupdatecalfields");
			if (!StringUtils.isEmpty(noupdatecalfields)) {
				nonUpdateCalFieldsMap.put(bizbillentryid, noupdatecalfields);
			}
			Long matcostid = row.getLong("matcostid");
			if (!CadEmptyUtils.isEmpty(matcostid)) {
				matcostIds.add(matcostid);
				billStdCostMap.put(dateKey.toString(), new Object[]{matcostid,row.getBigDecimal("standardcost"),row.getBigDecimal("unitstandardcost")});
			}
			
		}
		costRecordDs.close();
		// Must run before grouping, because cleared track numbers, projects and configured codes
		// change both the price keys and the copied bill fields.
		setBillEnableTracknumber(bills, nonUpdateCalFieldsMap);
		costAccountMap.put("billOrgMap", billOrgMap);
		costAccountMap.put("billBizInfoMap", billBizInfoMap);
		costAccountMap.put("billStdCostMap", billStdCostMap);
		logger.info("材料耗用分配：核算成本记录存在的价目信息个数：{}",billStdCostMap.size());
		// Resolves key columns once for every material cost id found, so getBillCostInfoMap can
		// attach them without querying again.
		Map<Long, Object[]> matCostInfoMap = getMatCostInfoById(matcostIds);
		costAccountMap.put("matCostInfoMap", matCostInfoMap);
		
		
		matUseSrcBillEntryIds.forEach(e->{
			if (!existCostRecScaBizBillIds.contains(e)) {
				sourceBillEntryIds.add(e);
			}
		});
		bills.forEach(e -> {
			if(sourceBillEntryIds.contains(e.getLong("sourcebillentryid")))
				acaProcessList.add(e);
			else 
				scaProcessList.add(e);
		});
		
	}
	
	/**
	 * Maps each material cost info id to {keycolid, keycol}; an empty id set returns an empty map
	 * without a query.
	 */
	private static Map<Long, Object[]> getMatCostInfoById(Set<Long> matcostIds) {
		Map<Long, Object[]> matCostInfoMap = Maps.newHashMapWithExpectedSize(10);
		
		if(!matcostIds.isEmpty()) {
			QFilter filter = new QFilter("id", QCP.in, matcostIds);
			
			DataSet ds = QueryServiceHelper.queryDataSet("getMatCostInfoById","cad_matcostinfo", "id,keycolid,keycol", filter.toArray(), null);
			for(Row row : ds) {
				Long id = row.getLong("id");
				matCostInfoMap.put(id, new Object[]{row.getLong("keycolid"),row.getString("keycol")});
			}
			ds.close();
		}
		
		
		return matCostInfoMap;
	}

	/**
	 * Each noupdatecalfields value is parsed as JSON, and its setnull array lists field names. For
	 * example, {"setnull":["tracknumber"]} sets tracknumber to 0 on every entry with that source
	 * entry id. Names starting with configuredcode or project clear those fields in the same way.
	 * Values with no or an empty setnull array change nothing.
	 */
	private static void setBillEnableTracknumber(List<DynamicObject> bills, Map<Long, String> nonUpdateCalFieldsMap) {
		if (nonUpdateCalFieldsMap.isEmpty()) {
			logger.info("材料分配单导入：没有设置跟踪号配置号的数据");
			return ;
		}
		Set<Long> tracknumbers = Sets.newHashSetWithExpectedSize(10);
		Set<Long> projects = Sets.newHashSetWithExpectedSize(10);
		Set<Long> configuredcodes = Sets.newHashSetWithExpectedSize(10);
		for(Entry<Long, String> entry : nonUpdateCalFieldsMap.entrySet()) {
			JSONObject jsonObj = JSON.parseObject(entry.getValue());
			JSONArray arr = jsonObj.getJSONArray("setnull");
			if (arr == null || arr.isEmpty()) {
				continue;
			}
			Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
			for(int i =0;i< arr.size();i++) {
				nullFields.add(arr.getString(i));
			}
			for (String nullField : nullFields) {
				if (nullField != null && nullField.startsWith("tracknumber")) {
					tracknumbers.add(entry.getKey());
				}
				if (nullField != null && nullField.startsWith("configuredcode")) {
					configuredcodes.add(entry.getKey());
				}
				if (nullField != null && nullField.startsWith("project")) {
					projects.add(entry.getKey());
				}
			}
		}
		
		logger.info("材料分配单导入-清理跟踪号的业务单据分录id:{}",tracknumbers);
		logger.info("材料分配单导入-清理项目号的业务单据分录id:{}",projects);
		logger.info("材料分配单导入-清理配置号的业务单据分录id:{}",configuredcodes);
		
		// Returns early when no setnull name matched any of the three prefixes, leaving the rows
		// untouched.
		if (tracknumbers.isEmpty() && projects.isEmpty() && configuredcodes.isEmpty()) {
			return ;
		}
		
		for (DynamicObject bill : bills) {
			long srcBillEntryId = bill.getLong("sourcebillentryid");
			if (tracknumbers.contains(srcBillEntryId)) {
				bill.set("tracknumber", 0L);
			}
			if (projects.contains(srcBillEntryId)) {
				bill.set("project", 0L);
			}
			if (configuredcodes.contains(srcBillEntryId)) {
				bill.set("configuredcode", 0L);
			}
		}
	}
	
	
	
	/**
	 * 按成本动因直接分配材料分配单
	 * 
	 * @param dyns
	 */
	private static void coAlloc(List<DynamicObject> dyns) {
		// Collects saved bills whose allocstatus is not "2" and whose cost driver is positive, and
		// allocates them in one call with "2". Bills with a cost object never qualify, because
		// setDirAllocData set their driver to 0. Nothing is called when no bill qualifies.
		Set<Long> toAllocBills = new HashSet<>();
		dyns.forEach(t -> {
			if (!"2".equals(t.getString("allocstatus")) && t.getLong("costdriver") > 0) {
				toAllocBills.add(t.getLong("id"));
			}
		});

		if (toAllocBills.size() > 0)
			MatAllocHelper.doAlloc(toAllocBills, "2");
	}
	
	private static void putNotMatMsg(Map<String, List<DynamicObject>> billMap,
			Map<String, Object> costAccountMap, Set<String> hasCostInfoMatSet, AllocResult res,Map<Long, DynamicObject> matMap) {
		
		// For every group key that produced no bill, each of its entries gets a "material cost
		// info missing" reason under its generated bill number, and success is cleared. The
		// material name is read from matMap.
		String costAccountNum = (String)costAccountMap.get("costaccountnum");
		StringBuilder tipSb = new StringBuilder();
		String split = "_";
		for (Entry<String, List<DynamicObject>> billKV : billMap.entrySet()) {
			if (hasCostInfoMatSet.contains(billKV.getKey())) {
				continue;
			}
			for (DynamicObject bill : billKV.getValue()) {
				tipSb.setLength(0);
				tipSb.append(bill.getString("billno")).append(split)
				.append(bill.getString("seq")).append(split)
				.append(costAccountNum);
				Map<String, String> reasonMap = res.getReasonMap();
				Long matId = bill.getLong("material");
				reasonMap.put(tipSb.toString(), String.format(ResManager.loadKDString("物料“%s”的物料成本信息不存在。", "ScaMatAllocHelper_9", "macc-sca-algox", new Object[0]),
						matMap.get(matId).getString("materialname")));
				res.setSuccess(false);
			}
		}
	}

	/**
	 * 根据物料自动拆分要素
	 * 
	 * @param orgId
	 * @param tempList
	 * @param hasCostInfoMatIdSet
	 */
	private static void fillEntrySubElement(Long orgId, List<DynamicObject> tempList,
			Set<Long> hasCostInfoMatIdSet) {
		// Looks up default elements only for materials that got a price. Only bills with detail
		// rows, meaning those with a cost object, are changed, and a material without a default
		// leaves its rows as they are.
		Map<Long, Long[]> matToSubEleMap = ElementHelper.getDefSubEles(orgId,hasCostInfoMatIdSet);
		
		for (DynamicObject bill : tempList) {
			DynamicObjectCollection rows = bill.getDynamicObjectCollection("entryentity");
			if (rows == null || rows.isEmpty()) 
				continue;
			Long[] matToSubEle = matToSubEleMap.get(bill.getLong("material"));
			if (matToSubEle == null) 
				continue;
			for (DynamicObject row : rows) {
				row.set("elemententry", matToSubEle[0]);
				row.set("subelemententry", matToSubEle[1]);
			}
		}
	}

	/**
	 * Adds one detail row whose price is the sum of the stdprice values, and whose amount is the
	 * bill's useamount. Subentries are only added when isStartMatAllocSubEntry is true. An info
	 * carrying qty copies its resource fields and uses subqty = bill qty × info qty. Otherwise the
	 * bill's own material is used, with subqty = bill qty, or 1 when qty is zero.
	 */
	public static void setEntryDataForStd(DynamicObject allocBill, DynamicObject bill,
			Map<String, Object> costaccountMap, List<Map<String, Object>> matCostInfos,Boolean isStartMatAllocSubEntry) {

		DynamicObjectCollection entryentity = allocBill.getDynamicObjectCollection("entryentity");
		DynamicObject entry = entryentity.addNew();
		entry.set("costobejctentry", bill.getLong("costobject"));
		entry.set("qty", bill.getBigDecimal("qty"));
		DynamicObjectCollection subentryentity = entry.getDynamicObjectCollection("subentryentity");
		BigDecimal totalStandardcost = BigDecimal.ZERO;
		
		BigDecimal stdQty = bill.getBigDecimal("qty");
		Integer amtPrecision = (Integer)costaccountMap.get("amtprecision");
		
		if (!CadEmptyUtils.isEmpty(matCostInfos)) {
			int seq = 1;
			for (Map<String, Object> info : matCostInfos) {
				BigDecimal standardcost = info.get("stdprice")==null ? BigDecimal.ZERO : (BigDecimal)info.get("stdprice");
				totalStandardcost = totalStandardcost.add(standardcost);
				// For example, stdprice 2.5 and 1.2 with qty 3 at precision 2 give amounts 7.50
				// and 3.60 and a row price of 3.7. Price is still summed when subentries are off.
				BigDecimal standardamt = standardcost.multiply(stdQty).setScale(amtPrecision, RoundingMode.HALF_UP);
				if (!isStartMatAllocSubEntry) 
					continue;
				DynamicObject sub = subentryentity.addNew();
				
				sub.set("seq", seq);seq++;
				sub.set("element", info.get("element"));
				sub.set("subelement", info.get("subelement"));
				if (info.get("qty") != null) {
					sub.set("calcbasis", info.get("calcbasis"));
					sub.set("resource", info.get("resource"));
					sub.set("submaterial", info.get("submaterial"));
					sub.set("submatverison", info.get("submatvers"));
					sub.set("subauxpty", info.get("subauxproperty"));
					BigDecimal subqty = stdQty.multiply((BigDecimal)info.get("qty"));
					sub.set("subqty", subqty);
				}
				else {
					sub.set("submaterial", allocBill.getLong("material"));
					sub.set("submatverison", allocBill.getLong("matversion"));
					sub.set("subauxpty", allocBill.getLong("auxpty"));
					sub.set("subqty", stdQty.compareTo(BigDecimal.ZERO)==0 ? 1 : stdQty);
				}
		
				sub.set("standardcost", standardcost);
				sub.set("standardamt",standardamt);
				sub.set("subentrykeycol", info.get("subkeycol"));
				sub.set("subentrykeycolid", info.get("subkeycolid"));
			}
		}
		
		entry.set("price", totalStandardcost);
		entry.set("amount", allocBill.getBigDecimal("useamount"));
		// The subentries, their seq and standardamt fields, the row amount and the precision are
		// handed to BigDecimalUtils.dealDiff only when subentries were built.
		if (isStartMatAllocSubEntry) 
			BigDecimalUtils.dealDiff(subentryentity, "seq","standardamt",entry.getBigDecimal("amount"),amtPrecision);
	}

	/**
	 * 汇总标准金额
	 * 
	 * @param allocBill
	 * @param bill
	 * @param effeResList
	 */
	public static void countTotalStandardamtForStd(DynamicObject allocBill, DynamicObject bill,
			List<DynamicObject> effeResList, boolean isEffeRes,Integer amtPrecision) {
		// A null list sets useamount to 0. Otherwise each row's standardcost × qty is rounded to
		// amtPrecision, HALF_UP, and the rows are added together. For example, 1.005 × 2 gives
		// 2.01 and 0.333 × 3 gives 1.00, for 3.01. The first row's id becomes matcostinfo, so the
		// list must not be empty.
		if (effeResList == null) {
			allocBill.set("useamount", 0);
			return;
		}
		BigDecimal totalStandardamt = BigDecimal.ZERO;
		
		BigDecimal qty = bill.getBigDecimal("qty");
		
		for (DynamicObject entryRow : effeResList) {
			BigDecimal standardcost = entryRow.getBigDecimal("standardcost");
			BigDecimal standardamt = standardcost.multiply(qty).setScale(amtPrecision,  RoundingMode.HALF_UP);
			totalStandardamt = totalStandardamt.add(standardamt);
		}
		
		allocBill.set("useamount", totalStandardamt.setScale(amtPrecision, RoundingMode.HALF_UP));
		allocBill.set("matcostinfo", effeResList.get(0).get("id"));
	}

	/**
	 * 是否使用algox
	 * @return
	 */
	private static boolean getMatAllocUseAlgox() {
		// Reads the matAllocUseAlgox parameter with a default of "0"; only the exact value "1"
		// enables the AlgoX path.
		String matAllocUseAlgox = CadBgParamUtils.getScmParamForString("matAllocUseAlgox", "0");
		if ("1".equals(matAllocUseAlgox)) {
			return true;
		}
		return false;
	}
}
