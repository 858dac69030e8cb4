// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: services of other applications are not
// rebuilt. Each call is recorded (cloud, app, service, method, arguments) and answered from the seed's
// "services" map under "cloud.app.Service.method", else null. An answer of the form {"throw": "message"} (with
// "code": "error code" where the failure has one) is thrown as a business exception, as a failing service would.
// An answer {"javaType": "java.util.Map<java.lang.Long, java.lang.Long[]>", "value": ...} is converted to that
// Java type, for callers that cast the answer to a type JSON has no form for (arrays, maps with number keys).
package kd.bos.servicehelper;

import java.lang.reflect.Array;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.util.ParameterizedTypeImpl;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import standin.Store;

public final class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("cloud", cloud);
        call.put("app", app);
        call.put("service", service);
        call.put("method", method);
        call.put("args", args == null ? null : Arrays.asList(args));
        Store.get().recordCall(call);
        String key = cloud + "." + app + "." + service + "." + method;
        Object answer = Store.get().services().get(key);
        if (answer instanceof JSONObject && ((JSONObject) answer).containsKey("throw")) {
            JSONObject failure = (JSONObject) answer;
            String code = failure.getString("code");
            throw new KDBizException(null, new ErrorCode(code == null ? "###" : code, failure.getString("throw")));
        }
        if (answer instanceof JSONObject && ((JSONObject) answer).containsKey("javaType")) {
            JSONObject typed = (JSONObject) answer;
            return JSON.parseObject(JSON.toJSONString(typed.get("value")), javaType(typed.getString("javaType").trim()));
        }
        return answer instanceof JSONObject || answer instanceof com.alibaba.fastjson.JSONArray
            ? JSON.parse(JSON.toJSONString(answer)) : answer;
    }

    /** A type from its Java text: a class name, optionally with type arguments in <> and trailing []. */
    private static Type javaType(String text) {
        if (text.endsWith("[]")) {
            Type component = javaType(text.substring(0, text.length() - 2).trim());
            return Array.newInstance((Class<?>) component, 0).getClass();
        }
        int lt = text.indexOf('<');
        try {
            if (lt < 0) {
                return Class.forName(text);
            }
            List<Type> args = new ArrayList<>();
            int depth = 0;
            int start = lt + 1;
            for (int i = start; i < text.length() - 1; i++) {
                char c = text.charAt(i);
                if (c == '<') depth++;
                if (c == '>') depth--;
                if (c == ',' && depth == 0) {
                    args.add(javaType(text.substring(start, i).trim()));
                    start = i + 1;
                }
            }
            args.add(javaType(text.substring(start, text.length() - 1).trim()));
            return new ParameterizedTypeImpl(args.toArray(new Type[0]), null, Class.forName(text.substring(0, lt).trim()));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("unknown javaType " + text, e);
        }
    }
}
