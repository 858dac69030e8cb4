/*
 * Static helpers shared by the difference-allocation actions. One group turns MaterialCodeDto
 * level lists and nested groups into dimension sets, dimension strings, parameter maps and small
 * in-memory datasets, always in the fixed OTHER_DIMS order. Zero-auxpty materials can be expanded
 * through a material-to-auxpty map. Another group joins datasets against those dimension datasets
 * to filter them. Others create missing calc-result bills, write check-detail rows keyed by the
 * task step entry id, and map difference fields to cost-difference detail fields.
 */
package kd.macc.sca.algox.restore.common;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JoinDataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.dto.MaterialCodeDto;
import kd.macc.sca.algox.constants.TaskRecordProp;
import kd.macc.sca.common.costcalc.CalcResultObjectInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * 差异分摊计算公用方法：差异字段、物料维度、计算结果单及检查详情
 */
public class DiffCalcHelper {

    /**
     * 差异项字段，顺序与计算结果单分录表的列顺序一致
     */
    public static final String[] DIFF_FIELD_ARR = {"diffqty", "madediff", "madeupamt", "unjoindiffamt",
        "stdcostupamt", "orddiff", "invoicediff", "feediff", "otherdiff", "falldiff", "reservediffx", "reservediffw",
        "reservediffy"};

    /**
     * 标准数量、标准金额、实际成本（标准金额加差异）字段
     */
    public static final String[] STD_FIELD_ARR = {"qty", "amt", "actcostupamt"};

    /**
     * 物料之外的差异计算维度，按此顺序拼接维度串
     */
    private static final String[] OTHER_DIMS = {"auxpty", "configuredcode", "tracknumber", "project", "lot"};

    /**
     * 差异项在标准成本差异单明细中的字段
     */
    private static final Map<String, String> DIFF_TYPE_FIELD_MAP = new LinkedHashMap<>(16);

    /**
     * Separator for dimension strings; getDiffMaterialDtoFromString splits on the same value, so
     * the two must stay equal.
     */
    private static final String DIM_SPLIT = "@";

    private static final String CHECK_DETAIL_ENTITY = "sca_checkreportdetail";

    /**
     * Detail lines are cut to the length the check details keep.
     */
    private static final int CHECK_DETAIL_MAX_LENGTH = 250;

    static {
        // Each of the 13 entries of DIFF_FIELD_ARR has exactly one mapping here; insertion order
        // is kept by LinkedHashMap.
        DIFF_TYPE_FIELD_MAP.put("orddiff", "ddiff_g");
        DIFF_TYPE_FIELD_MAP.put("invoicediff", "ddiff_h");
        DIFF_TYPE_FIELD_MAP.put("feediff", "ddiff_k");
        DIFF_TYPE_FIELD_MAP.put("diffqty", "ddiff_p");
        DIFF_TYPE_FIELD_MAP.put("madediff", "ddiff_q");
        DIFF_TYPE_FIELD_MAP.put("unjoindiffamt", "ddiff_r");
        DIFF_TYPE_FIELD_MAP.put("stdcostupamt", "ddiff_m");
        DIFF_TYPE_FIELD_MAP.put("madeupamt", "ddiff_s");
        DIFF_TYPE_FIELD_MAP.put("otherdiff", "ddiff_t");
        DIFF_TYPE_FIELD_MAP.put("falldiff", "ddiff_c");
        DIFF_TYPE_FIELD_MAP.put("reservediffx", "ddiff_x");
        DIFF_TYPE_FIELD_MAP.put("reservediffw", "ddiff_w");
        DIFF_TYPE_FIELD_MAP.put("reservediffy", "ddiff_y");
    }

    private DiffCalcHelper() {
    }

