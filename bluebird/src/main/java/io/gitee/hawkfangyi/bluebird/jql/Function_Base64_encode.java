/*
 * Implements the script function Base64.encode, which encodes the UTF-8 bytes of the argument's
 * string form with the basic padded Base64 alphabet; a null argument returns null.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

/**
 * base64编码
 * <p>
 * ```let base64=Base64.encode("hello world");```<br>
 * ```// return "aGVsbG8gd29ybGQ="```
 */
public class Function_Base64_encode extends Function {

    @Override
    public String getName() {
        return "Base64.encode";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject origin) {
        Object obj = origin.getValue(env);
        if (obj != null) {
            // Non-string values are encoded through toString, so the number 12 is encoded as the
            // text "12".
            String src = obj.toString();
            String base64 = Base64.getEncoder().encodeToString(src.getBytes(StandardCharsets.UTF_8));
            return FunctionUtils.wrapReturn(base64);
        }
        return FunctionUtils.wrapReturn(null);
    }
}
