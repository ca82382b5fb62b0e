/*
 * Base for commands that change a JSON tree in place. It holds the target path that each subclass
 * sets while compiling its clause, and it offers shared helpers. findByPath gathers the objects a
 * path reaches. string2JSON turns text into JSON where possible, and compareObjects orders two
 * values. findParent finds the JSONArray that directly holds a matched object, so subclasses can
 * remove elements from it or append to it.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 对象节点的操作
 */
public abstract class Command implements JQLObject {

    private String path;

    public void setPath(final String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /**
     * 根据path返回JSONObject
     *
     * @param root 根节点
     * @param path 路径
     * @return jsonObjectList
     */
    public static List<JSONObject> findByPath(JSONObject root, String path) {

        // The list comes back empty when the path resolves to null or to a scalar, or when the
        // lookup throws, because the exception is swallowed below.
        List<JSONObject> jsonObjectList = new ArrayList<>();

        try {
            Object queryResult = root.getByPath(path);
            if (queryResult instanceof JSONObject) {
                jsonObjectList.add((JSONObject) queryResult);
            } else if (queryResult instanceof JSONArray) {
                // Only object elements are collected; numbers, strings and nested arrays inside
                // the array are skipped.
                for (Object childObject : ((JSONArray) queryResult)) {
                    if (childObject instanceof JSONObject) {
                        jsonObjectList.add((JSONObject) childObject);
                    }
                }
            }
        } catch (Exception e) {
            //ignore
        }

        return jsonObjectList;
    }

    /**
     * 把字符串转换为JSON对象或JSONArray
     *
     * @param value value
     * @return JSONObject 或 JSONArray 或原始值
     */
    public static Object string2JSON(String value) {
        try {
            // Object parsing is tried first and a null result falls back to the raw text; if
            // object parsing throws, array parsing is tried, and a second failure also returns the
            // raw text.
            Object obj = JSONObject.parse(value);
            if (obj != null) {
                return obj;
            }
            return value;
        } catch (Exception ex) {
            try {
                return JSONArray.parse(value);
            } catch (Exception e) {
                return value;
            }
        }

    }

    /**
     * 比较两个对象的值
     */
    public static int compareObjects(Object o1, Object o2) {

        // A null sorts before any non-null value, and two nulls are equal.
        if (o1 == null && o2 == null) {
            return 0;
        } else if (o1 == null) {
            return -1;
        } else if (o2 == null) {
            return 1;
        } else if (o1 instanceof Number && o2 instanceof Number) {
            // Numbers are compared through their decimal text, so mixed types compare by value:
            // Integer 2 against Double 2.0 gives 0.
            BigDecimal v1 = new BigDecimal(o1.toString());
            BigDecimal v2 = new BigDecimal(o2.toString());
            return v1.compareTo(v2);
        } else {
            // Any other pair is compared as strings, so "10" sorts before "9".
            return o1.toString().compareTo(o2.toString());
        }

    }

    /**
     * 编译字段需要的信息
     */
    protected void compileFields(List<JQLField> jqlFields) {

        for (JQLField field : jqlFields) {
            field.compile(field.getExpress());
        }
    }

    /**
     * @param root root
     * @param parent parent
     * @param childNode childNode
     * @return 获取childNode的parent
     */
    protected JSONArray findParent(JSONObject root, JSONArray parent, JSONObject childNode) {
        //查询对象属于上次查询对象的子节点
        if (parent != null && parent.stream().anyMatch(element -> element == childNode)) {
            // Reuses the previous parent when it still holds this very node, avoiding a fresh
            // path lookup for siblings in the same array.
            return parent;
        } else {
            //查询对象属于不是上次查询对象的子节点，或者是第一次查询
            JSONPath jsonPath = JSONPath.create(root, childNode, getPath());
            // The node's path must end in an array index; a node held directly by an object gets a
            // JQLException.
            if (!jsonPath.isArray()) {
                throw new JQLException(jsonPath.toString() + " is not an JSONArray!");
            }

            // Cutting at the last '[' drops the final index, so "a.b[3]" becomes "a.b", the path
            // of the array itself.
            String arrayPath = jsonPath.toString().substring(0, jsonPath.toString().lastIndexOf("["));
            return (JSONArray) root.getByPath(arrayPath);

        }
    }
}