    /**
     * 字段加前缀，顺序不变
     */
    public static String[] fieldsAddPre(String[] fields, String pre) {
        // Builds a new array; the input is not changed. Example: {"qty","amt"} with "comp" gives
        // {"compqty","compamt"}.
        String[] result = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            result[i] = pre + fields[i];
        }
        return result;
    }

    public static List<String> fieldsAddPreToList(String[] fields, String pre) {
        // Wrapped in a new ArrayList so the caller can add or remove elements.
        return new ArrayList<>(Arrays.asList(fieldsAddPre(fields, pre)));
    }

    /**
     * 合并字段数组：保持先后顺序，重复的字段只保留第一次出现的
     */
    public static String[] stringArrUnion(String[]... arrs) {
        // Example: {"a","b"} and {"b","c"} give {"a","b","c"}.
        Set<String> fields = new LinkedHashSet<>(32);
        for (String[] arr : arrs) {
            fields.addAll(Arrays.asList(arr));
        }
        return fields.toArray(new String[0]);
    }

    /**
     * 带前缀的差异字段对应的标准成本差异单明细字段，如comporddiff -> ddiff_g；无对应字段时返回null
     */
    public static String getDiffTypeField(String field, String pre) {
        // A null field or one without the prefix yields null. Example: pre "comp", "comporddiff"
        // gives "ddiff_g", while "compqty" gives null because qty has no mapping.
        if (field == null || !field.startsWith(pre)) {
            return null;
        }
        return DIFF_TYPE_FIELD_MAP.get(field.substring(pre.length()));
    }

    /**
     * 按字段名取行的值；字段不存在或值为空且zeroIfNull时，返回0（小数字段为BigDecimal零）
     */
    public static Object getAlgoXRowVal(RowX row, RowMeta rowMeta, String field, boolean zeroIfNull) {
        // The false argument makes a missing field return -1 instead of failing, which the index <
        // 0 checks handle.
        int index = rowMeta.getFieldIndex(field, false);
        Object val = index < 0 ? null : row.get(index);
        // Non-null values, or any value when zeroIfNull is false, come back unchanged.
        if (val != null || !zeroIfNull) {
            return val;
        }
        if (index >= 0 && rowMeta.getDataType(index) == DataType.LongType) {
            return 0L;
        }
        if (index >= 0 && rowMeta.getDataType(index) == DataType.IntegerType) {
            return 0;
        }
        // Both a missing field and a null in a non-Long/Integer column end here, e.g. a missing
        // "amt" with zeroIfNull gives BigDecimal.ZERO.
        return BigDecimal.ZERO;
    }

    /**
     * 为尚无差异计算结果单的成本对象生成单据表头，并记入成本对象与结果单的对应关系
     *
     * @param costObjectInfoMap 主产品成本对象 -> 成本对象 -> 计算结果信息，可为空；有时取其中的成本中心
     * @return 新生成的单据数
     */
    public static int generateCostobjectDiffCalcResult(DiffCalcDataArgs args, Map<Long, Long> costobjectDiffCalcResultIdMap,
        Set<Long> costobjectIds, Map<Long, Map<Long, CalcResultObjectInfo>> costObjectInfoMap) {
        Set<Long> newCostobjectIds = new LinkedHashSet<>(16);
        for (Long costobjectId : costobjectIds) {
            // Null ids, 0 ids and ids already in the map are skipped, so repeated calls never
            // create a second bill for one cost object. The LinkedHashSet also drops duplicate
            // input ids.
            if (costobjectId != null && costobjectId != 0L && !costobjectDiffCalcResultIdMap.containsKey(costobjectId)) {
                newCostobjectIds.add(costobjectId);
            }
        }
        // With no new ids, no query or save is made.
        if (newCostobjectIds.isEmpty()) {
            return 0;
        }
        Map<Long, Long> costcenterMap = Maps.newHashMapWithExpectedSize(newCostobjectIds.size());
        if (costObjectInfoMap != null) {
            for (Map<Long, CalcResultObjectInfo> infos : costObjectInfoMap.values()) {
                for (Map.Entry<Long, CalcResultObjectInfo> info : infos.entrySet()) {
                    // When one cost object appears under several main products, the last non-null
                    // cost center read wins.
                    if (info.getValue().getCostCenterId() != null) {
                        costcenterMap.put(info.getKey(), info.getValue().getCostCenterId());
                    }
                }
            }
        }
        Map<Long, DynamicObject> costobjects = Maps.newHashMapWithExpectedSize(newCostobjectIds.size());
        DynamicObjectCollection rows = QueryServiceHelper.query("cad_costobject", "id,costcenter,material",
            new QFilter("id", "in", newCostobjectIds).toArray());
        for (DynamicObject row : rows) {
            costobjects.put(row.getLong("id"), row);
        }
        Date now = TimeServiceHelper.now();
        List<DynamicObject> results = new ArrayList<>(newCostobjectIds.size());
        for (Long costobjectId : newCostobjectIds) {
            DynamicObject costobject = costobjects.get(costobjectId);
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject("sca_diffcalcresult");
            // The id is generated here so it can go into the caller's map before the batch save.
            long id = ID.genLongId();
            result.set("id", id);
            result.set("billstatus", "C");
            result.set("org", args.getOrgId());
            result.set("costaccount", args.getCostaccountId());
            result.set("period", args.getPeriodId());
            result.set("currency", args.getCurrencyId());
            result.set("calcreport", args.getCalcReportId());
            result.set("costobject", costobjectId);
            Long costcenterId = costcenterMap.get(costobjectId);
            // The cost center from costObjectInfoMap takes priority over the cost object's own
            // cost center.
            if (costcenterId == null && costobject != null) {
                costcenterId = costobject.getLong("costcenter");
            }
            result.set("costcenter", costcenterId);
            result.set("entryproduct", costobject == null ? null : costobject.getLong("material"));
            result.set("isunallocdiff", Boolean.FALSE);
            result.set("createtime", now);
            results.add(result);
            // The map is filled even though saving happens only after the loop; if the save fails,
            // the map already holds ids of unsaved bills.
            costobjectDiffCalcResultIdMap.put(costobjectId, id);
        }
        // All new bills are saved in one call.
        SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        return results.size();
    }

    /**
     * 记录一条计算错误明细到步骤分录对应的检查详情（主键同步骤分录主键）
     */
    public static synchronized void insertCalcErrorInfo(long taskEntryId, Long costcenterId, String msg) {
        // The detail bill shares its primary key with the task step entry, so each step has at
        // most one detail and repeated calls append to it.
        DynamicObject checkDetail = BusinessDataServiceHelper.loadSingle(taskEntryId, CHECK_DETAIL_ENTITY);
        if (checkDetail == null) {
            checkDetail = BusinessDataServiceHelper.newDynamicObject(CHECK_DETAIL_ENTITY);
            checkDetail.set("id", taskEntryId);
        }
        DynamicObjectCollection entries = checkDetail.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entries.addNew();
        entry.set("entrycostcenter", costcenterId);
        // StringUtils.substring keeps at most 250 characters and returns null for a null message.
        entry.set("checkdetail", StringUtils.substring(msg, 0, CHECK_DETAIL_MAX_LENGTH));
        // seq is the 1-based position of the entry just added.
        entry.set("seq", entries.size());
        SaveServiceHelper.save(new DynamicObject[] {checkDetail});
    }

    /**
     * 步骤有检查详情时补全详情表头（组织、账簿、期间、币别、检查项、计算日期），并让步骤可跳转到该详情
     *
     * @return 是否有检查详情
     */
    public static boolean isHasCheckDetail(DiffCalcDataArgs args, long taskEntryId, String item) {
        DynamicObject checkDetail = BusinessDataServiceHelper.loadSingle(taskEntryId, CHECK_DETAIL_ENTITY);
        // A missing bill or one with no entries counts as no detail, and nothing is saved.
        if (checkDetail == null || checkDetail.getDynamicObjectCollection("entryentity").isEmpty()) {
            return false;
        }
        // The header is filled only once, when org is still empty, so calcdate keeps the time of
        // the first check.
        if (checkDetail.get("org") == null) {
            checkDetail.set("org", args.getOrgId());
            checkDetail.set("costaccount", args.getCostaccountId());
            checkDetail.set("period", args.getPeriodId());
            checkDetail.set("currency", args.getCurrencyId());
            checkDetail.set("item", item);
            checkDetail.set("calcdate", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[] {checkDetail});
        }
        DynamicObject record = BusinessDataServiceHelper.loadSingle(args.getTaskRecordId(), "sca_taskrecord");
        if (record != null) {
            for (DynamicObject entry : record.getDynamicObjectCollection(TaskRecordProp.ENTITYENTRY)) {
                // Only the step entry whose id equals taskEntryId is linked to the detail entity;
                // the loop stops at the first match.
                if (entry.getLong(TaskRecordProp.ID) == taskEntryId) {
                    entry.set(TaskRecordProp.SUBNEXTENTITY, CHECK_DETAIL_ENTITY);
                    SaveServiceHelper.save(new DynamicObject[] {record});
                    break;
                }
            }
        }
        // Returns true even when the task record is missing and no link was set.
        return true;
    }

    /**
     * 调试列为成本对象且调试值为该成本对象时返回true
     */
    public static boolean isCostobjectDebug(DiffCalcDataArgs args, Long costobjectId) {
        // Compares the id's decimal string, e.g. costobjectId 123 matches a debug value "123" but
        // not "0123".
        return "costobject".equals(args.getDebugColName()) && costobjectId != null
            && String.valueOf(costobjectId).equals(args.getDebugColValue());
    }

    /**
     * 由物料键还原物料维度：物料@版本@辅助属性@配置号@跟踪号@项目@批号@核算维度，批号及核算维度可省略
     */
    public static MaterialCodeDto getDiffMaterialDtoFromString(String key) {
        // String.split drops trailing empty parts, so a key ending in an empty lot, such as
        // "10@0@5@0@0@0@", yields six parts and sets no lot. Fewer than six parts, or a
        // non-numeric part, throws.
        String[] keyArr = key.split(DIM_SPLIT);
        MaterialCodeDto dto = new MaterialCodeDto();
        dto.setMaterial(Long.parseLong(keyArr[0]));
        dto.setMatversion(Long.parseLong(keyArr[1]));
        dto.setAuxpty(Long.parseLong(keyArr[2]));
        dto.setConfiguredcode(Long.parseLong(keyArr[3]));
        dto.setTracknumber(Long.parseLong(keyArr[4]));
        dto.setProject(Long.parseLong(keyArr[5]));
        if (keyArr.length >= 7) {
            dto.setLot(keyArr[6]);
        }
        if (keyArr.length >= 8) {
            dto.setCalckeycol(Long.parseLong(keyArr[7]));
        }
        return dto;
    }

    /**
     * 物料ID集合
     */
    public static Set<Long> getDimMatIdMapFromLvl(Collection<MaterialCodeDto> mats) {
        // Keeps first-seen order and drops duplicate material ids.
        Set<Long> materialIds = new LinkedHashSet<>(mats.size());
        for (MaterialCodeDto mat : mats) {
            materialIds.add(mat.getMaterial());
        }
        return materialIds;
    }

    /**
     * 各计算维度的取值集合，总是包含物料
     */
    public static Map<String, Set<Object>> getDimMatMapFromLvl(Collection<MaterialCodeDto> mats, Set<String> dims) {
        Map<String, Set<Object>> dimValues = new LinkedHashMap<>(8);
        // Material is always present; other dimensions are added in OTHER_DIMS order only when
        // configured.
        dimValues.put("material", new LinkedHashSet<>(16));
        for (String dim : OTHER_DIMS) {
            if (dims.contains(dim)) {
                dimValues.put(dim, new LinkedHashSet<>(16));
            }
        }
        for (MaterialCodeDto mat : mats) {
            for (Map.Entry<String, Set<Object>> entry : dimValues.entrySet()) {
                // A null lot is stored as "", so null and empty lots count as the same value.
                entry.getValue().add(getDtoDimValue(mat, entry.getKey()));
            }
        }
        return dimValues;
    }

    /**
     * 物料维度数据集（material、auxpty、configuredcode、tracknumber、project、lot），去重
     */
    public static DataSet getDimMatDsFromLvl(Collection<MaterialCodeDto> mats) {
        Set<List<Object>> rows = new LinkedHashSet<>(mats.size());
        for (MaterialCodeDto mat : mats) {
            // All six columns are filled whatever the configured dimensions; rows equal in every
            // column collapse into one.
            rows.add(getDimRow(mat, mat.getAuxpty()));
        }
        return createDimDs(rows);
    }

    /**
     * 同getDimMatDsFromLvl；辅助属性为空的物料按物料的辅助属性集合展开为每个辅助属性一行
     */
    public static DataSet getDimMatAndDealAuxptyDsFromLvl(Collection<MaterialCodeDto> mats,
        Map<Long, Set<Long>> matAuxptysMap) {
        Set<List<Object>> rows = new LinkedHashSet<>(mats.size());
        for (MaterialCodeDto mat : mats) {
            // Example: material 10 with auxpty 0 and map {10: {5, 6}} gives two rows, with auxpty
            // 5 and 6.
            for (Long auxpty : getAuxptys(mat, matAuxptysMap)) {
                rows.add(getDimRow(mat, auxpty));
            }
        }
        return createDimDs(rows);
    }

    /**
     * 按维度关联过滤数据集：只保留维度值在维度数据集中的行，字段不变
     */
    public static DataSet joinDimMatDsToFilterDs(DataSet ds, DataSet dimDs, Set<String> dims) {
        String[] dimArr = dims.toArray(new String[0]);
        // Distinct keys keep each row of ds from matching more than once, so the join only filters
        // and never duplicates rows. Every dim must be a column of both datasets.
        DataSet dimKeys = dimDs.select(dimArr).distinct();
        JoinDataSet join = ds.join(dimKeys);
        for (String dim : dimArr) {
            join = join.on(dim, dim);
        }
        // Only the left dataset's fields are selected, so the result has ds's columns.
        return join.select(ds.getRowMeta().getFieldNames(), new String[0]).finish();
    }

    /**
     * 按维度关联过滤数据集（AlgoX）：只保留维度值在维度数据集中的行，字段不变
     */
    public static DataSetX joinDimMatDsXToFilterDs(DataSetX ds, DataSetX dimDs, Set<String> dims) {
        String[] dimArr = dims.toArray(new String[0]);
        // groupBy on the dimension columns gives distinct keys, the AlgoX counterpart of select
        // plus distinct.
        DataSetX dimKeys = dimDs.groupBy(dimArr);
        JoinDataSetX join = ds.join(dimKeys);
        for (String dim : dimArr) {
            join = join.on(dim, dim);
        }
        return join.select(ds.getRowMeta().getFieldNames(), new String[0]);
    }

    /**
     * 本层要计算的物料键：本层物料，加上与本层物料有交集的整个嵌套组；这些嵌套组追加到curNestMatGroups
     */
    public static Set<String> getCurrMaterialIds(List<MaterialCodeDto> lvlMats, List<List<String>> nestMatGroups,
        List<List<String>> curNestMatGroups) {
        Set<String> materialKeys = new LinkedHashSet<>(lvlMats.size());
        for (MaterialCodeDto mat : lvlMats) {
            materialKeys.add(mat.getMaterialKey());
        }
        // With no nested groups only the level's own keys are returned and curNestMatGroups is
        // left unchanged.
        if (nestMatGroups == null) {
            return materialKeys;
        }
        List<List<String>> touched = new ArrayList<>(4);
        for (List<String> group : nestMatGroups) {
            for (String key : group) {
                if (materialKeys.contains(key)) {
                    touched.add(group);
                    // break adds each group at most once even when several of its keys are in the
                    // level.
                    break;
                }
            }
        }
        // Groups are matched against the level's own keys before any are added, so a group that
        // only overlaps another touched group is not pulled in. Example: level {A} and groups
        // [[A,B],[B,C]] give {A,B}.
        for (List<String> group : touched) {
            materialKeys.addAll(group);
            curNestMatGroups.add(group);
        }
        return materialKeys;
    }

    /**
     * Keys absent from materialCodeMap are skipped silently; order follows materialKeys.
     */
    public static List<MaterialCodeDto> getLvlMaterialList(Set<String> materialKeys,
        Map<String, MaterialCodeDto> materialCodeMap) {
        List<MaterialCodeDto> mats = new ArrayList<>(materialKeys.size());
        for (String key : materialKeys) {
            MaterialCodeDto mat = materialCodeMap.get(key);
            if (mat != null) {
                mats.add(mat);
            }
        }
        return mats;
    }

    /**
     * 嵌套组内的全部物料，重复的物料只取一次
     */
    public static List<MaterialCodeDto> getLvlNestGroupMaterialList(List<List<String>> nestMatGroups,
        Map<String, MaterialCodeDto> materialCodeMap) {
        // Keys appearing in several groups are taken once, in first-seen order.
        Set<String> keys = new LinkedHashSet<>(16);
        for (List<String> group : nestMatGroups) {
            keys.addAll(group);
        }
        return getLvlMaterialList(keys, materialCodeMap);
    }

    /**
     * 嵌套组内每个物料的维度串，格式同getDimStrFromRow
     */
    public static List<List<String>> getLvlNestGroupDimList(List<List<String>> nestMatGroups,
        Map<String, MaterialCodeDto> materialCodeMap, Set<String> dims) {
        List<List<String>> result = new ArrayList<>(nestMatGroups.size());
        for (List<String> group : nestMatGroups) {
            List<String> dimGroup = new ArrayList<>(group.size());
            for (String key : group) {
                MaterialCodeDto mat = materialCodeMap.get(key);
                // Keys not in materialCodeMap are parsed back from the key string itself.
                if (mat == null) {
                    mat = getDiffMaterialDtoFromString(key);
                }
                // Example: dims {auxpty, lot} with material 10, auxpty 5 and a null lot gives
                // "10@5@".
                StringBuilder sb = new StringBuilder().append(mat.getMaterial());
                for (String dim : OTHER_DIMS) {
                    if (dims.contains(dim)) {
                        sb.append(DIM_SPLIT).append(getDtoDimValue(mat, dim));
                    }
                }
                dimGroup.add(sb.toString());
            }
            result.add(dimGroup);
        }
        return result;
    }

    /**
     * 嵌套组内每个物料的维度参数，格式同getDimMapParamFromLvl
     */
    public static List<List<Map<String, Object>>> getLvlNestGroupMapDimList(List<List<String>> nestMatGroups,
        Map<String, MaterialCodeDto> materialCodeMap, Set<String> dims, Map<Long, Set<Long>> matAuxptysMap) {
        List<List<Map<String, Object>>> result = new ArrayList<>(nestMatGroups.size());
        for (List<String> group : nestMatGroups) {
            List<MaterialCodeDto> mats = new ArrayList<>(group.size());
            for (String key : group) {
                MaterialCodeDto mat = materialCodeMap.get(key);
                mats.add(mat == null ? getDiffMaterialDtoFromString(key) : mat);
            }
            // Each group yields its own expanded and deduplicated parameter list.
            result.add(getDimMapParamFromLvl(mats, dims, matAuxptysMap));
        }
        return result;
    }

    /**
     * 存货核算差异分摊的物料参数：每个物料维度一个map，键为material、assit（辅助属性）、configuredcode、
     * tracknumber、project、lot，只含计算维度；辅助属性为空的物料按物料的辅助属性集合展开。相同参数只取一次。
     */
    public static List<Map<String, Object>> getDimMapParamFromLvl(Collection<MaterialCodeDto> mats, Set<String> dims,
        Map<Long, Set<Long>> matAuxptysMap) {
        Set<Map<String, Object>> params = new LinkedHashSet<>(mats.size());
        boolean auxDim = dims.contains("auxpty");
        for (MaterialCodeDto mat : mats) {
            Collection<Long> auxptys =
                auxDim ? getAuxptys(mat, matAuxptysMap) : Lists.newArrayList(mat.getAuxpty());
            for (Long auxpty : auxptys) {
                Map<String, Object> param = new LinkedHashMap<>(8);
                param.put("material", mat.getMaterial());
                for (String dim : OTHER_DIMS) {
                    if (dims.contains(dim)) {
                        // Example: dims {auxpty} with material 10, auxpty 0 and map {10: {5, 6}}
                        // gives [{material:10, assit:5}, {material:10, assit:6}].
                        param.put(calParamKey(dim), "auxpty".equals(dim) ? auxpty : getDtoDimValue(mat, dim));
                    }
                }
                // Maps with equal content collapse in the LinkedHashSet, so the same parameters
                // appear once.
                params.add(param);
            }
        }
        return new ArrayList<>(params);
    }

    /**
     * 行的维度串：前缀+material及各计算维度的值以@连接，空的ID为0、空批号为空串
     */
    public static String getDimStrFromRow(Row row, Set<String> dims, String pre) {
        // Column names are pre plus the dimension. Example: pre "sub", dims {project}, submaterial
        // 10 and a null subproject give "10@0".
        StringBuilder sb = new StringBuilder().append(getRowDimValue(row, pre, "material"));
        for (String dim : OTHER_DIMS) {
            if (dims.contains(dim)) {
                sb.append(DIM_SPLIT).append(getRowDimValue(row, pre, dim));
            }
        }
        return sb.toString();
    }

    /**
     * 行的存货核算维度参数，键同getDimMapParamFromLvl
     */
    public static Map<String, Object> getDimParamFromRowForCal(Row row, Set<String> dims, String pre) {
        Map<String, Object> param = new LinkedHashMap<>(8);
        // Null ids become 0L and a null lot becomes "", the same as in getDimStrFromRow.
        param.put("material", getRowDimValue(row, pre, "material"));
        for (String dim : OTHER_DIMS) {
            if (dims.contains(dim)) {
                param.put(calParamKey(dim), getRowDimValue(row, pre, dim));
            }
        }
        return param;
    }

    /**
     * 辅助属性值ID -> 显示名称
     */
    public static Map<Long, String> getAuxValueNameMap(Set<?> auxIds) {
        Map<Long, String> names = Maps.newHashMapWithExpectedSize(auxIds.size());
        DynamicObjectCollection rows =
            QueryServiceHelper.query("bd_auxproperty", "id,number,name", new QFilter("id", "in", auxIds).toArray());
        for (DynamicObject row : rows) {
            String name = row.getString("name");
            // Falls back to the number when the name is null or empty.
            names.put(row.getLong("id"), StringUtils.isEmpty(name) ? row.getString("number") : name);
        }
        return names;
    }

    private static String calParamKey(String dim) {
        // Only auxpty is renamed, to "assit"; the other dimension keys are used as they are.
        return "auxpty".equals(dim) ? "assit" : dim;
    }

    private static Object getDtoDimValue(MaterialCodeDto mat, String dim) {
        switch (dim) {
            case "material":
                return mat.getMaterial();
            case "auxpty":
                return mat.getAuxpty();
            case "configuredcode":
                return mat.getConfiguredcode();
            case "tracknumber":
                return mat.getTracknumber();
            case "project":
                return mat.getProject();
            case "lot":
                return mat.getLot() == null ? "" : mat.getLot();
            default:
                // Names outside the six known dimensions yield null.
                return null;
        }
    }

    private static Object getRowDimValue(Row row, String pre, String dim) {
        if ("lot".equals(dim)) {
            // lot is the only string dimension; all other dimensions are read as Long.
            String lot = row.getString(pre + dim);
            return lot == null ? "" : lot;
        }
        Long val = row.getLong(pre + dim);
        return val == null ? 0L : val;
    }

    private static Collection<Long> getAuxptys(MaterialCodeDto mat, Map<Long, Set<Long>> matAuxptysMap) {
        // The map's own set is returned, not a copy. A material with no entry or an empty set
        // falls back to its own value, which may be 0.
        if (mat.getAuxpty() == 0L && matAuxptysMap != null) {
            Set<Long> auxptys = matAuxptysMap.get(mat.getMaterial());
            if (auxptys != null && !auxptys.isEmpty()) {
                return auxptys;
            }
        }
        return Sets.newHashSet(mat.getAuxpty());
    }

    private static List<Object> getDimRow(MaterialCodeDto mat, Long auxpty) {
        // Column order must match the fields built in createDimDs.
        return Arrays.asList(mat.getMaterial(), auxpty, mat.getConfiguredcode(), mat.getTracknumber(),
            mat.getProject(), mat.getLot() == null ? "" : mat.getLot());
    }

    private static DataSet createDimDs(Set<List<Object>> rows) {
        RowMeta rowMeta = new RowMeta(new Field[] {new Field("material", DataType.LongType),
            new Field("auxpty", DataType.LongType), new Field("configuredcode", DataType.LongType),
            new Field("tracknumber", DataType.LongType), new Field("project", DataType.LongType),
            new Field("lot", DataType.StringType)});
        List<Object[]> data = new ArrayList<>(rows.size());
        for (List<Object> row : rows) {
            data.add(row.toArray());
        }
        // Builds an in-memory dataset whose columns are always these six, in this order.
        return Algo.create(DiffCalcHelper.class.getName()).createDataSet(data, rowMeta);
    }
}
