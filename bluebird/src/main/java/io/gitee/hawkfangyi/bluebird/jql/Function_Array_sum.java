/*
 * Implements the script function Array.sum, which adds up the BigDecimal values that
 * createBigDecimalList builds from a list and key, and throws JQLException for anything that is
 * not a List.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * 用例<br>
 * //按key数值求和<br>
 * ```let arraySumFunc = Array.sum(array,"score");```<br>
 */

public class Function_Array_sum extends Function {

    @Override
    public String getName() {
        return "Array.sum";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject jsonArray, AviatorObject field) {
        String valueKey = FunctionUtils.getStringValue(field, env);
        Object obj = FunctionUtils.getJavaObject(jsonArray, env);
        // Starting from zero means an empty list sums to 0. BigDecimal addition is exact, so 0.1
        // plus 0.2 gives 0.3 with no rounding.
        BigDecimal sum = BigDecimal.valueOf(0L);
        if (obj instanceof List<?>) {
            List<?> list = (List<?>) obj;
            List<BigDecimal> bList = createBigDecimalList(list, valueKey);
            for (BigDecimal value : bList) {
                sum = sum.add(value);
            }
            return FunctionUtils.wrapReturn(sum);
        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }
}
