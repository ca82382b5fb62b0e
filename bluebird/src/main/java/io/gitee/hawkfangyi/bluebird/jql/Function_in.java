/*
 * Registered under the "=~" operator name, it tests membership or equality by comparing string
 * forms. A null right side is false. A JSONArray right side matches on an element, or on a value
 * inside an object element. Otherwise the two toString results are compared.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.type.AviatorBoolean;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

public class Function_in extends AbstractFunction {

    @Override
    public String getName() {
        return "=~";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {

        Object left = arg1.getValue(env);
        Object right = arg2.getValue(env);
        // 右为null，返回false
        if (right == null) {
            return AviatorBoolean.FALSE;
        }
        // 如果右为jsonarray,进入更深一层解析
        if (right instanceof JSONArray && this.arrayContainObject((JSONArray) right, left)) {
            return AviatorBoolean.TRUE;
        }

        // 右为非null,左为null,
        if (left == null) {
            return AviatorBoolean.FALSE;
        }
        // 字符转换后比较
        if (left.toString().equals(right.toString())) {
            return AviatorBoolean.TRUE;
        }
        return AviatorBoolean.FALSE;
    }

    /**
     * Searches in two passes: first the direct elements, then the first-level values of JSONObject
     * elements. For example, [{"id":3}] contains 3. Nested arrays are not searched.
     */
    boolean arrayContainObject(JSONArray array, Object object) {
        if (object == null) {
            return false;
        }
        //先判断arrays数组当中是否包含传入的object这个参数
        for (Object o : array) {
            // A null array element matches nothing.
            if (o != null && o.toString().equals(object.toString())) {
                return true;
            }
        }
        // JSONObject进入更深层级查找，支持JSONArray嵌套JSONObject
        for (Object jsonObject : array) {
            if (jsonObject instanceof JSONObject) {
                JSONObject map = (JSONObject) jsonObject;
                for (String key : map.keySet()) {
                    Object value = map.get(key);
                    // A null value inside an object element is skipped.
                    if (value != null && object.toString().equals(value.toString())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
