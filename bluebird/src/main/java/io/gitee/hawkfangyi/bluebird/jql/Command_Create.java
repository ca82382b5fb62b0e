/*
 * Adds a new field, named by the path's last key, to each object found at the path's parent. The
 * value comes from the FROM expression evaluated at that object and is converted to the optional
 * type. A key that already exists is never overwritten. It returns how many fields were added.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

/**
 * 新增字段操作
 */
public class Command_Create extends Command4Value {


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

            // The expression runs, and its result is converted, even for objects that already have
            // the key; a failing conversion still throws there.
            Object ret = getValue().execute(env, root, childNodeCurPath);
            Object object = alterType(getValueType(), ret);
            //create不会修改已经存在了路径数据

            if (!childNode.containsKey(jsonPath.getLastPath())) {
                childNode.put(jsonPath.getLastPath(), object);
                row++;
            }
        }

        return row;
    }

    @Override
    public void compile(String jql) {
        // CREATE xxx AS 字符类型 FROM age+1
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.CREATE_KG, Keyword.CREATE_KG);
        String createClause = jqlClauses.get("CREATE");
        // The first space splits path from type: "CREATE total integer" gives path "total" and
        // type "integer"; with no space the value is stored unconverted.
        int index = createClause.indexOf(" ");
        if (index > 0) {
            setPath(createClause.substring(0, index).trim());
            setValueType(createClause.substring(index + 1).trim());
        } else {
            setPath(jqlClauses.get("CREATE"));
        }

        String asClause = jqlClauses.get("FROM");
        // A FROM clause is required here, since it is trimmed without a null check.
        JQLObject exp = JQLObjectFactory.createJQLObject(asClause.trim());
        setValue(exp);
    }
}
