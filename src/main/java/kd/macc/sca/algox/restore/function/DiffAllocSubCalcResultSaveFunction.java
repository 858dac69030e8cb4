package kd.macc.sca.algox.restore.function;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.id.ID;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.macc.sca.algox.restore.common.DiffCalcHelper;

/**
 * 保存差异计算结果单的下阶差异分录 (entryentity2 of sca_diffcalcresult, table t_sca_subdiffresultentry). Each row of
 * the batch group whose cost object has a result header in the map becomes one entry row of that header; rows are
 * inserted in batches of batchSize, each in its own transaction, like DiffCalcResultSaveFunction does for
 * entryentity1. One row is emitted per group: the number of entry rows saved, in the field "size".
 */
public class DiffAllocSubCalcResultSaveFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Row fields of the dimension columns, in the order of DIM_COLUMNS.
     */
    private static final String[] DIM_FIELDS = {"type", "relacostobject", "material", "mversion", "auxpty",
            "configuredcode", "tracknumber", "project", "lot", "keycol", "keycolid", "costelement", "costsubelement",
            "baseunit"};

    private static final String[] DIM_COLUMNS = {"ftype2", "frelacostobjectid2", "fmaterialid2", "fmatversionid2",
            "fauxptyid2", "fconfiguredcodeid2", "ftracknumberid2", "fprojectid2", "flot2", "fkeycol2", "fkeycol2id",
            "felementid2", "fsubelementid2", "fbaseunitid2"};

    private static final String[] PRES = {"start", "curr", "comp", "end", "total"};

    private static final String[] AMT_FIELDS = {"qty", "amt", "actcostupamt"};

    private Map<Long, Long> costobjectDiffCalcResultIdMap;

    private Long periodId;

    private Long orgId;

    private int batchSize = 5000;

    private RowMeta rowMeta;

    public DiffAllocSubCalcResultSaveFunction(Map<Long, Long> costobjectDiffCalcResultIdMap, Long periodId, Long orgId,
            int batchSize) {
        this.costobjectDiffCalcResultIdMap = costobjectDiffCalcResultIdMap;
        this.periodId = periodId;
        this.orgId = orgId;
        this.batchSize = batchSize;
    }

    @Override
    public RowMeta getResultRowMeta() {
        if (rowMeta == null) {
            rowMeta = new RowMeta(new Field[] {new Field("size", DataType.IntegerType)});
        }
        return rowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<String> fields = getValueFields();
        String sql = getInsertSql();
        List<Object[]> params = Lists.newArrayList();
        int size = 0;
        for (RowX row : rows) {
            Long resultId = costobjectDiffCalcResultIdMap.get(row.getLong(sourceRowMeta.getFieldIndex("costobject")));
            if (resultId == null) {
                continue;
            }
            Object[] values = new Object[fields.size() + 2];
            values[0] = ID.genLongId();
            values[1] = resultId;
            for (int i = 0; i < fields.size(); i++) {
                values[i + 2] = getValue(row, fields.get(i));
            }
            params.add(values);
            size++;
            if (params.size() >= batchSize) {
                executeBatch(sql, params);
                params.clear();
            }
        }
        if (!params.isEmpty()) {
            executeBatch(sql, params);
        }
        RowX result = new RowX(getResultRowMeta().getFieldCount());
        result.set(0, size);
        collector.collect(result);
    }

    /**
     * The row fields in the order of the insert's value columns: the dimensions, then per prefix the quantity, standard
     * amount, actual cost and the difference fields.
     */
    private static List<String> getValueFields() {
        List<String> fields = Lists.newArrayList(DIM_FIELDS);
        for (String pre : PRES) {
            fields.addAll(DiffCalcHelper.fieldsAddPreToList(AMT_FIELDS, pre));
            fields.addAll(DiffCalcHelper.fieldsAddPreToList(DiffCalcHelper.DIFF_FIELD_ARR, pre));
        }
        return fields;
    }

    private static String getInsertSql() {
        StringBuilder columns = new StringBuilder("fentryid,fid");
        StringBuilder marks = new StringBuilder("?,?");
        for (String column : DIM_COLUMNS) {
            columns.append(',').append(column);
            marks.append(",?");
        }
        for (String field : getValueFields().subList(DIM_FIELDS.length, getValueFields().size())) {
            columns.append(",f").append(field).append('2');
            marks.append(",?");
        }
        return "insert into t_sca_subdiffresultentry(" + columns + ") values(" + marks + ")";
    }

    /**
     * The row's value, a null one as 0 (numbers) or "" (text).
     */
    private Object getValue(RowX row, String field) {
        int index = sourceRowMeta.getFieldIndex(field);
        Object value = row.get(index);
        if (value != null) {
            return value;
        }
        DataType type = sourceRowMeta.getDataType(index);
        if (type == DataType.StringType) {
            return "";
        }
        return type == DataType.BigDecimalType ? (Object) BigDecimal.ZERO : (Object) 0L;
    }

    private void executeBatch(String sql, List<Object[]> params) {
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                new HintCondition[] {new HintCondition("fperiodid", "=", periodId),
                        new HintCondition("forgid", "=", orgId)});
             TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(DBRoute.of("cal"), sql, params);
        }
    }
}
