/*
 * Builds the reads that feed the difference calculation. Each static method takes a
 * DiffCalcDataArgs (org, cost account, current or previous period, booking date range, factory
 * flag) plus a set of material, cost-object or entry ids, and turns them into a filtered query on
 * one bill or result entity. Results come back in one of three forms: a DataSet run at once
 * through QueryServiceHelper, an OrmInput that the caller runs later, or a DataSetX bound to a
 * JobSession. Some methods reshape rows on the way: current-period purchase differences are split
 * into end and comp columns by business type, fall-price id columns are recast to Long, and
 * material dimension ids become '@'-joined display text. Large id sets are cut into batches with
 * getBatchAvgSize, splitLists or Lists.partition, and the pieces are unioned or returned as
 * several inputs. Only the logger and the algo-key prefix are shared.
 */
package kd.macc.sca.algox.restore;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.utils.JsonEntryServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.ScaCalcHelper;

/**
 * 差异算法中定义的一些获取数据Input的方法。
 */
public class DiffCalcDataInputFactory {
	/**
	 * Used only by getFallPrice, to record whether the extension form exists and which filter was
	 * built.
	 */
	private static final Log logger = LogFactory.getLog(DiffCalcDataInputFactory.class);

	/**
	 * Prepended to the algo key of most queries here. The two getCurMatUseCollectData overloads
	 * pass their own fixed key instead, and the InFilterHelper branch of
	 * getCostcenterAndCostobjectDs passes none.
	 */
	private static final String ALGOKEY_PRE = "DiffCalc-";

