/*
 * Maps values between JSON messages and a JSON variable root, using a JSON template whose string
 * leaves beginning with "$." name paths in that root. The constructor's parseTemplate builds a map
 * from each template position, written like "$.list[i].id" with every array index collapsed to
 * [i], to its variable information. readMessage walks an incoming message with the same kind of
 * position key and copies each matched value into the variable root. createMessage walks a fresh
 * copy of the template, resolves each variable's path against the root and writes the value in
 * place of its placeholder.
 */
package io.gitee.hawkfangyi.bluebird.template;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.JSONPath;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class JSONMessageTemplate extends AbstractMessageTemplate {

    /**
     * Keyed by template position; array nodes get an entry of their own, created with a null
     * variable name.
     */
    private final Map<String, VariableInfo> variableInfos;

    public JSONMessageTemplate(JSONObject root, String template) {
        super(root, template);
        this.variableInfos = this.parseTemplate(template);
    }

    @Override public void readMessage(Object jsonMessage) {
        // Reparses the message's string form, so any object whose toString is JSON text is
        // accepted.
        Object messageObject = JSON.parse(jsonMessage.toString());
        this.readMessage(messageObject, this.getVariableRoot(), "$");
    }

    private void readMessage(Object currentMessageNode, Object jsonParent, String variableId) {
        VariableInfo varInfo = this.variableInfos.get(variableId);
        // An entry without a variable name does not end the walk; the node is then descended into
        // below as if nothing matched.
        if ((varInfo != null) && (varInfo.getVariableName() != null)) {
            JSONPath jsonPath = new JSONPath(varInfo.getVariableName());
            if (varInfo.isArray()) {
                JSONArray jsonArray = new JSONArray();
                if (jsonParent instanceof JSONObject) {
                    addObjectByJSONPath(this.getVariableRoot(), (JSONObject) jsonParent, jsonPath, jsonArray);
                }
                // The message must hold an array at this position; each element is matched against
                // the single [i] entry of the template.
                for (int i = 0; i < ((JSONArray) currentMessageNode).size(); i++) {
                    Object object = ((JSONArray) currentMessageNode).get(i);
                    if (varInfo.isSimpleArray()) {
                        // With the array itself as parent, a matching [i] entry appends the raw
                        // element value through the array branch below.
                        this.readMessage(object, jsonArray, variableId + "[i]");
                    }
                    else {
                        JSONObject jsonObject = new JSONObject();
                        jsonArray.add(jsonObject);
                        this.readMessage(object, jsonObject, variableId + "[i]");
                    }
                }
            }
            else if (jsonParent instanceof JSONObject) {
                addObjectByJSONPath(this.getVariableRoot(), (JSONObject) jsonParent, jsonPath, currentMessageNode);
            }
            else {
                ((JSONArray) jsonParent).add(currentMessageNode);
            }
            // Returning here keeps the walk from also descending into a value that was copied
            // whole.
            return;
        }
        if (currentMessageNode instanceof JSONObject) {
            for (String key : ((JSONObject) currentMessageNode).keySet()) {
                this.readMessage(((JSONObject) currentMessageNode).get(key), jsonParent, variableId + "." + key);
            }
        }
        // Indexes collapse to [i], so every element is looked up under the same template entry.
        if (currentMessageNode instanceof JSONArray) {
            for (Object obj : (JSONArray) currentMessageNode) {
                this.readMessage(obj, jsonParent, variableId + "[i]");
            }
        }
    }

    @Override public String createMessage() {
        // Parsing anew on each call means placeholders are replaced in a copy and the stored
        // template text stays unchanged.
        JSONObject currentTemplateNode = JSON.parseObject(this.getTemplate());
        this.writeMessage(null, currentTemplateNode, null, "$");
        return currentTemplateNode.toString();
    }

    /**
     * jsonPath is the concrete path reached in the variable root, null at the top; variableId is
     * the template position used for lookups.
     */
    private void writeMessage(JSONPath jsonPath, Object curTemplateNode, Object templateNodeParent, String variableId) {
        VariableInfo varInfo = this.variableInfos.get(variableId);
        if ((varInfo != null) && (varInfo.getVariableName() != null)) {
            if (varInfo.isArray() && (curTemplateNode instanceof JSONArray)) {
                // The first element serves as the per-element template and is removed. Example: if
                // the resolved array holds three items, the loop runs three times with paths
                // ending in [0], [1] and [2].
                Object templateObject = ((JSONArray) curTemplateNode).get(0);
                ((JSONArray) curTemplateNode).remove(templateObject);
                JSONPath newPath = new JSONPath(varInfo.getVariableName());
                jsonPath = newPath.followPath(jsonPath);
                Object value = getObjectByPath(this.getVariableRoot(), jsonPath.toString());
                // A missing array in the root fails here with a NullPointerException.
                for (int i = 0; i < Objects.requireNonNull(((JSONArray) value)).size(); i++) {
                    Object object;
                    if ((templateObject instanceof JSONObject) || (templateObject instanceof JSONArray)) {
                        // Reparsing the element's text gives each output element an independent
                        // copy to fill.
                        object = JSON.parse(templateObject.toString());
                        ((JSONArray) curTemplateNode).add(object);
                    }
                    else {
                        // A scalar element is not added here; the recursive call reaches the
                        // scalar branch, which appends the resolved value to this array.
                        object = templateObject;
                    }
                    this.writeMessage(new JSONPath(jsonPath + "[" + i + "]"), object, curTemplateNode,
                        variableId + "[i]");
                }
                return;
            }
            JSONPath newPath = new JSONPath(varInfo.getVariableName());
            // followPath combines the variable path with the enclosing concrete path, so an
            // element variable resolves under the current index.
            jsonPath = newPath.followPath(jsonPath);
            Object value = getObjectByPath(this.getVariableRoot(), jsonPath.toString());
            // Overwrites the placeholder under its own key, taken from the last step of the
            // template position.
            if (templateNodeParent instanceof JSONObject) {
                ((JSONObject) templateNodeParent).put(new JSONPath(variableId).getLastKey(), value);
            }
            if (templateNodeParent instanceof JSONArray) {
                ((JSONArray) templateNodeParent).add(value);
            }
            return;
        }
        if (curTemplateNode instanceof JSONObject) {
            // Iterates over a copy of the keys because the recursion writes back into this same
            // object.
            Set<String> keys = ((JSONObject) curTemplateNode).clone().keySet();
            for (String key : keys) {
                this.writeMessage(jsonPath, ((JSONObject) curTemplateNode).get(key), curTemplateNode,
                    variableId + "." + key);
            }
        }
        if (curTemplateNode instanceof JSONArray) {
            for (Object obj : (JSONArray) curTemplateNode) {
                this.writeMessage(jsonPath, obj, curTemplateNode, variableId + "[i]");
            }
        }
    }

    public Map<String, VariableInfo> parseTemplate(String jsonTemplate) {
        HashMap<String, VariableInfo> variableInfos = new HashMap<>();
        try {
            Object templateNode = JSON.parse(jsonTemplate);
            this.parseVariables(variableInfos, null, templateNode, "$");
            return variableInfos;
        }
        catch (Exception e) {
            // Any parse failure surfaces as the unchecked template exception carrying the cause's
            // message.
            throw new MessageTemplateException("The JSON message template parse error:" + e.getMessage());
        }
    }

    private void parseVariables(HashMap<String, VariableInfo> variableInfos, VariableInfo array, Object templateNode,
        String variableId) {
        if (templateNode instanceof JSONArray) {
            // Each array node is registered and passed down as the enclosing array of the entries
            // beneath it.
            VariableInfo newArrayInfo = new VariableInfo(null, variableId, true);
            variableInfos.put(newArrayInfo.getMessagePath(), newArrayInfo);
            for (Object childNode : (JSONArray) templateNode) {
                this.parseVariables(variableInfos, newArrayInfo, childNode, variableId + "[i]");
            }
        }
        else if (templateNode instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) templateNode;

            for (String key : jsonObject.keySet()) {
                this.parseVariables(variableInfos, array, jsonObject.get(key), variableId + "." + key);
            }
        }
        else if ((templateNode != null) && templateNode.toString().startsWith("$.")) {
            VariableInfo varInfo = new VariableInfo(templateNode.toString().trim(), variableId, false);
            variableInfos.put(varInfo.getMessagePath(), varInfo);
            setArrayInfo(array, varInfo);
        }
    }
}
