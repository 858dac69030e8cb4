// The start: plays the host platform's part and no more. It loads a seed file into the stand-in store, runs the
// one call the seed's "run" names, and prints the returned value and what the call wrote.
//   "run": { "class": "...", ... } runs, by the kind of class:
//   - a scheduler task (AbstractTask) without "method": through JobClient, as the scheduler runs it, with "params";
//   - a check action (AbstractSingleCalcCheckAction): through its check framework, with a CalcCheckContext
//     built from "context" (params named in "paramSets" become sets of objects of the class given there);
//   - an AlgoX function (GroupReduceFunction / MapFunction): in a one-step AlgoX job over "rows" (grouped by
//     "groupBy" for a reduce), built with "args" (a RowMeta parameter gets the rows' meta) and the setters
//     of "set";
//   - a Runnable built from "args" (a task that runs itself): its run();
//   - otherwise the public (or, as the host of a missing caller would, protected) "method", static or on a
//     new instance ("paramTypes" names the parameter classes where overloads share the name and count), with
//     the JSON "args" converted to its parameter types (a DataSet parameter from an array of
//     row objects, an entity object or a collection of them from objects as the seed's entities are written).
// Arguments the call filled in (collections and maps it changed) are printed after the returned value.
package launch;

import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.JobSession;
import kd.bos.algox.MapFunction;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.executor.JobClient;
import kd.macc.cad.common.check.AbstractSingleCalcCheckAction;
import kd.macc.cad.common.check.CalcCheckContext;
import standin.MemDataSet;
import standin.Seed;
import standin.Store;
import standin.Values;

public final class Launcher {
    private Launcher() {
    }

