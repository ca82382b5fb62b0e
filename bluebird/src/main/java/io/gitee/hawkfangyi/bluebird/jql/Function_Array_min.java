/*
 * Implements the script function Array_min, which returns the smallest value stored under a key
 * across a list. The three-argument form puts a true flag in env and delegates, so numeric
 * comparison is the default. The four-argument form compares BigDecimal values from
 * createBigDecimalList, or strings from createStringList when the flag is false.
 */
package io.gitee.hawkfangyi.bluebird.jql;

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
 * ```let arrayMinFunc = Array_min(array,"score");```<br>
 * //按key字符排序<br>
 * ```let arrayMinFunc = Array_min(array,"id",false);```<br>
 * //按字符串排序<br>
 * ```let arrayMinFunc = Array_min(array,"",false);```<br>
 */
public class Function_Array_min extends Function {

    @Override
    public String getName() {
        return "Array_min";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject list, AviatorObject field) {
        // The AviatorJavaType below names this env entry, so storing true here is what selects
        // number mode.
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
            if (!isNumber) {
                List<String> sList = createStringList(jsonArray, valueKey);
                // Strings compare lexicographically, so "10" is smaller than "9". An empty list
                // makes Collections.min throw NoSuchElementException.
                return FunctionUtils.wrapReturn(Collections.min(sList));
            } else {
                List<BigDecimal> bList = createBigDecimalList(jsonArray, valueKey);
                return FunctionUtils.wrapReturn(Collections.min(bList));
            }
        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }
}
