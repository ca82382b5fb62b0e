/*
 * Converts numbers to and from big-endian byte arrays, the ByteBuffer default. A BigInteger
 * becomes two's-complement bytes. A BigDecimal becomes its unscaled bytes followed by a 4-byte
 * scale. A boxed primitive becomes a fixed-width encoding. numberToByteArray dispatches on the
 * runtime type, and byteArrayToNumber reads values back for an exact box class after checking the
 * length.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;

/**
 * 各种 Number 类型与字节数组之间的转换
 */
public class NumberAndBytesConvertTools {
    /**
     * BigInteger 转字节数组
     */
    public static byte[] bigIntegerToByteArray(BigInteger bigInteger) {
        // Gives the minimal two's-complement form: 256 gives {0x01,0x00} and zero gives a single
        // zero byte.
        return bigInteger.toByteArray();
    }

    /**
     * 字节数组 转 BigInteger
     *
     * @param bytes 字节数组
     * @return BigInteger
     */
    public static BigInteger byteArrayToBigInteger(byte[] bytes) {
        // Reads two's complement. An empty array throws NumberFormatException.
        return new BigInteger(bytes);
    }

    /**
     * BigDecimal 转字节数组
     */
    public static byte[] bigDecimalToByteArray(BigDecimal bigDecimal) {
        // Example: 12.34 has unscaled value 1234 and scale 2, so the result is 04 D2 00 00 00 02,
        // six bytes.
        BigInteger unscaledValue = bigDecimal.unscaledValue();
        int scale = bigDecimal.scale();
        // 转换 unscaledValue 到字节数组
        byte[] unscaledBytes = bigIntegerToByteArray(unscaledValue);
        // 将 scale 转换成字节数组
        byte[] scaleBytes = ByteBuffer.allocate(Integer.BYTES).putInt(scale).array();

        // 合并 unscaledValue 和 scale 字节数组
        byte[] result = new byte[unscaledBytes.length + scaleBytes.length];
        System.arraycopy(unscaledBytes, 0, result, 0, unscaledBytes.length);
        System.arraycopy(scaleBytes, 0, result, unscaledBytes.length, scaleBytes.length);

        return result;
    }

    /**
     * 字节数组 转 BigDecimal
     *
     * @param bytes 字节数组
     * @return BigDecimal
     */
    public static BigDecimal byteArrayToBigDecimal(byte[] bytes) {
        // 将字节数组包装成 ByteBuffer
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);
        // 读取 unscaledValue 字节数组直到字节数组的最后 4 个字节
        byte[] unscaledBytes = new byte[bytes.length - Integer.BYTES];
        // Filling unscaledBytes advances the buffer position, so getInt then reads the last four
        // bytes.
        byteBuffer.get(unscaledBytes);
        // 转换字节数组为 BigInteger
        BigInteger unscaledValue = byteArrayToBigInteger(unscaledBytes);
        // 读取剩余的 4 个字节表示 scale
        int scale = byteBuffer.getInt();
        // 创建 BigDecimal 并返回
        return new BigDecimal(unscaledValue, scale);
    }

    /**
     * 将 包装类（ Integer/Long/Short/Byte/Float/Double ）转换成字节数组
     */
    private static byte[] simpleNumberToByteArray(Number number) {
        // 创建一个足够大的 ByteBuffer
        ByteBuffer byteBuffer = ByteBuffer.allocate(
                (number instanceof Integer) ? Integer.BYTES :
                        (number instanceof Long) ? Long.BYTES :
                                (number instanceof Short) ? Short.BYTES :
                                        (number instanceof Byte) ? Byte.BYTES :
                                                (number instanceof Float) ? Float.BYTES :
                                                        (number instanceof Double) ? Double.BYTES : 0);

        // 根据 Number 的具体类型将其转换为字节数组
        if (number instanceof Integer) {
            byteBuffer.putInt(number.intValue());
        } else if (number instanceof Long) {
            byteBuffer.putLong(number.longValue());
        } else if (number instanceof Short) {
            byteBuffer.putShort(number.shortValue());
        } else if (number instanceof Byte) {
            byteBuffer.put(number.byteValue());
        } else if (number instanceof Float) {
            byteBuffer.putFloat(number.floatValue());
        } else if (number instanceof Double) {
            byteBuffer.putDouble(number.doubleValue());
        }

        // 返回生成的字节数组
        return byteBuffer.array();
    }

    /**
     * 将字节数组转换为 包装类（ Integer/Long/Short/Byte/Float/Double ）
     *
     * @param bytes       待转换的字节数组
     * @param numberClass 目标 Number 子类的 Class 对象
     * @return 相应的 Number 子类实例
     */
    public static Number byteArrayToNumber(byte[] bytes, Class<? extends Number> numberClass) {
        // Null or empty input raises IllegalArgumentException, whereas a wrong length for a known
        // type raises JQLException.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Unsupported data: null or empty!");
        }

        // 创建一个 ByteBuffer 以便处理字节数组
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

        // 根据目标 Number 子类的 Class 对象确定要执行的转换
        if (numberClass == Integer.class) {
            if (bytes.length != Integer.BYTES) {
                throw new JQLException("The length of byte[] for Integer type should be " + Integer.BYTES
                        + ", the actual length is " + bytes.length);
            }
            // For example, {0,0,1,0} reads as 256.
            return byteBuffer.getInt();
        } else if (numberClass == Long.class) {
            if (bytes.length != Long.BYTES) {
                throw new JQLException("The length of byte[] for Long type should be " + Long.BYTES
                        + ", the actual length is " + bytes.length);
            }
            return byteBuffer.getLong();
        } else if (numberClass == Short.class) {
            if (bytes.length != Short.BYTES) {
                throw new JQLException("The length of byte[] for Short type should be " + Short.BYTES
                        + ", the actual length is " + bytes.length);
            }
            return byteBuffer.getShort();
        } else if (numberClass == Byte.class) {
            if (bytes.length != Byte.BYTES) {
                throw new JQLException("The length of byte[] for byte type should be " + Byte.BYTES
                        + ", the actual length is " + bytes.length);
            }
            return byteBuffer.get();
        } else if (numberClass == Float.class) {
            if (bytes.length != Float.BYTES) {
                throw new JQLException("The length of byte[] for float type should be " + Float.BYTES
                        + ", the actual length is " + bytes.length);
            }
            return byteBuffer.getFloat();
        } else if (numberClass == Double.class) {
            if (bytes.length != Double.BYTES) {
                throw new JQLException("The length of byte[] for double type should be " + Double.BYTES
                        + ", the actual length is " + bytes.length);
            }
            return byteBuffer.getDouble();
        }

        // 未知类型，抛出异常
        throw new IllegalArgumentException("Unsupported number class: " + numberClass);
    }

    /**
     * Dispatches on the runtime type. Decoding must use the matching reader:
     * byteArrayToBigDecimal, byteArrayToBigInteger, or byteArrayToNumber with the same box class.
     */
    public static byte[] numberToByteArray(Number value) {
        if (value instanceof BigDecimal) {
            return bigDecimalToByteArray((BigDecimal) value);
        } else if (value instanceof BigInteger) {
            return bigIntegerToByteArray((BigInteger) value);
        } else {
            return simpleNumberToByteArray(value);
        }
    }
}
