/*
 * Supplies the input data for cost recovery in two steps. getMatLvlList combines
 * calculation-result rows, completion bills and confirmed half-product merge bills into ordered
 * sets of material keys, one set per calculation level, and collects the closed-loop material
 * groups. buildFinishDataSet then, for one organisation and cost account, reads completion
 * quantities and, inside one AlgoX job session, joins them with per-component finished quantities
 * and amounts. The result is folded to the configured restore dimension. The row metas below
 * describe the two OrmInput reads, so their field order must match the select strings built in
 * getSubMatFactQty and getSubMatFactAmt.
 */
package kd.macc.sca.algox.costrec.input;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.input.OrmInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.SysParamEnum;
import kd.macc.sca.algox.calc.input.LevelMatCode;
import kd.macc.sca.algox.costrec.CostRecCalcHelper;
import kd.macc.sca.algox.costrec.CostRecoveryParams;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.algox.utils.DataSetXHelper;
import kd.macc.sca.algox.utils.DataSetXLogUtil;
import kd.macc.sca.algox.utils.IInfoMsgHandler;
import kd.macc.sca.algox.utils.MaterialLevelHelper;

/**
 * 输入数据
 *
 */
public class ScaCostRecDataInputService extends CostRecBaseDataInputService {
	/**
	 * Prefix for the algo keys of the queries issued here.
	 */
	private final static String ALGOKEY_PRE = "ScaCRecDI";
	private final static Log logger = LogFactory.getLog(ScaCostRecDataInputService.class);

	/**
	 * Columns, in select order, of the component quantity read when calckeycol is off.
	 */
	private RowMeta factSubqtyRowMeta = new RowMeta(
			new Field[] { new Field("calOrgId", DataType.LongType),
					new Field("materialId", DataType.LongType),
					new Field("materialVerId", DataType.LongType),
					new Field("materialAuxPropId", DataType.LongType),
					new Field("calckeycolId", DataType.LongType),
					new Field("subMaterialId", DataType.LongType),
					new Field("subMertialVerId", DataType.LongType),
					new Field("subMerialAuxPropId", DataType.LongType),
					new Field("subCalckeycolId", DataType.LongType),
					new Field("subMatUnitPrecision", DataType.IntegerType),
					new Field("costObjectId", DataType.LongType),
					new Field("elementId", DataType.LongType),
					new Field("subElementId", DataType.LongType),
					new Field("subElementType", DataType.StringType),
					new Field("pdcompqty", DataType.BigDecimalType),
					new Field("diffqty", DataType.BigDecimalType) });

	/**
	 * Keycol variant of the quantity meta; subcurrqty and entryid sit after subCalckeycolId
	 * exactly where getSubMatFactQty inserts them when isCalcKeycol is true.
	 */
	private RowMeta factSubqtyKeycolRowMeta = new RowMeta(
			new Field[] { new Field("calOrgId", DataType.LongType),
					new Field("materialId", DataType.LongType),
					new Field("materialVerId", DataType.LongType),
					new Field("materialAuxPropId", DataType.LongType),
					new Field("calckeycolId", DataType.LongType),
					new Field("subMaterialId", DataType.LongType),
					new Field("subMertialVerId", DataType.LongType),
					new Field("subMerialAuxPropId", DataType.LongType),
					new Field("subCalckeycolId", DataType.LongType),
					new Field("subcurrqty", DataType.BigDecimalType),
					new Field("entryid", DataType.LongType),
					new Field("subMatUnitPrecision", DataType.IntegerType),
					new Field("costObjectId", DataType.LongType),
					new Field("elementId", DataType.LongType),
					new Field("subElementId", DataType.LongType),
					new Field("subElementType", DataType.StringType),
					new Field("pdcompqty", DataType.BigDecimalType),
					new Field("diffqty", DataType.BigDecimalType) });

	/**
	 * Columns of the component amount read when calckeycol is off; producttype and isunallocdiff
	 * are used only by the filter in buildFinishDataSet and are then removed.
	 */
	private RowMeta factSubAmtRowMeta = new RowMeta(
			new Field[] { new Field("calOrgId", DataType.LongType),
					new Field("materialId", DataType.LongType),
					new Field("materialVerId", DataType.LongType),
					new Field("materialAuxPropId", DataType.LongType),
					new Field("calckeycolId", DataType.LongType),
					new Field("subMaterialId", DataType.LongType),
					new Field("subMertialVerId", DataType.LongType),
					new Field("subMerialAuxPropId", DataType.LongType),
					new Field("subCalckeycolId", DataType.LongType),
					new Field("costObjectId", DataType.LongType),
					new Field("elementId", DataType.LongType),
					new Field("subElementId", DataType.LongType),
					new Field("subElementType", DataType.StringType),
					new Field("finishAmount", DataType.BigDecimalType),
					new Field("producttype", DataType.StringType),
					new Field("isunallocdiff", DataType.BooleanType) });

