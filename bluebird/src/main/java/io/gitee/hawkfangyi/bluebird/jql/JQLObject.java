/*
 * Contract for compiled JQL commands and expressions: compile from text, then execute against env,
 * root and an optional current node path.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

public interface JQLObject {
    String CURRENT_NODE_PATH_KEY = "CURRENT_NODE_PATH";
    void compile(String jql);
    Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath);
}
