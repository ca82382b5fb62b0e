/*
 * Extends Command with a target type name and a value expression, plus the static alterType that
 * converts an evaluated result to that type. Alter and create evaluate the expression for each
 * node and pass the result through alterType with valueType before writing it. Type names are
 * matched case-insensitively. A null value stays null, and a null or empty type name returns the
 * value unchanged. Every conversion that fails or is not supported ends in a JQLException.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * alter和create的上级类，拥有设置新值及判断新值类型的能力
 */
public abstract class Command4Value extends Command {

    /**
     * Names accepted by alterType, matched ignoring case; the byte-array type is written literally
     * as "byte[]".
     */
    public static final String TYPE_STRING = "string";
    public static final String TYPE_BOOL = "boolean";
    public static final String TYPE_BYTE = "byte";
    public static final String TYPE_SHORT = "short";
    public static final String TYPE_INTEGER = "integer";
    public static final String TYPE_LONG = "long";
    public static final String TYPE_FLOAT = "float";
    public static final String TYPE_DOUBLE = "double";
    public static final String TYPE_BIGINT = "BigInteger";
    public static final String TYPE_DECIMAL = "BigDecimal";
    public static final String TYPE_JSON_OBJECT = "object";
    public static final String TYPE_JSON_ARRAY = "array";
    public static final String TYPE_BYTES = "byte[]";

    /**
     * Type name taken from the command's type clause; when it is null, results are stored without
     * conversion.
     */
    private String valueType;//AS

    /**
     * Expression evaluated against each target node to produce the value before conversion.
     */
    private JQLObject value;

