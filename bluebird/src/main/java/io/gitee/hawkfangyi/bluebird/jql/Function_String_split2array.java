/*
 * Registers a script function that splits a string value on a delimiter and returns the pieces as
 * a JSON array. Each piece is a plain string, or, when a field name is given, a one-key object
 * holding it. The two-argument form delegates to the three-argument form with a null field.
 * splitString does the cutting with repeated indexOf calls, and any non-string input raises
 * JQLException.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Function_String_split2array extends Function {
    @Override
    public String getName() {
        return "String.split2array";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject, AviatorObject funcRowEOF) {
        // Passes a string argument holding null as the field, so each piece is added as a plain
        // string.
        return this.call(env, funcObject, funcRowEOF, new AviatorString(null));
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject, AviatorObject funcRowEOF, AviatorObject funcField) {
        Object obj = funcObject.getValue(env);
        String rowEOF = FunctionUtils.getStringValue(funcRowEOF, env);
        String field = FunctionUtils.getStringValue(funcField, env);
        if (obj instanceof String) {
            List<String> list = splitString((String) obj, rowEOF);
            JSONArray jsonArray = new JSONArray();
            for (String item : list) {
                // A null or empty field keeps bare strings; otherwise "a,b" split on "," with
                // field "x" gives [{"x":"a"},{"x":"b"}].
                if (field == null || field.isEmpty()) {
                    jsonArray.add(item);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(field, item);
                    jsonArray.add(jsonObject);
                }
            }
            return FunctionUtils.wrapReturn(jsonArray);
        } else {
            throw new JQLException("The object should be String");
        }
    }

    public static List<String> splitString(String inputString, String rowEOF) {
        // 按分隔符切分后的各段
        List<String> list = new ArrayList<>();

        // With an empty delimiter, indexOf would return start and start would never advance, so
        // the whole input is returned as one element.
        if (rowEOF == null || rowEOF.isEmpty()) {
            list.add(inputString);
            return list;
        }

        int index = 0;
        int start = 0;

        // Trace "a,,b" on ",": "a", "", "b". A trailing delimiter, as in "a,", yields only "a"
        // because start reaches the length. An empty input yields an empty list.
        while (index < inputString.length() && start < inputString.length()) {
            index = inputString.indexOf(rowEOF, start);
            if (index == -1) {
                list.add(inputString.substring(start));
                break;
            } else {
                list.add(inputString.substring(start, index));
                start = index + rowEOF.length();
            }
        }
        return list;
    }
}
