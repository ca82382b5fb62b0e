/*
 * execute ignores env, root and node and returns the stored express string as is; compile leaves
 * every field untouched.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

public class Express_Values implements JQLObject {
    private String express;
    private Map<String, JQLObject> subSelects;

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {
        return express;
    }

    @Override
    public void compile(String jql) {

    }
}
