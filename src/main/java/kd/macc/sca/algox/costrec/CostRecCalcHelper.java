/*
 * Static helpers for cost restore calculation, built around keys written as
 * "materialId-calcKeyId". They split these keys into ids and filters, and turn key-column ids into
 * readable "@"-joined name strings by loading cad_keycol. They also write dimension values back
 * onto half-product structure rows with batched SQL, spread amounts into per-row ratios, and read
 * a JSON list of fields to set to null. The only shared state is the logger, so the methods can be
 * called in any order.
 */
package kd.macc.sca.algox.costrec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.FlexProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.CalcKeyHelper;
import kd.macc.cad.common.helper.CalcKeycolHelper;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;
import kd.macc.sca.algox.utils.BigDecimalUtils;
import kd.macc.sca.algox.utils.CadEmptyUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本还原common helper
 **/
public class CostRecCalcHelper {
    private static final Log logger = LogFactory.getLog(CostRecCalcHelper.class);

    /**
     * 获取物料ID集合
     *
     * @param allMaterialIdSet
     * @return
     */
    public static Set<Long> getMaterialIdFromKey(Set<String> allMaterialIdSet) {
        // Passes null for the key-id set, so only the material part of each key is collected.
        Set<Long> materialIds = new HashSet<>(10);
        CostRecCalcHelper.getMaterialIdFromKey(allMaterialIdSet, materialIds, null);
        return materialIds;
    }

    /**
     * 获取物料ID、维度ID集合
     *
     * @param allMaterialIdSet
     * @param materialIds
     * @param calckeyIds
     */
    public static void getMaterialIdFromKey(Set<String> allMaterialIdSet, Set<Long> materialIds, Set<Long> calckeyIds) {
        // Each key is split on "-": "1001-55" gives material 1001 and key 55, while "1001" gives
        // only material 1001. A part that is not numeric throws NumberFormatException.
        for (String matKey : allMaterialIdSet) {
            String[] keyCols = matKey.split("-");
            if (materialIds != null) {
                materialIds.add(Long.parseLong(keyCols[0]));
            }
            // The length check lets keys without a dimension part through; they add nothing to
            // calckeyIds.
            if (calckeyIds != null && keyCols.length > 1) {
                calckeyIds.add(Long.parseLong(keyCols[1]));
            }
        }
    }

    /**
     * 获取物料+维度组合Qfilter
     *
     * @param reCalcMatIds
     * @param matField
     * @param keyField
     * @return
     */
    public static QFilter getMatKeyQFilter(Set<String> reCalcMatIds, String matField, String keyField) {
        Set<Long> materialIds = new HashSet<>(10);
        Set<Long> calckeyIds = new HashSet<>(10);
        // Unlike getMaterialIdFromKey, each key must have both parts, or cols[1] throws
        // ArrayIndexOutOfBoundsException.
        for (String keycol : reCalcMatIds) {
            String[] cols = keycol.split("-");
            materialIds.add(Long.parseLong(cols[0]));
            calckeyIds.add(Long.parseLong(cols[1]));
        }
        // The two IN lists are combined with AND but not as pairs: for keys "1-10" and "2-20",
        // material 1 with key 20 also passes.
        QFilter filter = new QFilter(matField, "in", materialIds);
        filter.and(keyField, "in", calckeyIds);
        return filter;
    }

    /**
     * 获取物料+维度组合Qfilter
     *
     * @param reCalcMatId
     * @param matField
     * @param keyField
     * @return
     */
    public static QFilter getMatKeyQFilter(String reCalcMatId, String matField, String keyField) {
        String[] cols = reCalcMatId.split("-");
        // Uses "in" with a single value, so it matches only this one material and key.
        QFilter filter = new QFilter(matField, "in", Long.parseLong(cols[0]));
        filter.and(keyField, "in", Long.parseLong(cols[1]));
        return filter;
    }

    public static QFilter getMatQFilter(Set<String> reCalcMatIds, String matField) {
        Set<Long> materialIds = new HashSet<>(10);
        for (String keycol : reCalcMatIds) {
            String[] cols = keycol.split("-");
            materialIds.add(Long.parseLong(cols[0]));
        }
        return new QFilter(matField, "in", materialIds);
    }

