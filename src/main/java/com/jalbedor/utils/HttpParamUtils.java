/*
 * Returns a new map and never changes the input; a null input gives an empty map. For example,
 * {a=null, null=x} becomes {a=""}.
 */
package com.jalbedor.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * 请求参数整理：去掉空键，空值换成 ""（表单不接受 null）。
 */
public class HttpParamUtils {
    public static Map<String, String> sanitize(HashMap<String, String> params) {
        Map<String, String> result = new HashMap<>();
        if (params == null) {
            return result;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey() != null) {
                result.put(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return result;
    }
}
