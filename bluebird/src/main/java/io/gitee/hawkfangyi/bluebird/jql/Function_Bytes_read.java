/*
 * Implements the script function Bytes.read, which slices a byte array and converts the slice to a
 * requested type. The two-argument form reads from position 0 to the end with no marker.
 * readObject settles the length, asks findEOFPosition where the slice ends, copies the bytes
 * before that point and dispatches on the type name: to a String, to the result of
 * Command.string2JSON, or to a NumberAndBytesConvertTools conversion. The caller then wraps whole
 * numbers as AviatorBigInt and everything else through wrapReturn.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorBigInt;
import com.googlecode.aviator.runtime.type.AviatorJavaType;
import com.googlecode.aviator.runtime.type.AviatorObject;
import com.googlecode.aviator.runtime.type.AviatorString;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 将数据Bytes转换为指定类型<br>
 * 支持的数据类型<br>
 * RequiredType:Byte,Short,Integer,Long,BigInteger,BigDecimal,Float,Double,byte[],String,Object,Array.<br>
 * 用例<br>
 * -- user=Bytes.read(data,"byte");//将data数据转换为Byte类型<br>
 */
public class Function_Bytes_read extends Function {

    @Override
    public String getName() {
        return "Bytes.read";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject bytes, AviatorObject objectType) {
        // Start 0 and length -1 select the whole array, and the null-valued AviatorString means no
        // marker.
        return call(env, bytes, objectType, new AviatorBigInt(0), new AviatorBigInt(-1), new AviatorString(null));
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject funcBytes, AviatorObject funcRequiredType, AviatorObject funcStart, AviatorObject funcLength, AviatorObject funcEOF) {
        // A value that is not a byte[] fails this cast with ClassCastException.
        byte[] bytes = (byte[]) FunctionUtils.getJavaObject(funcBytes, env);
        String requiredType = getRequiredType(env, funcRequiredType);
        String eof = FunctionUtils.getStringValue(funcEOF, env);
        int startPosition = FunctionUtils.getNumberValue(funcStart, env).intValue();
        int length = FunctionUtils.getNumberValue(funcLength, env).intValue();
        Object ret = readObject(bytes, requiredType, startPosition, length, eof);
        if (ret instanceof Number && !(ret instanceof Float || ret instanceof Double || ret instanceof BigDecimal)) {
            // Whole numbers are wrapped as AviatorBigInt; float, double and BigDecimal values keep
            // their fractions through wrapReturn.
            return new AviatorBigInt((Number) ret);
        } else {
            return FunctionUtils.wrapReturn(ret);
        }
    }

    public static Object readObject(byte[] bytes, String requiredType, int startPosition, int length, String eof) {
        if (bytes == null) {
            return null;
        }
        // The null check on bytes comes first, so a null array returns null even when the type is
        // missing.
        if (requiredType == null || requiredType.isEmpty()) {
            throw new JQLException("The bytes buffer required type can not be null.");
        }
        //按照长度读取bytes
        if (length == -1) {
            // A length of -1 means the rest of the array: reading 10 bytes from position 4 gives
            // length 6.
            length = bytes.length - startPosition;
        }
        //处理EOF
        int eofPosition = findEOFPosition(bytes, startPosition, length, eof);
        // -1 means either that no marker lies in range or, when there is no marker, that the range
        // runs past the array.
        if (eofPosition == -1) {
            throw new JQLException("The bytes position from  " + startPosition + "  to " + (startPosition + length) + " doesn't contain the  '" + eof + "' string.");
        }
        // The slice ends where the marker starts, so the marker bytes are left out of the result.
        byte[] objectBytes = new byte[eofPosition - startPosition];
        int j = 0;
        for (int i = startPosition; i < eofPosition; i++) {
            objectBytes[j++] = bytes[i];
        }
        // An empty slice, for example a marker right at the start position, gives null for every
        // type.
        if (objectBytes.length == 0) {
            return null;
        }
        if (requiredType.equalsIgnoreCase("byte[]")) {
            return objectBytes;
        } else if (requiredType.equalsIgnoreCase("string")) {
            return new String(objectBytes, StandardCharsets.UTF_8);
        } else if (requiredType.equalsIgnoreCase("array") || requiredType.equalsIgnoreCase("object")) {
            return Command.string2JSON(new String(objectBytes, StandardCharsets.UTF_8));
        } else if (requiredType.equalsIgnoreCase("byte")) {
            return NumberAndBytesConvertTools.byteArrayToNumber(objectBytes, Byte.class);
        } else if (requiredType.equalsIgnoreCase("short")) {
            return NumberAndBytesConvertTools.byteArrayToNumber(objectBytes, Short.class);
        } else if (requiredType.equalsIgnoreCase("integer")) {
            return NumberAndBytesConvertTools.byteArrayToNumber(objectBytes, Integer.class);
        } else if (requiredType.equalsIgnoreCase("long")) {
            return NumberAndBytesConvertTools.byteArrayToNumber(objectBytes, Long.class);
        } else if (requiredType.equalsIgnoreCase("BigInteger")) {
            return NumberAndBytesConvertTools.byteArrayToBigInteger(objectBytes);
        } else if (requiredType.equalsIgnoreCase("float")) {
            return NumberAndBytesConvertTools.byteArrayToNumber(objectBytes, Float.class);
        } else if (requiredType.equalsIgnoreCase("double")) {
            return NumberAndBytesConvertTools.byteArrayToNumber(objectBytes, Double.class);
        } else if (requiredType.equalsIgnoreCase("BigDecimal")) {
            return NumberAndBytesConvertTools.byteArrayToBigDecimal(objectBytes);
        } else {
            throw new JQLException("Unsupported type of bytes: '" + requiredType + "'");
        }
    }

    // 查找EOF的位置
    public static int findEOFPosition(byte[] bytes, int start, int length, String eof) {
        // Without a marker, the end is exactly start plus length, and it is valid only if it lies
        // within the array: start 4 and length 8 on 10 bytes gives -1.
        if (eof == null || eof.isEmpty()) {
            if (bytes.length >= start + length) {
                return start + length;
            } else {
                return -1;
            }
        }
        byte[] eofBytes = eof.getBytes(StandardCharsets.UTF_8);
        int eofLength = eofBytes.length;
        // The search is clamped to the end of the array, and i stops where a full marker can still
        // fit, so bytes[i + j] stays in range.
        int end = Math.min(start + length, bytes.length);
        for (int i = start; i <= end - eofLength; i++) {
            boolean matchFound = true;
            for (int j = 0; j < eofLength; j++) {
                if (bytes[i + j] != eofBytes[j]) {
                    matchFound = false;
                    break;
                }
            }
            if (matchFound) {
                // Returns the first match: for "ab\ncd" with marker "\n" from position 0 the
                // result is 2, so readObject copies "ab".
                return i;
            }
        }
        return -1; // Return -1 if EOF is not found
    }

    /**
     * Same resolution as in Bytes.create: a literal gives its text, an identifier its variable
     * name and anything else null.
     */
    private static String getRequiredType(Map<String, Object> env, AviatorObject requiredType) {
        if (requiredType instanceof AviatorString) {
            return ((AviatorString) requiredType).getLexeme(env);
        } else if (requiredType instanceof AviatorJavaType) {
            return ((AviatorJavaType) requiredType).getName();
        }
        return null;
    }
}
