/*
 * Parses one path segment into a key and an array index; JSONPath.findPath uses it to walk the
 * tree.
 */
package io.gitee.hawkfangyi.bluebird.jql;

/**
 *
 * 解析JSON节点Key部分
 *
 * 识别"items[2]"为key=items ,index=2
 * 识别"items[*]"为key=items ,index=-1
 * 识别"items"为key=items ,index=-1
 **/

public class JSONKey {
    String key;
    int index;

    public JSONKey(String keyStr) {

        // The "> 0" check means a segment that starts with "[" is taken as a plain key.
        if (keyStr.lastIndexOf("[") > 0) {
            key = keyStr.substring(0, keyStr.lastIndexOf("["));
            // The key ends at the last "[", but the index text lies between the first "[" and the
            // first "]". So "a[1][2]" gives key "a[1]" and index 1.
            String indexStr = keyStr.substring(keyStr.indexOf("[") + 1, keyStr.indexOf("]"));
            if (indexStr.equals("*")) {
                index = -1;
            } else {
                try {
                    // Non-numeric text such as "i" lands in the catch and becomes -1.
                    index = Integer.parseInt(indexStr);
                } catch (Exception ex) {
                    //走到这里表示不是数字，统一按-1处理
                    index = -1;
                }
            }
        } else {
            key = keyStr;
            index = -1;
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(final int index) {
        this.index = index;
    }
}
