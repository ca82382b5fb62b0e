/*
 * Turns a JQL expression into Aviator code and evaluates it for one node. compile() pulls out each
 * top-level sub-select, compiles it as its own JQLObject and puts a generated name in its place.
 * It then rewrites CASE...END into nested IF calls and the word in into =~. execute() builds a
 * per-call env from the root, the node path, the alias and the node's own keys, and runs the
 * sub-selects into that env. It then resolves the JSON paths in the text against the current node
 * and hands the result to ExpressExecutor.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLClause;
import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;
import io.gitee.hawkfangyi.bluebird.jql.parser.Position;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Express implements JQLObject {
    /**
     * Aviator text after compile(); it still holds JSON paths that execute() resolves per node.
     */
    private String express;
    /**
     * Maps each generated name to its compiled sub-select; null when the expression has none.
     */
    private Map<String, JQLObject> subSelects;

    @Override
    public Object execute(Map<String,Object> env, JSONObject root, JSONPath curNodePath) {
        Map<String, Object> finalEnv = initEnvironment(env, root, curNodePath);
        if (subSelects != null) {
            // Every sub-select runs first and its result is bound under its generated name, which
            // replaced the sub-select's text in express. Its rows' expressions each work on their
            // own copy of the env, so they don't overwrite this node's keys.
            subSelects.forEach((key, value) -> {
                Object result = value.execute(finalEnv, root, curNodePath);
                finalEnv.put(key, result);
            });
        }

        try {
            String convertExpress = updateJSONPathByContext(express, curNodePath);
            return ExpressExecutor.execute(convertExpress, finalEnv);
        } catch (Exception ex) {
            // Any failure, including one raised by Aviator, surfaces as a JQLException.
            throw new JQLException(ex);
        }
    }

    /**
     * Works on a copy of the caller's env map, so one node's keys don't stay for the next.
     */
    private Map<String, Object> initEnvironment(Map<String,Object> env, JSONObject root, JSONPath curNodePath) {
        env = env == null ? new HashMap<>() : new HashMap<>(env);

        env.put("$", root);
        env.put(CURRENT_NODE_PATH_KEY, curNodePath);
        if (curNodePath != null) {
            JSONObject curNode = (JSONObject) root.getByPath(curNodePath.toString());
            if (curNodePath.getAlias() != null) {
                env.put(curNodePath.getAlias(), curNode);
            }
            // The node's keys go in last, so a node key overrides a caller key, the alias or "$"
            // of the same name.
            env.putAll(curNode);
        }
        return env;
    }

    @Override
    public void compile(String jql) {
        List<JQLClause> selectClauses = JQLParser.findTopSelect(jql);
        this.express = jql;
        if (!selectClauses.isEmpty()) {
            this.subSelects = new HashMap<>();
            for (JQLClause sentence : selectClauses) {
                // The first and last characters of the found clause text are dropped before it is
                // compiled.
                JQLObject jqlObject = JQLObjectFactory.createJQLObject(sentence.getText().substring(1, sentence.getText().length() - 1));
                this.subSelects.put(sentence.getAvailableName(), jqlObject);
                this.express = this.express.replace(sentence.getText(), sentence.getAvailableName());
            }
        }
        this.express = replaceExpress(this.express);
    }

    /**
     * Applies two rewrites in order. CASE goes first. Then each lowercase whole-word in outside
     * single quotes becomes =~, unless it follows 'for <word>', so 'for x in list' is kept;
     * ExpressExecutor binds =~ to Function_in.
     */
    protected static String replaceExpress(String express) {
        // 如果有case-when-then，就需要替换为IF表达式
        List<Position> casePos = JQLParser.findPosition(express, Keyword.getRegex("CASE"));
        List<Position> whenPos = JQLParser.findPosition(express, Keyword.getRegex("WHEN"));
        List<Position> endPos = JQLParser.findPosition(express, Keyword.getRegex("END"));
        // Only the first CASE up to the first END is rewritten, and only when CASE, WHEN and END
        // all appear.
        if (!casePos.isEmpty() && !whenPos.isEmpty() && !endPos.isEmpty()) {
            int start = casePos.get(0).getStart();
            int end = endPos.get(0).getEnd();
            if (start < end) {
                String caseWhen = express.substring(start, end);
                // Example: CASE WHEN a>1 THEN 'x' ELSE 'y' END becomes IF (a>1,'x','y').
                List<String> parts = parserCaseWhen(caseWhen.trim());
                caseWhen = caseWhen2IF(parts);
                express = express.substring(0, start) + caseWhen + express.substring(end);
            }
        }

        // 处理一下IN匹配
        express = express.replaceAll("(?<!\\bfor\\b\\s{1,50}\\S{1,100}\\s{1,50})\\bin\\b(?=([^']*'[^']*')*[^']*$)", " =~ ");

        return express;
    }

    protected static List<String> parserCaseWhen(String caseWhenStr) {
        // 创建一个正则表达式，匹配关键词，包括 CASE、WHEN、THEN、ELSE、END
        String regx = "\\b[cC][aA][sS][eE]\\b(?=([^']*'[^']*')*[^']*$)";
        regx = regx + "|\\b[wW][hH][eE][nN]\\b(?=([^']*'[^']*')*[^']*$)";
        regx = regx + "|\\b[tT][hH][eE][nN]\\b(?=([^']*'[^']*')*[^']*$)";
        regx = regx + "|\\b[eE][lL][sS][eE]\\b(?=([^']*'[^']*')*[^']*$)";
        regx = regx + "|\\b[eE][nN][dD]\\b(?=([^']*'[^']*')*[^']*$)";
        // Keywords match as whole words only, and the lookahead skips matches inside quoted
        // text. Elements 0 and 1 (the text before CASE and the text between CASE and WHEN) are
        // dropped.
        String[] clause = caseWhenStr.trim().split(regx);

        List<String> result = new ArrayList<>();
        // Example: 'CASE WHEN a THEN 1 WHEN b THEN 2 ELSE 3 END' yields a, 1, b, 2, 3.
        for (int i = 2; i < clause.length; i++) {
            result.add(clause[i].trim());
        }
        return result;
    }

    /**
     * Mutates the list passed in. Example: a, 1, b, 2, 3 gives IF (a,1,IF (b,2,3)); fewer than two
     * parts give an empty string.
     */
    protected static String caseWhen2IF(List<String> caseWhens) {
        // Three parts (cond, then, else) become one IF; longer lists nest, taking one cond/then
        // pair off the front each time. A last cond/then pair with no ELSE gives nil otherwise.
        if (caseWhens.size() == 2) {
            caseWhens.add("nil");
        }
        if (caseWhens.size() == 3) {
            return "IF (" + caseWhens.get(0) + "," + caseWhens.get(1) + "," + caseWhens.get(2) + ")";
        } else if (caseWhens.size() >= 4) {
            String exp1 = caseWhens.get(0);
            String exp2 = caseWhens.get(1);
            caseWhens.remove(0);
            caseWhens.remove(0);
            String ret = caseWhen2IF(caseWhens);
            return "IF (" + exp1 + "," + exp2 + "," + ret+ ")";
        } else {
            return "";
        }
    }

    /**
     * 提取表达式中用到的JSONPath，并按当前节点路径更新
     */
    protected static String updateJSONPathByContext(String express, JSONPath curNodePath) {
        List<String> paths = extractJSONPath4Variable(express);
        // Duplicates are dropped so each path is rewritten once. JQLParser.replace then swaps the
        // path's occurrences for the path resolved against the current node, prefixed with "#"
        // when the result has an array step.
        String[] newPath = paths.stream().distinct().toArray(String[]::new);
        for (String path : newPath) {
            JSONPath jsonPath = new JSONPath(path);
            jsonPath.followPath(curNodePath);
            if (jsonPath.containArray()) {
                express = JQLParser.replace(express, path, "#" + jsonPath.toString());
            } else {
                express = JQLParser.replace(express, path, jsonPath.toString());
            }
        }
        return express;
    }

    /**
     * 正则表达式提取1：从$开始的绝对路径
     * 正则表达式提取2：带数组下标的相对路径，需要去除与1重叠的
     */
    protected static List<String> extractJSONPath4Variable(String express) {
        // 第一步：先提取绝对路径的范围（从$开始的完整路径）
        Pattern absolutePattern = Pattern.compile("\\$(\\.([A-Za-z0-9]|[\\[*\\]\\-_])+)+");
        // Absolute paths are "$" plus one or more ".segment" parts made of letters, digits, '[',
        // ']', '*', '-' or '_', e.g. $.order.items[0].price.
        Matcher absoluteMatcher = absolutePattern.matcher(express);

        List<String> paths = new ArrayList<>();

        // 记录绝对路径的范围区间（用于过滤相对路径）
        List<int[]> absoluteRanges = new ArrayList<>();

        while (absoluteMatcher.find()) {
            paths.add(absoluteMatcher.group());
            int[] range = {absoluteMatcher.start(), absoluteMatcher.end()};
            absoluteRanges.add(range);
        }

        // 第二步：提取相对路径，并排除与绝对路径范围重叠的内容
        Pattern relativePattern = Pattern.compile("([A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)*)(\\[\\d+])(\\.(?:[A-Za-z0-9_]+(?:\\[\\d+])?)*)(?!\\.$)");
        // Relative paths must carry an index: a dotted name, then [digits], then an optional
        // dotted tail, e.g. items[0].price. A match followed by a '.' that ends the text is
        // rejected.
        Matcher relativeMatcher = relativePattern.matcher(express);

        while (relativeMatcher.find()) {
            boolean isOverlap = false;
            int relativeStart = relativeMatcher.start();
            int relativeEnd = relativeMatcher.end();

            // 检查与所有绝对路径范围是否重叠
            for (int[] range : absoluteRanges) {
                // Ranges are half-open, so a relative match that touches an absolute one without
                // sharing a character is kept; a.b[0] inside $.a.b[0] is dropped.
                if (!(relativeStart >= range[1] || relativeEnd <= range[0])) {
                    isOverlap = true;
                    break;
                }
            }

            if (!isOverlap) {
                paths.add(relativeMatcher.group());
            }
        }
        // Paths keep their order of discovery and may repeat.
        return paths;
    }
}
