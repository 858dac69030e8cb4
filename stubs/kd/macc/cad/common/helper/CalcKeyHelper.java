// Stand-in for the sibling module's kd.macc.cad.common.helper.CalcKeyHelper: the canonical text of a
// calculation dimension key (the keycol of cad_keycol). Pure code, also run inside AlgoX functions.
package kd.macc.cad.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;

public final class CalcKeyHelper {
    private CalcKeyHelper() {
    }

    /**
     * "name=value" of each dimension joined with ";": the standard dimensions by name, then the
     * extension dimensions (extKeycols) by name; a value equal to the database default is written empty.
     * For example {material=100, auxproperty=0, lot="L1"} gives "auxproperty=;lot=L1;material=100".
     * cad_keycol.keycol holds this text for the same values.
     */
    public static String getCalcKeycol(Map<String, Object> values, List<String> extKeycols) {
        Map<String, Object> standard = new TreeMap<>();
        Map<String, Object> extension = new TreeMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (extKeycols != null && extKeycols.contains(e.getKey())) {
                extension.put(e.getKey(), e.getValue());
            } else {
                standard.put(e.getKey(), e.getValue());
            }
        }
        StringBuilder keycol = new StringBuilder();
        for (Map<String, Object> part : Arrays.asList(standard, extension)) {
            for (Map.Entry<String, Object> e : part.entrySet()) {
                Object v = e.getValue() instanceof DynamicObject ? ((DynamicObject) e.getValue()).getPkValue()
                    : e.getValue();
                if (keycol.length() > 0) {
                    keycol.append(';');
                }
                keycol.append(e.getKey()).append('=').append(isDbDefaultValue(v) ? "" : String.valueOf(v).trim());
            }
        }
        return keycol.toString();
    }

    /** True for the values a database column holds by default: null, numeric zero, "" and " ". */
    public static boolean isDbDefaultValue(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0D;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        return false;
    }
}
