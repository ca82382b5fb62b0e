/*
 * Registers Array.join, which concatenates one field across a list of rows into either a byte
 * array or a string, with the third argument as a separator.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.List;
import java.util.Map;

/**
 * 将JSONArray中的指定字段的byte[]或string变量合并成一个变量返回
 */
public class Function_Array_join extends Function {
    @Override
    public String getName() {
        return "Array.join";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcJsonArray, AviatorObject funcField, AviatorObject funcRowEOF) {
        String fieldName = FunctionUtils.getStringValue(funcField, env);
        Object jsonArray = FunctionUtils.getJavaObject(funcJsonArray, env);
        String eof = FunctionUtils.getStringValue(funcRowEOF, env);
        if (fieldName == null || fieldName.isEmpty()) {
            throw new JQLException("The field name can not be null or empty!");
        }

        if (jsonArray instanceof List) {
            List<?> list = (List<?>) jsonArray;
            byte[] bytes = new byte[0];
            StringBuilder sb = new StringBuilder();
            // Rows that are not JSONObject, and values that are neither byte[] nor String, are
            // skipped.
            for (Object row : list) {
                if (row instanceof JSONObject) {
                    Object bytesObj = ((JSONObject) row).get(fieldName);
                    if (bytesObj instanceof byte[]) {
                        bytes = jointByteArrays(bytes, (byte[]) bytesObj);
                        // The separator follows every row, the last one too: values a and b with
                        // ',' give 'a,b,'. Its bytes use the platform default charset.
                        if (eof != null && !eof.isEmpty()) {
                            bytes = jointByteArrays(bytes, eof.getBytes());
                        }
                    }

                    if (bytesObj instanceof String) {
                        sb.append(bytesObj);
                        if (eof != null && !eof.isEmpty()) {
                            sb.append(eof);
                        }
                    }
                }
            }

            // One field may hold only one kind of value across the list; a mix is an error.
            if (bytes.length > 0 && sb.length() > 0) {
                throw new JQLException("The field '" + fieldName + "' exist String and byte[] value at the same time. ");
            }
            if (bytes.length > 0) {
                return FunctionUtils.wrapReturn(bytes);
            } else if (sb.length() > 0) {
                return FunctionUtils.wrapReturn(sb.toString());
            }

            // Nothing collected, such as an empty list or only empty values, gives null.
            return FunctionUtils.wrapReturn(null);
        }

        throw new JQLException("The object is not type of JSONArray!");
    }

}