    /**
     * 从物料key任务中解析出物料Id和key
     *
     * @param materialKey
     * @return
     */
    public static Tuple2<Long, Long> getMaterialKeyId(String materialKey) {
        // Needs both parts, so a key such as "1001" throws ArrayIndexOutOfBoundsException.
        String[] keyCols = materialKey.split("-");
        return new Tuple2<>(Long.parseLong(keyCols[0]), Long.parseLong(keyCols[1]));
    }

    /**
     * 物料+维度ID联合Key
     *
     * @param matId
     * @param calcKeyId
     * @return
     */
    public static String getKeyIdStr(Long matId, Long calcKeyId) {
        // Builds the "mat-key" form that the parsers above split; a null id is written as "null"
        // and cannot be parsed back.
        return String.format("%s-%s", matId, calcKeyId);
    }

    /**
     * 获取物料ID
     *
     * @param materialKey
     * @return
     */
    public static Long getMatIdByKey(String materialKey) {
        return Long.parseLong(materialKey.split("-")[0]);
    }


    /**
     * 获取维度ID与维度名称的映射
     *
     * @param keycolIds
     * @param calcKeys
     * @return
     */
    public static Map<Long, String> getKeyColNameMap(Set<Long> keycolIds, Set<String> calcKeys) {
        // The select list is id plus each calc key; on cad_keycol the key "auxpty" is read from
        // the field "auxproperty".
        StringBuilder selectFields = new StringBuilder();
        selectFields.append("id");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("cad_keycol");
        Set<String> flexFields = new HashSet<>(10);
        for (String calcKey : calcKeys) {
            String recField = calcKey;
            if ("auxpty".equals(calcKey)) {
                recField = "auxproperty";
            }
            selectFields.append(",").append(recField);
            // Flex properties are stored under the original calc key name, so their ids can later
            // be turned into names through the aux map.
            if (entityType.findProperty(recField) instanceof FlexProp) {
                flexFields.add(calcKey);
            }
        }

        // Ids are loaded in batches of 2000 to keep each IN list bounded.
        List<List<Long>> lists = Lists.partition(new ArrayList<>(keycolIds), 2000);
        Map<Long, String> keycolNameMap = new HashMap<>();
        for (List<Long> list : lists) {
            QFilter idFilters = new QFilter("id", "in", list);
            DynamicObject[] dyns = BusinessDataServiceHelper.load("cad_keycol", selectFields.toString(), idFilters.toArray());
            Map<Long, String> auxptyMap = null;
            if (!flexFields.isEmpty()) {
                Set<Long> auxIds = new HashSet<>();

                for (DynamicObject dyn : dyns) {
                    for (String key : flexFields) {
                        String recField = key;
                        if ("auxpty".equals(key)) {
                            recField = "auxproperty";
                        }
                        Long auxid = dyn.getLong(recField + ".id");
                        if (!CadEmptyUtils.isEmpty(auxid)) {
                            auxIds.add(auxid);
                        }
                    }
                }
                if (!auxIds.isEmpty()) {
                    try {
                        // Resolves the names of all flex ids in this batch with one call; on
                        // failure the error is logged and the map stays null, so raw ids are
                        // written instead.
                        auxptyMap = DiffCalcHelper.getAuxValueNameMap(auxIds);
                    } catch (Exception ex) {
                        logger.error("获取辅助属性编码失败", ex);
                    }

                }
            }

            for (DynamicObject dyn : dyns) {
                // Each calc key adds "@" followed by its value, in the iteration order of
                // calcKeys: keys [a, b] with values X and empty give "@X@".
                StringBuilder sb = new StringBuilder();
                for (String calcKey : calcKeys) {
                    sb.append("@");
                    if (flexFields.contains(calcKey)) {
                        String recField = calcKey;
                        if ("auxpty".equals(calcKey)) {
                            recField = "auxproperty";
                        }
                        Long auxid = dyn.getLong(recField + ".id");
                        if (!CadEmptyUtils.isEmpty(auxid)) {
                            if (auxptyMap != null && auxptyMap.containsKey(auxid)) {
                                sb.append(auxptyMap.get(auxid));
                            } else {
                                // With no resolved name, the numeric flex id itself goes into the
                                // string.
                                sb.append(auxid);
                            }
                        } else {
                            sb.append("");
                        }
                        continue;
                    }

                    Object obj = dyn.get(calcKey);
                    if (obj == null) {
                        sb.append("");
                    } else if (obj instanceof DynamicObject) {
                        DynamicObject propDyn = (DynamicObject) obj;
                        if (propDyn.containsProperty("number")) {
                            sb.append(propDyn.getString("number"));
                        } else if (propDyn.containsProperty("billno")) {
                            sb.append(propDyn.getString("billno"));
                        } else if (propDyn.containsProperty("name")) {
                            sb.append(propDyn.getString("name"));
                        } else {
                            sb.append(propDyn.getString("id"));
                        }
                    } else {
                        sb.append(obj.toString());
                    }
                }
                keycolNameMap.put(dyn.getLong("id"), sb.toString());
            }
        }
        return keycolNameMap;
    }


