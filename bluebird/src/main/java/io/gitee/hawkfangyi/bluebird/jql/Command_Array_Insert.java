/*
 * Appends the VALUES rows to each array that holds at least one object reached by the INSERT INTO
 * path and passing WHERE. A first pass collects the distinct parent arrays. VALUES is then
 * evaluated once, normalised to a JSONArray, and a copy is appended to each parent. An array with
 * no elements at the path is never found this way, so nothing is added to it. The count returned
 * is rows times arrays.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Command_Array_Insert extends Command {

    // INSERT INTO persons.phoneNumbers1 VALUES ({'num':'1990000','type':'sssssddddd'}),({'num':'1991111','type':'cccc'})  WHERE id = '271000' and gender='女';
    private Express values;
    private Express where;
    //设置别名 a.name，其中a就是别名
    private String pathAlias;

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {
        int rows = 0;
        //得到要操作的路径
        JSONPath jqlPath = new JSONPath(getPath());

        //得到要操作的节点
        List<JSONObject> jsonObjectList = findByPath(root, getPath());
        // An identity set so each parent array receives the values once, however many of its
        // elements matched WHERE, even when two arrays hold equal elements.
        Set<JSONArray> parentList = Collections.newSetFromMap(new IdentityHashMap<>());
        JSONArray parent = null;
        for (JSONObject childNode : jsonObjectList) {
            //得到子节点的curNodePath
            JSONPath childNodeCurPath = JSONPath.create(root, childNode, jqlPath.toString());
            childNodeCurPath.setAlias(pathAlias);

            //判断是否符合条件
            if (where != null && !((Boolean) where.execute(env, root, childNodeCurPath))) {  //处理where条件
                continue;
            }

            //查下当前数据的parent是否相同，如果相同，不用再执行了，如现有5个数据，其中有４个属于同一个JSONArray，那么这四个只需要查找一次parent
            parent = findParent(root, parent, childNode);
            parentList.add(parent);
        }

        //计算要插入的values
        JSONArray valuesRet = executeValuesExpress(env, root);

        // A null result, from a shape that cannot be used, inserts nothing and returns 0.
        if (valuesRet != null) {
            for (JSONArray array : parentList) {
                // Each array gets its own copy of the values.
                array.addAll(JSON.copy(valuesRet));
                // Counts rows per array: two values inserted into three parent arrays give 6.
                rows += valuesRet.size();
            }
        }

        return rows;
    }

    protected JSONArray executeValuesExpress(Map<String, Object> env, JSONObject root) {
        Object value = values.execute(env, root, null);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        } else if (value instanceof String) {
            // Text is parsed as JSON; a single object is wrapped into a one-element array.
            value = string2JSON(value.toString());

            if (value instanceof JSONArray) {
                return (JSONArray) value;
            } else if (value instanceof JSONObject) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(value);
                return jsonArray;
            }
        }

        // Any other result, including a JSONObject returned directly rather than as text, yields
        // null.
        return null;

    }

    @Override
    public void compile(String jql) {
        //INSERT INTO persons.phoneNumbers2 VALUES ({'num':'199999','type':'今晚'}) WHERE id = '271000' and gender='男';
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.INSERT_KG, new String[]{"INSERT INTO"});
        String insertClause = jqlClauses.get("INSERT INTO");
        // The last space separates an alias as in delete; with no space the alias becomes the
        // path's last key.
        int index = insertClause.lastIndexOf(" ");

        if (index > 0) {
            setPath(insertClause.substring(0, index));
            pathAlias = insertClause.substring(index + 1);
        } else {
            setPath(insertClause);
            JSONPath path = new JSONPath(insertClause);
            pathAlias = path.getLastKey();
        }

        //处理where
        String whereClause = jqlClauses.get("WHERE");
        if (whereClause != null) {
            where = (Express) JQLObjectFactory.createJQLObject(whereClause);
        }

        //处理values
        String valuesClause = jqlClauses.get("VALUES");
        if (valuesClause != null) {
            values = (Express) JQLObjectFactory.createJQLObject(valuesClause);
        }
    }
}