	/**
	 * Keycol variant of the amount meta, with subcurrqty and entryid placed where getSubMatFactAmt
	 * selects them.
	 */
	private RowMeta factSubAmtKeycolRowMeta = new RowMeta(
			new Field[] { new Field("calOrgId", DataType.LongType),
					new Field("materialId", DataType.LongType),
					new Field("materialVerId", DataType.LongType),
					new Field("materialAuxPropId", DataType.LongType),
					new Field("calckeycolId", DataType.LongType),
					new Field("subMaterialId", DataType.LongType),
					new Field("subMertialVerId", DataType.LongType),
					new Field("subMerialAuxPropId", DataType.LongType),
					new Field("subCalckeycolId", DataType.LongType),
					new Field("subcurrqty", DataType.BigDecimalType),
					new Field("entryid", DataType.LongType),
					new Field("costObjectId", DataType.LongType),
					new Field("elementId", DataType.LongType),
					new Field("subElementId", DataType.LongType),
					new Field("subElementType", DataType.StringType),
					new Field("finishAmount", DataType.BigDecimalType),
					new Field("producttype", DataType.StringType),
					new Field("isunallocdiff", DataType.BooleanType) });

	@Override
	public List<Set<String>> getMatLvlList(List<List<String>> nestMatGroupsIds, Set<String> nestMatTreePaths) {
		// Returns the material keys level by level. Keys come from
		// CostRecCalcHelper.getKeyIdStr(material, calckeycol), so every source must build them
		// with the same pair. Keys that are finished or merged in the period but absent from every
		// level are appended to the last level. For example, with prodIds {A,B,C,D}, nest group
		// {C} and levels [{A},{B}], C is removed as closed-loop and the result is [{A},{B,D}].
		CostRecoveryParams args = getCrParams();
		// 获取基础数据集,需要获得材料以及子品
		DataSet lvlDataSet = getLvlDataSource(args).distinct();
		// 计算材料层级
		List<List<String>> nestMatGroups = new ArrayList<List<String>>(10);

		// A fresh set is used when the caller passes none, so MaterialLevelHelper always receives
		// a set it can fill.
		if (nestMatTreePaths == null) {
			nestMatTreePaths = new HashSet<String>(10);
		}
		// nestMatGroups is filled by the helper. The last argument tells it whether the caller
		// asked for closed-loop group ids.
		List<List<LevelMatCode>> materlvl = MaterialLevelHelper.getMatLevelList(lvlDataSet, null, null, null,
				nestMatGroups, nestMatTreePaths, nestMatGroupsIds != null);

		// Both sets hold keys in the getKeyIdStr form, so addAll merges completion and
		// half-product keys without duplicates.
		Set<String> prodIds = buildCurrentFactMatSet(args);// 获得本月完工的品号ID集合
		Set<String> preProdIds = buildPreProductList(args);// 获取本月半成品合并后的品号ID集合
		prodIds.addAll(preProdIds);// 会计期内完工品号
		// 获取闭环品号
		for (List<String> matGroup : nestMatGroups) {
			List<String> nestMatGroupId = new ArrayList<String>(10);
			for (String mat : matGroup) {
				// Each entry of a nest group is split into material id and keycol and rebuilt as a
				// key, so it compares equal to the prodIds entries.
				nestMatGroupId.add(CostRecCalcHelper.getKeyIdStr(getMaterialIdFromNestGroup(mat),
						getMatKeycolFromNestGroup(mat)));
			}

			nestMatGroupsIds.add(nestMatGroupId);

			// Closed-loop materials are taken out so they are not added to the last level below.
			prodIds.removeAll(nestMatGroupId);
		}

		// 构建产品的计算层级列表
		List<Set<String>> lvlMatList = new ArrayList<Set<String>>(10);

		if (materlvl == null) {
			materlvl = new ArrayList<List<LevelMatCode>>(10);
		}

		for (List<LevelMatCode> curCalcMat : materlvl) {
			// Empty levels are skipped, so the returned list has no empty sets from this loop.
			if (curCalcMat.isEmpty()) {
				continue;
			}

			Set<String> curCalcMatIdSet = Sets.newHashSetWithExpectedSize(curCalcMat.size());
			for (LevelMatCode actCalcMaterial : curCalcMat) {
				// The level key uses the sub-material side of the row, because getLvlDataSource
				// maps the component to submaterial and the product to material.
				curCalcMatIdSet.add(CostRecCalcHelper.getKeyIdStr(actCalcMaterial.getSubmaterial(),
						actCalcMaterial.getSubcalckeycol()));
			}

			if (!curCalcMatIdSet.isEmpty()) {
				lvlMatList.add(curCalcMatIdSet);
				// Removing the keys already placed leaves prodIds with only finished materials
				// that have no level.
				prodIds.removeAll(curCalcMatIdSet);
			}
		}
		if (!prodIds.isEmpty()) {
			// If no level exists, the leftover keys become a single level. Otherwise they join the
			// last, deepest level.
			if (lvlMatList.isEmpty()) {
				lvlMatList.add(prodIds);
			} else {
				lvlMatList.get(lvlMatList.size() - 1).addAll(prodIds);
			}
		}
		return lvlMatList;
	}

