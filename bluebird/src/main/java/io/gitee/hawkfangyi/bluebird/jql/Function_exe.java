/*
 * Compiles its string argument as a JQL script and runs it against the JSONObject stored under "$"
 * in the environment, returning the wrapped result.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;
import com.googlecode.aviator.runtime.function.FunctionUtils;
import com.googlecode.aviator.runtime.type.AviatorObject;

import java.util.Map;

public class Function_exe extends Function {
    @Override
    public String getName() {
        return "exe";
    }

    @Override
    public AviatorObject call(Map<String, Object> env, AviatorObject aviatorScript) {
        String script = FunctionUtils.getStringValue(aviatorScript, env);
        JQLScript jqlScript = JQLScript.compileScript(script);
        // The "$" entry must be a JSONObject or the cast fails. One command returns its own
        // result, several return a list.
        Object result = jqlScript.execute(env, (JSONObject) env.get("$"));
        return FunctionUtils.wrapReturn(result);
    }
}
