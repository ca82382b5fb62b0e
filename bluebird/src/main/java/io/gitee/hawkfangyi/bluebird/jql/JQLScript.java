/*
 * Holds the compiled operations of a script. For a non-Aviator script, compile splits the text on
 * semicolons that fall outside single quotes and takes each sentence from the factory; an Aviator
 * script is kept whole. execute runs the operations in order, each with no current node path.
 * compileScript builds and compiles in one call; execute needs compile to have run first, so that
 * operations is set.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JQLScript {
    private List<JQLObject> operations;

    public Object execute(JSONObject root) {
        // Runs with a null environment.
        return execute(null, root);
    }

    /**
     * 执行JQL脚本内的所有命令
     *
     * @param env  执行环境变量
     * @param root JSON执行对象
     * @return 当JQL脚本内命令为一条时，返回结果结构本身;多条时返回结果列表;没有命令时返回null
     */
    public Object execute(Map<String, Object> env, JSONObject root) {
        ArrayList<Object> result = new ArrayList<>();
        for (JQLObject cmd : operations) {
            // A null curNodePath marks top-level execution.
            Object obj = cmd.execute(env, root, null);
            result.add(obj);
        }
        if (result.size() == 1) {
            return result.get(0);
        } else if (result.size() > 1) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * 将JQL脚本编译到operations内
     *
     * @param jql JQL脚本
     */
    public void compile(String jql) {
        compile(jql, JQLParser.isAviatorScript(jql));
    }

    private void compile(String jql, boolean bAviatorScript) {
        this.operations = new ArrayList<>();
        if (!bAviatorScript) {
            // Splits at a ";" only when an even number of quotes follows it up to the end, meaning
            // it is outside '...'. For example, "SELECT a; UPDATE b SET c='x;y'" gives two
            // sentences.
            String[] commandSentences = jql.split(";(?=([^']*'[^']*')*[^']*$)");
            for (String commandSentence : commandSentences) {
                // Skips empty pieces, such as the one left after a trailing ";".
                if (!commandSentence.trim().isEmpty()) {
                    JQLObject jqlObject = JQLObjectFactory.createJQLObject(commandSentence.trim());
                    this.operations.add(jqlObject);
                }
            }
        } else {
            JQLObject jqlObject = JQLObjectFactory.createJQLObject(jql.trim());
            this.operations.add(jqlObject);
        }
    }

    public static JQLScript compileScript(String s) {
        JQLScript jqlScript = new JQLScript();
        jqlScript.compile(s);
        return jqlScript;
    }
}
