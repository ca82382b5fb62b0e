/*
 * Implements the script function Bytes.create, which turns a script value into bytes. The
 * one-argument form converts by the value's own type: text and JSON become UTF-8, byte arrays pass
 * through, numbers go through NumberAndBytesConvertTools, and anything else yields null. The
 * four-argument form reads a required type name, a length and an end marker. It then calls
 * createBytes, which checks the value with isCompatible, recasts numbers with getCompatibleNumber,
 * appends the marker and pads or rejects by length. createBytes and getCompatibleNumber are static
 * and can be called outside a script.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import io.gitee.hawkfangyi.bluebird.template.MessageTemplateException;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 将对象转换为Bytes类型的数据。<br>
 * 支持的数据类型<br>
 * RequiredType:Byte,Short,Integer,Long,BigInteger,Float,Double,BigDecimal,Boolean,byte[],String,Array,Object。<br>
 * <p>
 * 用例<br>
 * 目前支持2种方式：<br>
 * -- 不指定数据类型，系统按照原数据类型进行转换。<br>
 * --- let bytes = Bytes.create(user);<br>
 * -- 指定数据类型、长度和结束标志，限定发送的数据类型<br>
 * ---- let bytes = Bytes.create(data,"Integer",-1,"");//如果data不是Integer类型，则抛出异常。<br>
 */
public class Function_Bytes_create extends Function {

    @Override
    public String getName() {
        return "Bytes.create";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject) {
        Object object = funcObject.getValue(env);
        if (object instanceof String || object instanceof JSONObject || object instanceof JSONArray) {
            return FunctionUtils.wrapReturn(object.toString().getBytes(StandardCharsets.UTF_8));
        } else if (object instanceof byte[]) {
            return FunctionUtils.wrapReturn(object);
        } else if (object instanceof Number) {
            byte[] bytes = NumberAndBytesConvertTools.numberToByteArray((Number) object);
            return FunctionUtils.wrapReturn(bytes);
        }
        // Booleans fall through to null here, whereas the typed form writes them as one byte.
        return FunctionUtils.wrapReturn(null);
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcObject, AviatorObject funcRequiredType, AviatorObject funcLength, AviatorObject funcEOF) {
        Object object = funcObject.getValue(env);
        int length = FunctionUtils.getNumberValue(funcLength, env).intValue();
        String eof = FunctionUtils.getStringValue(funcEOF, env);

        // The type may be a string literal or a bare identifier such as Integer; for an
        // identifier, its variable name is used as the type.
        String requiredType = getRequiredType(env, funcRequiredType);

        return FunctionUtils.wrapReturn(createBytes(object, requiredType, length, eof));
    }

    public static byte[] createBytes(Object object, String requiredType, int length, String eof) {
        if (requiredType == null || requiredType.isEmpty()) {
            throw new JQLException("The bytes buffer required type can not be null.");
        }
        // Type names match case-insensitively within groups, so "long" accepts an Integer. A null
        // object matches no group and is rejected here.
        if (!isCompatible(requiredType, object)) {
            throw new JQLException("The object type is not compatible to the required type '" + requiredType + "'.");
        }
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (object != null) {
            try {
                if (object instanceof String || object instanceof JSONObject || object instanceof JSONArray) {
                    outputStream.write(object.toString().getBytes(StandardCharsets.UTF_8));
                } else if (object instanceof byte[]) {
                    outputStream.write((byte[]) object);
                } else if (object instanceof Boolean) {
                    outputStream.write(((Boolean) object) ? (byte) 0x01 : (byte) 0x00);
                } else if (object instanceof Number) {
                    //处理数字类型
                    Number newNumber = getCompatibleNumber(requiredType, (Number) object);
                    // newNumber is the value reparsed as the required type, so a Float 1.5 with
                    // type "double" is written as a Double. An out-of-range value, such as Long
                    // 300 for "byte", throws NumberFormatException, which the catch below wraps as
                    // JQLException.
                    outputStream.write(NumberAndBytesConvertTools.numberToByteArray(newNumber));
                }
                //写入结束标志
                if (eof != null) {
                    // The marker is written after the data and counts toward length; an empty
                    // marker adds nothing.
                    outputStream.write(eof.getBytes(StandardCharsets.UTF_8));
                }
                //输出指定长度的bytes
                if (length == -1) {
                    return outputStream.toByteArray();
                }
                // This exception is raised inside the try, so the catch below rethrows it wrapped
                // in a JQLException.
                if (outputStream.size() > length) {
                    throw new MessageTemplateException("The data bytes is longer than :" + length);
                }
                // A new ByteBuffer is zero-filled, so shorter data is right-padded: 5 bytes of
                // data with length 8 become those 5 bytes followed by 3 zero bytes.
                ByteBuffer byteBuffer = ByteBuffer.allocate(length);
                byteBuffer.put(outputStream.toByteArray());
                return byteBuffer.array();
            } catch (Exception e) {
                throw new JQLException(e);
            }
        } else {
            return outputStream.toByteArray();
        }
    }

