/*
 * Turns a JQL sentence into a compiled object and caches it under an MD5 digest of the text. The
 * command class is picked from the sentence's first word, with Express as the fallback.
 * createJQLObject looks in the cache first and compiles and stores only on a miss.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JQLObjectFactory {
    /**
     * A concurrent map, so scripts may be compiled from several threads; cached objects are shared
     * by every caller of the same script.
     */
    private final static Map<String, JQLObject> jqlObjectCache = new ConcurrentHashMap<>();

    public static JQLObject createJQLObject(String script) {
        // Cached instances are shared, so every caller of the same text gets the same object and
        // any state it holds.
        JQLObject jqlObject = findCompiledJQLObject(script);
        if (jqlObject != null) {
            return jqlObject;
        }
        // 编译script并缓存
        return compileJQLObject(script);
    }

    // 获取script的首单词
    private static String parserFirstWord(String s) {
        String temp = s.trim();
        int index = temp.indexOf(" ");
        if (index >= 0) {
            // The word is uppercased only when a space follows it; a one-word script such as
            // "drop" keeps its case, so it matches no command and becomes an Express.
            return temp.substring(0, temp.indexOf(" ")).toUpperCase();
        }
        return temp;
    }

    private static JQLObject findCompiledJQLObject(String script) {
        return jqlObjectCache.get(MD5(script));
    }

    private static JQLObject compileJQLObject(String script) {
        JQLObject jqlObject = null;
        String firstWord = parserFirstWord(script);

        // At most one branch matches, since firstWord equals only one keyword. If none matches,
        // jqlObject stays null and Express is used.
        if (firstWord.equals("CREATE")) {
            jqlObject = new Command_Create();
        }
        if (firstWord.equals("ALTER")) {
            jqlObject = new Command_Alter();
        }
        if (firstWord.equals("RENAME")) {
            jqlObject = new Command_Rename();
        }
        if (firstWord.equals("DROP")) {
            jqlObject = new Command_Drop();
        }
        if (firstWord.equals("SELECT")) {
            jqlObject = new Command_Select();
        }
        if (firstWord.equals("INSERT")) {
            jqlObject = new Command_Array_Insert();
        }
        if (firstWord.equals("UPDATE")) {
            jqlObject = new Command_Update();
        }
        if (firstWord.equals("DELETE")) {
            jqlObject = new Command_Array_Delete();
        }
        if (jqlObject == null) {
            jqlObject = new Express();
        }

        // The object is compiled before it is cached, so cached entries are always compiled. Two
        // threads missing on the same text may both compile it, and the later put replaces the
        // earlier one.
        jqlObject.compile(script);
        jqlObjectCache.put(MD5(script), jqlObject);
        return jqlObject;
    }

    private static String MD5(String script) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(script.getBytes());
            // The key is the raw digest bytes read as a String with the default charset; it is
            // only used as a map key.
            return new String(messageDigest);
        } catch (Exception ex) {
            throw new JQLException("JQL cache error:" + ex.getMessage());
        }
    }
}
