/*
 * Removes the path's last key from each object found at the path's parent and returns how many
 * removals were made. Objects without that key are skipped.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

public class Command_Drop extends Command {

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {

        //返回操作的行数

        int row = 0;

        JSONPath jsonPath = new JSONPath(getPath());
        //字段的执行要依赖curNodePath，但是getPath返回的是字段名称，用它会无法计算
        //因为到单前字段的前面的这一层的数据都是合适的，例如：a.b.c，那么就用a.b计算来作为c的curNodePath
        //查询每一个字段的parent路径
        List<JSONObject> jsonObjectList = findByPath(root, jsonPath.getParent().toString());

        for (JSONObject childNode : jsonObjectList) {

            //query将要移除的字段数据是否存在
            if (childNode.containsKey(jsonPath.getLastPath())) {
                //remove
                childNode.remove(jsonPath.getLastPath());
                row++;
            }
        }

        return row;
    }

    @Override
    public void compile(String jql) {
        // drop  aaa
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.DROP_KG, Keyword.DROP_KG);
        setPath(jqlClauses.get("DROP"));
    }
}
