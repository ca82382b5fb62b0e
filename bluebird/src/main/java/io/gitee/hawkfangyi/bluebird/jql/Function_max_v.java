/*
 * Aviator function "max_v" returns the largest value of a key across a list. Its optional third
 * argument chooses numeric or string comparison. Numeric mode finds the index of the largest
 * BigDecimal and then returns the original value at that index. String mode returns the
 * lexicographic maximum. Arguments that are not a List raise JQLException.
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

public class Function_max_v extends Function {

    @Override
    public String getName() {
        return "max_v";
    }

    /**
     * The two-argument form puts true into env under "isSortedByNumber" and passes a variable
     * reference that resolves to it, so numeric comparison is the default.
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
            if (isNumber) {
                List<BigDecimal> bList = createBigDecimalList(jsonArray, valueKey);
                String tempKey = "";
                // For JSONObject elements, "$[0:].key" projects the key's values; for other
                // elements, "$[0:]" selects them directly. Either way the returned element is the
                // original value, not its BigDecimal form.
                if (jsonArray.get(0) instanceof JSONObject) {
                    tempKey = "." + valueKey;
                }
                return FunctionUtils.wrapReturn(((JSONArray) com.alibaba.fastjson.JSONPath.eval(jsonArray, "$[0:]" + tempKey)).get(maxIndex(bList)));
            } else {

                // Strings compare by character, so "9" beats "10".
                List<String> sList = createStringList(jsonArray, valueKey);
                return FunctionUtils.wrapReturn(Collections.max(sList));

            }

        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }

    /**
     * Only a strictly larger value moves the index, so ties keep the first: [3,9,9] gives 1. An
     * empty list gives 0.
     */
    private int maxIndex(List<BigDecimal> bList) {
        if (bList.isEmpty()) return 0;
        BigDecimal max = bList.get(0);
        int index = 0;

        for (int i = 1; i < bList.size(); i++) {
            BigDecimal cur = bList.get(i);
            if (max.compareTo(cur) < 0) {
                max = cur;
                index = i;
            }
        }
        return index;
    }
}
