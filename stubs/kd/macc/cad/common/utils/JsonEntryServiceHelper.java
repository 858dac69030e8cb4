// Stand-in for the sibling module's kd.macc.cad.common.utils.JsonEntryServiceHelper: queries an entity
// whose sub-entry is stored as JSON, flattened to one row per sub-entry, as a DataSetX of the caller's
// AlgoX session. The in-memory store keeps such sub-entries as ordinary sub-entries, so this is the
// plain ORM query of the same select list.
package kd.macc.cad.common.utils;

import kd.bos.algo.input.OrmInput;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.orm.query.QFilter;

public final class JsonEntryServiceHelper {
    private JsonEntryServiceHelper() {
    }

    public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entity, String selectFields,
        String jsonSubEntryPath, QFilter[] filters, JobSession session) {
        return session.fromInput(new OrmInput(algoKey, entity, selectFields, filters));
    }

    /**
     * The flag of the module's overload changes nothing here: the sub-entry rows are read the same
     * way.
     */
    public static DataSetX queryJsonSubEntryDataSetX(String algoKey, String entity, String selectFields,
        String jsonSubEntryPath, QFilter[] filters, JobSession session, boolean flag) {
        return queryJsonSubEntryDataSetX(algoKey, entity, selectFields, jsonSubEntryPath, filters, session);
    }
}
