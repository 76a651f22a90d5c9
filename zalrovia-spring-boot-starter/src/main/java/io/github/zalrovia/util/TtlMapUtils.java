package io.github.zalrovia.util;

import com.alibaba.ttl.TransmittableThreadLocal;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * <h1>请求级别的TtlMap</h1>
 * <p>One map per request, held in a TransmittableThreadLocal so that pool tasks see it. Where no
 * map is set, get gives null and put and remove do nothing.</p>
 **/
public class TtlMapUtils {

    private static final TransmittableThreadLocal<Map<String, Object>> TTL_MAP = new TransmittableThreadLocal<>();

    private TtlMapUtils() {
    }

    public static void init() {
        TTL_MAP.set(Collections.synchronizedMap(new HashMap<>()));
    }

    public static void destroy() {
        TTL_MAP.remove();
    }

    public static void put(String key, Object value) {
        Map<String, Object> map = TTL_MAP.get();
        if (map != null) {
            map.put(key, value);
        }
    }

    public static Object get(String key) {
        Map<String, Object> map = TTL_MAP.get();
        return map == null ? null : map.get(key);
    }

    public static void remove(String key) {
        Map<String, Object> map = TTL_MAP.get();
        if (map != null) {
            map.remove(key);
        }
    }
}