    static Object alterType(String destType, Object value) {

        if (value == null) {
            return null;
        }

        // Without a target type the value keeps whatever type the expression produced.
        if (destType == null || destType.isEmpty()) {
            return value;
        }

        try {
            if (destType.equalsIgnoreCase(TYPE_STRING)) {
                //源数据类型可能是byte[]/number/bool/json object/json array
                if (value instanceof byte[]) {
                    // Byte arrays are decoded as UTF-8; numbers, booleans and JSON values use
                    // their toString text.
                    return new String((byte[]) value, StandardCharsets.UTF_8);
                } else {
                    return value.toString();
                }
            } else if (destType.equalsIgnoreCase(TYPE_BOOL)) {
                //源数据类型可能是byte[]/number/string
                if (value instanceof Boolean) {
                    return value;
                } else if (value instanceof String) {
                    //string的true或1会转换为true
                    if (value.toString().equalsIgnoreCase("true") || value.toString().equals("1")) {
                        return Boolean.TRUE;
                    } else if (value.toString().equalsIgnoreCase("false") || value.toString().equals("0")) {
                        return Boolean.FALSE;
                    }
                } else if (value instanceof Number) {
                    // Truth comes from longValue, so 0.5 truncates to 0 and becomes false, while
                    // -3 becomes true.
                    return ((Number) value).longValue() != 0;
                } else if (value instanceof byte[] && ((byte[]) value).length == 1) {
                    byte b = ((byte[]) value)[0];
                    return b != 0x00;
                }
            } else if (destType.equalsIgnoreCase(TYPE_BYTES)) {
                //源数据类型可能是string/number/bool/json object/json array
                if (value instanceof byte[]) {
                    return value;
                } else if (value instanceof String || value instanceof JSONObject || value instanceof JSONArray) {
                    // JSON values are serialised to their text before being encoded as UTF-8.
                    return value.toString().getBytes(StandardCharsets.UTF_8);
                } else if (value instanceof Number) {
                    return NumberAndBytesConvertTools.numberToByteArray((Number) value);
                }
            } else if (destType.equalsIgnoreCase(TYPE_DECIMAL)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof BigDecimal) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    // Going through toString keeps the printed digits, so Double 0.1 becomes
                    // BigDecimal 0.1 rather than its binary expansion.
                    return new BigDecimal(value.toString());
                } else if (value instanceof Boolean) {
                    // Booleans map to 1.0 and 0.0 with scale 1.
                    return ((Boolean) value ? new BigDecimal("1.0") : new BigDecimal("0.0"));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToBigDecimal((byte[]) value);
                }
            } else if (destType.equalsIgnoreCase(TYPE_DOUBLE)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof Double) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    // Non-numeric strings throw NumberFormatException here, which the outer catch
                    // rewraps.
                    return new Double(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new Double(1.0) : new Double(0.0));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToNumber((byte[]) value, Double.class);
                }
            } else if (destType.equalsIgnoreCase(TYPE_FLOAT)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof Float) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    return new Float(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new Float(1.0) : new Float(0.0));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToNumber((byte[]) value, Float.class);
                }
            } else if (destType.equalsIgnoreCase(TYPE_BYTE)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof Byte) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    // Parsing the decimal text rejects values out of range or with a fraction:
                    // Integer 300 or Double 1.0 (text "1.0") both throw.
                    return new Byte(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new Byte("1") : new Byte("0"));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToNumber((byte[]) value, Byte.class);
                }
            } else if (destType.equalsIgnoreCase(TYPE_SHORT)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof Short) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    return new Short(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new Short("1") : new Short("0"));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToNumber((byte[]) value, Short.class);
                }
            } else if (destType.equalsIgnoreCase(TYPE_INTEGER)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof Integer) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    // As with byte and short, a Double 2.0 prints as "2.0" and is rejected, even
                    // though its value is whole.
                    return new Integer(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new Integer(1) : new Integer(0));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToNumber((byte[]) value, Integer.class);
                }
            } else if (destType.equalsIgnoreCase(TYPE_LONG)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof Long) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    return new Long(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new Long(1) : new Long(0));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToNumber((byte[]) value, Long.class);
                }
            } else if (destType.equalsIgnoreCase(TYPE_BIGINT)) {
                //源数据类型可能是byte[]/number/bool/string
                if (value instanceof BigInteger) {
                    return value;
                } else if (value instanceof String || value instanceof Number) {
                    // BigInteger also rejects fractional text such as "2.0".
                    return new BigInteger(value.toString());
                } else if (value instanceof Boolean) {
                    return ((Boolean) value ? new BigInteger("1") : new BigInteger("0"));
                } else if (value instanceof byte[]) {
                    return NumberAndBytesConvertTools.byteArrayToBigInteger((byte[]) value);
                }
            } else if (destType.equalsIgnoreCase(TYPE_JSON_ARRAY)) {
                //源数据类型可能是byte[]/string
                if (value instanceof JSONArray) {
                    return value;
                } else if (value instanceof String) {
                    // Strings must hold JSON array text; parse errors become a JQLException in the
                    // catch below.
                    return JSONArray.parse(value.toString());
                } else if (value instanceof byte[]) {
                    // Byte arrays are decoded as UTF-8, as for the string target.
                    return JSONArray.parse(new String((byte[]) value, StandardCharsets.UTF_8));
                }
            } else if (destType.equalsIgnoreCase(TYPE_JSON_OBJECT)) {
                //源数据类型可能是byte[]/string
                if (value instanceof JSONObject) {
                    return value;
                } else if (value instanceof String) {
                    return JSONObject.parse(value.toString());
                } else if (value instanceof byte[]) {
                    return JSONObject.parse(new String((byte[]) value, StandardCharsets.UTF_8));
                }
            }
            // Reached when no branch returned, either for an unknown type name or for a source
            // type the chosen branch does not handle.
            throw new JQLException("Can't transform  '" + value + "' to the '" + destType + "'");

        } catch (Exception ex) {
            // The exception thrown just above is caught here too, so its message is wrapped inside
            // this one as the detail.
            throw new JQLException("Can't transform  '" + value + "' to the '" + destType + "'，the detail error is:" + ex.getMessage());
        }
    }

    public void setValueType(final String valueType) {
        this.valueType = valueType;
    }

    public void setValue(final JQLObject value) {
        this.value = value;
    }

    public String getValueType() {
        return valueType;
    }

    public JQLObject getValue() {
        return value;
    }
}
