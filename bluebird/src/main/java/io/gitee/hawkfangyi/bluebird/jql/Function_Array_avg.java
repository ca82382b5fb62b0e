/*
 * Registers Array.avg, which averages one field over a list of rows.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * 获取数组指定字段的平均值
 */
public class Function_Array_avg extends Function {
    @Override
    public String getName() {
        return "Array.avg";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject jsonArray, AviatorObject field) {
        String valueKey = FunctionUtils.getStringValue(field, env);
        Object obj = FunctionUtils.getJavaObject(jsonArray, env);
        BigDecimal sum = BigDecimal.valueOf(0);
    
        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            // An empty list divides by 1 and gives 0.00. Missing or null values count as zero but
            // still count in the size, e.g. values 4 and null average to 2.00.
            int size = list.isEmpty() ? 1 : list.size();
            List<BigDecimal> bList = createBigDecimalList(list, valueKey);
            for (BigDecimal value : bList) {
                sum = sum.add(value);
            }
            // Rounds to two decimal places, half up: 1, 2 and 2 give 1.67.
            return FunctionUtils.wrapReturn(sum.divide(new BigDecimal(size), 2, RoundingMode.HALF_UP));
        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }
}
