package io.gitee.hawkfangyi.bluebird.template;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.JSONPath;

/**
 * AbstractMessageTemplate.java
 * <p>Holds the template text and the variable root, and the path helpers that the JSON and text
 * templates share for reading values from and writing values into the variable root.</p>
 */
public abstract class AbstractMessageTemplate implements MessageTemplate {

    private final JSONObject variableRoot;
    private final String template;

    protected AbstractMessageTemplate(JSONObject variableRoot, String template) {
        this.variableRoot = variableRoot;
        this.template = template;
    }

    @Override public String getTemplate() {
        return this.template;
    }

    @Override public JSONObject getVariableRoot() {
        return this.variableRoot;
    }

    /**
     * Puts the value at the path. A path with "[i]" is relative to the array element: only the
     * keys after its last "[i]" are written, into parent. Any other path is written from root.
     * Missing objects on the way are created.
     *
     * @param root   The root node of the variable JSON object.
     * @param parent The current array element object.
     * @param path   The variable path, such as "$.persons[i].name".
     * @param value  The value to put.
     */
    public static void addObjectByJSONPath(JSONObject root, JSONObject parent, JSONPath path, Object value) {
        String pathText = path.toString();
        // Only the last "[i]" counts: "$.a[i].b[i].c" writes "c" into parent, while "$.a.b" writes
        // a and then b from root.
        int index = pathText.lastIndexOf("[i]");
        // A path without "[i]" must contain a dot, since indexOf returning -1 makes substring
        // throw StringIndexOutOfBoundsException.
        JSONObject node = index >= 0 ? parent : root;
        // ".persons.name" splits into "", "persons" and "name"; the first part is what stood
        // before the dot, "$" or "[i]".
        String[] keys = (index >= 0 ? pathText.substring(index + 3) : pathText.substring(pathText.indexOf('.'))).split("\\.");
        for (int i = 1; i < keys.length - 1; i++) {
            Object child = node.get(keys[i]);
            // Any non-object value on the way, including an array or a scalar, is replaced by a
            // new empty object.
            if (!(child instanceof JSONObject)) {
                child = new JSONObject();
                node.put(keys[i], child);
            }
            node = (JSONObject) child;
        }
        // A path ending in "[i]" leaves only the empty first key, so nothing is written.
        if (keys.length > 1) {
            node.put(keys[keys.length - 1], value);
        }
    }

    /**
     * Returns the value at a concrete path such as "$.persons[0].name", or null when it is missing.
     */
    public static Object getObjectByPath(JSONObject root, String path) {
        return root.getByPath(path);
    }

    /**
     * Gives the enclosing template array the variable path before the last "[i]" of its element
     * variable, and marks it simple when the element variable is the array element itself.
     */
    public static void setArrayInfo(VariableInfo array, VariableInfo variable) {
        if (array == null) {
            return;
        }
        int index = variable.getVariableName().lastIndexOf("[i]");
        // A name with no "[i]", or one starting with it, leaves the array unchanged.
        // "$.persons[i]" gives "$.persons" and simple; "$.persons[i].name" gives "$.persons" and
        // not simple.
        if (index > 0) {
            array.variableName = variable.getVariableName().substring(0, index);
            // Each call overwrites both fields, so the last element variable parsed decides
            // whether the array is simple.
            array.simpleArray = variable.getVariableName().endsWith("[i]");
        }
    }

    /**
     * A variable of a JSON template: the variable path it reads and writes, the position of its
     * node in the message, and whether that node is an array.
     */
    public static class VariableInfo {
        /**
         * Not final because setArrayInfo fills it in for array entries; an array with no element
         * variable keeps null.
         */
        private String variableName;
        private final String messagePath;
        private final boolean array;
        private boolean simpleArray;

        public VariableInfo(String variableName, String messagePath, boolean isArray) {
            this.variableName = variableName;
            this.messagePath = messagePath;
            this.array = isArray;
        }

        public String getVariableName() {
            return this.variableName;
        }

        public String getMessagePath() {
            return this.messagePath;
        }

        public boolean isArray() {
            return this.array;
        }

        public boolean isSimpleArray() {
            return this.simpleArray;
        }
    }
}
