/*
 * Models a dot-separated path such as "$.body[3].salaries[i]" as a segment array, with spaces
 * stripped. It answers key, parent and array questions about the path. followPath copies concrete
 * indexes from another path into this one's wildcard or unindexed segments, changing this object's
 * segments in place. create walks from root, guided by a key path, to find where a given node
 * object sits.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

public class JSONPath {
    private final String[] pathSegment;
    private String alias;

    public JSONPath(String jsonPath) {
        // Removes every space, so "$.body[ 3 ]" becomes "$.body[3]" before splitting on dots.
        jsonPath = jsonPath.replaceAll(" +", "");
        pathSegment = jsonPath.split("\\.");
    }

    public int length() {
        return pathSegment.length;
    }

    public String getLastPath() {
        return pathSegment[pathSegment.length - 1];
    }

    /**
     * The last segment's key without its "[i]", "[n]" or "[*]" suffix.
     */
    public String getLastKey() {
        if (isArray()) {
            // Cuts at the last "[", so "items[2]" gives "items".
            int index = getLastPath().lastIndexOf("[");
            return getLastPath().substring(0, index);
        } else {
            return getLastPath();
        }
    }

    public String getKey(int index) {
        if (index >= pathSegment.length) {
            return null;
        } else {
            // Strips from the first "[" onward. An index past the end returns null.
            if (pathSegment[index].contains("[")) {
                return pathSegment[index].substring(0, pathSegment[index].indexOf("["));
            }
            return pathSegment[index];
        }
    }

    public JSONPath getParent() {
        // Drops the last segment, so "$.a.b[1]" gives "$.a". A one-segment path has no "." and
        // returns null.
        String path = this.toString();
        int index = path.lastIndexOf(".");
        if (index >= 0) {
            return new JSONPath(path.substring(0, index));
        }
        return null;
    }

    public boolean isArray() {
        return getLastPath().contains("[");
    }
    public boolean containArray() {
       return this.toString().contains("[");
    }

    public String getLastArrayPath() {
        // 获取最后一个[i]的位置
        String path = this.toString();
        // Needs "[i]" past position 0. "$.body[2].items[i].x" becomes "$.body.items" once every
        // bracket group is removed. Without "[i]" the result is null.
        int index =  path.lastIndexOf("[i]");
        if (index > 0) {
            String ret = path.substring(0, index);
            return ret.replaceAll("\\[.*?]", "");
        }
        return null;
    }

    @Override
    public String toString() {
        // Joins the segments with "." and cuts the final dot.
        String path = "";
        for (int i = 0; i < pathSegment.length; i++) {
            path += pathSegment[i] + ".";
        }
        return path.substring(0, path.length() - 1);
    }

    public JSONPath followPath(JSONPath path) {
        if (path == null) {
            return this;
        }
        // All segments are compared when this path ends with "]"; otherwise the last segment is
        // left out. The main example turns "$.body[*].salaries[i]" into "$.body[3].salaries[0]".
        int length = toString().endsWith("]") ? pathSegment.length : pathSegment.length - 1;
        for (int i = 0; i < length; i++) {
            if (i < path.pathSegment.length) {
                //路径开始不同
                if (!getKey(i).equals(path.getKey(i))) {
                    return this;
                }
                //this对应位置不是具体下标，传入对应位置是数组
                if ((pathSegment[i].endsWith("[i]") || pathSegment[i].endsWith("[*]")
                        || !pathSegment[i].endsWith("]"))
                        && path.pathSegment[i].endsWith("]")) {
                    pathSegment[i] = path.pathSegment[i];
                }
            }
        }
        return this;
    }

    /**
     * 根据jsonKey获取jsonPath
     *
     * @param root   根节点，不能为null
     * @param node   当前节点
     * @param keyPath jsonKey中唯一表示key值
     * @return 当前节点的JSONPath
     */
    public static JSONPath create(JSONObject root, Object node, String keyPath) {
        // The search starts at "$" and the root. When no path is found, it fails rather than
        // returning null.
        String jsonPath = findPath(root, node, "$", keyPath);
        if (jsonPath == null) {
            throw new JQLException("the node +'" + node.toString() + "' JSONPath is null when searching by '" + keyPath + "'");
        }
        return new JSONPath(jsonPath);
    }

    //根据node地址查找JsonPath
    private static String findPath(JSONObject root, Object node, String curPath, String keyPath) {
        // Nodes are compared by identity, not by equals.
        if (root == node) {
            return curPath;
        }
        // keyPath去除首段
        keyPath = keyPath.substring(keyPath.indexOf(".") + 1);
        // keyPath中首段的解析
        JSONKey jsonKey;

        if (keyPath.indexOf(".") > 0) {
            jsonKey = new JSONKey(keyPath.substring(0, keyPath.indexOf(".")));
        } else {
            jsonKey = new JSONKey(keyPath);
        }

        Object child = root.get(jsonKey.getKey());
        if (child == node) {
            // A direct child match gets a path without an index.
            return curPath + "." + jsonKey.getKey();
        }

        // child为JSONObject,无法直接断定是否为node,则递归查找
        if (child instanceof JSONObject) {
            JSONObject jsonChild = (JSONObject) child;
            String path = findPath(jsonChild, node, curPath + "." + jsonKey.getKey(), keyPath);
            if (path != null) {
                return path;
            }
        }

        // child为JSONArray
        if (child instanceof JSONArray) {
            JSONArray arrayChild = (JSONArray) child;
            // Index -1 comes from "*", from a non-numeric index or from no index at all, and
            // causes every element to be scanned.
            if (jsonKey.getIndex() == -1) {
                //未指定下标，遍历数组
                for (int i = 0; i < arrayChild.size(); i++) {
                    // 数组元素不是JSONObject时返回当前路径
                    if (!(arrayChild.get(i) instanceof JSONObject)) {
                        // The first element that is not an object stops the scan and yields the
                        // current path, not an element path.
                        return curPath;
                    }
                    String path = findPath((JSONObject) arrayChild.get(i), node, curPath + "." + jsonKey.getKey() + "[" + i + "]", keyPath);
                    if (path != null) {
                        return path;
                    }
                }
            } else if (jsonKey.getIndex() < arrayChild.size()) {
                // An index past the end of the array finds nothing.
                if (!(arrayChild.get(jsonKey.getIndex()) instanceof JSONObject)) {
                    return curPath;
                }
                String path = findPath((JSONObject) arrayChild.get(jsonKey.getIndex()), node, curPath + "." + jsonKey.getKey() + "[" + jsonKey.getIndex() + "]", keyPath);
                if (path != null) {
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Prints "$.body[3].salaries[0]": the "[*]" and "[i]" segments take the indexes 3 and 0 from
     * jsonPath1.
     */
    public static void main(String[] args) {
        JSONPath jsonPath1 = new JSONPath("$.body[ 3 ].salaries[0]");
        JSONPath jsonPath2 = new JSONPath("$.body[*].salaries[i]");
        jsonPath2.followPath(jsonPath1);
        System.out.println(jsonPath2);
    }

    public String[] getPathSegment() {
        // Returns the internal array itself, so changes made by callers write through to this
        // path.
        return pathSegment;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }
}
