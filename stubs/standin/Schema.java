// Part of the stand-in host (not platform code): entity metadata read from the schema files
// (src/main/resources/schema/*.json). Each file maps entity names to
//   { "table": "t_x" | ["t_x", "t_x_v"], "fields": { "name": "long|decimal|int|string|boolean|date|ref:<entity>[|column]" },
//     "entries": { "entryname": { same shape, nested entries allowed } } }
// A field's database column defaults to "f" + name (+ "id" for a reference).
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;

public final class Schema {
    private static Schema instance;
    private final Map<String, JSONObject> decls = new LinkedHashMap<>();

    private Schema() {
        try {
            Enumeration<URL> dirs = Schema.class.getClassLoader().getResources("schema");
            while (dirs.hasMoreElements()) {
                URL u = dirs.nextElement();
                if (!"file".equals(u.getProtocol())) continue;
                File[] files = new File(u.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                if (files == null) continue;
                java.util.Arrays.sort(files);
                for (File f : files) {
                    try (InputStream in = f.toURI().toURL().openStream()) {
                        JSONObject o = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        for (String k : o.keySet()) {
                            merge(decls.computeIfAbsent(k.toLowerCase(Locale.ROOT), n -> new JSONObject()), o.getJSONObject(k));
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot read the schema files", e);
        }
    }

    /** Two files may declare the same entity: their tables, fields and entries are joined. */
    private static void merge(JSONObject into, JSONObject from) {
        for (String key : from.keySet()) {
            Object v = from.get(key);
            if (v instanceof JSONObject && into.get(key) instanceof JSONObject) {
                merge(into.getJSONObject(key), (JSONObject) v);
            } else {
                into.put(key, v);
            }
        }
    }

    public static synchronized Schema get() {
        if (instance == null) {
            instance = new Schema();
        }
        return instance;
    }

    /** A fresh type of the entity as declared (empty when undeclared). */
    public MainEntityType newType(String entity) {
        MainEntityType t = new MainEntityType(entity);
        JSONObject d = decls.get(entity.toLowerCase(Locale.ROOT));
        if (d != null) {
            fill(t, d);
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject d) {
        Object table = d.get("table");
        if (table instanceof JSONArray) {
            for (Object o : (JSONArray) table) t.getTables().add(o.toString().toLowerCase(Locale.ROOT));
        } else if (table != null) {
            t.getTables().add(table.toString().toLowerCase(Locale.ROOT));
        }
        JSONObject fields = d.getJSONObject("fields");
        if (fields != null) {
            for (String f : fields.keySet()) {
                String spec = fields.getString(f);
                String column = null;
                int bar = spec.indexOf('|');
                if (bar >= 0) {
                    column = spec.substring(bar + 1).trim().toLowerCase(Locale.ROOT);
                    spec = spec.substring(0, bar).trim();
                }
                String lower = f.toLowerCase(Locale.ROOT);
                if (spec.startsWith("ref:") || spec.startsWith("flex:")) {
                    String ref = spec.substring(spec.indexOf(':') + 1);
                    String col = column != null ? column : "f" + lower + "id";
                    t.addProp(spec.startsWith("flex:") ? new FlexProp(f, ref, col, t) : new BasedataProp(f, ref, col, t));
                } else {
                    t.addProp(new Prop(f, typeOf(spec), null, column != null ? column : "f" + lower, t, null));
                }
            }
        }
        JSONObject entries = d.getJSONObject("entries");
        if (entries != null) {
            for (String e : entries.keySet()) {
                EntryType et = new EntryType(e);
                fill(et, entries.getJSONObject(e));
                t.addProp(new Prop(e, DataType.AnyType, null, null, t, et));
            }
        }
    }

    public static DataType typeOf(String spec) {
        switch (spec.toLowerCase(Locale.ROOT)) {
            case "long": return DataType.LongType;
            case "decimal": return DataType.BigDecimalType;
            case "int": return DataType.IntegerType;
            case "boolean": return DataType.BooleanType;
            case "date": return DataType.DateType;
            default: return DataType.StringType;
        }
    }

    /** The entity and entry whose declaration says it holds beans of that type ("bean"), else null. */
    public String[] beanEntry(String beanType) {
        for (Map.Entry<String, JSONObject> e : decls.entrySet()) {
            JSONObject entries = e.getValue().getJSONObject("entries");
            if (entries == null) continue;
            for (String en : entries.keySet()) {
                if (beanType.equalsIgnoreCase(entries.getJSONObject(en).getString("bean"))) {
                    return new String[] {e.getKey(), en};
                }
            }
        }
        return null;
    }

    /** Every declared entity name. */
    public java.util.Set<String> entities() {
        return decls.keySet();
    }
}
