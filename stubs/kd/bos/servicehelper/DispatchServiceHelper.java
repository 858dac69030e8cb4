// Stand-in for the platform's kd.bos.servicehelper.DispatchServiceHelper: services of other applications are not
// rebuilt. Each call is recorded (cloud, app, service, method, arguments) and answered from the seed's
// "services" map under "cloud.app.Service.method", else null. An answer of the form {"throw": "message"} is
// thrown as a business exception, as a failing service would.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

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
            throw new KDBizException(((JSONObject) answer).getString("throw"));
        }
        // Typed values of the seed (fastjson's Set[..] and 1L forms) keep their Java types.
        return answer instanceof JSONObject || answer instanceof com.alibaba.fastjson.JSONArray
            ? JSON.parse(JSON.toJSONString(answer, SerializerFeature.WriteClassName)) : answer;
    }
}
