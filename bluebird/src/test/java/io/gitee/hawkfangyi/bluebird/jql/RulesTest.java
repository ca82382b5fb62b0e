/*
 * Checks parser and helper rules one at a time without running whole scripts: how a statement
 * splits into clauses and comma lists, how a JSON path takes its indexes from another path, how
 * values convert between types, and how Bytes values are written and read back.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import io.gitee.hawkfangyi.bluebird.jql.parser.JQLParser;
import io.gitee.hawkfangyi.bluebird.jql.parser.Keyword;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RulesTest {

    @Test
    void clausesSplitAtTopLevelKeywordsOnly() {
        // The keyword array lists the clauses the statement must have; a keyword inside
        // parentheses or inside a quoted string does not start a new clause.
        Map<String, String> clauses = JQLParser.parserClause(
                "SELECT a, (SELECT b FROM $.y WHERE c > 1) AS s FROM $.x p WHERE 'x FROM y' == a LIMIT 2",
                Keyword.SELECT_KG, new String[]{"SELECT", "FROM"});
        assertEquals("a, (SELECT b FROM $.y WHERE c > 1) AS s", clauses.get("SELECT"));
        // The FROM clause keeps the row alias p along with the path.
        assertEquals("$.x p", clauses.get("FROM"));
        assertEquals("'x FROM y' == a", clauses.get("WHERE"));
        assertEquals("2", clauses.get("LIMIT"));
        // Commas inside parentheses or quotes don't split.
        assertEquals(Arrays.asList("a", "f(b, c)", "'d,e'"), JQLParser.splitByComma("a, f(b, c), 'd,e'"));
        assertEquals(Arrays.asList("f(a)", "g(f(a), b)"), JQLParser.splitByComma("f(a), g(f(a), b)"));
        // FROM is required here and is missing.
        assertThrows(JQLException.class, () -> JQLParser.parserClause("SELECT a", Keyword.SELECT_KG, new String[]{"SELECT", "FROM"}));
        // A second FROM is rejected.
        assertThrows(JQLException.class, () -> JQLParser.parserClause("SELECT a FROM b FROM c", Keyword.SELECT_KG, new String[]{"FROM"}));
        // An update field without '=' is rejected.
        assertThrows(JQLException.class, () -> JQLParser.parserUpdateFields("a + 1"));
        // A closing bracket before its opening one is rejected.
        assertThrows(JQLException.class, () -> JQLParser.buildClauseTree("a)("));
    }

    @Test
    void followPathCopiesIndexesUntilKeysDiffer() {
        // The indexes of the concrete path replace [*] and [i], with the spaces of "[ 3 ]"
        // dropped.
        assertEquals("$.body[3].salaries[0]", new JSONPath("$.body[*].salaries[i]").followPath(new JSONPath("$.body[ 3 ].salaries[0]")).toString());
        // The index on body is copied, but name gets none because this path has no index on name.
        assertEquals("$.body[3].name", new JSONPath("$.body.name").followPath(new JSONPath("$.body[3].name[1]")).toString());
        // The first keys differ, so nothing is copied and the path comes back unchanged.
        assertEquals("$.head.body[i]", new JSONPath("$.head.body[i]").followPath(new JSONPath("$.other[2].body[1]")).toString());
        // The last key is given without its index.
        assertEquals("persons", new JSONPath("$.persons[i]").getLastKey());
    }

    @Test
    void alterTypeConvertsOrSaysWhy() {
        // Type names are matched regardless of case, and bytes become their text.
        assertEquals("hi", Command4Value.alterType("STRING", "hi".getBytes()));
        // "1" becomes true and 0.5 becomes false.
        assertEquals(true, Command4Value.alterType("boolean", "1"));
        assertEquals(false, Command4Value.alterType("boolean", 0.5));
        // true becomes 1.0.
        assertEquals(new BigDecimal("1.0"), Command4Value.alterType("BigDecimal", true));
        // A long turned into bytes and back keeps its value of 7.
        assertEquals(7L, Command4Value.alterType("long", Command4Value.alterType("byte[]", 7L)));
        assertEquals("[1]", Command4Value.alterType("array", "[1]").toString());
        // An empty type name returns the value unchanged.
        assertEquals(3, Command4Value.alterType("", 3));
        // Each rejected conversion is a JQLException: 3.0 to integer, "yes" to boolean and 3 to
        // object.
        assertThrows(JQLException.class, () -> Command4Value.alterType("integer", 3.0));
        assertThrows(JQLException.class, () -> Command4Value.alterType("boolean", "yes"));
        assertThrows(JQLException.class, () -> Command4Value.alterType("object", 3));
    }

    @Test
    void bytesRoundTripAndLengthErrors() {
        // 258 is 0x0102, written high byte first as 1, 2.
        byte[] bytes = Function_Bytes_create.createBytes(258, "short", -1, null);
        assertArrayEquals(new byte[]{1, 2}, bytes);
        assertEquals((short) 258, Function_Bytes_read.readObject(bytes, "short", 0, -1, null));
        // A length of 5 pads "ab;" with zero bytes.
        byte[] padded = Function_Bytes_create.createBytes("ab", "string", 5, ";");
        assertArrayEquals(new byte[]{'a', 'b', ';', 0, 0}, padded);
        // Reading stops at the ';', so the padding is not returned.
        assertEquals("ab", Function_Bytes_read.readObject(padded, "string", 0, -1, ";"));
        assertEquals(1.5, Function_Bytes_read.readObject(Function_Bytes_create.createBytes(1.5, "double", -1, null), "double", 0, -1, null));
        // "abc" doesn't fit in 2 bytes, and a number can't be written as a string.
        assertThrows(JQLException.class, () -> Function_Bytes_create.createBytes("abc", "string", 2, null));
        assertThrows(JQLException.class, () -> Function_Bytes_create.createBytes(1, "string", -1, null));
        // Offset 3 plus length 4 runs past the 5 bytes.
        assertThrows(JQLException.class, () -> Function_Bytes_read.readObject(padded, "string", 3, 4, null));
        // Length 2 from offset 0 covers only "ab", without the ';' at offset 2, and this is
        // rejected.
        assertThrows(JQLException.class, () -> Function_Bytes_read.readObject(padded, "string", 0, 2, ";"));
    }
}
