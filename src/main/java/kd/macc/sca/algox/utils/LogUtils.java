package kd.macc.sca.algox.utils;

import java.util.Collection;

import kd.bos.logging.Log;

/**
 * 日志工具
 */
public final class LogUtils {

    /**
     * Longest text written in one log line; longer output goes out in pieces of this size.
     */
    private static final int MAX_LOG_LENGTH = 8000;

    private LogUtils() {
    }

    /**
     * 分段打印集合内容：item与别名作标题，元素以逗号连接
     */
    public static void logInfoIdColl(String alias, Log logger, String item, Collection<?> coll) {
        StringBuilder infoSb = new StringBuilder();
        infoSb.append("***").append(alias).append('-').append(item).append("-->");
        if (coll != null) {
            for (Object o : coll) {
                infoSb.append(',').append(o);
            }
        }
        String tmp = infoSb.toString();
        while (tmp.length() > MAX_LOG_LENGTH) {
            logger.info(tmp.substring(0, MAX_LOG_LENGTH));
            tmp = tmp.substring(MAX_LOG_LENGTH);
        }
        logger.info(tmp);
    }
}