	/**
	 * 拼装物料寄存维度名称
	 *
	 * @param lvlmats
	 * @param diffMatLvlDim
	 * @return
	 */
	public static Map<String, String> getMaterialInfoMap(Collection<MaterialCodeDto> lvlmats, Set<String> diffMatLvlDim) {
		// The helper's map is keyed by dimension name. The loop below acts only on the keys
		// material, auxpty, configuredcode, tracknumber and project and skips any other key. Lot
		// text needs no lookup because it is read straight from each dto further down.
		Map<String, Set<Object>> dimMatMap = DiffCalcHelper.getDimMatMapFromLvl(lvlmats, diffMatLvlDim);
		// 信息取值
		Map<Long, String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(10);
		Map<Long, String> auxptyMap = null;
		Map<Long, String> configuredcodeMap = null;
		Map<Long, String> tracknumberMap = null;
		Map<Long, String> projectMap = null;
		for (Map.Entry<String, Set<Object>> entry : dimMatMap.entrySet()) {
			if (entry.getKey().equals("material")) {
				// Material ids are queried as given, without the zero removal applied to the other
				// dimensions. A material missing from bd_material simply gets no entry and later
				// renders as an empty segment.
				DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo",
						"bd_material", "id,number", new QFilter("id", QCP.in, entry.getValue()).toArray(), "number");
				for (Row row : materialInfoDs) {
					curCalMatNumbers.put(row.getLong("id"), row.getString("number"));
				}

			} else if (entry.getKey().equals("auxpty")) {
				Set<Object> valIds = entry.getValue();
				// An id of 0 marks the dimension as unset on a material. Removing it keeps id 0
				// out of the IN filter, and when nothing else is left the query is skipped and the
				// map stays null. The removal changes the set held in the helper's returned map.
				valIds.remove(Long.valueOf(0L));
				if (!valIds.isEmpty()) {
					// Aux property values are turned into text by the helper rather than by a
					// direct query on a base-data table as for the other dimensions.
					auxptyMap = DiffCalcHelper.getAuxValueNameMap(valIds);
				}
			} else if (entry.getKey().equals("configuredcode")) {
				Set<Object> valIds = entry.getValue();
				valIds.remove(Long.valueOf(0L));
				if (!valIds.isEmpty()) {
					// The map is created only once there are ids to resolve, so a null map below
					// means this dimension had no set values in the whole batch.
					configuredcodeMap = Maps.newHashMapWithExpectedSize(10);
					DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "configuredcode",
							"bd_configuredcode", "id,number", new QFilter("id", QCP.in, valIds).toArray(), "number");
					for (Row row : resultDs) {
						configuredcodeMap.put(row.getLong("id"), row.getString("number"));
					}

				}
			} else if (entry.getKey().equals("tracknumber")) {
				Set<Object> valIds = entry.getValue();
				valIds.remove(Long.valueOf(0L));
				if (!valIds.isEmpty()) {
					tracknumberMap = Maps.newHashMapWithExpectedSize(10);
					DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "tracknumber",
							"bd_tracknumber", "id,number", new QFilter("id", QCP.in, valIds).toArray(), "number");
					for (Row row : resultDs) {
						tracknumberMap.put(row.getLong("id"), row.getString("number"));
					}

				}
			} else if (entry.getKey().equals("project")) {
				Set<Object> valIds = entry.getValue();
				valIds.remove(Long.valueOf(0L));
				if (!valIds.isEmpty()) {
					projectMap = Maps.newHashMapWithExpectedSize(10);
					DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "project", "bd_project",
							"id,number", new QFilter("id", QCP.in, valIds).toArray(), "number");
					for (Row row : resultDs) {
						projectMap.put(row.getLong("id"), row.getString("number"));
					}

				}
			}
		}
		// Keyed by getMaterialKey. Two dtos with the same key keep only the text built for the
		// later one.
		Map<String, String> matToNames = Maps.newHashMapWithExpectedSize(10);
		StringBuilder sb; int i; String matNumber;
		for (MaterialCodeDto matData : lvlmats) {
			sb = new StringBuilder();
			// i counts the dimension parts still to be written, starting from the number of
			// configured dimensions. After each part, '@' is appended only while the decremented
			// count has not reached zero, so the last configured part gets no separator.
			i = diffMatLvlDim.size();
			matNumber = curCalMatNumbers.get(Long.valueOf(matData.getMaterial()));
			sb.append(matNumber != null ? matNumber : "");
			// The material part is always written and always uses up one count, even if "material"
			// is not in diffMatLvlDim. Example for {material, auxpty, lot} with number M01, aux
			// text Red and lot L1: "M01@", then "M01@Red@", then "M01@Red@L1". An unset aux gives
			// "M01@@L1". Names in the set that no branch handles leave i above zero, so the final
			// part keeps a trailing '@'.
			if ((--i) != 0) {
				sb.append("@");
			}
			if (diffMatLvlDim.contains("auxpty")) {
				String valStr = null;
				// An unset id (0) or a map that was never built yields an empty segment. The
				// segment is still written, so the positions of the later parts do not shift.
				if ((matData.getAuxpty() != 0L) && (auxptyMap != null)) {
					valStr = auxptyMap.get(Long.valueOf(matData.getAuxpty()));
				}
				sb.append(valStr != null ? valStr : "");
				if ((--i) != 0) {
					sb.append("@");
				}
			}
			if (diffMatLvlDim.contains("configuredcode")) {
				String valStr = null;
				// Same pattern as aux property: only a nonzero id with a built map is looked up,
				// and an id missing from the map also becomes empty text.
				if ((matData.getConfiguredcode() != 0L) && (configuredcodeMap != null)) {
					valStr = configuredcodeMap.get(Long.valueOf(matData.getConfiguredcode()));
				}
				sb.append(valStr != null ? valStr : "");
				if ((--i) != 0) {
					sb.append("@");

				}

			}

			if (diffMatLvlDim.contains("tracknumber")) {
				String valStr = null;
				// Track numbers follow the same empty-segment rule, so the string always has one
				// slot per handled dimension that is present in diffMatLvlDim.
				if ((matData.getTracknumber() != 0L) && (tracknumberMap != null)) {
					valStr = tracknumberMap.get(Long.valueOf(matData.getTracknumber()));
				}
				sb.append(valStr != null ? valStr : "");
				if ((--i) != 0) {
					sb.append("@");
				}
			}
			if (diffMatLvlDim.contains("project")) {
				String valStr = null;
				// Project numbers come from bd_project via the map filled above. A zero project
				// leaves its slot blank.
				if ((matData.getProject() != 0L) && (projectMap != null)) {
					valStr = projectMap.get(Long.valueOf(matData.getProject()));
				}
				sb.append(valStr != null ? valStr : "");
				if ((--i) != 0) {
					sb.append("@");
				}
			}
			if (diffMatLvlDim.contains("lot")) {
				// Lot is free text on the dto and is not looked up. Null or empty both render as
				// an empty segment.
				String valStr = matData.getLot();
				sb.append(StringUtils.isEmpty(valStr) ? "" : valStr);
				if ((--i) != 0) {
					sb.append("@");
				}
			}
			// Each dto's text is stored under its material key, so callers can look up the display
			// name per material dimension combination.
			matToNames.put(matData.getMaterialKey(), sb.toString());
		}
		return matToNames;
	}

	/**
	 * 拼装物料寄存维度名称
	 *
	 * @param lvlmats
	 * @param diffMatLvlDim
	 * @return
	 */
	public static String getMaterialInfo(Collection<MaterialCodeDto> lvlmats, Set<String> diffMatLvlDim) {
		// Builds the per-key texts first, then collapses them into one comma-separated message.
		Map<String, String> matToNames = getMaterialInfoMap(lvlmats, diffMatLvlDim);
		// The HashSet drops duplicate texts from different keys. Its iteration order is
		// unspecified, so the order of names in the message is not fixed.
		Set<String> values = new HashSet<>(matToNames.values());
		StringBuilder sb = new StringBuilder();
		boolean flag = false;
		for (String msg : values) {
			// The flag puts a comma before every element except the first, so no leading or
			// trailing comma is produced.
			if (flag) {
				sb.append(",");
			} else {
				flag = true;
			}
			// stripEnd removes every trailing '@', not just one. So "M01@Red@" becomes "M01@Red",
			// and "M01@@" (two empty trailing dimensions) becomes "M01". Two texts that differ
			// only in trailing separators can therefore look identical after stripping.
			sb.append(org.apache.commons.lang3.StringUtils.stripEnd(msg, "@"));
		}
		return sb.toString();
	}

	/**
	 * 获取物料的编码/名称
	 *
	 * @return
	 */
	public static Map<Long, String> getMaterialInfoMap(Set<Long> lvlmats) {
		// Reads number and name for the given material ids, ordered by number. Ids that do not
		// exist are absent from the result.
		DataSet materialInfoDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMaterialInfo",
				"bd_material", "id,number,name", new QFilter("id", QCP.in, lvlmats).toArray(), "number");
		// Sized from the input set. This does not limit the result, which holds one entry per row
		// returned.
		Map<Long, String> curCalMatNumbers = Maps.newHashMapWithExpectedSize(lvlmats.size());
		for (Row row : materialInfoDs) {
			// Display text is "number/name", for example "M01/Bolt". A null name would print as
			// the text "null".
			curCalMatNumbers.put(row.getLong("id"), String.format("%s/%s", row.getString("number"), row.getString("name")));
		}
		return curCalMatNumbers;
	}

	public static OrmInput getMaterialDs(Set<Long> lvlmats) {
		// Returns a deferred read of each material's base unit and that unit's precision, aliased
		// to precision. The query runs only when the caller's algo job consumes the OrmInput.
		return new OrmInput(ALGOKEY_PRE + "getMaterialInfo", "bd_material", "id,baseunit,baseunit.precision precision", new QFilter("id", QCP.in, lvlmats).toArray());
	}

	/**
	 * 检查当前周期和物料范围下未审核的单据。
	 *
	 * @param args
	 * @param calcedMat
	 * @return
	 */
	public static Set<String> checkCostAdjustAudit(DiffCalcDataArgs args, Set<Long> calcedMat) {
		// Collects standard cost difference bills in this org, cost account and booking-date range
		// that touch any already-calculated material. Per the class Javadoc, these are the bills
		// still awaiting audit.
		QFilter qfCostAdjust = new QFilter("calorg.id", QCP.equals, args.getOrgId());
		qfCostAdjust.and("costaccount.id", QCP.equals, args.getCostaccountId());
		qfCostAdjust.and("bookdate", QCP.large_equals, args.getStartDate());
		qfCostAdjust.and("bookdate", QCP.less_equals, args.getEndDate());
		// Status C is the audited state used throughout this class, so "not C" picks bills that
		// are still open.
		qfCostAdjust.and("billstatus", "!=", 'C');
		qfCostAdjust.and("entryentity.material.id", QCP.in, calcedMat);
		// Only bills marked to update cost are counted. Other open bills do not appear in the
		// result.
		qfCostAdjust.and("isupdatecost", QCP.equals, "1");
		DataSet exceptionDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "loopCheckData",
				"cal_stdcostdiffbill", "billno", qfCostAdjust.toArray(), null);
		// An empty set means no matching open bill. A bill number appears once even if several of
		// its entries match.
		Set<String> billNoSet = Sets.newHashSetWithExpectedSize(16);
		for (Row row : exceptionDs) {
			billNoSet.add(row.getString("billno"));
		}
		return billNoSet;
	}

	/**
	 * 获取完工产品的领用单/转产品库的领用单
	 *
	 * @param args
	 * @param costobjectIds
	 * @return
	 */
	public static DataSet getCostobjectFact(DiffCalcDataArgs args, Set<Long> costobjectIds) {
		// Reads audited fact output bills booked in the period range whose entries point to the
		// given cost objects. Each row carries the bill id, material, source entry and entry
		// quantity.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("bookdate", QCP.large_equals, args.getStartDate());
		qFilter.and("bookdate", QCP.less_equals, args.getEndDate());
		// The filter is on the entry's cost object, so a bill with several entries can return rows
		// for entries outside the set.
		qFilter.and("entryentity.costobject", QCP.in, costobjectIds);
		String selectcoField = "id,material material,sourcebillentry, entryentity.qty qty";
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCostobjectFact",
				"cad_factnedoutputbill", selectcoField, qFilter.toArray(), null);
	}

	/**
	 * 获取转产品库的物料领用单
	 *
	 * @param args
	 * @param materialIds
	 * @return
	 */
	public static DataSet getTransOutMatFactDs(DiffCalcDataArgs args, Set<Long> materialIds) {
		// Same bill type and audit and date filters as getCostobjectFact, but matched by the
		// material of each entry's cost object. It also returns that cost object's calc key
		// columns, so rows can be grouped by material dimensions.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("bookdate", QCP.large_equals, args.getStartDate());
		qFilter.and("bookdate", QCP.less_equals, args.getEndDate());
		// Filtering goes through the cost object's material, not the bill's own material field.
		qFilter.and("entryentity.costobject.material.id", QCP.in, materialIds);
		String selectcoField = "id,org,costcenter,"
				+ "entryentity.costobject costobject,sourcebill,sourcebillentry, entryentity.qty qty,"
				+ "entryentity.costobject.material material,"
				+ "entryentity.costobject.calckeycol.auxproperty AS auxpty," + "entryentity.costobject.calckeycol.configuredcode configuredcode,"
				+ "entryentity.costobject.calckeycol.tracknumber tracknumber,"
				+ "entryentity.costobject.calckeycol.project project," + "entryentity.costobject.calckeycol.lot lot";
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "TransOutMatCostObjects",
				"cad_factnedoutputbill", selectcoField, qFilter.toArray(), null);
	}


	/**
	 * 获取取前期发生和调整的子项材料的未吸收差异
	 *
	 * @param args
	 * @param materialIds
	 * @return
	 */
	public static DataSet getPurchDiffAllocElementInfo(DiffCalcDataArgs args, Set<Long> materialIds) {
		// Reads the current period's audited purchase difference allocation rows of business type
		// 00 whose parent cost object makes one of the given materials. The difference amounts are
		// returned per element and sub-element.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("becostobject.material", QCP.in, materialIds);
		qFilter.and("biztype", QCP.equals, "00");

		// Parent dimensions come from the cost object's calc key columns, while the sub* columns
		// come from the bill's own material dimensions. Every row is tagged with the constant
		// createtype 'W'.
		String selectFields = "id,becostobject.costcenter costcenter,becostobject costobject,becostobject.material product,entryentity.element element,"
				+ "entryentity.subelement subelement,entryentity.orddiff orddiff,entryentity.invoicediff invoicediff,entryentity.feediff feediff,"
				+ "entryentity.diffqty diffqty,entryentity.madediff madediff,entryentity.unjoindiffamt unjoindiffamt,entryentity.stdcostupamt stdcostupamt,"
				+ "entryentity.madeupamt madeupamt,entryentity.otherdiff otherdiff,entryentity.falldiff falldiff,entryentity.reservediffx reservediffx,"
				+ "entryentity.reservediffw reservediffw,entryentity.reservediffy reservediffy,becostobject.material material,"
				+ "becostobject.calckeycol.auxproperty AS auxpty," + "becostobject.calckeycol.configuredcode configuredcode,"
				+ "becostobject.calckeycol.tracknumber tracknumber,"
				+ "becostobject.calckeycol.project project," + "becostobject.calckeycol.lot lot,"
				+ "material submaterial,auxpty subauxpty," + "configuredcode subconfiguredcode,tracknumber subtracknumber,"
				+ "project subproject," + "lot sublot,'W' createtype";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
				"sca_purchdiffalloc", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 获取前期期末的子项材料的采购差异金额
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Passing null as costobjectIds makes the three-argument version skip the cost object
		// filter.
		return getEndPurchDiffAllocDs(args, curMaterialIds, null);
	}

	/**
	 * 获取前期期末的子项材料的采购差异金额
	 *
	 * @param args
	 * @param curMaterialIds
	 * @param costobjectIds
	 * @return
	 */
	public static DataSet getEndPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds, Set<Long> costobjectIds) {
		// Reads previous-period closing purchase differences (business type 01) for the given
		// sub-item materials. The amounts are aliased as start* columns, so they serve as this
		// period's opening values.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPrePeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("material", QCP.in, curMaterialIds);
		// Null means no cost object restriction. A non-null set narrows the rows to those parent
		// cost objects.
		if (costobjectIds != null) {
			qFilter.and("becostobject", QCP.in, costobjectIds);
		}
		qFilter.and("biztype", QCP.equals, "01");
		// Requiring an entry id above zero keeps only rows that have an entry, so every row has
		// element and amount data.
		qFilter.and("entryentity.id", QCP.large_than, 0L);

		// When factories are disabled, manuorg is the constant 0L. The column set is then the same
		// in both modes.
		String selectFields = "becostobject.costcenter costcenter,becostobject costobject,"
				+ (args.isEnableFactory() ? "becostobject.manuorg manuorg," : "0L manuorg,")
				+ "becostobject.material product,material,version mversion,"
				+ "auxpty,configuredcode,tracknumber,project,lot,"
				+ "keycol,keycolid,difftype,entryentity.element costelement,entryentity.subelement costsubelement,"
				+ "entryentity.orddiff startorddiff,entryentity.invoicediff startinvoicediff,"
				+ "entryentity.feediff startfeediff,entryentity.diffqty startdiffqty,entryentity.madediff startmadediff,"
				+ "entryentity.unjoindiffamt startunjoindiffamt,entryentity.stdcostupamt startstdcostupamt,entryentity.madeupamt startmadeupamt,"
				+ "entryentity.otherdiff startotherdiff,entryentity.falldiff startfalldiff,entryentity.reservediffx startreservediffx,"
				+ "entryentity.reservediffw startreservediffw,entryentity.reservediffy startreservediffy";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
				"sca_purchdiffalloc", selectFields, qFilter.toArray(), null);

	}

	/**
	 * 获取前期期末的子项材料的采购差异金额 id
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getEndPurchDiffAllocDsId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Same filter as getEndPurchDiffAllocDs without the cost object restriction. It returns
		// only cost object, material, version and dimension columns, which is enough to identify
		// which keys have carried-over balances.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPrePeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("material", QCP.in, curMaterialIds);
		qFilter.and("biztype", QCP.equals, "01");
		qFilter.and("entryentity.id", QCP.large_than, 0L);

		String selectFields = "becostobject costobject," + "material,"
				+ "version mversion," + "auxpty,configuredcode,tracknumber,project,lot";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getSubMatUnAbsorbDiff",
				"sca_purchdiffalloc", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 获取当前期发生和调整的子项材料的采购差异金额
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getCurPurchDiffAllocDs(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Reads the current period's audited purchase difference rows for the given materials,
		// with no business type filter. Both carried-over (01) and newly generated rows are
		// therefore returned, and the reshaping below separates them.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("material", QCP.in, curMaterialIds);
		qFilter.and("entryentity.id", QCP.large_than, 0L);

		// The main cost object is exposed as costobject and the related one as relacostobject.
		// biztype is kept because the derived columns below depend on it.
		String selectFields = "material,version mversion,"
				+ "auxpty,configuredcode,tracknumber,project,lot,"
				+ "keycol,keycolid," + "maincostobject costobject,becostobject relacostobject,"
				+ "entryentity.element costelement,entryentity.subelement costsubelement,biztype,"
				+ "entryentity.orddiff orddiff,entryentity.invoicediff invoicediff,"
				+ "entryentity.feediff feediff,entryentity.diffqty diffqty,entryentity.madediff madediff,"
				+ "entryentity.unjoindiffamt unjoindiffamt,entryentity.stdcostupamt stdcostupamt,entryentity.madeupamt madeupamt,"
				+ "entryentity.otherdiff otherdiff,entryentity.falldiff falldiff,entryentity.reservediffx reservediffx,"
				+ "entryentity.reservediffw reservediffw,entryentity.reservediffy reservediffy";

		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE
				+ "getSubMatUnAbsorbDiff", "sca_purchdiffalloc", selectFields, qFilter.toArray(), null);

		// Copied into a mutable list because the names are edited before the final select.
		List<String> fieldNames = new ArrayList<>(Arrays.asList(ds.getRowMeta().getFieldNames()));

		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			// Drops each raw difference column from the output. Names in DIFF_FIELD_ARR that are
			// not present are ignored by remove.
			fieldNames.remove(field);
		}
		// 将当期的采购差异也分开费用生成和结转的
		// 这里的费用,由于是父单据期初数转过来,实际上都是结转的,但为了和另外两个父项元素统一处理,复用计算公式,这里也拆分
		// 计算结果是起初数转过来的都是结转,其他都是费用生成.
		for (String field : DiffCalcHelper.DIFF_FIELD_ARR) {
			// For each difference field f, two columns are produced: endf carries -f on rows with
			// biztype 01, and compf carries -f on every other row. Example with orddiff 100: a 01
			// row gives endorddiff -100 and comporddiff 0; a 00 row gives endorddiff 0 and
			// comporddiff -100.
			fieldNames.add(String.format("case when biztype='01' then -%s else 0 end end%s", field, field));
			fieldNames.add(String.format("case when biztype<>'01' then -%s else 0 end comp%s", field, field));
		}

		// The select runs against ds, which still holds the raw columns, so the case expressions
		// can refer to fields that are left out of the output.
		return ds.select(fieldNames.toArray(new String[0]));
	}

	/**
	 * 获取当前期发生和调整的子项材料的采购差异金额 id
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getCurPurchDiffAllocDsId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Key-only version of getCurPurchDiffAllocDs. It uses the same filter and returns
		// material, version, dimensions, calc key and main cost object, with no amounts or
		// reshaping.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("material", QCP.in, curMaterialIds);
		qFilter.and("entryentity.id", QCP.large_than, 0L);

		String selectFields = "material," + "version mversion,"
				+ "auxpty,configuredcode,tracknumber,project,lot,"
				+ "keycol,keycolid," + "maincostobject costobject";
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE
				+ "getSubMatUnAbsorbDiff", "sca_purchdiffalloc", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 完工差异单中成本对象对应物料维度的差异元素分录
	 *
	 * @param args
	 * @param materialIds
	 * @param isSplitType
	 * @return
	 */
	public static OrmInput getFinishDiffElementInfo(DiffCalcDataArgs args, Set<Long> materialIds, boolean isSplitType) {
		// Reads finish difference bill entries for the current period whose cost object makes one
		// of the given materials. Null and zero amounts are dropped.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("costobject.material", QCP.in, materialIds);
		qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));

		// In split mode, createtype depends on the cost object's business status: 'A' maps to 'Z',
		// any other status maps to 'Y'.
		String selectFields = "id,costobject,costobject.material product,entryentity.subelement subelement,"
				+ "entryentity.element element, entryentity.amount amount,entryentity.difftype difftype, "
				+ "case costobject.bizstatus when 'A' then 'Z' else 'Y' end createtype,"
				+ "costobject.material material,costobject.calckeycol.auxproperty AS auxpty,"
				+ "costobject.calckeycol.configuredcode configuredcode,costobject.calckeycol.tracknumber tracknumber,"
				+ "costobject.calckeycol.project project," + "costobject.calckeycol.lot lot";

		// Without split mode, every row gets the single createtype 'W'. The other columns are
		// identical to the split-mode list.
		if (!isSplitType) {
			selectFields = "id,costobject,costobject.material product,entryentity.subelement subelement,"
					+ "entryentity.element element, entryentity.amount amount,entryentity.difftype difftype, "
					+ "'W' createtype,"
					+ "costobject.material material,costobject.calckeycol.auxproperty AS auxpty,"
					+ "costobject.calckeycol.configuredcode configuredcode,costobject.calckeycol.tracknumber tracknumber,"
					+ "costobject.calckeycol.project project," + "costobject.calckeycol.lot lot";
		}

		// The declared schema must list the same fields in the same order and types as the select
		// list. Changing one without the other breaks the consuming algo job's column mapping.
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("costobject", DataType.LongType),
				new Field("product", DataType.LongType), new Field("subelement", DataType.LongType),
				new Field("element", DataType.LongType), new Field("amount", DataType.BigDecimalType),
				new Field("difftype", DataType.StringType), new Field("createtype", DataType.StringType),
				new Field("material", DataType.LongType), new Field("auxpty", DataType.LongType),
				new Field("configuredcode", DataType.LongType), new Field("tracknumber", DataType.LongType),
				new Field("project", DataType.LongType), new Field("lot", DataType.StringType)});
		return new OrmInput(ALGOKEY_PRE + "FinishDiff", "sca_finishdiffbill", selectFields, qFilter.toArray(), rowMeta);
	}

	/**
	 * 未吸收差异单的差异元素分录
	 *
	 * @param args
	 * @param materialIds
	 * @param isSplitType
	 * @return
	 */
	public static OrmInput getUnAbsorbDiffElementInfo(DiffCalcDataArgs args, Set<Long> materialIds, boolean isSplitType) {
		// Reads unabsorbed difference bill entries for the current period and the given products.
		// Null and zero amounts are dropped, as in getFinishDiffElementInfo.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("costobject.material", QCP.in, materialIds);
		qFilter.and(QFilter.of("entryentity.amount is not null and entryentity.amount<>?", BigDecimal.ZERO));

		String selectFields = "id,costobject,costobject.material product,difftype,entryentity.element element,"
				+ "entryentity.subelement subelement,entryentity.amount amount,costobject.material material,"
				+ "costobject.calckeycol.auxproperty AS auxpty," + "costobject.calckeycol.configuredcode configuredcode,"
				+ "costobject.calckeycol.tracknumber tracknumber,"
				+ "costobject.calckeycol.project project," + "costobject.calckeycol.lot lot,'Z' createtype";

		// Split mode tags rows 'Z' and non-split mode tags them 'W'. This is the only difference
		// between the two select lists.
		if (!isSplitType) {
			selectFields = "id,costobject,costobject.material product,difftype,entryentity.element element,"
					+ "entryentity.subelement subelement,entryentity.amount amount,costobject.material material,"
					+ "costobject.calckeycol.auxproperty AS auxpty," + "costobject.calckeycol.configuredcode configuredcode,"
					+ "costobject.calckeycol.tracknumber tracknumber,"
					+ "costobject.calckeycol.project project," + "costobject.calckeycol.lot lot,'W' createtype";
		}

		// Kept in step with the select list. The createtype string is the last column here, not in
		// the middle as in the finish difference schema.
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("costobject", DataType.LongType),
				new Field("product", DataType.LongType), new Field("difftype", DataType.StringType),
				new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
				new Field("amount", DataType.BigDecimalType), new Field("material", DataType.LongType),
				new Field("auxpty", DataType.LongType), new Field("configuredcode", DataType.LongType),
				new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
				new Field("lot", DataType.StringType), new Field("createtype", DataType.StringType)});

		return new OrmInput(ALGOKEY_PRE + "UnAbsorbDiff", "sca_unabsorbdiff", selectFields, qFilter.toArray(), rowMeta);
	}

	/**
	 * 根据业务单据分录id获取正向成本记录
	 *
	 * @param args
	 * @param costRecordEntryIds
	 * @param field
	 * @return
	 */
	public static DataSet getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds, String field) {
		// Finds cost records by business entry id within the cost account and booking-date range,
		// with no period, org or direction filter.
		QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, costRecordEntryIds);
		filter.and("costaccount", QCP.equals, args.getCostaccountId());
		filter.and("bookdate", QCP.large_equals, args.getStartDate());
		filter.and("bookdate", QCP.less_equals, args.getEndDate());

		// field is appended right after the alias, so it must be empty or start with a comma, for
		// example ",entry.qty qty".
		String selectField = "entry.bizbillentryid as srcbillentryid" + field;
		// Adds either a lone space or a comma-led extra column from getCostRecordbillExFileds, so
		// the concatenated select stays valid in both cases.
		selectField += getCostRecordbillExFileds();

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCalCostRecordInfoByBizEntryId",
				"cal_costrecord_subentity", selectField, filter.toArray(), null);
	}

	/**
	 * 根据业务单据分录id获取正向成本记录
	 *
	 * @param args
	 * @param costRecordEntryIds
	 * @return
	 */
	public static OrmInput getCalCostRecordInfoByBizEntryId(DiffCalcDataArgs args, Set<Long> costRecordEntryIds) {
		// Narrower than the three-argument overload. It also requires the current period, the calc
		// org and inbound records (calbilltype IN).
		QFilter filter = new QFilter("entry.bizbillentryid", QCP.in, costRecordEntryIds);
		filter.and("costaccount", QCP.equals, args.getCostaccountId());
		filter.and("period", QCP.equals, args.getPeriodId());
		filter.and("bookdate", QCP.large_equals, args.getStartDate());
		filter.and("bookdate", QCP.less_equals, args.getEndDate());
		filter.and("calorg", QCP.equals, args.getOrgId());
		filter.and("calbilltype", QCP.equals, "IN");

		// Material is read through masterid, so the column holds the master material id rather
		// than the record's own material reference.
		String selectField = "id,billnumber billno,billtype,storageorgunit,biztype,entry.id as entryid," + "entry.seq seq,"
				+ "entry.bizbillentryid as srcbillentryid," + "entry.project project,"
				+ "entry.owner owner,entry.ownertype ownertype," + "entry.invstatus invstatus,entry.invtype invtype," + "entry.location location,"
				+ "entry.warehouse warehouse," + "entry.baseunit baseunit," + "entry.lot lot,"
				+ "entry.assist auxpty,entry.mversion mversion,entry.material.masterid material," + "entry.configuredcode configuredcode,"
				+ "entry.tracknumber tracknumber," + "adminorg,entry.ecostcenter ecostcenter,entry.noupdatecalfields noupdatecalfields";

		// Appends the optional extra column, as in the other overload.
		selectField += getCostRecordbillExFileds();

		return new OrmInput(ALGOKEY_PRE + "getCalCostRecord", "cal_costrecord_subentity", selectField, filter.toArray());
	}

	/**
	 * 根据物料获取出库成本记录，物料数超过分批大小时按批拆分
	 *
	 * @param args
	 * @param materialIds
	 * @param diffAllocMatSize
	 * @return
	 */
	public static Input[] getCalCostRecordInfoByMaterialId(DiffCalcDataArgs args, Set<Long> materialIds, int diffAllocMatSize) {
		// Builds deferred reads of outbound (OUT) cost record entries for the given materials in
		// the current period, org, account and date range. The result is one Input per material
		// batch.
		QFilter qFilter = new QFilter("calorg", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("bookdate", QCP.large_equals, args.getStartDate());
		qFilter.and("bookdate", QCP.less_equals, args.getEndDate());
		qFilter.and("calbilltype", QCP.equals, "OUT");

		List<Input> inputs = new ArrayList<>(10);

		// Batching applies only when the set is larger than diffAllocMatSize. Otherwise a single
		// input covers all materials.
		if (materialIds.size() > diffAllocMatSize) {
			// The returned size evens out the batches. For 9 materials with a limit of 4 it
			// returns 3, giving three batches of 3 instead of 4, 4 and 1.
			int batch = getBatchAvgSize(diffAllocMatSize, materialIds.size());

			// partition returns views over the copied list, so each chunk is copied again below
			// before it is placed in a filter.
			List<List<Long>> lists = Lists.partition(new ArrayList<>(materialIds), batch);
			for (List<Long> list : lists) {
				QFilter materialFilter = new QFilter("entry.material.id", QCP.in, new ArrayList<>(list));
				// Every batch input shares the same base filter object and differs only in its
				// material filter.
				inputs.add(new OrmInput(ALGOKEY_PRE + "getCalCostRecord",
						"cal_costrecord_subentity",
						"id AS recordid,entry.id rentryid,bizbillid AS bizbillid,entry.bizbillentryid AS bizbillentryid,"
								+ "entry.assist hauxpty,entry.mversion hmversion,entry.material.masterid hmaterial,entry.baseunit baseunit",
						new QFilter[]{qFilter, materialFilter}));
			}
		} else {
			QFilter materialFilter = new QFilter("entry.material.id", QCP.in, materialIds);
			inputs.add(new OrmInput(ALGOKEY_PRE + "getCalCostRecord",
					"cal_costrecord_subentity",
					"id AS recordid,entry.id rentryid,bizbillid AS bizbillid,entry.bizbillentryid AS bizbillentryid,"
							+ "entry.assist hauxpty,entry.mversion hmversion,entry.material.masterid hmaterial,entry.baseunit baseunit",
					new QFilter[]{qFilter, materialFilter}));
		}

		// The array has at least one element, and its length equals the number of batches.
		return inputs.toArray(new Input[0]);
	}

	/**
	 * Returns a chunk size of at most batch that splits totalSize into the same number of chunks a
	 * batch-sized split would give, but with more even sizes. batch 4 and total 10: 10/4 is 2, the
	 * remainder is not zero, so 3 is tried; 10 % 3 = 1, giving 10/3+1 = 4, so chunks of 4, 4 and
	 * 2.
	 */
	protected static int getBatchAvgSize(int batch, int totalSize) {
		// A non-positive limit falls back to a chunk size of 1, which avoids dividing by zero.
		if (batch <= 0) {
			return 1;
		}
		int patchSize = totalSize / batch;
		// When totalSize is an exact multiple of batch, batch itself already gives equal chunks
		// and is returned unchanged. batch 5 and total 10 returns 5.
		if (totalSize != patchSize * batch) {
			patchSize += 1;
			return totalSize % patchSize == 0 ? totalSize / patchSize : totalSize / patchSize + 1;
		}
		return batch;
	}

	/**
	 * 获取成本记录单表体上的用户自定义字段
	 *
	 * @return
	 */
	private static String getCostRecordbillExFileds() {
		// Looks up an optional property in the cost record entity's metadata and builds the select
		// fragment for it.
		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cal_costrecord_subentity");
		IDataEntityProperty property = entityType.findProperty("ynzy_costcenter");
		// If the property is absent the fragment is a single space, so callers can append it
		// unconditionally without adding a comma.
		if (property == null) {
			return " ";
		}
		IDataEntityType parentProp = property.getParent();
		// A property defined on an entry must be qualified with the entry name in the select path,
		// for example ",entry.x as x". A header property is used unqualified.
		boolean isEntryProp = parentProp instanceof EntryType;
		StringBuilder exFileds = new StringBuilder();
		exFileds.append(",");
		if (isEntryProp) {
			exFileds.append(parentProp.getName());
			exFileds.append('.');
		}
		exFileds.append(property.getName());
		exFileds.append(" as ");
		exFileds.append(property.getName());
		return exFileds.toString();
	}

	/**
	 * 标准成本调整的 材料/加工费/工费/其他 的各期汇集的数据
	 *
	 * @param args
	 * @param materialIds
	 * @return
	 */
	public static DataSetX getCostAdjustCollData(DiffCalcDataArgs args, Set<Long> materialIds, JobSession session, int diffAllocMatSize,
	                                             boolean isCon) {
		// Reads standard cost difference bills of business type B in the booking-date range as
		// JSON sub-entry rows. The adjust amounts per element and sub-element are returned as
		// curr* columns.
		QFilter billType = new QFilter("biztype", QCP.equals, "B");
		QFilter orgId = new QFilter("calorg", QCP.equals, args.getOrgId());
		QFilter qfCostAccount = new QFilter("costaccount", QCP.equals, args.getCostaccountId());
		QFilter period = new QFilter("bookdate", QCP.large_equals, args.getStartDate());
		period.and("bookdate", QCP.less_equals, args.getEndDate());

		List<DataSetX> inputs = new ArrayList<>(10);

		String selectFields = "id AS costadjustid,billno AS adjuestbillno," + "entryentity.id AS costadjustentryid,"
				+ "entryentity.seq AS costadjustseq,entryentity.adjustamt AS adjustamt,"
				+ "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid," + "entryentity.material.id AS material,"
				+ "entryentity.mversion.id AS mversion," + "entryentity.assist.id AS auxpty,"
				+ "entryentity.subentryentity.id AS costadjustdetailId," + "entryentity.subentryentity.costelement.id AS costelement,"
				+ "entryentity.subentryentity.costsubelement.id AS costsubelement,"
				+ "entryentity.subentryentity.ddiff_g AS currorddiff," + "entryentity.subentryentity.ddiff_h AS currinvoicediff,"
				+ "entryentity.subentryentity.ddiff_k AS currfeediff,"
				+ "entryentity.subentryentity.ddiff_p AS currdiffqty," + "entryentity.subentryentity.ddiff_q AS currmadediff,"
				+ "entryentity.subentryentity.ddiff_r AS currunjoindiffamt,"
				+ "entryentity.subentryentity.ddiff_m AS currstdcostupamt," + "entryentity.subentryentity.ddiff_s AS currmadeupamt,"
				+ "entryentity.subentryentity.ddiff_t AS currotherdiff," + "entryentity.subentryentity.ddiff_c AS currfalldiff,"
				+ "entryentity.subentryentity.ddiff_x AS currreservediffx,"
				+ "entryentity.subentryentity.ddiff_w AS currreservediffw,"
				+ "entryentity.subentryentity.ddiff_y AS currreservediffy";

		// Batching happens only when isCon is true and the set is above the limit. With isCon
		// false, even a large set goes into a single IN filter.
		if (materialIds.size() > diffAllocMatSize && isCon) {

			// Chunk size is evened out by getBatchAvgSize, so 9 materials with a limit of 4 are
			// read in three queries of 3.
			int batch = getBatchAvgSize(diffAllocMatSize, materialIds.size());

			List<List<Long>> lists = Lists.partition(new ArrayList<>(materialIds), batch);
			for (List<Long> list : lists) {

				QFilter material = new QFilter("entryentity.material.id", QCP.in, new ArrayList<>(list));
				inputs.add(JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl",
						"cal_stdcostdiffbill", selectFields, "entryentity.subentryentity",
						new QFilter[]{qfCostAccount, billType, orgId, period, material}, session));
			}

			// The first batch becomes the base and each later batch is unioned onto it in order.
			// With a single batch, that batch is returned as is.
			DataSetX resultDs = null;
			List<DataSetX> datas = new ArrayList<>();
			for (DataSetX input : inputs) {

				if (resultDs == null) {
					resultDs = input;
				} else {
					datas.add(input);
				}

			}
			if (!datas.isEmpty() && resultDs != null) {
				for (DataSetX data : datas) {
					resultDs = resultDs.union(data);

				}
			}

			return resultDs;
		}

		// Single-query path, used when batching does not apply.
		QFilter material = new QFilter("entryentity.material.id", QCP.in, materialIds);
		return JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl",
				"cal_stdcostdiffbill", selectFields, "entryentity.subentryentity",
				new QFilter[]{qfCostAccount, billType, orgId, period, material}, session);

	}

	/**
	 * 标准成本调整的 转出的数据
	 *
	 * @param args
	 * @param materialIds
	 * @return
	 */
	public static DataSetX getCostAdjustTranoutData(DiffCalcDataArgs args, Set<Long> materialIds, JobSession session) {
		// Reads standard cost difference bills of business type A, the transfer-out rows, as JSON
		// sub-entry rows. The amounts are aliased as excomp* columns.
		QFilter billType = new QFilter("biztype", QCP.equals, "A");
		QFilter orgId = new QFilter("calorg", QCP.equals, args.getOrgId());
		QFilter qfCostAccount = new QFilter("costaccount", QCP.equals, args.getCostaccountId());
		QFilter period = new QFilter("bookdate", QCP.large_equals, args.getStartDate());
		period.and("bookdate", QCP.less_equals, args.getEndDate());

		QFilter material = new QFilter("entryentity.material.id", QCP.in, materialIds);

		// 转出的单据中只取生成类型为 Y、Z、W 的
		Set<String> createtypeSet = Sets.newHashSet("Y", "Z", "W");
		// Only rows with a generation type of Y, Z or W are read. Other generation types are
		// excluded at query time.
		QFilter createType = new QFilter("createtype", QCP.in, createtypeSet);

		String selectFields = "id AS costadjustid,billno AS adjuestbillno," + "entryentity.id AS costadjustentryid,"
				+ "entryentity.seq AS costadjustseq,"
				+ "entryentity.invbillid AS recordid,entryentity.invbillentryid AS rentryid,entryentity.srcbillid AS costobjectId,"
				+ "entryentity.subentryentity.id AS costadjustdetailId,entryentity.subentryentity.costelement.id AS relement,"
				+ "entryentity.subentryentity.costsubelement.id AS rsubelement,"
				+ "entryentity.subentryentity.ddiff_g AS excomporddiff,"
				+ "entryentity.subentryentity.ddiff_h AS excompinvoicediff," + "entryentity.subentryentity.ddiff_k AS excompfeediff,"
				+ "entryentity.subentryentity.ddiff_p AS excompdiffqty,"
				+ "entryentity.subentryentity.ddiff_q AS excompmadediff," + "entryentity.subentryentity.ddiff_r AS excompunjoindiffamt,"
				+ "entryentity.subentryentity.ddiff_m AS excompstdcostupamt,"
				+ "entryentity.subentryentity.ddiff_s AS excompmadeupamt," + "entryentity.subentryentity.ddiff_t AS excompotherdiff,"
				+ "entryentity.subentryentity.ddiff_c AS excompfalldiff,"
				+ "entryentity.subentryentity.ddiff_x AS excompreservediffx,"
				+ "entryentity.subentryentity.ddiff_w AS excompreservediffw,"
				+ "entryentity.subentryentity.ddiff_y AS excompreservediffy," + "createtype";

		// Differs from getCostAdjustCollData by the extra boolean passed to the helper and by not
		// batching materials.
		return JsonEntryServiceHelper.queryJsonSubEntryDataSetX(ALGOKEY_PRE + "getCostAdjustColl",
				"cal_stdcostdiffbill", selectFields, "entryentity.subentryentity",
				new QFilter[]{qfCostAccount, billType, orgId, period, material, createType}, session, true);

	}

	/**
	 * 获取 跌价冲回单
	 *
	 * @param args
	 * @param materialIds
	 * @return
	 */
	public static DataSet getFallPrice(DiffCalcDataArgs args, Set<Long> materialIds) {
		// Checks for the extension form by its form metadata number before querying, because the
		// entry fields used below exist only when that form is present.
		QFilter metaFilter= new QFilter("number","=", "ynzy_cal_price_revbil_ext");
		boolean exist = QueryServiceHelper.exists("bos_formmeta",metaFilter.toArray());
		logger.info("跌价冲回单是否存在：{}",exist);
		if (!exist){
			// Returns null, not an empty set, when the form is missing, so every caller has to
			// check for null.
			return null;
		}
		QFilter filter = new QFilter("org", QCP.equals, args.getOrgId());
		filter.and("costaccount", QCP.equals, args.getCostaccountId());

		filter.and("periodid.id", QCP.equals, args.getPeriodId());
		filter.and("billstatus", QCP.equals, "C");
		// The bill is filtered to two fixed business bill type ids on its issue sub-entry.
		Set<Long> bizBilltypes = new HashSet<>(16);
		bizBilltypes.add(1051649321084129280L);
		bizBilltypes.add(1055789466989421568L);

		filter.and("entry.ynzy_issueentry.ynzy_bizbilltype",QCP.in,bizBilltypes);
		filter.and("entry.material", QCP.in, materialIds);
		logger.info("跌价数据查询过滤条件：{}",filter.toString());

		// Rows are shaped to look like the cost adjust collection rows: version and detail ids are
		// the constant 0L, element and sub-element are fixed constant ids, and the issue amount is
		// negated into currfalldiff.
		String fallPriceField = "id costadjustid,billno adjuestbillno,entry.ynzy_issueentry.ynzy_bizbillentryid AS costadjustentryid,"
				+ "entry.ynzy_issueentry.ynzy_bizbillentryseq AS costadjustseq," + "entry.material.id AS material," + "0L AS mversion,"
				+ "entry.assist.id AS auxpty,"+"entry.ynzy_issueentry.ynzy_bizbillid as bizbillid,entry.ynzy_issueentry.ynzy_bizbillentryid as bizbillentryid,"
				+"0L costadjustdetailId," + "773126985240072192L AS costelement,"
				+ "773175233367685120L AS costsubelement,"
				+ "0-entry.ynzy_issueentry.ynzy_issueamount AS currfalldiff";


		DataSet fallPriceData = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFallPrice",
				"cal_price_revbill", fallPriceField, filter.toArray(), null);

		// Each call recasts one column to Long and moves it to the end of the column list, so
		// after the three calls these ids are the last three columns.
		fallPriceData = changFiledDataType(fallPriceData, "bizbillid", Long.class);
		fallPriceData = changFiledDataType(fallPriceData, "bizbillentryid", Long.class);
		fallPriceData = changFiledDataType(fallPriceData, "costadjustentryid", Long.class);


		return fallPriceData;

	}

	/**
	 * 修改数据类型
	 * @param dataSet
	 * @param filedName
	 * @param T
	 * @param <T>
	 * @return
	 */
	public static <T> DataSet changFiledDataType(DataSet dataSet, String filedName, Class<T> T) {

		// Rebuilds the select list without the field, then appends a cast of it under the same
		// name. For columns [a, b, c], converting b to Long selects "a, c, cast(b as Long)as b",
		// so b ends up last.
		dataSet = dataSet.select(arraysToString(addFileds(removeFiled(dataSet.getRowMeta().getFieldNames(),
						filedName), "cast(" + filedName + " as " + T.getSimpleName() + ")as " + filedName + "")));

		return dataSet;
	}

	/**
	 * 将字段数组拼成逗号分隔的字符串
	 * @param sourceFileds
	 * @return
	 */
	public static String arraysToString(String[] sourceFileds) {
		// Arrays.toString gives "[a, b]". Removing the first and last characters leaves "a, b",
		// which is a valid select list.
		String arrayS = Arrays.toString(sourceFileds);
		return arrayS.substring(1, arrayS.length() - 1);
	}

	/**
	 * 添加字段
	 * @param source
	 * @param addFiled
	 * @return
	 */
	public static String[] addFileds(String[] source, String... addFiled) {
		// Appends the extra names after the source names. The cast to String[] relies on the
		// helper returning an array of the source's component type.
		return (String[]) ArrayUtils.addAll(source, (Object[]) addFiled);
	}

	/**
	 * 移除字段
	 * @param source
	 * @param removeFileds
	 * @return
	 */
	public static String[] removeFiled(String[] source, String... removeFileds) {
		// Keeps the order of the remaining names and drops every occurrence of each name to
		// remove. Names not present have no effect.
		Set<String> removeFiledSet = new HashSet<>(removeFileds.length);
		for (String removeFiled : removeFileds) {
			removeFiledSet.add(removeFiled);
		}
		List<String> fileds = new ArrayList<>(source.length);
		for (String string : source) {
			if (!removeFiledSet.contains(string)) {
				fileds.add(string);
			}
		}
		return fileds.toArray(new String[fileds.size()]);
	}

	/**
	 * 获取当前期发生和调整的未出库子项材料的成本分摊单金额
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getCurMatAllocDataNotSub(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Reads finished allocation rows (status 2, app sca) of material allocation bills for the
		// current period and the given sub materials, at header level only.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("appnum", QCP.equals, "sca");
		qFilter.and("allocstatus", QCP.equals, "2");
		qFilter.and("material", QCP.in, curMaterialIds);

		// The parent dimensions come from the allocation's cost object, and the sub* columns come
		// from the bill's own material fields. The lot coding rule is read as sublot.
		String selectFields = "manuorg,useqty qty,costobject,costobject.material material,"
				+ "costobject.calckeycol.auxproperty AS auxpty,costobject.calckeycol.configuredcode configuredcode,"
				+ "costobject.calckeycol.tracknumber tracknumber,"
				+ "costobject.calckeycol.project project,costobject.calckeycol.lot lot,"
				+ "material submaterial,auxpty subauxpty,"
				+ "configuredcode subconfiguredcode,tracknumber subtracknumber,"
				+ "project subproject,lotcoderule sublot";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE
				+ "getMatAlloc", "sca_matalloc", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 获取前期期末子项材料采购差异对应的成本对象及子项维度
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getEndPurchDiffAllocDsForNest(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Reads previous-period closing purchase difference headers (business type 01) for the
		// given materials. The column list matches getCurMatAllocDataNotSub column for column,
		// with qty fixed at 0.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPrePeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("biztype", QCP.equals, "01");
		qFilter.and("material", QCP.in, curMaterialIds);

		String selectFields = "becostobject.manuorg manuorg,0 qty,becostobject costobject,becostobject.material material,"
				+ "becostobject.calckeycol.auxproperty AS auxpty,becostobject.calckeycol.configuredcode configuredcode,"
				+ "becostobject.calckeycol.tracknumber tracknumber,"
				+ "becostobject.calckeycol.project project,becostobject.calckeycol.lot lot,"
				+ "material submaterial,auxpty subauxpty,"
				+ "configuredcode subconfiguredcode,tracknumber subtracknumber,"
				+ "project subproject,lot sublot";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE
				+ "getSubMatUnAbsorbDiff", "sca_purchdiffalloc", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 获取前期期末的子项材料的采购差异金额（含子项维度）
	 *
	 * @param args
	 * @param curMaterialIds
	 * @param costobjectIds
	 * @return
	 */
	public static DataSet getPreDiffAllocDsForDimFormat(DiffCalcDataArgs args, Set<Long> curMaterialIds,
	                                                    Set<Long> costobjectIds) {
		// Like getEndPurchDiffAllocDs, but adds the parent cost object's calc key dimensions and
		// the sub* dimensions from the bill. The element amounts are aliased as start* columns.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPrePeriodId());
		qFilter.and("billstatus", QCP.equals, "C");
		qFilter.and("material", QCP.in, curMaterialIds);
		// Null skips the cost object filter, matching the two-argument form of
		// getEndPurchDiffAllocDs.
		if (costobjectIds != null) {
			qFilter.and("becostobject", QCP.in, costobjectIds);
		}
		qFilter.and("biztype", QCP.equals, "01");
		qFilter.and("entryentity.id", QCP.large_than, 0L);

		String selectFields = "becostobject.costcenter costcenter,becostobject costobject,"
				+ (args.isEnableFactory() ? "becostobject.manuorg manuorg," : "0L manuorg,")
				+ "becostobject.material material,becostobject.calckeycol.auxproperty AS auxpty,"
				+ "becostobject.calckeycol.configuredcode configuredcode,"
				+ "becostobject.calckeycol.tracknumber tracknumber,"
				+ "becostobject.calckeycol.project project,becostobject.calckeycol.lot lot,"
				+ "material submaterial,auxpty subauxpty," + "configuredcode subconfiguredcode,tracknumber subtracknumber,"
				+ "project subproject," + "lot sublot,"
				+ "keycol,keycolid,"
				+ "difftype,entryentity.element costelement,entryentity.subelement costsubelement,"
				+ "entryentity.orddiff startorddiff,entryentity.invoicediff startinvoicediff,entryentity.feediff startfeediff,"
				+ "entryentity.diffqty startdiffqty,entryentity.madediff startmadediff,entryentity.unjoindiffamt startunjoindiffamt,"
				+ "entryentity.stdcostupamt startstdcostupamt,entryentity.madeupamt startmadeupamt,"
				+ "entryentity.otherdiff startotherdiff,entryentity.falldiff startfalldiff,entryentity.reservediffx startreservediffx,"
				+ "entryentity.reservediffw startreservediffw,entryentity.reservediffy startreservediffy";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE
				+ "getSubMatUnAbsorbDiff", "sca_purchdiffalloc", selectFields, qFilter.toArray(), null);

	}

	/**
	 * 获取当前期发生和调整的子项材料的成本分摊单金额
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getCurMatAllocData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Reads finished allocation entries for the current period and the given materials. Each
		// entry becomes one row with the target cost object, quantity, standard price and standard
		// amount.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("appnum", QCP.equals, "sca");
		qFilter.and("allocstatus", QCP.equals, "2");
		qFilter.and("material", QCP.in, curMaterialIds);

		// The header's cost object is kept as relacostobject, while the entry's cost object
		// becomes costobject. useqty is the header total shared by all entries of that bill.
		String selectFields = "id matallocid,costobject relacostobject,matcollect matcollectid,"
				+ "material,matversion mversion,auxpty,configuredcode,tracknumber,project,lotcoderule lot,keycol,keycolid,"
				+ "useqty totalqty,entryentity.id matallocentryid,entryentity.costobejctentry.costcenter costcenter,"
				+ "entryentity.costobejctentry costobject,"
				+ (args.isEnableFactory() ? "entryentity.costobejctentry.manuorg manuorg," : "0L manuorg,")
				+ "entryentity.qty qty,entryentity.price standardcost,entryentity.amount standardamt";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc",
				"sca_matalloc", selectFields, qFilter.toArray(), null);
	}

	/**
	 * 获取当前期发生和调整的子项材料的成本分摊单金额
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getCurMatAllocDataId(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Key-only version of getCurMatAllocData, with the same filter and only the entry cost
		// object, material, version and dimension columns.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("appnum", QCP.equals, "sca");
		qFilter.and("allocstatus", QCP.equals, "2");
		qFilter.and("material", QCP.in, curMaterialIds);

		String selectFields = "entryentity.costobejctentry costobject,"
				+ "material,matversion mversion,auxpty,configuredcode,tracknumber,project,lotcoderule lot";

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getMatAlloc",
				"sca_matalloc", selectFields, qFilter.toArray(), null);
	}

	public static DataSet getSubItemStdDataSet(DiffCalcDataArgs args, List<Long> matCostIds) {
		// Looks up standard cost sub-item prices per material cost id. The effective result table
		// is tried first, and cad_matcostinfo is read only for ids that had no effective rows.
		QFilter matCostIdFilter = new QFilter("matcostid", QCP.in, matCostIds);
		// 成本类型要为当前核算成本项目所在期间的成本类型
		// 先查效力表，没有效力表则查询标准成本表
		QFilter costtypeFilter = new QFilter("costtype", QCP.in, args.getManuorgToCosttypeMap().values());
		// 计算结果集
		QFilter calcTypeFilter = new QFilter("entryentity.datatype", QCP.in, new String[]{"2", "3"});

		// 取标准成本 主数据的
		QFilter stdIsMainDataFilter = new QFilter("ismaindata", QCP.equals, 1);

		// Only main-data rows whose entry data type is 2 or 3 are read from the effective table.
		DataSet effDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE
						+ "getSubItemStdDataSet", "cad_calceffectiveresult",
				"id eid,keycol,keycolid,matcostid," + "entryentity.id subentryid,entryentity.element.masterid costelement,"
						+ "entryentity.subelement.masterid costsubelement,entryentity.stdprice substandardcost",
				new QFilter[]{matCostIdFilter, calcTypeFilter, stdIsMainDataFilter, costtypeFilter}, null);

		Set<Long> effIds = ScaCalcHelper.getLongIdSetFromDs(effDataSet, "matcostid", true);

		// This changes the caller's list. On return it holds only the ids that were not found in
		// the effective table.
		matCostIds.removeAll(effIds);

		// When every id was covered, the second query is skipped and only the effective rows are
		// returned.
		if (matCostIds.isEmpty()) {
			return effDataSet;
		}

		QFilter idFilter = new QFilter("id", QCP.in, matCostIds);

		// The fallback uses the record id both as eid and as matcostid, so its columns line up
		// with the effective table's select for the union.
		DataSet purDataSet = QueryServiceHelper.queryDataSet(ALGOKEY_PRE
						+ "getSubItemStdDataSet", "cad_matcostinfo",
				"id eid,keycol,keycolid,id matcostid,"
						+ "entryentity.id subentryid,entryentity.element.masterid costelement,"
						+ "entryentity.subelement.masterid costsubelement,entryentity.standardcost substandardcost",
				new QFilter[]{idFilter}, null);

		// The union relies on both selects having the same column names and order: eid, keycol,
		// keycolid, matcostid, subentryid, costelement, costsubelement, substandardcost.
		return effDataSet.union(purDataSet);

	}

	/**
	 * 成本类型物料对应的核算要素和核算要素包下的成本子目的关系
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static DataSet getCostTypeMaterialSubElementMap(DiffCalcDataArgs args,
	                                                       Set<Long> curMaterialIds) {
		// Calls a remote service that maps each material to a pair of ids for this org and the
		// current time. The false flag is passed to the service as given.
		Map<Long, Long[]> matIdToPairMap = (Map<Long, Long[]>) DispatchServiceHelper
				.invokeBizService("macc", "cad", "SubElementAndMatService",
						"getSubElementByOrg",
						new Object[]{args.getOrgId(), curMaterialIds, new Date(), false});

		RowMeta rowMeta = new RowMeta(new Field[]{new Field("material", DataType.LongType),
				new Field("subelement", DataType.LongType)});

		List<Object[]> array = new ArrayList<>(10);

		for (Map.Entry<Long, Long[]> entry : matIdToPairMap.entrySet()) {
			// Only the second id of each pair is kept, as the material's sub-element. The first id
			// is dropped.
			array.add(new Object[]{entry.getKey(), entry.getValue()[1]});
		}

		// Builds an in-memory dataset with one row per material. An empty map gives an empty
		// dataset with the two declared columns.
		return Algo.create("dataset").createDataSet(array.iterator(), rowMeta);

	}

	public static OrmInput getElementDs() {
		// No filter is passed, so every element detail row is read, mapping each sub-element to
		// its element with both numbers.
		return new OrmInput(
				ALGOKEY_PRE + "getProCostDataSetInfo",
				"cad_elementdetail", "subelement,subelement.number subelementnum,"
				+ " element,element.number elementnum",
				null);
	}

	/**
	 * 获取当期已审核的材料耗用汇总分录
	 *
	 * @param args
	 * @param curMaterialIds
	 * @return
	 */
	public static OrmInput getCurMatUseCollectData(DiffCalcDataArgs args, Set<Long> curMaterialIds) {
		// Deferred read of audited material use collection entries for the current date range and
		// the given materials. Only each entry's id and its source entry id are returned.
		String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
		String selectFields = "entryentity.id AS matusecolectentryid,"
				+ "entryentity.sourcebillentryid AS sourcebillentryid";

		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("bookdate", QCP.large_equals, args.getStartDate());
		qFilter.and("bookdate", QCP.less_equals, args.getEndDate());
		qFilter.and("billstatus", QCP.equals, 'C');
		qFilter.and("entryentity.material", QCP.in, curMaterialIds);

		return new OrmInput(algoKey, "sca_matusecollect", selectFields, qFilter.toArray());
	}

	/**
	 * 按来源分录id分批获取当期已审核的材料耗用汇总分录
	 *
	 * @param args
	 * @param bizBillentryIds
	 * @return
	 */
	public static DataSet getCurMatUseCollectData(DiffCalcDataArgs args, List<Long> bizBillentryIds) {
		// An empty id list returns null rather than an empty dataset, so callers must check for
		// null.
		if (bizBillentryIds.isEmpty()) {
			return null;
		}
		// Ids are queried in chunks of 100000 to keep each IN list bounded. 250000 ids give three
		// queries.
		List<List<Long>> splitList = splitLists(bizBillentryIds, 100000);
		DataSet result = null;
		for (List<Long> list : splitList) {
			String algoKey = "kd.macc.sca.algox.calc.function.DiffAllocDealFunction.getMatCol";
			String selectFields = "entryentity.id AS matusecolectentryid,"
					+ "entryentity.sourcebillentryid AS sourcebillentryid";

			QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
			qFilter.and("bookdate", QCP.large_equals, args.getStartDate());
			qFilter.and("bookdate", QCP.less_equals, args.getEndDate());
			qFilter.and("billstatus", QCP.equals, 'C');
			qFilter.and("entryentity.sourcebillentryid", QCP.in, list);

			DataSet ds = QueryServiceHelper.queryDataSet(algoKey, "sca_matusecollect", selectFields,
					qFilter.toArray(), null);
			// The first chunk's dataset becomes the base and later chunks are unioned onto it in
			// order.
			if (result == null) {
				result = ds;
			} else {
				result = result.union(ds);
			}
		}
		return result;
	}


	/**
	 * 获取当前期差异计算结果
	 *
	 * @param args
	 * @param materialIds
	 * @return
	 */
	public static DataSet getCurDiffCalcResult(DiffCalcDataArgs args, Set<Long> materialIds) {
		// Reads current-period difference calculation results whose product is among the given
		// materials. Each row gives the cost object and its calc key dimensions.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("entryproduct", QCP.in, materialIds);
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult",
				"sca_diffcalcresult", "id,costobject,costobject.material material,"
						+ "costobject.calckeycol.auxproperty AS auxpty,"
						+ "costobject.calckeycol.configuredcode configuredcode,"
						+ "costobject.calckeycol.tracknumber tracknumber,"
						+ "costobject.calckeycol.project project,"
						+ "costobject.calckeycol.lot lot",

				qFilter.toArray(), null);
	}

	/**
	 * 获取当前期差异计算结果
	 *
	 * @param args
	 * @return Map<costObjectId,id>
	 */
	public static Map<Long, Long> getCurDiffCalcResultId(DiffCalcDataArgs args) {
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		// Reads every current-period result in this org and account, with no material filter.
		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult",
				"sca_diffcalcresult", "id,costobject",
				qFilter.toArray(), null);
		Map<Long, Long> map = Maps.newHashMapWithExpectedSize(1024);
		for (Row row : ds) {
			// Maps cost object to result id. If a cost object has several result rows, the last
			// one read wins.
			map.put(row.getLong("costobject"), row.getLong("id"));
		}
		return map;
	}

	/**
	 * 获取当前期差异计算结果 下的子项 materialIds为需要开启的物料id
	 *
	 * @param args
	 * @param calResultIds
	 * @param materialIds
	 * @return
	 */
	public static DataSet getCurSubDiffCalcResultIds(DiffCalcDataArgs args, List<Long> calResultIds, Set<Long> materialIds) {

		// Reads the sub-item entries of the given result headers, limited to the given sub
		// materials, with their dimension columns renamed without the trailing 2.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("id", QCP.in, calResultIds);
		qFilter.and("entryentity2.material2", QCP.in, materialIds);

		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getCurDiffResult",
				"sca_diffcalcresult", "id,entryentity2.id entryId,entryentity2.material2 material,"
						+ "entryentity2.auxpty2 auxpty,"
						+ "entryentity2.configuredcode2 configuredcode,"
						+ "entryentity2.tracknumber2 tracknumber,"
						+ "entryentity2.project2 project,"
						+ "entryentity2.lot2 lot",
				qFilter.toArray(), null);
	}

	/**
	 * 获取前期差异计算结果中子项的期末数据
	 *
	 * @param args
	 * @param costobjectIds
	 * @param materialIds
	 * @return
	 */
	public static OrmInput getPreDiffCalcResult(DiffCalcDataArgs args, Set<Long> costobjectIds, Set<Long> materialIds) {
		// Reads the previous period's sub-item entries of type 5 for the given cost objects and
		// materials.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPrePeriodId());
		qFilter.and("costobject", QCP.in, costobjectIds);
		qFilter.and("entryentity2.material2", QCP.in, materialIds);
		qFilter.and("entryentity2.type2", QCP.equals, "5");// 子件期末

		// The previous period's end quantity and amount are aliased as startqty and startamt, so
		// they become this period's opening values. The total* difference columns are carried over
		// under the same names.
		String selectFields = "id,costobject,"
				+ "costobject.costcenter costcenter" + (args.isEnableFactory() ? ",costobject.manuorg manuorg" : ",0L manuorg")
				+ ",entryentity2.type2 type,entryentity2.relacostobject2 relacostobject,"
				+ "entryentity2.material2 material,entryentity2.auxpty2 auxpty,entryentity2.matversion2 mversion,"
				+ "entryentity2.configuredcode2 configuredcode,entryentity2.tracknumber2 tracknumber,"
				+ "entryentity2.project2 project,entryentity2.lot2 lot,entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid,"
				+ "entryentity2.element2 costelement,entryentity2.subelement2 costsubelement,"
				+ "entryentity2.endqty2 startqty,entryentity2.endamt2 startamt,entryentity2.totalqty2 totalqty,entryentity2.totalamt2 totalamt," +

				"entryentity2.totaldiffqty2 totaldiffqty,entryentity2.totalmadediff2 totalmadediff,"
				+ "entryentity2.totalmadeupamt2 totalmadeupamt,entryentity2.totalunjoindiffamt2 totalunjoindiffamt,"
				+ "entryentity2.totalstdcostupamt2 totalstdcostupamt,entryentity2.totalorddiff2 totalorddiff,"
				+ "entryentity2.totalinvoicediff2 totalinvoicediff,entryentity2.totalfeediff2 totalfeediff,"
				+ "entryentity2.totalotherdiff2 totalotherdiff,entryentity2.totalfalldiff2 totalfalldiff,"
				+ "entryentity2.totalreservediffx2 totalreservediffx,entryentity2.totalreservediffw2 totalreservediffw,"
				+ "entryentity2.totalreservediffy2 totalreservediffy";

		// Must stay in the same order and types as the select list above, including manuorg, which
		// is either the real field or the constant 0L.
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("id", DataType.LongType), new Field("costobject", DataType.LongType),
				new Field("costcenter", DataType.LongType),
				new Field("manuorg", DataType.LongType),
				new Field("type", DataType.StringType), new Field("relacostobject", DataType.LongType),
				new Field("material", DataType.LongType),
				new Field("auxpty", DataType.LongType), new Field("mversion", DataType.LongType),
				new Field("configuredcode", DataType.LongType),
				new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
				new Field("lot", DataType.StringType),
				new Field("keycol", DataType.StringType), new Field("keycolid", DataType.LongType),
				new Field("costelement", DataType.LongType), new Field("costsubelement", DataType.LongType),
				new Field("startqty", DataType.BigDecimalType), new Field("startamt", DataType.BigDecimalType),
				new Field("totalqty", DataType.BigDecimalType), new Field("totalamt", DataType.BigDecimalType),
				new Field("totaldiffqty", DataType.BigDecimalType),
				new Field("totalmadediff", DataType.BigDecimalType),
				new Field("totalmadeupamt", DataType.BigDecimalType), new Field("totalunjoindiffamt", DataType.BigDecimalType),
				new Field("totalstdcostupamt", DataType.BigDecimalType),
				new Field("totalorddiff", DataType.BigDecimalType),
				new Field("totalinvoicediff", DataType.BigDecimalType),
				new Field("totalfeediff", DataType.BigDecimalType), new Field("totalotherdiff", DataType.BigDecimalType),
				new Field("totalfalldiff", DataType.BigDecimalType),
				new Field("totalreservediffx", DataType.BigDecimalType),
				new Field("totalreservediffw", DataType.BigDecimalType),
				new Field("totalreservediffy", DataType.BigDecimalType)});

		return new OrmInput(ALGOKEY_PRE + "getPreDiffResult", "sca_diffcalcresult",
				selectFields, qFilter.toArray(), rowMeta);
	}

	/**
	 * 根据当期计算结果，获取成本对象
	 *
	 * @param args
	 * @return
	 */
	public static DataSet getCalcResultCostobjectDs(DiffCalcDataArgs args) {
		// Returns the cost object of every current-period calculation result in this org and
		// account. A cost object can appear once per result row.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getFinishProInfo",
				"sca_calcresult", "costobject",
				qFilter.toArray(), null);
	}


	/**
	 * 根据当期计算结果，获取指定数据类型的分录
	 *
	 * @param args
	 * @param dataType
	 * @param costobjectIds
	 * @return
	 */
	public static OrmInput getCalcResultCompDs(DiffCalcDataArgs args, String dataType, Collection<Long> costobjectIds) {
		// Reads current-period calculation result entries of one data type for the given cost
		// objects. The pd* quantities and amounts are renamed to start, curr, comp and end names.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("entryentity.datatype", QCP.equals, dataType);
		qFilter.and("costobject", QCP.in, costobjectIds);

		String decimalFields = "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt, "
				+ "entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt, "
				+ "entryentity.pdcompqty compqty,entryentity.pdcompanount compamt, "
				+ "entryentity.pdendqty endqty,entryentity.pdendamount endamt, "
				+ "entryentity.diff diff, entryentity.stdqty totalqty,entryentity.stdamount totalamt";

		String selectFields = "costobject,entryentity.obj relacostobject," + "entryentity.difftype difftype,"
				+ "entryentity.element element,entryentity.subelement subelement," + "entryentity.material material,"
				+ "entryentity.matversion mversion,entryentity.auxpty auxpty,"
				+ "entryentity.keycol keycol,entryentity.keycolid keycolid," + decimalFields;

		return new OrmInput(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult",
				selectFields, qFilter.toArray());
	}

	/**
	 * 根据当期计算结果，获取指定数据类型分录下的计算关键字子分录
	 *
	 * @param args
	 * @param dataType
	 * @param costobjectIds
	 * @return
	 */
	public static OrmInput getCalcResultCompKeycolDs(DiffCalcDataArgs args, String dataType, Collection<Long> costobjectIds) {
		// Reads the calc key sub-entries under the calculation result entries of one data type,
		// returning each sub-entry's calc key and current quantity.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("entryentity.datatype", QCP.equals, dataType);
		// 一维不能计算 所以排除
		qFilter.and("entryentity.subentryentity.id", QCP.large_than, 0L);
		qFilter.and("costobject", QCP.in, costobjectIds);

		String selectFields = "costobject,entryentity.obj relacostobject," +
				"entryentity.subelement subelement," + "entryentity.material material,"
				+ "entryentity.matversion mversion,entryentity.auxpty auxpty,"
				+ "entryentity.keycolid keycolid,entryentity.subentryentity.calckeycol calckeycol,entryentity.subentryentity.subcurrqty subcurrqty";

		return new OrmInput(
				ALGOKEY_PRE + "getCalcResultCompKeycolDs", "sca_calcresult", selectFields,
				qFilter.toArray());
	}

	/**
	 * 获取计算结果的汇总行（数据类型 98、99）
	 *
	 * @param args
	 * @param costobjectIds
	 * @return
	 */
	public static OrmInput getCalcResultSumDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
		// Reads the summary entries of data type 98 and 99. They are shaped like detail rows with
		// type '5', zero element and keycol ids and an empty keycol, and the material, version and
		// aux property come from the related cost object.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("entryentity.datatype", QCP.in, new String[]{"98", "99"});
		qFilter.and("costobject", QCP.in, costobjectIds);

		String selectFields = "'5' type,costobject,entryentity.obj relacostobject," + "0L element,0L subelement,"
				+ "entryentity.obj.material material,entryentity.obj.bomversion mversion,entryentity.obj.auxpty auxpty,"
				+ "'' keycol,0L keycolid," + "entryentity.pdstartqty startqty,entryentity.pdstartamount startamt, "
				+ "entryentity.pdcurrqty currqty,entryentity.pdcurramount curramt, "
				+ "entryentity.pdcompqty compqty,entryentity.pdcompanount compamt, "
				+ "entryentity.pdendqty endqty,entryentity.pdendamount endamt, "
				+ "entryentity.stdqty totalqty,entryentity.stdamount totalamt";

		// Column order and types here must match the select list, including the leading constant
		// type column.
		RowMeta rowMeta = new RowMeta(new Field[]{new Field("type", DataType.StringType),
				new Field("costobject", DataType.LongType), new Field("relacostobject", DataType.LongType),
				new Field("element", DataType.LongType), new Field("subelement", DataType.LongType),
				new Field("material", DataType.LongType),
				new Field("mversion", DataType.LongType), new Field("auxpty", DataType.LongType),
				new Field("keycol", DataType.StringType),
				new Field("keycolid", DataType.LongType), new Field("startqty", DataType.BigDecimalType),
				new Field("startamt", DataType.BigDecimalType), new Field("currqty", DataType.BigDecimalType),
				new Field("curramt", DataType.BigDecimalType), new Field("compqty", DataType.BigDecimalType),
				new Field("compamt", DataType.BigDecimalType), new Field("endqty", DataType.BigDecimalType),
				new Field("endamt", DataType.BigDecimalType), new Field("totalqty", DataType.BigDecimalType),
				new Field("totalamt", DataType.BigDecimalType)});

		return new OrmInput(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult",
				selectFields, qFilter.toArray(), rowMeta);
	}

	/**
	 * 根据当期计算 算法的计算结果，获取 首件产品的入库行中的 未吸收差异
	 *
	 * @param args
	 * @param costobjectIds
	 * @return
	 */
	public static OrmInput getCalcResultUnabsoubDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
		// Reads the unabsorbed-difference entries of current-period calculation results that have
		// a sub-element, are of the inbound type 1 and are not of product type B. The result is
		// one row of start, curr, comp and end amounts per entry.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		qFilter.and("unabsorbentry.mfgsubelement", QCP.large_than, 0L);
		// 1 入库
		qFilter.and("unabsorbentry.mfgtype", QCP.equals, "1");
		// 材料差异去除
		qFilter.and("unabsorbentry.mfgprotype", "!=", "B");
		qFilter.and("costobject", QCP.in, costobjectIds);

		// Version, aux property and keycol are fixed to 0L and empty text, so these rows align
		// with dimensioned rows elsewhere while carrying no dimension of their own.
		String selectFields = "costobject,unabsorbentry.mfgobj relacostobject," + "unabsorbentry.mfgelement element,"
				+ "unabsorbentry.mfgelement.type elementType," + "unabsorbentry.mfgsubelement subelement,"
				+ "unabsorbentry.mfgobj.material as material,0L as mversion,0L as auxpty,"
				+ "'' as keycol,0L as keycolid," + "unabsorbentry.mfgpdendamt endunjoindiffamt,"
				+ "unabsorbentry.mfgpddiffamt compunjoindiffamt,unabsorbentry.mfgpdcurramt currunjoindiffamt,"
				+ "unabsorbentry.mfgpdstartamt startunjoindiffamt";

		RowMeta rowMeta = new RowMeta(new Field[]{new Field("costobject", DataType.LongType),
				new Field("relacostobject", DataType.LongType), new Field("element", DataType.LongType),
				new Field("elementType", DataType.StringType), new Field("subelement", DataType.LongType),
				new Field("material", DataType.LongType),
				new Field("mversion", DataType.LongType), new Field("auxpty", DataType.LongType),
				new Field("keycol", DataType.StringType),
				new Field("keycolid", DataType.LongType),
				new Field("endunjoindiffamt", DataType.BigDecimalType), new Field("compunjoindiffamt", DataType.BigDecimalType),
				new Field("currunjoindiffamt", DataType.BigDecimalType),
				new Field("startunjoindiffamt", DataType.BigDecimalType)});

		return new OrmInput(ALGOKEY_PRE + "getFinishProInfo", "sca_calcresult",
				selectFields, qFilter.toArray(), rowMeta);
	}

	/**
	 * 需要区分结转和费用生成
	 * 获取 期末结转值
	 */
	public static OrmInput getPreDiffCalcResultCompDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
		// Reads previous-period result rows of type 1 for the given cost objects, returning each
		// row's dimensions and its total* difference columns under unsuffixed names.
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPrePeriodId());
		qFilter.and("entryentity1.type1", QCP.equals, "1");
		qFilter.and("costobject", QCP.in, costobjectIds);

		String selectFields = "costobject," + "entryentity1.relacostobject1 relacostobject,"
				+ "entryentity1.element1 element,entryentity1.subelement1 subelement,"
				+ "entryentity1.material1 material," + "entryentity1.auxpty1 auxpty,"
				+ "entryentity1.matversion1 mversion,"
				+ "entryentity1.keycol1 keycol,entryentity1.keycol1id keycolid,"
				+ "entryentity1.totaldiffqty1 totaldiffqty,entryentity1.totalmadediff1 totalmadediff,"
				+ "entryentity1.totalmadeupamt1 totalmadeupamt,entryentity1.totalunjoindiffamt1 totalunjoindiffamt,"
				+ "entryentity1.totalstdcostupamt1 totalstdcostupamt,entryentity1.totalorddiff1 totalorddiff,"
				+ "entryentity1.totalinvoicediff1 totalinvoicediff,entryentity1.totalfeediff1 totalfeediff,"
				+ "entryentity1.totalfalldiff1 totalfalldiff,entryentity1.totalotherdiff1 totalotherdiff,"
				+ "entryentity1.totalreservediffx1 totalreservediffx,entryentity1.totalreservediffw1 totalreservediffw,"
				+ "entryentity1.totalreservediffy1 totalreservediffy";

		return new OrmInput(ALGOKEY_PRE + "getDiffCalcResult", "sca_diffcalcresult",
				selectFields, qFilter.toArray());

	}

	/**
	 * Reads the current period's type 5 sub-item entries for the given cost objects, with start,
	 * curr, comp and end values for every difference field, all renamed without the trailing 2.
	 */
	public static OrmInput getDiffCalcResultSubDs(DiffCalcDataArgs args, Collection<Long> costobjectIds) {
		QFilter qFilter = new QFilter("org", QCP.equals, args.getOrgId());
		qFilter.and("costaccount", QCP.equals, args.getCostaccountId());
		qFilter.and("period", QCP.equals, args.getPeriodId());
		// Requires an existing sub-item entry, so result headers with no entries produce no rows.
		qFilter.and("entryentity2.id", QCP.large_than, 0L);
		// 5 本期期末
		qFilter.and("entryentity2.type2", QCP.equals, "5");
		qFilter.and("costobject", QCP.in, costobjectIds);

		String selectFields = "costobject," + "entryentity2.relacostobject2 relacostobject,"
				+ "entryentity2.material2 material," + "entryentity2.auxpty2 auxpty,"
				+ "entryentity2.matversion2 mversion,"
				+ "entryentity2.keycol2 keycol,entryentity2.keycol2id keycolid," + "entryentity2.element2 element,"
				+ "entryentity2.subelement2 subelement," + "entryentity2.startdiffqty2 startdiffqty,"
				+ "entryentity2.startmadediff2 startmadediff," + "entryentity2.startmadeupamt2 startmadeupamt,"
				+ "entryentity2.startunjoindiffamt2 startunjoindiffamt,"
				+ "entryentity2.startstdcostupamt2 startstdcostupamt," + "entryentity2.startorddiff2 startorddiff,"
				+ "entryentity2.startinvoicediff2 startinvoicediff," + "entryentity2.startfeediff2 startfeediff,"
				+ "entryentity2.startotherdiff2 startotherdiff," + "entryentity2.startfalldiff2 startfalldiff,"
				+ "entryentity2.startreservediffx2 startreservediffx," + "entryentity2.startreservediffw2 startreservediffw,"
				+ "entryentity2.startreservediffy2 startreservediffy," +

				"entryentity2.currdiffqty2 currdiffqty,entryentity2.currmadediff2 currmadediff,"
				+ "entryentity2.currmadeupamt2 currmadeupamt,entryentity2.currunjoindiffamt2 currunjoindiffamt,"
				+ "entryentity2.currstdcostupamt2 currstdcostupamt,entryentity2.currorddiff2 currorddiff,"
				+ "entryentity2.currinvoicediff2 currinvoicediff,entryentity2.currfeediff2 currfeediff,"
				+ "entryentity2.currotherdiff2 currotherdiff,entryentity2.currfalldiff2 currfalldiff,"
				+ "entryentity2.currreservediffx2 currreservediffx,entryentity2.currreservediffw2 currreservediffw,"
				+ "entryentity2.currreservediffy2 currreservediffy," +

				"entryentity2.compdiffqty2 compdiffqty,entryentity2.compmadediff2 compmadediff,"
				+ "entryentity2.compmadeupamt2 compmadeupamt,entryentity2.compunjoindiffamt2 compunjoindiffamt,"
				+ "entryentity2.compstdcostupamt2 compstdcostupamt,"
				+ "entryentity2.comporddiff2 comporddiff,entryentity2.compinvoicediff2 compinvoicediff,"
				+ "entryentity2.compfeediff2 compfeediff,entryentity2.compotherdiff2 compotherdiff,"
				+ "entryentity2.compfalldiff2 compfalldiff,entryentity2.compreservediffx2 compreservediffx,"
				+ "entryentity2.compreservediffw2 compreservediffw,entryentity2.compreservediffy2 compreservediffy,"


				+ "entryentity2.enddiffqty2 enddiffqty,entryentity2.endmadediff2 endmadediff,"
				+ "entryentity2.endmadeupamt2 endmadeupamt,entryentity2.endunjoindiffamt2 endunjoindiffamt,"
				+ "entryentity2.endstdcostupamt2 endstdcostupamt,"
				+ "entryentity2.endorddiff2 endorddiff,entryentity2.endinvoicediff2 endinvoicediff,"
				+ "entryentity2.endfeediff2 endfeediff,entryentity2.endotherdiff2 endotherdiff,"
				+ "entryentity2.endfalldiff2 endfalldiff,entryentity2.endreservediffx2 endreservediffx,"
				+ "entryentity2.endreservediffw2 endreservediffw,entryentity2.endreservediffy2 endreservediffy";


		return new OrmInput(ALGOKEY_PRE + "getDiffCalcResult", "sca_diffcalcresult",
				selectFields, qFilter.toArray());

	}


	/**
	 * 获取成本对象信息
	 *
	 * @param costobjectIds
	 * @return
	 */
	public static DataSet getCostobjectDs(Set<Long> costobjectIds) {
		// Reads cost object master data for the given ids. bomversion is returned as mversion and
		// projectnumber as project.
		QFilter qFilter = new QFilter("id", QCP.in, costobjectIds);
		return QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "getDiffCalcResult",
				"cad_costobject",
				"id,billno,costcenter,manuorg,probill,material,bomversion mversion,"
						+ "auxpty,material.baseunit baseunit,configuredcode,tracknumber,projectnumber project,"
						+ "lot,srcbillnumber,srcbillrow",
				qFilter.toArray(), null);
	}

	/**
	 * 获取生产工单和委外工单的基本信息
	 *
	 * @return
	 */
	public static DataSet getMftOrder(Set<Long> proIds) {
		// The same entry-id filter is run against both order entities, so an id found in either
		// one yields a row. The two results are unioned into one dataset with identical columns.
		QFilter qFilter = new QFilter("treeentryentity.id", QCP.in, proIds);
		DataSet resultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder",
				"pom_mftorder", "billtype,treeentryentity.id entryid,treeentryentity.inwardept inwardept,"
						+ "treeentryentity.warehouse warehouse,treeentryentity.location location",
				qFilter.toArray(), null);

		DataSet omResultDs = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder",
				"om_mftorder", "billtype,treeentryentity.id entryid,treeentryentity.inwardept inwardept,"
						+ "treeentryentity.warehouse warehouse,treeentryentity.location location",
				qFilter.toArray(), null);
		return resultDs.union(omResultDs);
	}

	/**
	 * 查询库存组织下的仓库，按仓库编码排序
	 *
	 * @param stOrgs
	 * @return
	 */
	public static DataSet getStWarehouse(Collection<Long> stOrgs) {
		// Returns each storage org's warehouses with their numbers, sorted by warehouse number
		// ascending across all orgs.
		QFilter qFilter = new QFilter("org", QCP.in, stOrgs);

		DataSet ds = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "mftorder"
				, "im_warehousesetup", "org,warehouse.number num,warehouse", qFilter.toArray(), null);

		return ds.orderBy(new String[]{"num asc"});
	}

	/**
	 * 成本对象对应的成本中心
	 *
	 * @param costobjectIds
	 * @return
	 */
	public static DataSet getCostcenterAndCostobjectDs(Set<Long> costobjectIds) {
		// At 200000 ids or more, the read goes through InFilterHelper instead of a single IN
		// filter. Below that, or when the set is null, a plain IN query is used.
		if (costobjectIds != null && costobjectIds.size() >= 200000) {
			return InFilterHelper.queryDataSetIn("cad_costobject", "id,costcenter", null, "id", new ArrayList<>(costobjectIds));
		}


		QFilter qFilter = new QFilter("id", QCP.in, costobjectIds);
		return QueryServiceHelper.queryDataSet(
				ALGOKEY_PRE + "getCostcenterAndCostobjectDs",
				"cad_costobject", "id,costcenter", qFilter.toArray(), null);
	}


	// 将长list切分成n份，传参为需要切分的list和切分后每份的大小
	public static List<List<Long>> splitLists(List<Long> sourceList, int groupSize) {
		// Cuts the list into consecutive sublists of groupSize, with a shorter final one. 250001
		// ids with size 100000 give [0,100000), [100000,200000) and [200000,250001). An empty list
		// gives no groups, and groupSize must be positive or the count division fails.
		int length = sourceList.size();
		int num = (length + groupSize - 1) / groupSize; // 计算需要创建的新list的数量
		List<List<Long>> newList = new ArrayList<>(num);
		for (int i = 0; i < num; i++) {
			int fromIndex = i * groupSize; // 计算当前新list的起始索引
			int toIndex = (i + 1) * groupSize < length ? (i + 1) * groupSize : length; // 计算当前新list的结束索引
			// subList returns views backed by sourceList, so changes to the source while the
			// groups are in use affect them.
			newList.add(sourceList.subList(fromIndex, toIndex)); // 截取源list的一部分作为新list的内容
		}
		return newList; // 返回新的list集合
	}

}
