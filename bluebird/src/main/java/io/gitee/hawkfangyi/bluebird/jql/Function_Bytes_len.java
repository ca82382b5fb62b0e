/*
 * Implements the script function Bytes.len, which returns as an AviatorBigInt the number of bytes
 * a value takes once converted: the array length for byte arrays, the NumberAndBytesConvertTools
 * size for numbers, one for a Boolean and the UTF-8 length for text and JSON.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.type.AviatorBigInt;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 获取字节数组validMessage的长度。<br>
 * 用例<br>
 * let len=Bytes.len(validMessage);
 */
public class Function_Bytes_len extends Function {

    @Override
    public String getName() {
        return "Bytes.len";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject) {
        Object object = funcObject.getValue(env);
        if (object instanceof byte[]) {
            return new AviatorBigInt(((byte[]) object).length);
        } else if (object instanceof BigDecimal) {
            byte[] bytes = NumberAndBytesConvertTools.bigDecimalToByteArray((BigDecimal) object);
            return new AviatorBigInt(bytes.length);
        } else if (object instanceof BigInteger) {
            byte[] bytes = NumberAndBytesConvertTools.bigIntegerToByteArray((BigInteger) object);
            return new AviatorBigInt(bytes.length);
        } else if (object instanceof Number) {
            byte[] bytes = NumberAndBytesConvertTools.numberToByteArray((Number) object);
            return new AviatorBigInt(bytes.length);
        } else if (object instanceof Boolean) {
            // One byte matches the size that createBytes writes for a Boolean.
            return new AviatorBigInt(1);
        } else if (object instanceof String || object instanceof JSONArray || object instanceof JSONObject) {
            // The length is counted in UTF-8 bytes, not characters: "é" counts as 2.
            return new AviatorBigInt(object.toString().getBytes(StandardCharsets.UTF_8).length);
        } else {
            throw new JQLException("Unsupported class : " + object.getClass().getName());
        }
    }
}