    /**
     * 回写半成品结构单的维度方案
     *
     * @param crParams
     * @param materialIdSet
     * @param calcKeys
     */
    public static void updatePrdStructCalcKeycolInfo(CostRecoveryParams crParams, Set<String> materialIdSet, Set<String> calcKeys) {
        // With "auxpty" as the only key there is nothing to write, because the loop below skips
        // auxpty.
        if (calcKeys.contains("auxpty") && calcKeys.size() == 1) {
            return;
        }
        // Limits the rows to the related calc orgs and cost accounts, the next period and the
        // given material-key pairs; a manufacturing org id of 0 means no org filter.
        QFilter filter = new QFilter("org.id", "in", crParams.getRelationCalOrgIds());
        filter.and("costaccount.id", "in", crParams.getRelationCostAccountIds());
        if (crParams.getManuOrgId() != 0) {
            filter.and("prdorg.id", "=", crParams.getManuOrgId());
        }
        filter.and("period.id", "=", crParams.getNextPeriodId());
        filter.and(getMatKeyQFilter(materialIdSet, "material", "calckeycol"));
        DataSet halfPrdStructDs = QueryServiceHelper.queryDataSet("halfPrdStruct", "sca_halfprdstructure",
                "id,calckeycol,entryentity.id subid,entryentity.subcalckeycol subcalckeycol",
                filter.toArray(), null);
        Set<Long> calckeycolIds = new HashSet<>(10);
        // Iterating a DataSet uses it up, so this copy is read to collect ids and the original is
        // kept for the joins below.
        DataSet halfPrdStructCopyDs = halfPrdStructDs.copy();
        for (Row row : halfPrdStructCopyDs) {
            Long calckeycolId = row.getLong("calckeycol");
            Long subcalckeycolId = row.getLong("subcalckeycol");
            if (!CadEmptyUtils.isEmpty(calckeycolId)) {
                calckeycolIds.add(calckeycolId);
            }
            if (!CadEmptyUtils.isEmpty(subcalckeycolId)) {
                calckeycolIds.add(subcalckeycolId);
            }
        }
        // With no key-column ids there is nothing to join; the data set is closed before
        // returning.
        if (calckeycolIds.isEmpty()) {
            halfPrdStructDs.close();
            return;
        }

        logger.info("期初半成品结构单：维度数量：{}", calckeycolIds.size());
        StringBuilder selectFields = new StringBuilder();
        StringBuilder headFields = new StringBuilder();
        StringBuilder subFields = new StringBuilder();
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("sca_halfprdstructure");
        selectFields.append("id as keycolid");
        List<String> headAddKeys = new ArrayList<>(10);
        List<String> subAddKeys = new ArrayList<>(10);

        for (String calcKey : calcKeys) {
            if ("auxpty".equals(calcKey)) {
                continue;
            }

            selectFields.append(",").append(calcKey);
            // An empty prefix gives the header column and "sub" gives the entry column; null means
            // the table has no such column, so that key is left out of that UPDATE.
            String headField = CalcKeycolHelper.getEntityUseDbFields(entityType, calcKey, "");
            if (headField != null) {
                if (headFields.length() > 0) {
                    headFields.append(",");
                }
                headFields.append(headField).append("=?");
                // headAddKeys and subAddKeys keep the same order as the "=?" placeholders, and the
                // parameter arrays are filled in that order.
                headAddKeys.add(calcKey);
            }
            String subField = CalcKeycolHelper.getEntityUseDbFields(entityType, calcKey, "sub");
            if (subField != null) {
                if (subFields.length() > 0) {
                    subFields.append(",");
                }
                subFields.append(subField).append("=?");
                subAddKeys.add(calcKey);
            }
        }
        QFilter idFilters = new QFilter("id", "in", calckeycolIds);
        DataSet keycolDs = QueryServiceHelper.queryDataSet("keycol", "cad_keycol", selectFields.toString(), idFilters.toArray(), null);

        // The parameters are the key values in placeholder order and then the row id for the WHERE
        // clause.
        String formatHeadSql = String.format("update t_sca_halfprdstructure set %s where fid=?", headFields.toString());
        String formatSubSql = String.format("update t_sca_halfprdstructentry set %s where fentryid=?", subFields.toString());
        List<Object[]> params = new ArrayList<>(10);

        // Each distinct header id is joined to its key-column row on calckeycol = keycolid, which
        // gives id plus every key-column field.
        DataSet headPrdStructDs = halfPrdStructDs.copy().select("id,calckeycol").distinct().join(keycolDs.copy())
                .on("calckeycol", "keycolid").select(new String[]{"id"}, keycolDs.getRowMeta().getFieldNames()).finish();
        for (Row row : headPrdStructDs) {
            boolean isAdd = false;
            Object[] param = new Object[headAddKeys.size() + 1];
            int i = 0;
            Long id = row.getLong("id");
            for (String calcKey : headAddKeys) {
                Object obj = row.get(calcKey);
                param[i++] = obj;
                // A row is written only if at least one value is not the database default; rows
                // that hold only defaults are skipped.
                if (!CalcKeyHelper.isDbDefaultValue(obj)) {
                    isAdd = true;
                }
            }
            if (isAdd) {
                param[i] = id;
                params.add(param);
            }
        }
        if (!params.isEmpty()) {
            executeBatch(DBRoute.of("cal"), formatHeadSql, params);
            logger.info("期初半成品结构单：单据头更新数量：{}", params.size());
            // The list is cleared so that it can be reused for the entry updates.
            params.clear();
        }

        // This last pass uses the original data sets rather than copies, and joins each entry's
        // subcalckeycol to its key-column row.
        DataSet subPrdStructDs = halfPrdStructDs.select("subid,subcalckeycol").join(keycolDs)
                .on("subcalckeycol", "keycolid").select(new String[]{"subid"}, keycolDs.getRowMeta().getFieldNames()).finish();
        for (Row row : subPrdStructDs) {
            boolean isAdd = false;
            Object[] param = new Object[subAddKeys.size() + 1];
            int i = 0;
            Long id = row.getLong("subid");
            for (String calcKey : subAddKeys) {
                Object obj = row.get(calcKey);
                param[i++] = obj;
                if (!CalcKeyHelper.isDbDefaultValue(obj)) {
                    isAdd = true;
                }
            }
            if (isAdd) {
                param[i] = id;
                params.add(param);
            }
        }
        if (!params.isEmpty()) {
            logger.info("期初半成品结构单：单据体更新数量：{}", params.size());
            // Entry updates run in batches of 1000, while header updates above go in a single
            // batch.
            List<List<Object[]>> lists = Lists.partition(params, 1000);
            for (List<Object[]> list : lists) {
                executeBatch(DBRoute.of("cal"), formatSubSql, list);
            }

        }
    }

