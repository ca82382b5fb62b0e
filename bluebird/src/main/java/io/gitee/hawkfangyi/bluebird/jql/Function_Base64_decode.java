/*
 * Implements the script function Base64.decode, which decodes the argument's string form with the
 * basic Base64 alphabet and reads the resulting bytes as UTF-8; a null argument returns null.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * base64解码
 * <p>
 * ```let base64Info=Base64.decode(Base64.encode("hello world"));```<br>
 * ```// return "hello world"```
 */
public class Function_Base64_decode extends Function {

    @Override
    public String getName() {
        return "Base64.decode";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject origin) {
        Object obj = origin.getValue(env);
        if (obj != null) {
            String src = obj.toString();
            // Input with characters outside the basic Base64 alphabet or with bad padding makes
            // decode throw IllegalArgumentException.
            String base64 = new String(Base64.getDecoder().decode(src), StandardCharsets.UTF_8);
            return FunctionUtils.wrapReturn(base64);
        }
        return FunctionUtils.wrapReturn(null);
    }
}
