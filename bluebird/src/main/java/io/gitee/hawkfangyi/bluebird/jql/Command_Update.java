/*
 * Runs a compiled UPDATE against a JSON tree. compile() reads the path, the alias, the SET fields
 * and an optional WHERE, and execute() evaluates each SET field for every matching node under the
 * path and writes the result into that node in place, returning the number of matching nodes.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.List;
import java.util.Map;

public class Command_Update extends Command {
    private List<JQLField> fields;

    private Express where;

    private String pathAlias;

    @Override
    public Object execute(Map<String,Object> env, JSONObject root, JSONPath curNodePath) {
        int rows = 0;
        JSONPath jqlPath = new JSONPath(getPath());
        List<JSONObject> jsonObjectList = findByPath(root, getPath());
        for (JSONObject childNode : jsonObjectList) {
            JSONPath childNodeCurPath = JSONPath.create(root, childNode, jqlPath.toString());
            childNodeCurPath.setAlias(this.pathAlias);
            if (where == null || (Boolean) where.execute(env, root, childNodeCurPath)) {
                for (JQLField field : fields) {
                    Object value = field.execute(env, root, childNodeCurPath);
                    // Writes straight into the node inside root, so the caller's document itself
                    // changes; fields are applied in SET order.
                    childNode.put(field.getName(), value);
                }
                rows ++;
            }

        }
        return rows;
    }

    @Override
    public void compile(String jql) {
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.UPDATE_KG, new String[]{"UPDATE", "SET"});
        String updateClause = jqlClauses.get("UPDATE");
        // 'a.b t' gives path 'a.b' and alias 't'; with no space, the alias is the path's last key.
        int index = updateClause.lastIndexOf(" ");
        if (index > 0) {
            this.setPath(updateClause.substring(0, index));
            this.pathAlias = updateClause.substring(index+1);
        } else {
            this.setPath(updateClause);
            JSONPath path = new JSONPath(updateClause);
            this.pathAlias = path.getLastKey();
        }

        String setClause = jqlClauses.get("SET");
        fields = JQLParser.parserUpdateFields(setClause);
        this.compileFields(fields);

        String whereClause = jqlClauses.get("WHERE");
        if (whereClause != null) {
            where = (Express) JQLObjectFactory.createJQLObject(whereClause);
        }
    }
}
