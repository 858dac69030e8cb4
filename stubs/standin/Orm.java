// Part of the stand-in host (not platform code): PLACEHOLDER so that OrmInput compiles on the algo branch;
// the lead's standin.Orm (ORM queries on the in-memory store) replaces this file.
package standin;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public final class Orm {
    private Orm() {
    }

    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top,
        RowMeta rowMeta) {
        throw new UnsupportedOperationException("standin.Orm placeholder");
    }
}
