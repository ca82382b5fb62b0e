/*
 * Aviator function "avg" resolves its first argument to a list and its second to a key. It sums
 * the key's values, converted to BigDecimal, and returns their mean at scale 2. An argument that
 * is not a List raises JQLException.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;

/**
 * avg(path,keyString) : calculate the average of keyPath's value of listPath,
 * rounded to 2 decimal places.
 *
 * eg:
 * jsonroot:{'dimension':
 *     [
 *         {'id':1,'width':3},
 *         {'id':2,'width':4},
 *         {'id':3,'width':9}
 *     ]
 * }
 * fieldExpress: avg('dimension','width') = (3+4+9)/3
 *
 */
public class Function_avg extends Function {
    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject jsonArray, AviatorObject field) {

        String valueKey = FunctionUtils.getStringValue(field, env);
        Object obj = FunctionUtils.getJavaObject(jsonArray, env);
        BigDecimal sum = BigDecimal.valueOf(0);

        if (obj instanceof List) {
            List<?> list = (List<?>) obj;
            // An empty list divides by 1 instead of 0, so the result is 0.00 rather than an
            // ArithmeticException.
            int size=(list.size()==0)? 1:list.size();

            List<BigDecimal> bList = createBigDecimalList(list, valueKey);
            for (BigDecimal value : bList) {
                sum = sum.add(value);
            }

            // The result is rounded HALF_UP to two places: (3+4+9)/3 = 16/3 = 5.333… gives 5.33,
            // and 2/3 gives 0.67.
            return FunctionUtils.wrapReturn(sum.divide(new BigDecimal(size),2, RoundingMode.HALF_UP));
        } else {
            throw new JQLException("The object is not type of JSONArray!");
        }
    }

    @Override
    public String getName() {
        return "avg";
    }
}
