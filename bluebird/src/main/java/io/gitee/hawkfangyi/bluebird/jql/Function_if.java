/*
 * Picks the second or third argument according to the truth of the first. The chosen argument
 * object is returned as is, without calling getValue on it.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.AbstractFunction;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

public class Function_if extends AbstractFunction {
    @Override
    public String getName() {
        return "IF";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2, AviatorObject arg3) {
        boolean ifResult = FunctionUtils.getBooleanValue(arg1, env);
        if (ifResult) {
            return arg2;
        } else {
            return arg3;
        }
    }
}
