/*
 * Holds a field name and optional expression text. compile turns the expression into an Express
 * through the factory cache, and execute evaluates that Express unless the name is "*".
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import java.util.Map;

public class JQLField implements JQLObject {
    private String name;
    private String express;
    private Express expressDefault;

    @Override
    public void compile(String jql) {
        // The jql argument is ignored. The expression comes from setExpress, so setExpress must be
        // called before compile or nothing is built.
        if (this.express != null) {
            this.expressDefault = (Express) JQLObjectFactory.createJQLObject(express);
        }
    }

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {
        // Returns null for a "*" field or when no expression was compiled.
        if (this.expressDefault != null && !this.name.equals("*") ) {
            return expressDefault.execute(env, root, curNodePath);
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(final String express) {
        this.express = express;
    }

    public Express getExpressDefault() {
        return expressDefault;
    }

    public void setExpressDefault(final Express expressDefault) {
        this.expressDefault = expressDefault;
    }
}
