/*
 * Implements the script function Array.max, which returns the largest value stored under a key
 * across a list, compared as numbers by default or as strings. The three-argument form sets a
 * default flag and delegates to the four-argument form. Number mode finds the position of the
 * maximum in the BigDecimal list, then reads the value at that position from a JSONPath extraction
 * of the same list.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 用例<br>
 * //按key数值排序<br>
 * ```let arrayMaxFunc = Array.max(array,"score");```<br>
 * //按key字符排序<br>
 * ```let arrayMaxFunc = Array.max(array,"id",false);```<br>
 * //按字符串排序<br>
 * ```let arrayMaxFunc = Array.max(array,"",false);```<br>
 */
public class Function_Array_max extends Function {

    @Override
    public String getName() {
        return "Array.max";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject list, AviatorObject field) {
        // The flag is stored in env because the AviatorJavaType below is a variable reference
        // named isSortedByNumber, which the four-argument form resolves from env to true.
        env.put("isSortedByNumber", true);//默认按照数字排序方式
        return call(env, list, field, new AviatorJavaType("isSortedByNumber"));
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject list, AviatorObject field, AviatorObject type) {
        Object listObject = FunctionUtils.getJavaObject(list, env);
        String valueKey = FunctionUtils.getStringValue(field, env);
        boolean isNumber = FunctionUtils.getBooleanValue(type, env);

        if (listObject instanceof List<?>) {
            List<?> jsonArray = (List<?>) listObject;
            if (isNumber) {
                List<BigDecimal> bList = createBigDecimalList(jsonArray, valueKey);
                String tempKey = ""; //处理jsonarray字段为""时的情况
                // Object elements give a path such as $[0:].score, which pulls each element's
                // value for the key; other elements are taken whole by $[0:].
                if (jsonArray.get(0) instanceof JSONObject) {
                    tempKey = "." + valueKey;
                }
                return FunctionUtils.wrapReturn(((JSONArray) com.alibaba.fastjson.JSONPath.eval(jsonArray, "$[0:]" + tempKey)).get(maxIndex(bList)));
            } else {
                List<String> sList = createStringList(jsonArray, valueKey);
                return FunctionUtils.wrapReturn(Collections.max(sList));
            }
        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }

    private int maxIndex(List<BigDecimal> bList) {
        if (bList.isEmpty()) {
            return 0;
        }
        BigDecimal max = bList.get(0);
        int index = 0;
        for (int i = 1; i < bList.size(); i++) {
            BigDecimal cur = bList.get(i);
            // The comparison is strict, so the first of several equal values wins: for [3, 7, 7]
            // the index is 1.
            if (max.compareTo(cur) < 0) {
                max = cur;
                index = i;
            }
        }
        return index;
    }
}
