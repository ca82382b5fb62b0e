/*
 * Converts an existing field to another type in place. For each object found at the path's parent,
 * it evaluates the field at that object, converts the result with the TO type, and replaces the
 * field only when the key already exists. It returns how many fields were replaced.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

public class Command_Alter extends Command4Value {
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
            // 每个childNode的curNodePath都是不一样的
            JSONPath childNodeCurPath = JSONPath.create(root, childNode, jsonPath.getParent().toString());

            Object ret = getValue().execute(env, root, childNodeCurPath);
            // Conversion runs before the key check, so a value that cannot convert throws even if
            // the write would be skipped.
            Object object = alterType(getValueType(), ret);
            //alter只修改已经存在了路径

            if (childNode.containsKey(jsonPath.getLastPath())) {
                childNode.replace(jsonPath.getLastPath(), object);
                row++;
            }
        }

        return row;
    }

    @Override
    public void compile(String jql) {
        //alter aa to 类型
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.ALTER_KG, Keyword.ALTER_KG);
        setPath(jqlClauses.get("ALTER"));
        String asClause = jqlClauses.get("TO");
        setValueType(asClause);

        // The value expression is the path itself, so alter keeps the field's current value and
        // changes only its type.
        JQLObject exp = JQLObjectFactory.createJQLObject(getPath());
        setValue(exp);

    }
}