    /**
     * An AviatorString yields its text and an AviatorJavaType yields its variable name rather than
     * its value. Any other kind returns null, which createBytes rejects.
     */
    private static String getRequiredType(Map<String, Object> env, AviatorObject requiredType) {
        if (requiredType instanceof AviatorString) {
            return ((AviatorString) requiredType).getLexeme(env);
        } else if (requiredType instanceof AviatorJavaType) {
            return ((AviatorJavaType) requiredType).getName();
        }
        return null;
    }

    /**
     * A value is accepted only when its class belongs to the group that contains the type name.
     * Text types take String, JSONObject or JSONArray interchangeably; decimal types take Float,
     * Double or BigDecimal; integer types take Byte, Short, Integer, Long or BigInteger.
     */
    private static boolean isCompatible(String requiredType, Object o) {
        if ((requiredType.equalsIgnoreCase("string") || (requiredType.equalsIgnoreCase("object")) || (requiredType.equalsIgnoreCase("array")))
                && (o instanceof String || o instanceof JSONObject || o instanceof JSONArray)) {
            return true;
        } else if (requiredType.equalsIgnoreCase("byte[]") && (o instanceof byte[])) {
            return true;
        } else if (requiredType.equalsIgnoreCase("boolean") && (o instanceof Boolean)) {
            return true;
        } else if ((requiredType.equalsIgnoreCase("float") || (requiredType.equalsIgnoreCase("double")) || (requiredType.equalsIgnoreCase("BigDecimal")))
                && (o instanceof Float || o instanceof Double || o instanceof BigDecimal)) {
            return true;
        } else if ((requiredType.equalsIgnoreCase("byte") || requiredType.equalsIgnoreCase("short") || requiredType.equalsIgnoreCase("integer") || requiredType.equalsIgnoreCase("long") || requiredType.equalsIgnoreCase("BigInteger"))
                && (o instanceof Byte || o instanceof Short || o instanceof Integer || o instanceof Long || o instanceof BigInteger)) {
            return true;
        }
        return false;
    }

    /**
     * Converts through the number's decimal string, so a Double 2.5 becomes BigDecimal 2.5, while
     * parsing "2.5" as an integer type throws NumberFormatException. An unknown type returns the
     * number unchanged.
     */
    public static Number getCompatibleNumber(String type, Number number) {
        String numberStr = number.toString();
        if (type.equalsIgnoreCase("float")) {
            return new Float(numberStr);
        } else if (type.equalsIgnoreCase("double")) {
            return new Double(numberStr);
        } else if (type.equalsIgnoreCase("BigDecimal")) {
            return new BigDecimal(numberStr);
        } else if (type.equalsIgnoreCase("byte")) {
            return new Byte(numberStr);
        } else if (type.equalsIgnoreCase("short")) {
            return new Short(numberStr);
        } else if (type.equalsIgnoreCase("integer")) {
            return new Integer(numberStr);
        } else if (type.equalsIgnoreCase("long")) {
            return new Long(numberStr);
        } else if (type.equalsIgnoreCase("BigInteger")) {
            return new BigInteger(numberStr);
        } else {
            return number;
        }
    }
}
