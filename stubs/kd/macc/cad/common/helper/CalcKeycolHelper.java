// Stand-in for the sibling module's kd.macc.cad.common.helper.CalcKeycolHelper: the calculation dimensions
// of a cost account (cal_bd_costaccount.caldimension.caldimension, a comma list such as
// "auxpty,lot"), their fields on entities, and the calculation dimension key (cad_keycol) of a new
// material allocation bill.
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Prop;

public final class CalcKeycolHelper {
    /** Dimensions every entity carries under these names; any other dimension is an extension field. */
    private static final Set<String> STANDARD_KEYS = new HashSet<>(Arrays.asList("material", "matversion", "auxpty",
        "configuredcode", "tracknumber", "project", "lot"));

    private CalcKeycolHelper() {
    }

    /** The cost account's calculation dimensions (empty when it has none). */
    public static Set<String> getCostaccountKeyCols(Long orgId, Long costAccountId, String appnum) {
        DynamicObject costAccount = QueryServiceHelper.queryOne("cal_bd_costaccount",
            "caldimension.caldimension caldimension", new QFilter("id", "=", costAccountId).toArray());
        return getKeySet(costAccount == null ? null : costAccount.getString("caldimension"));
    }

    /** The dimensions cost reduction keeps apart: those of the cost account. */
    public static Set<String> getCostaccountReductKeyCols(Long calOrgId, Long costAccountId, String appnum) {
        return getCostaccountKeyCols(calOrgId, costAccountId, appnum);
    }

    /** The extension (non-standard) dimensions among the keys. */
    public static List<String> getExtendKeyCol(Set<String> calcKeys) {
        List<String> ext = new ArrayList<>();
        if (calcKeys != null) {
            for (String key : calcKeys) {
                if (!STANDARD_KEYS.contains(key)) {
                    ext.add(key);
                }
            }
        }
        return ext;
    }

    /**
     * A select-list piece for the field on the entity, aliased to the key: ",key AS key" on the head,
     * ",entry.key AS key" on an entry; "" when the entity has no such field.
     */
    public static String getEntityUseFields(MainEntityType type, String key) {
        IDataEntityProperty p = type.findProperty(key);
        if (p == null) {
            return "";
        }
        IDataEntityType parent = p.getParent();
        if (parent == null || parent.getName().equalsIgnoreCase(type.getName())) {
            return "," + key + " AS " + key;
        }
        return "," + parent.getName() + "." + key + " AS " + key;
    }

    /**
     * The database column of the field prefix+key on the entity, or null when it has none. Columns not
     * named by the schema follow "f" + lower-case key (+ "id" for base data).
     */
    public static String getEntityUseDbFields(MainEntityType type, String key, String prefix) {
        String name = (prefix == null ? "" : prefix) + key;
        IDataEntityProperty p = type.findProperty(name);
        if (p == null) {
            return null;
        }
        if (p instanceof Prop && ((Prop) p).getColumn() != null) {
            return ((Prop) p).getColumn();
        }
        return "f" + name.toLowerCase() + (p instanceof BasedataProp ? "id" : "");
    }

    /** A stored comma list of dimensions as a sorted set; null or blank gives an empty set. */
    public static Set<String> getKeySet(String caldimension) {
        Set<String> keys = new TreeSet<>();
        if (caldimension != null) {
            for (String key : caldimension.split(",")) {
                if (!key.trim().isEmpty()) {
                    keys.add(key.trim());
                }
            }
        }
        return keys;
    }

    /** The dimensions both in the cost account's keys and in the record's own dimensions (a new set). */
    public static Set<String> dealFeycolMerge(Set<String> calcKeys, Set<String> calDims) {
        Set<String> keys = new TreeSet<>(calcKeys);
        keys.retainAll(calDims == null ? Collections.emptySet() : calDims);
        return keys;
    }

    /**
     * Sets the allocation bill's calckeycol to the cad_keycol row of the source bill's material and
     * dimension values (dimensions listed in noupdatecalfields' "setnull" array left out), creating that
     * row when it does not exist yet. keycolCache (may be null) remembers keycol text to id.
     */
    public static synchronized void genMatAllocCalcKey(Set<String> calcKeys, Map<String, Long> keycolCache,
        String noupdatecalfields, DynamicObject allocBill, DynamicObject srcBill, String appnum) {
        Set<String> dims = new TreeSet<>(calcKeys == null ? Collections.emptySet() : calcKeys);
        dims.removeAll(getSetNullFields(noupdatecalfields));
        Map<String, Object> values = new TreeMap<>();
        values.put("material", srcBill.getLong("material"));
        for (String key : dims) {
            values.put("auxpty".equals(key) ? "auxproperty" : key, dimValue(srcBill, key));
        }
        String keycol = CalcKeyHelper.getCalcKeycol(values, getExtendKeyCol(dims));
        Long id = keycolCache == null ? null : keycolCache.get(keycol);
        if (id == null) {
            DynamicObject row = QueryServiceHelper.queryOne("cad_keycol", "id",
                new QFilter("keycol", "=", keycol).toArray());
            if (row != null) {
                id = row.getLong("id");
            } else {
                DynamicObject newRow = BusinessDataServiceHelper.newDynamicObject("cad_keycol");
                id = ID.genLongId();
                newRow.set("id", id);
                newRow.set("keycol", keycol);
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    newRow.set(e.getKey(), e.getValue());
                }
                SaveServiceHelper.save(new DynamicObject[] {newRow});
            }
            if (keycolCache != null) {
                keycolCache.put(keycol, id);
            }
        }
        allocBill.set("calckeycol", id);
    }

    private static Object dimValue(DynamicObject bill, String key) {
        Object v = bill.get(key);
        if (v == null && "lot".equals(key)) {
            v = bill.get("lotcoderule");
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    private static Set<String> getSetNullFields(String noupdatecalfields) {
        Set<String> fields = new HashSet<>();
        if (noupdatecalfields == null || noupdatecalfields.trim().isEmpty()) {
            return fields;
        }
        JSONObject json = JSON.parseObject(noupdatecalfields);
        JSONArray arr = json == null ? null : json.getJSONArray("setnull");
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                fields.add(arr.getString(i));
            }
        }
        return fields;
    }
}
