/*
 * Compiles an UPDATE statement (path with optional alias, SET fields, optional WHERE) and then
 * applies it to a JSON tree. compile must run first, because it fills the path, alias, fields and
 * condition that execute reads. execute finds every JSON object at the path and gives each node a
 * path that carries the alias. It skips nodes whose condition is false, writes each computed field
 * into the others, and returns how many nodes were changed.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

public class Command_Array_Update extends Command {

    private List<JQLField> fields;
    private Express where;
    private String pathAlias;

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {
        int rows = 0;
        JSONPath jqlPath = new JSONPath(getPath());
        List<JSONObject> jsonObjectList = findByPath(root, getPath());
        for (JSONObject childNode : jsonObjectList) {
            JSONPath childNodeCurPath = JSONPath.create(root, childNode, jqlPath.toString());
            childNodeCurPath.setAlias(pathAlias);
            // The condition is evaluated against this node's path, so it can refer to the alias.
            // Its result is cast to Boolean, and skipped nodes are not counted in rows.
            if (where != null && !(Boolean) where.execute(env, root, childNodeCurPath)) {
                continue;
            }

            for (JQLField field : fields) {
                childNode.put(field.getName(), field.execute(env, root, childNodeCurPath));
            }
            rows++;
        }

        return rows;
    }

    @Override
    public void compile(String jql) {
        //UPDATE json_path SET field_name=values WHERE where_sentence
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.UPDATE_KG, new String[]{"UPDATE", "SET"});

        String updateClause = jqlClauses.get("UPDATE");
        // The last space separates the path from the alias, so "a.items it" gives path "a.items"
        // and alias "it". With no space, the alias falls back to the path's last key.
        int index = updateClause.lastIndexOf(" ");
        if (index > 0) {
            setPath(updateClause.substring(0, index));
            pathAlias = updateClause.substring(index + 1);
        } else {
            setPath(updateClause);
            JSONPath path = new JSONPath(updateClause);
            pathAlias = path.getLastKey();
        }

        String setClause = jqlClauses.get("SET");
        fields = JQLParser.parserUpdateFields(setClause);
        compileFields(fields);

        String whereClause = jqlClauses.get("WHERE");
        if (whereClause != null) {
            where = (Express) JQLObjectFactory.createJQLObject(whereClause);
        }
    }
}