    /** What a run gave: the returned value, or what it threw. */
    public static final class Result {
        public Object value;
        public Throwable error;
        /** The arguments the call changed, by position (JSON text after the call). */
        public Map<Integer, String> filled = new LinkedHashMap<>();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Launcher <seed.json>");
            System.exit(2);
        }
        Result r = run(args[0]);
        print(r, System.out);
    }

    public static Result run(String seedPath) throws Exception {
        return run(seed(seedPath));
    }

    /** Reads a seed file, keeping the order of its fields. */
    public static JSONObject seed(String seedPath) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8),
            Feature.OrderedField);
    }

    public static Result run(JSONObject seed) throws Exception {
        Seed.load(seed);
        JSONObject run = seed.getJSONObject("run");
        Result r = new Result();
        try {
            r.value = call(run, r);
        } catch (InvocationTargetException e) {
            r.error = e.getCause();
        } catch (RuntimeException e) {
            r.error = e;
        }
        return r;
    }

    private static Object call(JSONObject run, Result result) throws Exception {
        Class<?> c = Class.forName(run.getString("class"));
        if (AbstractTask.class.isAssignableFrom(c) && run.getString("method") == null) {
            JobInfo job = new JobInfo();
            job.setName(c.getSimpleName());
            job.setTaskClassname(c.getName());
            Map<String, Object> params = new HashMap<>();
            JSONObject p = run.getJSONObject("params");
            if (p != null) {
                for (Map.Entry<String, Object> e : p.entrySet()) {
                    params.put(e.getKey(), e.getValue() instanceof JSONObject || e.getValue() instanceof JSONArray
                        ? JSON.toJSONString(e.getValue()) : Seed.value(e.getValue()));
                }
            }
            job.setParams(params);
            String jobId = JobClient.dispatch(job);
            return Store.get().find("sch_task", jobId).getString("status");
        }
        if (AbstractSingleCalcCheckAction.class.isAssignableFrom(c)) {
            AbstractSingleCalcCheckAction check = (AbstractSingleCalcCheckAction) c.getDeclaredConstructor().newInstance();
            CalcCheckContext ctx = JSON.parseObject(JSON.toJSONString(run.getJSONObject("context")), CalcCheckContext.class);
            // "paramSets" names the context params that are sets of objects, with the class of their elements.
            JSONObject sets = run.getJSONObject("paramSets");
            if (sets != null) {
                for (String key : sets.keySet()) {
                    Object items = ctx.getParams().get(key);
                    ctx.getParams().put(key, new java.util.LinkedHashSet<>(JSON.parseArray(JSON.toJSONString(items),
                        Class.forName(sets.getString(key)))));
                }
            }
            return check.check(ctx);
        }
        if (GroupReduceFunction.class.isAssignableFrom(c) || MapFunction.class.isAssignableFrom(c)) {
            return runFunction(c, run);
        }
        JSONArray args = run.getJSONArray("args");
        if (Runnable.class.isAssignableFrom(c) && run.getString("method") == null) {
            ((Runnable) construct(c, args, null)).run();
            return null;
        }
        Method m = method(c, run.getString("method"), args == null ? 0 : args.size(), run.getJSONArray("paramTypes"));
        m.setAccessible(true);
        Object target = Modifier.isStatic(m.getModifiers()) ? null : construct(c, new JSONArray(), null);
        Object[] values = convert(args, m.getGenericParameterTypes());
        String[] before = new String[values.length];
        for (int i = 0; i < values.length; i++) before[i] = toJson(values[i]);
        try {
            return m.invoke(target, values);
        } finally {
            for (int i = 0; i < values.length; i++) {
                String after = toJson(values[i]);
                if ((values[i] instanceof Collection || values[i] instanceof Map) && !after.equals(before[i])) {
                    result.filled.put(i, after);
                }
            }
        }
    }

    private static Method method(Class<?> c, String name, int argc) {
        return method(c, name, argc, null);
    }

    /** The method of that name and parameter count; "paramTypes" (class names) picks among overloads. */
    private static Method method(Class<?> c, String name, int argc, JSONArray paramTypes) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            for (Method m : k.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == argc && (paramTypes == null
                    || paramTypes.equals(java.util.Arrays.stream(m.getParameterTypes()).map(Class::getName)
                        .collect(java.util.stream.Collectors.toList())))) {
                    return m;
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + argc + " parameters in " + c.getName());
    }

    private static Object[] convert(JSONArray args, Type[] types) {
        Object[] r = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object a = args.get(i);
            Type t = types[i];
            Type item = t instanceof ParameterizedType ? ((ParameterizedType) t).getActualTypeArguments()[0] : null;
            if (a instanceof JSONArray && t == DataSet.class) {
                r[i] = dataSet((JSONArray) a, null);
            } else if (a instanceof JSONObject && t == DynamicObject.class) {
                r[i] = Seed.value(a);
            } else if (a instanceof JSONArray && item == DynamicObject.class) {
                List<Object> objs = new ArrayList<>();
                for (Object o : (JSONArray) a) objs.add(Seed.value(o));
                r[i] = objs;
            } else {
                r[i] = a == null ? null : JSON.parseObject(JSON.toJSONString(a), t);
            }
        }
        return r;
    }

    private static Object construct(Class<?> c, JSONArray args, RowMeta meta) throws Exception {
        int n = args == null ? 0 : args.size();
        for (Constructor<?> k : c.getDeclaredConstructors()) {
            Type[] types = k.getGenericParameterTypes();
            JSONArray given = new JSONArray();
            int a = 0;
            for (Type t : types) {
                given.add(t == RowMeta.class || a >= n ? null : args.get(a++));
            }
            if (a != n || types.length - a != java.util.Arrays.stream(types).filter(t -> t == RowMeta.class).count()) {
                continue;
            }
            Object[] values = convert(given, types);
            for (int i = 0; i < types.length; i++) {
                if (types[i] == RowMeta.class) values[i] = meta;
            }
            k.setAccessible(true);
            return k.newInstance(values);
        }
        throw new IllegalArgumentException("no constructor for " + n + " arguments in " + c.getName());
    }

    private static List<Object[]> runFunction(Class<?> c, JSONObject run) throws Exception {
        MemDataSet input = dataSet(run.getJSONArray("rows"), run.getJSONObject("fields"));
        RowMeta meta = input.getRowMeta();
        Object f = construct(c, run.getJSONArray("args"), meta);
        JSONObject set = run.getJSONObject("set");
        if (set != null) {
            for (String setter : set.keySet()) {
                Method m = method(c, setter, 1);
                m.invoke(f, convert(new JSONArray(java.util.Collections.singletonList(set.get(setter))),
                    m.getGenericParameterTypes()));
            }
        }
        JobSession session = AlgoX.createSession(c.getSimpleName());
        DataSetX in = session.fromInput(new DataSetInput(input));
        DataSetX out;
        if (f instanceof MapFunction) {
            out = in.map((MapFunction) f);
        } else {
            JSONArray groupBy = run.getJSONArray("groupBy");
            out = in.groupBy(groupBy == null ? new String[0] : groupBy.toArray(new String[0])).reduceGroup((GroupReduceFunction) f);
        }
        DataSetOutput output = new DataSetOutput(out.getRowMeta());
        out.output(output);
        session.commit(1, TimeUnit.HOURS);
        List<Object[]> result = new ArrayList<>();
        DataSet ds = session.readDataSet(output.getId());
        try {
            for (Row row : ds) {
                Object[] r = new Object[ds.getRowMeta().getFieldCount()];
                for (int i = 0; i < r.length; i++) r[i] = row.get(i);
                result.add(r);
            }
        } finally {
            ds.close();
        }
        return result;
    }

    /** Rows given as JSON objects (fields in first-seen order, typed by "types" or by their values). */
    private static MemDataSet dataSet(JSONArray rows, JSONObject types) {
        List<String> names = new ArrayList<>();
        for (Object o : rows) {
            for (String k : ((JSONObject) o).keySet()) {
                if (!names.contains(k)) names.add(k);
            }
        }
        if (types != null) {
            for (String k : types.keySet()) {
                if (!names.contains(k)) names.add(k);
            }
        }
        Field[] fields = new Field[names.size()];
        List<Object[]> data = new ArrayList<>();
        for (Object o : rows) {
            Object[] r = new Object[names.size()];
            for (int i = 0; i < r.length; i++) r[i] = Seed.value(((JSONObject) o).get(names.get(i)));
            data.add(r);
        }
        for (int i = 0; i < fields.length; i++) {
            DataType t = DataType.AnyType;
            if (types != null && types.containsKey(names.get(i))) {
                t = standin.Schema.typeOf(types.getString(names.get(i)));
            } else {
                for (Object[] r : data) {
                    if (r[i] != null) {
                        t = DataType.of(r[i]);
                        break;
                    }
                }
            }
            fields[i] = new Field(names.get(i), t);
        }
        return new MemDataSet(new RowMeta(fields), data);
    }

    /** Prints the result and what the call saved, changed, deleted, wrote by SQL, dispatched and called. */
    public static void print(Result r, PrintStream out) {
        out.println("== returned ==");
        out.println(r.error == null ? toJson(r.value) : "thrown: " + r.error);
        for (Map.Entry<Integer, String> e : r.filled.entrySet()) {
            out.println("== argument " + (e.getKey() + 1) + " after the call ==");
            out.println(e.getValue());
        }
        out.println("== saved, changed or deleted ==");
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (String t : Store.get().touched()) {
            String[] p = t.split("#");
            if ("sch_task".equals(p[0]) || !shown.add(p[0] + "#" + p[1])) continue;
            DynamicObject d = p.length > 2 ? null : Store.get().find(p[0], p[1].matches("-?\\d+") ? (Object) Long.valueOf(p[1]) : p[1]);
            out.println(p[0] + " " + p[1] + (d == null ? " (deleted)" : " " + toJson(d)));
        }
        out.println("== SQL ==");
        Store.get().sqlLog().forEach(out::println);
        out.println("== scheduler tasks ==");
        for (DynamicObject t : Store.get().all("sch_task")) {
            out.println(toJson(t));
        }
        out.println("== service calls ==");
        for (Map<String, Object> call : Store.get().serviceCalls()) {
            out.println(toJson(call));
        }
    }

    /** JSON text of a value; entity objects as their properties, dates as text. */
    public static String toJson(Object v) {
        return JSON.toJSONString(plain(v), SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : ((DynamicObject) v).getValues().entrySet()) {
                m.put(e.getKey(), plain(e.getValue()));
            }
            return m;
        }
        if (v instanceof DynamicObjectCollection || v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(plain(o));
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Object[]) v) l.add(plain(o));
            return l;
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(e.getKey(), plain(e.getValue()));
            return m;
        }
        if (v instanceof Date) return Values.formatDate((Date) v);
        if (v != null && v.getClass().getName().startsWith("kd.") && !(v instanceof Enum)) {
            return bean(v);
        }
        return v;
    }

    /** A bean of the module or the host as its getters' values (its text when it has none). */
    private static Object bean(Object v) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Method g : v.getClass().getMethods()) {
            String n = g.getName();
            int skip = n.startsWith("get") ? 3 : n.startsWith("is") ? 2 : 0;
            if (skip == 0 || n.length() == skip || g.getParameterCount() != 0 || Modifier.isStatic(g.getModifiers())
                || g.getDeclaringClass() == Object.class) continue;
            try {
                m.put(Character.toLowerCase(n.charAt(skip)) + n.substring(skip + 1), plain(g.invoke(v)));
            } catch (ReflectiveOperationException e) {
                m.put(n, e.toString());
            }
        }
        return m.isEmpty() ? v.toString() : m;
    }
}