	private DataSet getLvlDataSource(CostRecoveryParams args) {
		// Reads calculation-result rows of type 1 with product type A or C and sub-element type
		// 001 for all related orgs and cost accounts of the period, to feed the level calculation.
		QFilter filter = new QFilter("org", "in", args.getRelationCalOrgIds());
		filter.and("costaccount", "in", args.getRelationCostAccountIds());
		filter.and("period", "=", args.getPeriodId());
		filter.and("entryentity.datatype", "=", "1");
		filter.and("entryentity.material", ">", 0);
		filter.and("entryentity.producttype", "in", new String[] { "A", "C" });
		filter.and("entryentity.subelement.type", "in", new String[] { "001" });// 材料

		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("costobject.manuorg.id", "=", args.getManuOrgId());
		}

		// The empty strings and 0L constants fill columns MaterialLevelHelper reads but this
		// service does not track. With calckeycol off, both keycol columns are 0, matching the
		// keys built in getMatLvlList.
		String selectFields = "entryentity.material AS submaterial,'' AS submaterialnumber,0L AS subauxpty,0L AS submatversion"
				+ (args.isCalcKeycol() ? ",entryentity.subentryentity.calckeycol" : ",0L") + " AS subcalckeycol"
				+ ",entryentity.obj.material AS material,'' AS materialnumber,0L AS auxpty,0L AS matversion"
				+ (args.isCalcKeycol() ? ",entryentity.obj.calckeycol" : ",0L") + " AS calckeycol"
				+ ",entryentity.pdcompqty pdcompqty,entryentity.pdcompanount pdcompanount,entryentity.diffqty diffqty,entryentity.diff diff";

