/*
 * Base class for the custom Aviator functions, with helpers that flatten a list of rows into
 * strings or BigDecimals and that join two byte arrays.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.AbstractFunction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class Function extends AbstractFunction {
    /**
     * Map rows give their value under key, and other rows give themselves. A null on either path
     * becomes "", so the result has one entry per row.
     */
    protected List<String> createStringList(List<?> listVariable, String key) {
        List<String> list = new ArrayList<>();
        for (Object row : listVariable) {
            if (row instanceof Map) {
                Object value = ((Map<?, ?>) row).get(key);
                if (value != null) {
                    list.add(value.toString());
                } else {
                    list.add("");
                }
            } else {
                if (row != null) {
                    list.add(row.toString());
                } else {
                    list.add("");
                }
            }
        }

        return list;
    }

    /**
     * JSONObject rows give their value under key, and any other row is parsed from its own text;
     * null becomes zero. Text that is not a number throws NumberFormatException.
     */
    protected List<BigDecimal> createBigDecimalList(List<?> listVariable, String key) {
        List<BigDecimal> list = new ArrayList<>();
        for (Object row : listVariable) {
            if (row instanceof JSONObject) {
                Object value = ((Map<?, ?>) row).get(key);
                if (value != null) {
                    list.add(new BigDecimal(value.toString()));
                } else {
                    list.add(BigDecimal.ZERO);
                }
            } else {
                if (row != null) {
                    list.add(new BigDecimal(row.toString()));
                } else {
                    list.add(BigDecimal.ZERO);
                }
            }
        }

        return list;
    }

    /**
     * Returns a new array with a's bytes followed by b's; neither input is changed.
     */
    byte[] jointByteArrays(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
