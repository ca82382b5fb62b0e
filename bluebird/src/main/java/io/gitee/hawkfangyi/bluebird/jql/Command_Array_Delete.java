/*
 * Deletes the objects reached by the FROM path that satisfy an optional WHERE condition, removing
 * each from the array that directly holds it. The WHERE is evaluated against each object's own
 * path, which carries the alias so that conditions like a.name resolve. compile splits the FROM
 * clause into that path and the alias. execute returns the number of elements removed.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

public class Command_Array_Delete extends Command {
    //删除目标数据，为了执行效率，其实没有写的这么浅显
    //如：DELETE persons.address  FROM persons.address WHERE postalCode = '1000000'
    //最最浅显的理解就是遍历persons数据下的每一个address集合，找到里面那些postalCode = '1000000'的数据删除

    private Express where;

    //设置别名 a.name，其中a就是别名
    private String pathAlias;

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {

        int rows = 0;

        JSONPath jqlPath = new JSONPath(getPath());

        List<JSONObject> jsonObjectList = findByPath(root, getPath());

        //得到每个子数据的正确的curNodePath，注意要求子数据的父数据必须也得是个JSONArray

        // DELETE persons.address  FROM persons.address WHERE postalCode = '1000000'

        JSONArray parent = null;

        // Elements are removed from the parent arrays while looping over a separate list, so the
        // loop itself is not disturbed.
        for (JSONObject childNode : jsonObjectList) {
            JSONPath childNodeCurPath = JSONPath.create(root, childNode, jqlPath.toString());
            childNodeCurPath.setAlias(pathAlias);

            //判断是否符合条件
            if (where != null && !((Boolean) where.execute(env, root, childNodeCurPath))) {  //处理where条件
                continue;
            }
            //查询符合条件的数据
            parent = findParent(root, parent, childNode);
            parent.remove(childNode);
            rows++;
        }

        return rows;
    }

    @Override
    public void compile(String jql) {
        //DELETE persons.phoneNumbers
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.DELETE_KG, new String[]{"DELETE", "FROM"});
        String fromClause = jqlClauses.get("FROM");
        // The last space separates an alias: "persons.address a" gives path "persons.address" and
        // alias "a"; with no space the alias is the path's last key.
        int index = fromClause.lastIndexOf(" ");
        if (index > 0) {
            setPath(fromClause.substring(0, index));
            pathAlias = fromClause.substring(index + 1);
        } else {
            setPath(fromClause);
            JSONPath path = new JSONPath(fromClause);
            pathAlias = path.getLastKey();
        }

        //处理where
        String whereClause = jqlClauses.get("WHERE");
        if (whereClause != null) {
            where = (Express) JQLObjectFactory.createJQLObject(whereClause);
        }
    }
}
