/*
 * Renames a field by moving its value from the old path's last key to the new path's last key
 * within each object found at the old path's parent. Only the last segment of the TO path is used,
 * so its parent part never moves data elsewhere. It returns how many fields were moved.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

public class Command_Rename extends Command {
    /**
     * Target path from the TO clause.
     */
    private String newPath;

    public void setNewPath(String newPath) {
        this.newPath = newPath;
    }

    public String getNewPath() {
        return newPath;
    }

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {

        //path等于newPath的话，直接返回
        if (getPath().equals(newPath)) {
            return 0;
        }

        //返回操作的行数

        int row = 0;

        JSONPath jsonPath = new JSONPath(getPath());
        JSONPath newJsonPath = new JSONPath(newPath);

        //字段的执行要依赖curNodePath，但是getPath返回的是字段名称，用它会无法计算
        //因为到单前字段的前面的这一层的数据都是合适的，例如：a.b.c，那么就用a.b计算来作为c的curNodePath
        //查询每一个字段的parent路径
        List<JSONObject> jsonObjectList = findByPath(root, jsonPath.getParent().toString());

        for (JSONObject childNode : jsonObjectList) {

            //query将要移除的字段数据是否存在
            if (childNode.containsKey(jsonPath.getLastPath())) {
                //remove
                Object value = childNode.remove(jsonPath.getLastPath());
                //set new value
                childNode.put(newJsonPath.getLastPath(), value);
                row++;
            }
        }

        return row;
    }

    @Override
    public void compile(String jql) {
        // rename aaa to bbb
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.RENAME_KG, Keyword.RENAME_KG);
        setPath(jqlClauses.get("RENAME"));
        newPath = jqlClauses.get("TO");
    }
}
