/*
 * Writes grouped difference-calculation rows into result tables instead of emitting them. For each
 * input row whose cost object has a header id in the supplied map, reduce builds one parameter
 * array for t_sca_comdiffresultentry, one for t_sca_comdiffresultentry_v, and zero or more
 * sub-entry arrays parsed from the row's keycolStr JSON. setParamVal reads each field through
 * DiffCalcHelper and rounds BigDecimal amounts to amtPrecision, but leaves the five named quantity
 * fields unrounded. Arrays pile up until the batch threshold is passed, then executeBatch inserts
 * them; any rows still held are inserted after the loop.
 */
package kd.macc.sca.algox.restore.function;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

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

import org.apache.commons.lang3.StringUtils;

public class DiffCalcResultSaveFunction extends GroupReduceFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Maps a cost object id to the id of its result header, which is written as fid on every
     * entry; rows whose cost object is not a key are skipped entirely.
     */
    private Map<Long,Long> costobjectDiffCalcResultIdMap =null;
    /**
     * Flush threshold. A flush happens only once a list holds more than this many arrays, so each
     * full batch carries batchSize + 1 entries, e.g. 5001 when 5000 is passed in.
     */
    private long batchSize=5000L;
    /**
     * Used together with orgId only as the sharding hint values in executeBatch.
     */
    private long periodId =0L;
    private long orgId=0L;
    /**
     * Scale that every rounded BigDecimal amount is set to, using HALF_UP.
     */
    private int amtPrecision=0;
    /**
     * Exact field names whose BigDecimal values keep their own scale in setParamVal.
     */
    private String[] qtyFiled =new String[]{"startqty","currqty","compqty","endqty","totalqty"};

    public DiffCalcResultSaveFunction(Map<Long,Long> costobjectDiffCalcResultIdMap,long periodId,long orgId,long batchSize,int amtPrecision){
        this.costobjectDiffCalcResultIdMap =costobjectDiffCalcResultIdMap;
        this.batchSize =batchSize;
        this.periodId=periodId;
        this.orgId=orgId;
        this.amtPrecision =amtPrecision;
    }

    /**
     * Output rows are declared with the input schema, but reduce writes nothing to the collector;
     * its only effect is the database inserts.
     */
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }

    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        List<Object[]> paramObj1Lists= Lists.newArrayList();
        List<Object[]> paramObj2Lists= Lists.newArrayList();
        List<Object[]> paramObj3Lists= Lists.newArrayList();
        for (RowX row : rows){
            // Rows whose cost object has no header id in the map produce no entry, no _v row and
            // no sub-entries.
            Long costobjectId=row.getLong(sourceRowMeta.getFieldIndex("costobject"));
            if(!costobjectDiffCalcResultIdMap.containsKey(costobjectId)){
                continue;
            }
            // One generated id keys the main entry, its _v row and all its sub-entries, which
            // links the three tables.
            Long entryId= ID.genLongId();
            Long fid=costobjectDiffCalcResultIdMap.get(costobjectId);
            List<Object> paramObjects1=Lists.newArrayList();
            paramObjects1.add(entryId);
            paramObjects1.add(fid);
            // Append order must match the column list of the first insert: entry id, header id,
            // ten dimension values, then the start and current standard and difference fields.
            setParamVal(new String[]{"type","relacostobject","element","subelement","material","auxpty","mversion","keycol","keycolid","baseunit"},row,sourceRowMeta,paramObjects1,true);
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR,"start"),row,sourceRowMeta,paramObjects1,true);
            // false drops any field whose name contains falldiff. The start and current fall-diff
            // values go into the second array instead, right after its two ids.
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"start"),row,sourceRowMeta,paramObjects1,false);

            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR,"curr"),row,sourceRowMeta,paramObjects1,true);
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"curr"),row,sourceRowMeta,paramObjects1,false);

            // This array must follow the column order of t_sca_comdiffresultentry_v. Here every
            // group keeps its falldiff fields.
            List<Object> paramObjects2=Lists.newArrayList();
            paramObjects2.add(entryId);
            paramObjects2.add(fid);
            setParamVal(new String[]{"startfalldiff","currfalldiff"},row,sourceRowMeta,paramObjects2,true);
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR,"comp"),row,sourceRowMeta,paramObjects2,true);
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"comp"),row,sourceRowMeta,paramObjects2,true);

            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR,"end"),row,sourceRowMeta,paramObjects2,true);
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"end"),row,sourceRowMeta,paramObjects2,true);

            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.STD_FIELD_ARR,"total"),row,sourceRowMeta,paramObjects2,true);
            setParamVal(DiffCalcHelper.fieldsAddPre(DiffCalcHelper.DIFF_FIELD_ARR,"total"),row,sourceRowMeta,paramObjects2,true);

            paramObj1Lists.add(paramObjects1.toArray());
            paramObj2Lists.add(paramObjects2.toArray());
            // An empty or null key string means the entry gets no sub-entry rows.
            String calckeyStr = row.getString(getSourceRowMeta().getFieldIndex("keycolStr"));
            if (!StringUtils.isEmpty(calckeyStr)) {
                addSubEntryParamObj(paramObj3Lists,entryId,calckeyStr);
            }

            // Only the first list is checked. The second always grows in step with it, and the
            // third only grows alongside it.
            if(paramObj1Lists.size()>batchSize){
                String SQL_ALGOXPhaseS_COMMON = "insert into t_sca_comdiffresultentry(fentryid,fid,ftype1,frelacostobjectid1,felementid1,fsubelementid1,fmaterialid1,fauxptyid1,fmatversionid1,fkeycol1,fkeycol1id,fbaseunitid1,fstartqty1,fstartamt1,fstartactcostupamt1,fstartdiffqty1,fstartmadediff1,fstartmadeupamt1,fstartunjoindiffamt1,fstartstdcostupamt1,fstartorddiff1,fstartinvoicediff1,fstartfeediff1,fstartotherdiff1,fstartreservediffx1,fstartreservediffw1,fstartreservediffy1,fcurrqty1,fcurramt1,fcurractcostupamt1,fcurrdiffqty1,fcurrmadediff1,fcurrmadeupamt1,fcurrunjoindiffamt1,fcurrstdcostupamt1,fcurrorddiff1,fcurrinvoicediff1,fcurrfeediff1,fcurrotherdiff1,fcurrreservediffx1,fcurrreservediffw1,fcurrreservediffy1) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                 executeBatch(SQL_ALGOXPhaseS_COMMON, paramObj1Lists);
                String SQL_ALGOXPhaseS_END = "insert into t_sca_comdiffresultentry_v(fentryid,fid,fstartfalldiff1,fcurrfalldiff1,fcompqty1,fcompamt1,fcompactcostupamt1,fcompdiffqty1,fcompmadediff1,fcompmadeupamt1,fcompunjoindiffamt1,fcompstdcostupamt1,fcomporddiff1,fcompinvoicediff1,fcompfeediff1,fcompotherdiff1,fcompfalldiff1,fcompreservediffx1,fcompreservediffw1,fcompreservediffy1,fendqty1,fendamt1,fendactcostupamt1,fenddiffqty1,fendmadediff1,fendmadeupamt1,fendunjoindiffamt1,fendstdcostupamt1,fendorddiff1,fendinvoicediff1,fendfeediff1,fendotherdiff1,fendfalldiff1,fendreservediffx1,fendreservediffw1,fendreservediffy1,ftotalqty1,ftotalamt1,ftotalactcostupamt1,ftotaldiffqty1,ftotalmadediff1,ftotalmadeupamt1,ftotalunjoindiffamt1,ftotalstdcostupamt1,ftotalorddiff1,ftotalinvoicediff1,ftotalfeediff1,ftotalotherdiff1,ftotalfalldiff1,ftotalreservediffx1,ftotalreservediffw1,ftotalreservediffy1) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                executeBatch(SQL_ALGOXPhaseS_END,paramObj2Lists);
                // The third list can be empty when no row in the batch had a key string, so its
                // insert is skipped.
                if(!paramObj3Lists.isEmpty()){
                    String SQL_SUBENTRY = "insert into t_sca_comdiffressubentry(fentryid,fdetailid,fseq,fcalckeycol1id,fsubcurrqty1) values(?,?,?,?,?)";
                    executeBatch(SQL_SUBENTRY, paramObj3Lists);
                }

                // Clearing all three lists together keeps the next batch's entry ids and
                // sub-entries in step.
                paramObj1Lists.clear();
                paramObj2Lists.clear();
                paramObj3Lists.clear();
            }
        }

        // If no row matched the map, this list is empty and no statement runs at all.
        if(!paramObj1Lists.isEmpty()){
            String SQL_ALGOXPhaseS_COMMON = "insert into t_sca_comdiffresultentry(fentryid,fid,ftype1,frelacostobjectid1,felementid1,fsubelementid1,fmaterialid1,fauxptyid1,fmatversionid1,fkeycol1,fkeycol1id,fbaseunitid1,fstartqty1,fstartamt1,fstartactcostupamt1,fstartdiffqty1,fstartmadediff1,fstartmadeupamt1,fstartunjoindiffamt1,fstartstdcostupamt1,fstartorddiff1,fstartinvoicediff1,fstartfeediff1,fstartotherdiff1,fstartreservediffx1,fstartreservediffw1,fstartreservediffy1,fcurrqty1,fcurramt1,fcurractcostupamt1,fcurrdiffqty1,fcurrmadediff1,fcurrmadeupamt1,fcurrunjoindiffamt1,fcurrstdcostupamt1,fcurrorddiff1,fcurrinvoicediff1,fcurrfeediff1,fcurrotherdiff1,fcurrreservediffx1,fcurrreservediffw1,fcurrreservediffy1) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            executeBatch(SQL_ALGOXPhaseS_COMMON, paramObj1Lists);
            String SQL_ALGOXPhaseS_END = "insert into t_sca_comdiffresultentry_v(fentryid,fid,fstartfalldiff1,fcurrfalldiff1,fcompqty1,fcompamt1,fcompactcostupamt1,fcompdiffqty1,fcompmadediff1,fcompmadeupamt1,fcompunjoindiffamt1,fcompstdcostupamt1,fcomporddiff1,fcompinvoicediff1,fcompfeediff1,fcompotherdiff1,fcompfalldiff1,fcompreservediffx1,fcompreservediffw1,fcompreservediffy1,fendqty1,fendamt1,fendactcostupamt1,fenddiffqty1,fendmadediff1,fendmadeupamt1,fendunjoindiffamt1,fendstdcostupamt1,fendorddiff1,fendinvoicediff1,fendfeediff1,fendotherdiff1,fendfalldiff1,fendreservediffx1,fendreservediffw1,fendreservediffy1,ftotalqty1,ftotalamt1,ftotalactcostupamt1,ftotaldiffqty1,ftotalmadediff1,ftotalmadeupamt1,ftotalunjoindiffamt1,ftotalstdcostupamt1,ftotalorddiff1,ftotalinvoicediff1,ftotalfeediff1,ftotalotherdiff1,ftotalfalldiff1,ftotalreservediffx1,ftotalreservediffw1,ftotalreservediffy1) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            executeBatch(SQL_ALGOXPhaseS_END,paramObj2Lists);
            if(!paramObj3Lists.isEmpty()){
                String SQL_SUBENTRY = "insert into t_sca_comdiffressubentry(fentryid,fdetailid,fseq,fcalckeycol1id,fsubcurrqty1) values(?,?,?,?,?)";
                executeBatch(SQL_SUBENTRY, paramObj3Lists);
            }
        }
    }

    /**
     * Each JSON pair becomes one sub-entry with a fresh detail id and a zero-based sequence in the
     * map's iteration order. For example, {"101":"2.5","102":"3"} gives (entryId, id, 0, 101, 2.5)
     * and (entryId, id, 1, 102, 3).
     */
    private void addSubEntryParamObj(List<Object[]> paramObj3Lists,Long entryId,String keycolStr){
        Map<?, ?> jsonObject = (Map<?, ?>) JSONObject.parse(keycolStr);
        int i=0;
        for(Object o : jsonObject.entrySet()){
            // A key that is not a long, or a value that is not a decimal, throws and stops the
            // whole reduce call.
            paramObj3Lists.add(new Object[]{entryId, ID.genLongId(),i++,Long.parseLong(((Map.Entry<?, ?>) o).getKey().toString()),new BigDecimal(((Map.Entry<?, ?>) o).getValue().toString())});
        }
    }

    /**
     * Each call runs in its own new transaction under a sharding hint on t_sca_diffcalcresult
     * filtered by this period and org. The three inserts of one flush therefore run in separate
     * transactions.
     */
    protected void executeBatch(String sql, List<Object[]> entrys) {
        try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_sca_diffcalcresult",
                new HintCondition[]{new HintCondition("fperiodid", "=", periodId),
                new HintCondition("forgid", "=", orgId)});
             TXHandle handle = TX.requiresNew()) {
            DB.executeBatch(DBRoute.of("cal"), sql, entrys);
        }
    }

    /**
     * Appends one value per kept field, in array order. When isDealFallDiff is false, names
     * containing falldiff are left out, so the caller's column list must leave them out too.
     */
    private void setParamVal(String[] fieldKeys, RowX row, RowMeta rowmeta, List<Object> paramObj,boolean isDealFallDiff){
        for(String field : fieldKeys){
            if(!isDealFallDiff&&field.contains("falldiff")){
                continue;
            }
            Object val=DiffCalcHelper.getAlgoXRowVal(row,rowmeta,field,true);
            // Amounts are rounded HALF_UP to amtPrecision; with a precision of 2, 1.005 becomes
            // 1.01. Quantity fields and non-BigDecimal values are appended unchanged.
            if(val instanceof BigDecimal&&isSetAmtPricision(field)){
                val= ((BigDecimal)val).setScale(amtPrecision, RoundingMode.HALF_UP);
            }
            paramObj.add(val);
        }
    }

    /**
     * Returns false only when the name equals one of the five quantity names exactly; a name that
     * merely contains one of them is still rounded.
     */
    private boolean isSetAmtPricision(String field){
        for(String  qty : qtyFiled ){
            if(field.equals(qty)){
                return false;
            }
        }
        return true;
    }
}
