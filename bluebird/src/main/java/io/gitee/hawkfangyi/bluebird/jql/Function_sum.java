/*
 * Aviator function "sum" resolves its first argument to a list and its second to a key. It adds
 * the key's values, converted to BigDecimal, and returns the exact total. A non-List argument
 * raises JQLException.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

/**
 * sum(path,keyString) : calculate the sum of keyPath's value of listPath.
 *
 * eg:
 * jsonroot:{'dimension':
 *     [
 *         {'id':1,'width':3},
 *         {'id':2,'width':4},
 *         {'id':3,'width':9}
 *     ]
 * }
 * fieldExpress: sum('dimension','width') = 3+4+9
 *
 */
public class Function_sum extends Function {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject jsonArray, AviatorObject field) {
        String valueKey = FunctionUtils.getStringValue(field, env);
        Object obj = FunctionUtils.getJavaObject(jsonArray, env);
        // Starting from zero makes an empty list return 0.
        BigDecimal sum = BigDecimal.valueOf(0);
        if (obj instanceof List) {
            List<?> list = (List<?>) obj;

            List<BigDecimal> bList = createBigDecimalList(list, valueKey);
            for (BigDecimal value : bList) {
                sum = sum.add(value);
            }

            // The total is not rounded; its scale follows the inputs, so 3+4+9 gives 16 and
            // 1.5+2.25 gives 3.75.
            return FunctionUtils.wrapReturn(sum);
        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }

    @Override
    public String getName() {
        return "sum";
    }
}
