/*
 * Aviator function "min_v" returns the smallest value of a key across a list. It compares as
 * BigDecimal by default, or as strings when the third argument is false. A non-List argument
 * raises JQLException.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Function_min_v extends Function {

    @Override
    public String getName() {
        return "min_v";
    }

    /**
     * The two-argument form stores true under "isSortedByNumber" in env and reads it back through
     * a variable reference, which selects numeric comparison.
     */
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject list, AviatorObject field) {
        env.put("isSortedByNumber", true);
        return call(env, list, field, new AviatorJavaType("isSortedByNumber"));
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject list, AviatorObject field, AviatorObject type) {
        Object listObject = FunctionUtils.getJavaObject(list, env);
        String valueKey = FunctionUtils.getStringValue(field, env);
        boolean isNumber = FunctionUtils.getBooleanValue(type, env);

        if (listObject instanceof List) {
            List<?> jsonArray = (List<?>) listObject;
            if (!isNumber) {
                // String comparison is lexicographic, so "10" is smaller than "9". An empty list
                // makes Collections.min throw NoSuchElementException.
                List<String> sList = createStringList(jsonArray, valueKey);
                return FunctionUtils.wrapReturn(Collections.min(sList));
            } else {

                List<BigDecimal> bList = createBigDecimalList(jsonArray, valueKey);
                // Unlike max_v, this returns the converted BigDecimal itself, not the original
                // element.
                return FunctionUtils.wrapReturn(Collections.min(bList));

            }

        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }
}