    /**
     * Every batch goes through the "cal" route that the caller passes in.
     */
    private static void executeBatch(DBRoute route, String sql, List<Object[]> entrys) {
        DB.executeBatch(route, sql, entrys);
    }

    /**
     * Merges the arrays into a set, so duplicates are dropped and the input order is not kept.
     */
    public static String[] stringArrUnion(String[]... arrs) {
        Set<String> fields = Sets.newHashSetWithExpectedSize(10);
        for (String[] arr : arrs) {
            fields.addAll(Arrays.asList(arr));
        }
        return fields.toArray(new String[0]);
    }

    /**
     * 获取KeyTreePath
     *
     * @param treepath
     * @return
     */
    public static String getKeytreepath(String treepath) {
        // "A@B" becomes "A-0@B-0": each path segment gets a key part of 0.
        String[] arrPath = treepath.split("@");
        StringBuilder sb = new StringBuilder();
        for (String mat : arrPath) {
            if (sb.length() > 0) {
                sb.append("@");
            }
            sb.append(mat).append("-0");
        }
        return sb.toString();
    }

    /**
     * 处理算法服务行比例信息
     *
     * @param listRows   行数据集合
     * @param radioIndex 比例值字段索引
     * @return 行比例集合
     */
    public static Map<RowX, BigDecimal> getAlgoxRowRadio(List<RowX> listRows, int radioIndex) {
        // Ratios are row value divided by the total, with null read as zero and 10 decimal places:
        // 2, 3 and 5 give 0.2, 0.3 and 0.5.
        Map<RowX, BigDecimal> rowRadioMap = Maps.newHashMapWithExpectedSize(16);

        // 计算总量
        BigDecimal totalAmt = BigDecimal.ZERO;
        BigDecimal maxValue = null;
        for (RowX row : listRows) {
            BigDecimal curqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(radioIndex));
            totalAmt = totalAmt.add(BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(radioIndex)));
            if (maxValue == null || maxValue.compareTo(curqty.abs()) < 0) {
                maxValue = curqty.abs();
            }
        }
        // If the values cancel out, for example 4 and -4, the largest absolute value replaces the
        // total, giving 1 and -1.
        if (totalAmt.compareTo(BigDecimal.ZERO) == 0) {
            totalAmt = maxValue;
        }
        // 计算行比例
        for (RowX row : listRows) {
            // 总量为零时按行数平均分配
            if (totalAmt == null || totalAmt.compareTo(BigDecimal.ZERO) == 0) {
                // If every value is zero (maxValue is 0) each row gets 1/n, so 3 rows give
                // 0.3333333333 each; an empty list returns an empty map.
                rowRadioMap.put(row, BigDecimal.ONE.divide(new BigDecimal(listRows.size()), 10, RoundingMode.HALF_UP));
                continue;
            }

            BigDecimal curqty = BigDecimalUtils.getBigDecimalOrZero(row.getBigDecimal(radioIndex));
            rowRadioMap.put(row, curqty.divide(totalAmt, 10, RoundingMode.HALF_UP));
        }
        return rowRadioMap;
    }

    public static Set<String> getNotUpdateFields(String noupdatecalfields) {
        if (StringUtils.isEmpty(noupdatecalfields)) {
            return new HashSet<>(10);
        }
        // Input such as {"setnull":["a","b"]} gives {a, b}; an empty string or a missing or empty
        // array gives an empty set, and fastjson throws on malformed JSON.
        JSONObject jsonObj = JSON.parseObject(noupdatecalfields);

        JSONArray arr = jsonObj.getJSONArray("setnull");
        if (arr == null || arr.isEmpty()) {
            return new HashSet<>(10);
        }
        Set<String> nullFields = Sets.newHashSetWithExpectedSize(10);
        for (int i = 0; i < arr.size(); i++) {
            nullFields.add(arr.getString(i));
        }
        return nullFields;
    }

    /**
     * True only if one group holds both materials; the two may not be split across separate
     * groups.
     */
    public static boolean isNestMat(List<Set<String>> cnGroup, String material, String submaterial) {
        for (Set<String> group : cnGroup) {
            if (group.contains(material) && group.contains(submaterial)) {
                return true;
            }
        }
        return false;
    }
}
