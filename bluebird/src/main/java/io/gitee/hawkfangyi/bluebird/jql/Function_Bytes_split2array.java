/*
 * Implements the script function Bytes.split2array, which cuts a byte array at each occurrence of
 * a row marker and returns the pieces in a JSONArray. With a field name, each piece is wrapped in
 * a JSONObject under that key; otherwise the raw byte arrays are added. splitBytes does the
 * cutting and is static, so it can be used outside a script.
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

/**
 * 用例<br>
 * let bytes2Array = Bytes.split2array(bytes,"\n");<br>
 * 将bytes按照EOF拆分到array中，<br>
 */
public class Function_Bytes_split2array extends Function {

    @Override
    public String getName() {
        return "Bytes.split2array";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject, AviatorObject funcRowEOF) {
        // Passing a null-valued AviatorString as the field makes every row a bare byte array.
        return call(env, funcObject, funcRowEOF, new AviatorString(null));
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject, AviatorObject funcRowEOF, AviatorObject funcField) {
        Object bytesObject = funcObject.getValue(env);
        String field = FunctionUtils.getStringValue(funcField, env);
        String rowEOF = FunctionUtils.getStringValue(funcRowEOF, env);

        if (bytesObject instanceof byte[]) {
            List<byte[]> list = splitBytes((byte[]) bytesObject, rowEOF);
            JSONArray jsonArray = new JSONArray();
            for (byte[] b : list) {
                if (field == null || field.isEmpty()) {
                    jsonArray.add(b);
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put(field, b);
                    jsonArray.add(jsonObject);
                }
            }
            return FunctionUtils.wrapReturn(jsonArray);
        } else {
            throw new JQLException("The object should be bytes[]！");
        }
    }

    public static List<byte[]> splitBytes(byte[] bytes, String rowEOF) {
        List<byte[]> list = new ArrayList<>();
        if (rowEOF == null || rowEOF.isEmpty()) {
            // Without a marker, the input array itself becomes the single row.
            list.add(bytes);
            return list;
        }
        // The marker is encoded with the platform default charset.
        byte[] eofBytes = rowEOF.getBytes();
        int start = 0;
        for (int index = 0; index < bytes.length; ) {
            boolean foundEOF = true;
            for (int i = 0; i < eofBytes.length; i++) {
                // The bounds test stops a partial marker near the end from reading past the array.
                if (index + i >= bytes.length || bytes[index + i] != eofBytes[i]) {
                    foundEOF = false;
                    break;
                }
            }
            if (foundEOF) {
                byte[] row = new byte[index - start];
                System.arraycopy(bytes, start, row, 0, row.length);
                list.add(row);
                // Skipping the whole marker keeps matches from overlapping: "a\n\nb" split on "\n"
                // gives "a", "" and "b".
                index += eofBytes.length;
                start = index;
            } else {
                index++;
            }
        }
        // A trailing marker leaves start at the end, so "a\nb\n" gives just "a" and "b"; an empty
        // input gives an empty list.
        if (start < bytes.length) {
            byte[] row = new byte[bytes.length - start];
            System.arraycopy(bytes, start, row, 0, row.length);
            list.add(row);
        }
        return list;
    }
}
