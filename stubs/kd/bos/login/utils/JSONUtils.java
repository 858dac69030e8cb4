// Stand-in for the platform's kd.bos.login.utils.JSONUtils: JSON through fastjson.
package kd.bos.login.utils;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }
}
