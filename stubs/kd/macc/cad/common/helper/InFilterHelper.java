// Stand-in for the sibling module's kd.macc.cad.common.helper.InFilterHelper: "in" queries over long id
// lists, split into batches.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.common.collect.Lists;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class InFilterHelper {
    private static final int BATCH_SIZE = 10000;

    private InFilterHelper() {
    }

    /**
     * Rows of the entity that match baseFilter (may be null) and have inField in ids: one query per
     * batch of ids, the results unioned.
     */
    public static DataSet queryDataSetIn(String entity, String selectFields, QFilter baseFilter, String inField,
        List<?> ids) {
        String algoKey = InFilterHelper.class.getName() + "." + entity;
        List<Object> all = new ArrayList<>(ids);
        // An empty id list still runs one query, so the result has the selected columns.
        List<List<Object>> batches = all.isEmpty() ? Collections.singletonList(all) : Lists.partition(all, BATCH_SIZE);
        DataSet result = null;
        for (List<Object> batch : batches) {
            QFilter inFilter = new QFilter(inField, "in", new ArrayList<>(batch));
            QFilter[] filters = baseFilter == null ? new QFilter[] {inFilter} : new QFilter[] {baseFilter, inFilter};
            DataSet ds = QueryServiceHelper.queryDataSet(algoKey, entity, selectFields, filters, null);
            result = result == null ? ds : result.union(ds);
        }
        return result;
    }

    /**
     * (field cp batch1) or (field cp batch2) ..., each batch at most batchSize ids; for "not in" the
     * batches are joined with and.
     */
    public static QFilter getQFilterByBachSize(String field, List<?> ids, String cp, int batchSize) {
        List<Object> all = new ArrayList<>(ids);
        if (all.size() <= batchSize) {
            return new QFilter(field, cp, all);
        }
        boolean notIn = "not in".equalsIgnoreCase(cp.trim());
        QFilter filter = null;
        for (List<Object> batch : Lists.partition(all, batchSize)) {
            QFilter f = new QFilter(field, cp, new ArrayList<>(batch));
            if (filter == null) {
                filter = f;
            } else if (notIn) {
                filter.and(f);
            } else {
                filter.or(f);
            }
        }
        return filter;
    }
}
