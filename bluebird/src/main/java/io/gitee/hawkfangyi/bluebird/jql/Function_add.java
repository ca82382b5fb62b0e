/*
 * Handles the "+" operator so that two byte arrays are joined with jointByteArrays. Any other
 * operand types fall back to Aviator's normal add.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

public class Function_add extends Function {

    @Override
    public String getName() {
        return "+";
    }


    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject arg1, AviatorObject arg2) {

        Object left = arg1.getValue(env);
        Object right = arg2.getValue(env);
        // Both operands must be byte arrays; a byte array paired with any other type goes to
        // arg1.add.
        if (left instanceof byte[] && right instanceof byte[]) {
            return FunctionUtils.wrapReturn(jointByteArrays((byte[]) left, (byte[]) right));
        } else {
            return arg1.add(arg2, env);
        }
    }
}