		DataSet calcResult = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "calcresult", "sca_calcresult", selectFields,
				filter.toArray(), null);

		// Rows whose four quantities and amounts are all zero are dropped. The value fields are
		// then removed, so the distinct() in getMatLvlList collapses rows to unique material
		// pairs.
		return calcResult.filter("pdcompqty!=0 or pdcompanount!=0 or diffqty!=0 or diff!=0").removeFields("pdcompqty",
				"pdcompanount", "diffqty", "diff");
	}

	/*
	 * 获取半成品合并单中的品号
	 */
	private Set<String> buildPreProductList(CostRecoveryParams args) {
		// Collects keys of confirmed (status C) half-product merge bills of the period, optionally
		// limited to the manufacturing org.
		QFilter f = new QFilter("org", "in", args.getRelationCalOrgIds());
		f.and("costaccount", "in", args.getRelationCostAccountIds());
		f.and("period", "=", args.getPeriodId());

		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			f.and("prdorg", "=", args.getManuOrgId());
		}
		f.and("billstatus", "=", "C");
		// 0L stands in for calckeycol when keycol calculation is off, so keys match those from the
		// other sources.
		String selectFields = "material.id as material," + (args.isCalcKeycol() ? "calckeycol.id" : "0L") + " as calckeycol";
		DataSet prdStructure = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "prdstructure",
				"sca_halfprdstructure", selectFields,
				f.toArray(), null);
		Set<String> preProductSet = new HashSet<>(10);
		for (Row row : prdStructure) {
			preProductSet.add(CostRecCalcHelper.getKeyIdStr(row.getLong("material"), row.getLong("calckeycol")));
		}
		return preProductSet;
	}

	/**
	 * Collects keys of cost-object materials on confirmed sca completion bills booked between the
	 * start and end dates, across all related calculation orgs.
	 */
	public Set<String> buildCurrentFactMatSet(CostRecoveryParams args) {
		QFilter filter = new QFilter("org", "in", args.getRelationCalOrgIds());
		filter.and("appnum", "=", "sca");
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		filter.and("billstatus", "=", "C");
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("manuorg", "=", args.getManuOrgId());
		}
		String selectFields = "entryentity.costobject.material material,"
				+ (args.isCalcKeycol() ? "entryentity.costobject.calckeycol" : "0L") + " calckeycol";
		DataSet factned = QueryServiceHelper.queryDataSet(ALGOKEY_PRE + "factedout", "cad_factnedoutputbill",
				selectFields, filter.toArray(), null);
		// A set, so repeated bill entries for one material yield one key.
		Set<String> currentFactMatSet = Sets.newHashSetWithExpectedSize(32);
		for (Row row : factned) {
			currentFactMatSet.add(CostRecCalcHelper.getKeyIdStr(row.getLong("material"), row.getLong("calckeycol")));
		}
		return currentFactMatSet;
	}

	/**
	 * 构建完工量集合
	 */
	@Override
	public DataSet buildFinishDataSet(Long orgId, Long costaccountId, Set<String> materialSet,
			IInfoMsgHandler inMsgHandler) {
		// getCurrentFactDs fills this set as a side effect. It must run before getSubMatFactQty
		// and getSubMatFactAmt, which filter on these cost objects.
		Set<Long> costobjectIds = Sets.newHashSetWithExpectedSize(128);
		DataSet factDs = getCurrentFactDs(orgId, costaccountId, materialSet, costobjectIds);
		DataSetXLogUtil.logDataSet(factDs, this.getCrParams().getDebugColName(), this.getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工产品数量：", "ScaCostRecDataInputService_0", "macc-sca-algox"), inMsgHandler);
		// Both reads are OrmInput sources that the session below pulls in; they become DataSetX
		// only through session.fromInput.
		OrmInput calcResultFactQtyDs = getSubMatFactQty(orgId, costaccountId, costobjectIds);
		OrmInput calcResultFactAmtDs = getSubMatFactAmt(orgId, costaccountId, costobjectIds);
		JobSession session = AlgoX.createSession("CostRec-FinishDs");
		DataSetX calcResultFactQtyDsX = session.fromInput(calcResultFactQtyDs);
		DataSetX calcResultFactAmtDsX = session.fromInput(calcResultFactAmtDs);
		// 汇总明细
		DataSetX factDsX = session.fromInput(new DataSetInput(factDs));
		calcResultFactAmtDsX = DataSetXLogUtil.logDataSetX(calcResultFactAmtDsX, this.getCrParams().getDebugColName(),
				this.getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工明细实际成本：", "ScaCostRecDataInputService_1", "macc-sca-algox"), inMsgHandler);

		// Amount rows are kept unless they are unallocated differences; for product type B they
		// are kept either way. The two helper columns are then dropped.
		calcResultFactAmtDsX = calcResultFactAmtDsX.filter("isunallocdiff=false or producttype='B'")
				.removeFields(new String[] { "producttype", "isunallocdiff" });

		calcResultFactQtyDsX = DataSetXLogUtil.logDataSetX(calcResultFactQtyDsX, this.getCrParams().getDebugColName(),
				this.getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工明细数量：", "ScaCostRecDataInputService_2", "macc-sca-algox"), inMsgHandler);

		// The quantity stream gets a zero finishAmount, and finishQty is computed next. After the
		// union and sum below, each key then carries its quantity from this stream and its amount
		// from the amount stream.
		calcResultFactQtyDsX = calcResultFactQtyDsX.addFields(
				new Field[] { new Field("finishQty", DataType.BigDecimalType),
						new Field("finishAmount", DataType.BigDecimalType) },
				new Object[] { BigDecimal.ZERO, BigDecimal.ZERO });

		calcResultFactQtyDsX = calcResultFactQtyDsX.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				// A null pdcompqty or diffqty counts as zero. For example, pdcompqty 10 and
				// diffqty -2 give finishQty 8.
				BigDecimal pdcompqty = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("pdcompqty")));
				BigDecimal diffqty = BigDecimalUtils
						.getBigDecimalOrZero(row.getBigDecimal(sourceRowMeta.getFieldIndex("diffqty")));
				row.set(sourceRowMeta.getFieldIndex("finishQty"), pdcompqty.add(diffqty));
				return row;
			}
		});

		calcResultFactQtyDsX = calcResultFactQtyDsX.removeFields(new String[] { "pdcompqty", "diffqty" });

		// 按核算维度折算
		if (this.getCrParams().isCalcKeycol()) {
			// In keycol mode, rows sharing one result entry id are handed to
			// ActCalcKeycolRadioFunction. Quantities pass 0 and the unit-precision field name;
			// amounts pass the amount scale and no precision field. Only these two calls depend on
			// the entryid column.
			calcResultFactQtyDsX = calcResultFactQtyDsX.groupBy(new String[] { "entryid" })
					.reduceGroup(new ActCalcKeycolRadioFunction("finishQty", 0, "subMatUnitPrecision"));

			calcResultFactAmtDsX = calcResultFactAmtDsX.groupBy(new String[] { "entryid" }).reduceGroup(
					new ActCalcKeycolRadioFunction("finishAmount", this.getCrParams().getAmtScale(), ""));
		}

		// Quantity and amount rows are merged into one stream before the key-level sum.
		DataSetX calcResultFactDsX = DataSetXHelper.unionIfRowDiff(calcResultFactQtyDsX, calcResultFactAmtDsX);

		calcResultFactDsX = calcResultFactDsX.map(new MapFunction() {
			private static final long serialVersionUID = 1L;

			@Override
			public RowMeta getResultRowMeta() {
				return sourceRowMeta;
			}

			@Override
			public RowX map(RowX row) {
				String subElementType = row.getString(sourceRowMeta.getFieldIndex("subElementType"));
				Long subMaterialId = row.getLong(sourceRowMeta.getFieldIndex("subMaterialId"));
				// 无子件物料或子要素类型为003/004/005时，以产品本身作为子件
				if (CadEmptyUtils.isEmpty(subMaterialId) || "003".equals(subElementType) || "004".equals(subElementType)
						|| "005".equals(subElementType)) {
					row.set(sourceRowMeta.getFieldIndex("subMaterialId"),
							row.getLong(sourceRowMeta.getFieldIndex("materialId")));
					row.set(sourceRowMeta.getFieldIndex("subMertialVerId"),
							row.getLong(sourceRowMeta.getFieldIndex("materialVerId")));
					row.set(sourceRowMeta.getFieldIndex("subMerialAuxPropId"),
							row.getLong(sourceRowMeta.getFieldIndex("materialAuxPropId")));
					row.set(sourceRowMeta.getFieldIndex("subCalckeycolId"),
							row.getLong(sourceRowMeta.getFieldIndex("calckeycolId")));
				}
				return row;
			}
		});

		// Rows with equal product, component, cost object and element keys collapse into one.
		// Quantities and amounts add up, and the largest unit precision is kept.
		calcResultFactDsX = calcResultFactDsX
				.groupBy(new String[] { "calOrgId", "materialId", "materialVerId", "materialAuxPropId", "calckeycolId",
						"subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "costObjectId",
						"elementId", "subElementId", "subElementType" })
				.max("subMatUnitPrecision").sum("finishQty").sum("finishAmount");

		calcResultFactDsX = DataSetXLogUtil.logDataSetX(calcResultFactDsX, this.getCrParams().getDebugColName(),
				this.getCrParams().getDebugColValue(),
				ResManager.loadKDString("完工明细数量和金额合并：", "ScaCostRecDataInputService_3", "macc-sca-algox"), inMsgHandler);

		// 根据核算维度，原始数据折算和过滤
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			// Completion quantity is summed per inventory org and cost object, so the join below
			// attaches each cost object's quantity per inventory org.
			factDsX = factDsX.groupBy(new String[] { "invOrgId", "costObjectId", "materialId", "materialVerId",
					"materialAuxPropId", "calckeycolId" }).sum("productQty");
			calcResultFactDsX = calcResultFactDsX.join(factDsX).on("costObjectId", "costObjectId").select(
					calcResultFactDsX.getRowMeta().getFieldNames(), new String[] { "productQty", "invOrgId" });

			// Each cost object, component and element group is passed to ScaCalcFinishConvFunction
			// with the amount scale.
			calcResultFactDsX = calcResultFactDsX.groupBy(new String[] { "costObjectId", "subMaterialId",
					"subMertialVerId", "subMerialAuxPropId", "subCalckeycolId", "elementId", "subElementId" })
					.reduceGroup(new ScaCalcFinishConvFunction(this.getCrParams().getAmtScale()));// 按库存组织折算

			calcResultFactDsX = DataSetXLogUtil.logDataSetX(calcResultFactDsX, this.getCrParams().getDebugColName(),
					this.getCrParams().getDebugColValue(),
					ResManager.loadKDString("按库存组织折算：", "ScaCostRecDataInputService_4", "macc-sca-algox"), inMsgHandler);

			// After the join, productQty repeats on every component row of a cost object, so max
			// takes it once per cost object. The outer sum then adds cost objects: objects with 50
			// and 30 for one inventory org and product give 80.
			DataSetX productDs = calcResultFactDsX
					.groupBy(new String[] { "invOrgId", "costObjectId", "materialId", "materialVerId",
							"materialAuxPropId", "calckeycolId" })
					.max("productQty")
					.groupBy(
							new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
									"calckeycolId" })
					.sum("productQty");

			// Component quantities and amounts are summed per inventory org and product, no longer
			// per cost object.
			DataSetX subMaterialDs = calcResultFactDsX
					.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
							"calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId",
							"elementId", "subElementId", "subElementType" })
					.sum("finishQty").sum("finishAmount");

			// Component totals get the product quantity of the same inventory org and product;
			// costObjectId and calOrgId are not selected on this path.
			calcResultFactDsX = subMaterialDs.join(productDs).on("invOrgId", "invOrgId")
					.on("materialId", "materialId").on("materialVerId", "materialVerId")
					.on("materialAuxPropId", "materialAuxPropId").on("calckeycolId", "calckeycolId")
					.select(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
							"calckeycolId", "subMaterialId", "subMertialVerId", "subMerialAuxPropId", "subCalckeycolId",
							"elementId", "subElementId", "subElementType", "finishQty", "finishAmount" },
							new String[] { "productQty" });

		} else {
			// Completion quantity is summed per inventory org and product dimensions. invOrgId
			// here is the constant column added in getCurrentFactDs.
			factDsX = factDsX
					.groupBy(new String[] { "invOrgId", "materialId", "materialVerId", "materialAuxPropId",
							"calckeycolId" })
					.sum("productQty");
			// The join keys are the product dimensions only, without cost object or inventory org.
			calcResultFactDsX = calcResultFactDsX.join(factDsX).on("materialId", "materialId")
					.on("materialVerId", "materialVerId").on("materialAuxPropId", "materialAuxPropId")
					.on("calckeycolId", "calckeycolId")
					.select(calcResultFactDsX.getRowMeta().getFieldNames(), new String[] { "productQty", "invOrgId" });
		}

		// Rows where quantity, amount and product quantity are all zero are dropped.
		calcResultFactDsX = calcResultFactDsX.filter("finishQty<>0 or finishAmount<>0 or productQty<>0");

		// Every output row is tagged with isUnAbsorbd "A".
		calcResultFactDsX = calcResultFactDsX.addFields(new Field[] { new Field("isUnAbsorbd", DataType.StringType) },
				new Object[] { "A" });

		// The output must be registered before commit. Its id is used afterwards to read the
		// result.
		DataSetOutput resultSet = new DataSetOutput(calcResultFactDsX.getRowMeta());
		calcResultFactDsX.output(resultSet);
		try {
			long start = System.currentTimeMillis();
			// The whole job runs here, with a 20-minute wait. A failure is logged and rethrown, so
			// callers never get a partial dataset.
			session.commit(20, TimeUnit.MINUTES);
			logger.info("生成计算结果单耗时：{}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			logger.error("生成计算结果单出错：", e);
			throw e;
		}

		return session.readDataSet(resultSet.getId());
	}

	/**
	 * Reads confirmed sca completion bills of one org within the period dates, limited to
	 * materialSet and optionally to the manufacturing org. Completion entry rows are returned, and
	 * their cost object ids are added to costobjectIds.
	 */
	private DataSet getCurrentFactDs(Long orgId, Long costaccountId, Set<String> materialSet, Set<Long> costobjectIds) {
		CostRecoveryParams args = this.getCrParams();
		QFilter filter = new QFilter("org", "=", orgId);
		filter.and("appnum", "=", "sca");
		filter.and("bookdate", ">=", args.getStartDate());
		filter.and("bookdate", "<=", args.getEndDate());
		filter.and("billstatus", "=", "C");
		// 过滤满足条件的完工集合，否则查询出来的结果多，影响后续处理
		if (this.getCrParams().isCalcKeycol()) {
			// In keycol mode the material filter pairs each material with its calckeycol;
			// otherwise only material ids are matched.
			filter.and(CostRecCalcHelper.getMatKeyQFilter(materialSet, "entryentity.costobject.material.id",
					"entryentity.costobject.calckeycol.id"));
		} else {
			filter.and(CostRecCalcHelper.getMatQFilter(materialSet, "entryentity.costobject.material.id"));
		}
		if (!CadEmptyUtils.isEmpty(args.getManuOrgId())) {
			filter.and("manuorg", "=", args.getManuOrgId());
		}
		// Aux property comes from the calckeycol in keycol mode and from the cost object
		// otherwise, and calckeycolId is 0 without keycol.
		String selectFields = "org.id as calOrgId,entryentity.costobject.id as costObjectId,"
				+ "entryentity.qty as productQty,sourcebill as sourceBillId,sourcebillentry as sourceBillEntryId,"// 用于取库存组织
				+ "entryentity.costobject.material.id as materialId,entryentity.costobject.bomversion.id as materialVerId"
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity.costobject.calckeycol.auxproperty"
						: ",entryentity.costobject.auxpty.id")
				+ " as materialAuxPropId" + (this.getCrParams().isCalcKeycol() ? ",entryentity.costobject.calckeycol.id"
						: ",0L") + " as calckeycolId";
		DataSet factned = QueryServiceHelper.queryDataSet("factedoutputbill", "cad_factnedoutputbill", selectFields,
				filter.toArray(), null);

		Set<Long> factEntryIdSet = Sets.newHashSetWithExpectedSize(32);
		// The copy is iterated to collect ids, so factned itself stays unread for the join or
		// addField that returns it.
		DataSet factnedCopy = factned.copy();
		for (Row row : factnedCopy) {
			// Source bill entry ids are the keys for finding each entry's inventory org in the
			// cost records.
			factEntryIdSet.add(row.getLong("sourceBillEntryId"));
			costobjectIds.add(row.getLong("costObjectId"));
		}

		// 保留库存组织ID，后续处理
		if (SysParamEnum.RESTOREDIMENSION_ORGANDMANUORG.getValue().equals(this.getCrParams().getCalDimension())) {
			// Inbound (IN) cost records of this org, cost account and period whose business entry
			// is one of the completion entries supply the storage org.
			QFilter qFilter = new QFilter("calorg", "=", orgId);
			qFilter.and("costaccount", "=", costaccountId);
			qFilter.and("period", "=", args.getPeriodId());
			filter.and("bookdate", ">=", args.getStartDate());
			filter.and("bookdate", "<=", args.getEndDate());

			qFilter.and("entry.bizbillentryid", "in", factEntryIdSet);
			qFilter.and("calbilltype", "=", "IN");// 入库
			DataSet costrecordDs = QueryServiceHelper.queryDataSet("getCalCostRecord", "cal_costrecord_subentity",
					"entry.bizbillentryid AS bizbillentryid,storageorgunit invOrgId", qFilter.toArray(), null);
			// A left join keeps completion rows that have no matching cost record, adding invOrgId
			// from the record where one exists.
			return factned.leftJoin(costrecordDs).on("sourceBillEntryId", "bizbillentryid")
					.select(factned.getRowMeta().getFieldNames(), new String[] { "invOrgId" }).finish();
		}
		// Outside this dimension every row gets invOrgId 0, so later groupings by invOrgId see a
		// single value.
		return factned.addField("0L", "invOrgId");
	}

	/**
	 * Builds a deferred read of sca_calcresult type-1 entries for the given cost objects in this
	 * period and cost account, returning per component completion and difference quantities.
	 */
	private OrmInput getSubMatFactQty(Long orgId, Long costaccountId, Set<Long> costobjectIds) {
		CostRecoveryParams args = this.getCrParams();
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("period.id", "=", args.getPeriodId());
		filter.and("costaccount.id", "=", costaccountId);
		filter.and("entryentity.obj.id", "in", costobjectIds);
		filter.and("entryentity.datatype", "=", "1");// 材料
		String selectField = "org.id as calOrgId,entryentity.obj.material.id as materialId,entryentity.obj.bomversion.id as materialVerId"
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity.obj.calckeycol.auxproperty"
						: ",entryentity.obj.auxpty.id")
				+ " as materialAuxPropId" + (this.getCrParams().isCalcKeycol() ? ",entryentity.obj.calckeycol.id" : ",0L")
				+ " as calckeycolId"// 标识辅助属性
				+ ", entryentity.material.id  as subMaterialId, entryentity.matversion.id as subMertialVerId"
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity.subentryentity.calckeycol.auxproperty"
						: ", entryentity.auxpty.id")
				+ " as subMerialAuxPropId"
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity.subentryentity.calckeycol.id" : ",0L")
				+ " as subCalckeycolId" + (this.getCrParams().isCalcKeycol() ? ",entryentity.subentryentity.subcurrqty as subcurrqty" : "")
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity.id as entryid" : "")
				+ ",entryentity.material.baseunit.precision as subMatUnitPrecision,entryentity.obj.id as costObjectId,"
				+ "entryentity.element.id as elementId,entryentity.subelement.id as subElementId,"
				+ "entryentity.subelement.type as subElementType,entryentity.pdcompqty as pdcompqty,entryentity.diffqty as diffqty";
		// The row meta must follow the select order, so it is chosen by the same isCalcKeycol flag
		// that adds subcurrqty and entryid.
		RowMeta rowmeta = this.getCrParams().isCalcKeycol() ? factSubqtyKeycolRowMeta : factSubqtyRowMeta;

		return new OrmInput(ALGOKEY_PRE + "calcresult", "sca_calcresult", selectField, filter.toArray(), rowmeta);
	}

	/**
	 * Builds a deferred read of sca_diffcalcresult entries of type 1 for the given cost objects,
	 * returning per component the finished amount with product type and the unallocated-difference
	 * flag.
	 */
	private OrmInput getSubMatFactAmt(Long orgId, Long costaccountId, Set<Long> costobjectIds) {
		CostRecoveryParams args = this.getCrParams();
		QFilter filter = new QFilter("org.id", "=", orgId);
		filter.and("period.id", "=", args.getPeriodId());
		filter.and("costaccount.id", "=", costaccountId);
		filter.and("entryentity1.relacostobject1.id", "in", costobjectIds);
		filter.and("entryentity1.type1", "=", "1");
		String selectField = "org.id as calOrgId,entryentity1.relacostobject1.material.id as materialId,entryentity1.relacostobject1.bomversion.id as materialVerId"
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity1.relacostobject1.calckeycol.auxproperty"
						: ",entryentity1.relacostobject1.auxpty.id")
				+ " as materialAuxPropId" + (this.getCrParams().isCalcKeycol() ? ",entryentity1.relacostobject1.calckeycol" : ",0L")
				+ " as calckeycolId" // 标识辅助属性
				+ ", entryentity1.material1.id  as subMaterialId, entryentity1.matversion1.id as subMertialVerId"
				+ (this.getCrParams().isCalcKeycol() ? ", entryentity1.subentryentity1.calckeycol1.auxproperty"
						: ", entryentity1.auxpty1.id")
				+ " as subMerialAuxPropId"
				+ (this.getCrParams().isCalcKeycol() ? ", entryentity1.subentryentity1.calckeycol1.id" : ",0L")
				+ " as subCalckeycolId" + (this.getCrParams().isCalcKeycol() ? ",entryentity1.subentryentity1.subcurrqty1 as subcurrqty" : "")
				+ (this.getCrParams().isCalcKeycol() ? ",entryentity1.id as entryid" : "")
				+ ",entryentity1.relacostobject1.id as costObjectId,entryentity1.element1.id as elementId,"
				+ "entryentity1.subelement1.id as subElementId,entryentity1.subelement1.type as subElementType," + "entryentity1.compactcostupamt1 as finishAmount,"
				+ "entryentity1.relacostobject1.producttype producttype,isunallocdiff";
		// Chosen by the same flag as the optional subcurrqty and entryid columns, keeping meta and
		// select aligned.
		RowMeta rowMeta = this.getCrParams().isCalcKeycol() ? factSubAmtKeycolRowMeta : factSubAmtRowMeta;
		return new OrmInput(ALGOKEY_PRE + "calcresult", "sca_diffcalcresult", selectField, filter.toArray(), rowMeta);
	}

}
