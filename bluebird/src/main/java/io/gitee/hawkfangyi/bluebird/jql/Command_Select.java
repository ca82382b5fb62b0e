/*
 * Runs a compiled SELECT against a JSON tree: compile() splits the JQL into clauses and fills in
 * the fields, the WHERE expression, the alias, and the LIMIT and ORDER BY settings, which
 * execute() reads later. For each node found at the FROM path, the WHERE test runs with that node
 * as context, and the selected fields are evaluated and parked on the node. The matching nodes
 * then pass through merge, orderBy, distinct and limit in that order. wrapReturn then turns the
 * rows into null, a bare value or a JSONArray. compile() must run before execute().
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Command_Select extends Command {
    /**
     * Selected fields in parse order; a field named "*" copies every key of the source node.
     */
    private List<JQLField> fields;

    /**
     * Null when there is no WHERE clause, in which case every node at the path is kept.
     */
    private Express where;

    /**
     * Name under which the current node is put into the expression env; it comes from 'FROM path
     * alias', or else from the path's last key.
     */
    private String pathAlias;

    private int limitOffset = 0;

    /**
     * A negative value means no row cap; only LIMIT sets it.
     */
    private int limitRows = -1;

    /**
     * Sort keys from ORDER BY, or null when there is none. Their values are copied into each row
     * for sorting and removed afterwards unless they are also selected.
     */
    private List<String> orderByFields;

    /**
     * One direction for all sort keys, taken from the last ORDER BY item.
     */
    private boolean orderByAsc = true;

    private boolean distinct = false;

    @Override
    public Object execute(Map<String, Object> env, JSONObject root, JSONPath curNodePath) {
        List<JSONObject> valuesByWhere = new ArrayList<>();
        // When the caller passes a node path, the FROM path is resolved against it, as when
        // Express runs this as a sub-select for one node.
        JSONPath jqlPath = new JSONPath(getPath());
        if (curNodePath != null) {
            jqlPath.followPath(curNodePath);
        }

        List<JSONObject> jsonObjectList = findByPath(root, jqlPath.toString());
        try {
            for (JSONObject childNode : jsonObjectList) {
                JSONPath childNodeCurPath = JSONPath.create(root, childNode, jqlPath.toString());
                childNodeCurPath.setAlias(this.pathAlias);
                // The WHERE expression must yield a Boolean, since its result is cast and unboxed
                // here.
                if (where == null || (Boolean) where.execute(env, root, childNodeCurPath)) {
                    // 将字段的执行结果放入childNode中,返回出去进一步处理
                    childNode.put("field_execute_result", this.executeFields(fields, env, root, childNodeCurPath));
                    // The field results ride along on the source node until merge() takes them
                    // off again, or until a later node fails.
                    valuesByWhere.add(childNode);
                }
            }
        } catch (RuntimeException ex) {
            // Strips the temporary key from the nodes already tagged, so a failure does not leave
            // it in the root data.
            valuesByWhere.forEach(node -> node.remove("field_execute_result"));
            throw ex;
        }
        // 将value合并一下,再排序、去重、分页
        return wrapReturn(limit(distinct(orderBy(merge(valuesByWhere)))));
    }

    /**
     * One row with one named field gives that field's bare value, e.g. SELECT name over one match
     * returns the string itself; no rows give null.
     */
    private Object wrapReturn(List<JSONObject> resultArray) {
        if (resultArray == null || resultArray.isEmpty()) {
            return null;
        }
        if (resultArray.size() == 1 && fields.size() == 1 && !fields.get(0).getName().equals("*")) {
            return resultArray.get(0).get(fields.get(0).getName());
        }

        return new JSONArray(resultArray);
    }

    private List<JSONObject> merge(List<JSONObject> valuesByWhere) {
        List<JSONObject> resultArray = new ArrayList<>();
        for (JSONObject jsonObject : valuesByWhere) {
            // The helper key is read and removed first, so it is gone before a "*" field copies
            // the node's keys.
            Map<?, ?> fieldValues = (Map<?,?>) jsonObject.get("field_execute_result");
            jsonObject.remove("field_execute_result");
            JSONObject resultObject = new JSONObject();
            // Sort keys are copied before the fields, so a selected field with the same name
            // overwrites them.
            if (orderByFields != null) {
                for (String orderByField : orderByFields) {
                    resultObject.put(orderByField, jsonObject.get(orderByField));
                }
            }
            for (Object fv : fieldValues.values()) {
                JQLFieldValue fieldValue = (JQLFieldValue) fv;
                if (fieldValue.getName().equals("*")) {
                    for (String key : jsonObject.keySet()) {
                        // computeIfAbsent keeps keys already set by sort keys or by fields handled
                        // earlier; the map's iteration order is not the field order.
                        resultObject.computeIfAbsent(key, jsonObject::get);
                    }
                } else {
                    resultObject.put(fieldValue.getName(), fieldValue.getValue());
                }
            }
            resultArray.add(resultObject);
        }
        return resultArray;
    }

    private List<JSONObject> limit(List<JSONObject> resultList) {
        List<JSONObject> filterArray = new ArrayList<>();
        // An offset past the end gives an empty list. Example: offset 2, rows 3 and size 4 give
        // indices 2 and 3.
        if (limitOffset < resultList.size()) {
            int lastRowIndex;
            if (limitRows < 0) {
                lastRowIndex = resultList.size();
            } else {
                lastRowIndex = Math.min(limitOffset + limitRows, resultList.size());
            }
            for (int i = limitOffset; i < lastRowIndex; i++) {
                filterArray.add(resultList.get(i));
            }
        }
        return filterArray;
    }

    /**
     * JSONObject equality compares contents, so rows with the same keys and values collapse into
     * the first one.
     */
    private List<JSONObject> distinct(List<JSONObject> resultList) {
        // 去重
        return this.distinct ? resultList.stream().distinct().collect(Collectors.toList()) : resultList;
    }

    private List<JSONObject> orderBy(List<JSONObject> resultArray) {
        if (this.orderByFields != null && !this.orderByFields.isEmpty()) {
            // 定义比较器
            resultArray.sort((o1, o2) -> {
                for (String field : orderByFields) {
                    Object value1 = o1.get(field);
                    Object value2 = o2.get(field);
                    int ret = this.orderByAsc ? compareObjects(value1, value2) : compareObjects(value2, value1);
                    if (ret != 0) {
                        return ret;
                    }
                }
                return 0;
            });
            // Keys used only for sorting are removed once sorting is done; any "*" field keeps
            // them all.
            for (JSONObject jsonObject : resultArray) {
                for (String orderByField : this.orderByFields) {
                    if (!isOrderByFieldInSelectFields(orderByField)) {
                        jsonObject.remove(orderByField);
                    }
                }
            }
        }
        return resultArray;
    }

    /**
     * True when a field has this name, ignoring case, or when any field is "*".
     */
    private boolean isOrderByFieldInSelectFields(String orderByFieldName) {
        for (JQLField jqlField : fields) {
            if (jqlField.getName().equalsIgnoreCase(orderByFieldName) || jqlField.getName().equals("*")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void compile(String jql) {
        Map<String, String> jqlClauses = JQLParser.parserClause(jql, Keyword.SELECT_KG, new String[]{"SELECT", "FROM"});

        String selectClause = jqlClauses.get("SELECT");
        String distinctClause = jqlClauses.get("DISTINCT");
        // An empty SELECT text means the field list came under the DISTINCT key, so the query is
        // SELECT DISTINCT.
        if (selectClause.trim().isEmpty()) {
            this.distinct = true;
            fields = JQLParser.parserSelectFields(distinctClause);
            this.compileFields(fields);
        } else {
          this.distinct = false;
          fields = JQLParser.parserSelectFields(selectClause);
          this.compileFields(fields);
        }

        String fromClause = jqlClauses.get("FROM");
        // The last space splits the path from the alias: 'a.b t' gives path 'a.b' and alias 't';
        // with no space, the alias is the path's last key.
        int index = fromClause.lastIndexOf(" ");
        if (index > 0) {
            this.setPath(fromClause.substring(0, index));
            this.pathAlias = fromClause.substring(index + 1);
        } else {
            this.setPath(fromClause);
            JSONPath path = new JSONPath(fromClause);
            this.pathAlias = path.getLastKey();
        }

        String whereClause = jqlClauses.get("WHERE");
        if (whereClause != null) {
            where = (Express) JQLObjectFactory.createJQLObject(whereClause);
        }

        String limitClause = jqlClauses.get("LIMIT");
        if (limitClause != null) {
            // '10, 5' gives offset 10 and 5 rows; '5' gives offset 0 and 5 rows. Non-numeric text
            // throws NumberFormatException.
            int index2 = limitClause.lastIndexOf(",");
            if (index2 > 0) {
                limitOffset = Integer.parseInt(limitClause.substring(0, index2).trim());
                limitRows = Integer.parseInt(limitClause.substring(index2+1).trim());
            } else {
                limitOffset = 0;
                limitRows = Integer.parseInt(limitClause.trim());
            }
        }

        String orderByClause = jqlClauses.get("ORDER BY");
        if (orderByClause != null) {
            orderByFields = JQLParser.splitByComma(orderByClause);
            // Only the last item may carry ASC or DESC: 'a, b DESC' gives keys a and b, both
            // sorted descending. Any other word after that item throws.
            String lastField = orderByFields.get(orderByFields.size() - 1);
            int index2 = lastField.indexOf(" ");
            if (index2 > 0) {
                orderByFields.remove(orderByFields.size() - 1);
                orderByFields.add(lastField.substring(0, index2).trim());
                String asc = lastField.substring(index2 + 1).trim();
                if (asc.equalsIgnoreCase("ASC") || asc.equalsIgnoreCase("DESC")) {
                    orderByAsc = asc.equalsIgnoreCase("ASC");
                } else {
                    throw new JQLException("The jql '"+jql+"'format is error,ORDER BY ASC clause is wrong!");
                }
            } else {
                orderByAsc = true;
            }
        }
    }

    private Map<String, JQLFieldValue> executeFields(List<JQLField> jqlFields, Map<String, Object> env, JSONObject root, JSONPath curNodePath) {
        // Keyed by field name, so two fields with the same name keep only the last; HashMap order
        // is not the field order.
        Map<String, JQLFieldValue> fieldValueMap = new HashMap<>();
        for (JQLField field : jqlFields) {
            JQLFieldValue fieldValue = new JQLFieldValue();
            fieldValue.setName(field.getName());
            fieldValue.setExpress(field.getExpress());
            Object value = field.execute(env, root, curNodePath);
            fieldValue.setValue(value);
            fieldValueMap.put(fieldValue.getName(), fieldValue);
        }
        return fieldValueMap;
    }
}
