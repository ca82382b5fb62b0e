/*
 * Exercises JQL scripts end to end: each test compiles a script, executes it against a JSON root
 * and checks either the returned value or how the root was changed. The shared root holds three
 * persons, each with an address array, plus a cities array. JUnit builds a new test instance for
 * each test method, so the changes one test's commands make to the root don't reach the next test.
 * Most assertions compare JSON text, so the expected rows, key order included, are checked as
 * strings.
 */
package io.gitee.hawkfangyi.bluebird.jql;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

class JQLScriptTest {
    private JSONObject root = JSON.parseObject("{\"persons\":["
            + "{\"id\":1,\"name\":\"Ann\",\"age\":45,\"address\":[{\"city\":\"Oslo\"},{\"city\":\"Bergen\"}]},"
            + "{\"id\":2,\"name\":\"Bob\",\"age\":30,\"address\":[{\"city\":\"Rome\"}]},"
            + "{\"id\":3,\"name\":\"Cid\",\"age\":30,\"address\":[{\"city\":\"Oslo\"}]}],"
            + "\"cities\":[{\"name\":\"Oslo\"},{\"name\":\"Paris\"}]}");

    /**
     * Compiles and executes against the shared root, so commands run through here change it in
     * place.
     */
    private Object run(String jql) {
        return JQLScript.compileScript(jql).execute(root);
    }

    private String json(String jql) {
        return JSON.toJSONString(run(jql));
    }

    @Test
    void selectForms() {
        // WHERE filters rows: only Ann is above 40, and her row keeps the selected fields in the
        // order they are listed.
        assertEquals("[{\"name\":\"Ann\",\"age\":45}]", json("SELECT name, age FROM $.persons WHERE age > 40"));
        // The alias after the FROM path names the row, and AS renames the output field.
        assertEquals("[{\"n\":\"Bob\"},{\"n\":\"Cid\"}]", json("SELECT p.name AS n FROM $.persons p WHERE p.age < 40"));
        // SELECT * yields the matched node itself rather than a projection, so the result equals
        // the second person in the root.
        assertEquals(root.getJSONArray("persons").get(1), ((List<?>) run("SELECT * FROM $.persons WHERE id == 2")).get(0));
        // DISTINCT keeps one row per value: ages 45, 30, 30 become 45 and 30.
        assertEquals("[{\"age\":45},{\"age\":30}]", json("SELECT DISTINCT age FROM $.persons"));
        // LIMIT takes an offset and a count: after sorting, the ids are 3, 2, 1, and offset 0 with
        // count 2 keeps 3 and 2.
        assertEquals("[{\"id\":3},{\"id\":2}]", json("SELECT id FROM $.persons ORDER BY id DESC LIMIT 0,2"));
        // Offset 1 skips Ann; a count of 5 runs past the end and just returns the two rows left.
        assertEquals("[{\"name\":\"Bob\"},{\"name\":\"Cid\"}]", json("SELECT name FROM $.persons LIMIT 1,5"));
        // The sub-select's $.persons.address is read within the current person, so each row gets
        // its own first city, not the first city of all persons.
        assertEquals("[{\"name\":\"Ann\",\"x\":\"Oslo\"},{\"name\":\"Bob\",\"x\":\"Rome\"},{\"name\":\"Cid\",\"x\":\"Oslo\"}]",
                json("SELECT name, (SELECT city FROM $.persons.address LIMIT 1) AS x FROM $.persons"));
        assertEquals("[\"old\",\"young\",\"young\"]", JSON.toJSONString(((List<?>) run(
                "SELECT name, CASE WHEN age > 40 THEN 'old' ELSE 'young' END AS grp FROM $.persons"))
                .stream().map(row -> ((JSONObject) row).get("grp")).toArray()));
        // Ann and Cid match because their first city, Oslo, is among the cities' names; Bob's Rome
        // is not.
        assertEquals("[{\"id\":1},{\"id\":3}]", json("SELECT id FROM $.persons WHERE address[0].city in (SELECT name FROM $.cities)"));
        // No person's name is a city name, and an empty result comes back as null rather than as
        // an empty list.
        assertNull(run("SELECT id FROM $.persons WHERE name in (SELECT name FROM $.cities)"));
        // One row with one field is returned as the bare value, not as a list of objects.
        assertEquals("Bob", run("SELECT name FROM $.persons WHERE id == 2"));
        // A [*] on the FROM path gives the same rows as the plain array path.
        assertEquals("Bob", run("SELECT name FROM $.persons[*] WHERE id == 2"));
        // WHEN branches are tried in order, and a CASE without ELSE that matches nothing leaves
        // the field out: Ann is old, Bob ends in b, and Cid gets an empty row.
        assertEquals("[{\"e\":\"old\"},{\"e\":\"b\"},{}]",
                json("SELECT CASE WHEN string.endsWith(name, 'b') THEN 'b' WHEN age > 40 THEN 'old' END AS e FROM $.persons"));
    }

    @Test
    void changingCommands() {
        // The commands run in sequence on the same root, each returning how many nodes it changed,
        // and each later command sees the earlier changes. UPDATE touches Bob and Cid, who are 30,
        // making them 31 and tagging them.
        assertEquals(2, run("UPDATE $.persons SET age = age + 1, tag = 'x' WHERE age < 40"));
        // The WHERE refers to the enclosing person's id, so only Bob and Cid get the addresses: 2
        // persons times 2 elements gives 4.
        assertEquals(4, run("INSERT INTO $.persons.address VALUES '[{\"city\":\"A\"},{\"city\":\"B\"}]' WHERE $.persons.id >= 2"));
        // Removes Ann's Oslo and Cid's Oslo; the A and B just added to Cid remain.
        assertEquals(2, run("DELETE FROM $.persons.address WHERE city == 'Oslo'"));
        // Runs after the UPDATE, so the scores are 45*2=90 and 31*2=62.
        assertEquals(3, run("CREATE $.persons.score FROM age * 2"));
        assertEquals(3, run("ALTER $.persons.id TO string"));
        assertEquals(3, run("RENAME $.persons.name TO fullName"));
        // Only Bob and Cid were tagged, hence 2.
        assertEquals(2, run("DROP $.persons.tag"));
        // fullName comes last in each person because the rename moves the value to a new key.
        assertEquals("{\"persons\":["
                + "{\"id\":\"1\",\"age\":45,\"address\":[{\"city\":\"Bergen\"}],\"score\":90,\"fullName\":\"Ann\"},"
                + "{\"id\":\"2\",\"age\":31,\"address\":[{\"city\":\"Rome\"},{\"city\":\"A\"},{\"city\":\"B\"}],\"score\":62,\"fullName\":\"Bob\"},"
                + "{\"id\":\"3\",\"age\":31,\"address\":[{\"city\":\"A\"},{\"city\":\"B\"}],\"score\":62,\"fullName\":\"Cid\"}],"
                + "\"cities\":[{\"name\":\"Oslo\"},{\"name\":\"Paris\"}]}", root.toString());
    }

    @Test
    void changingCommandsKeepRowsApart() {
        JSONObject twins = JSON.parseObject("{\"p\":[{\"id\":1,\"a\":[{\"c\":\"O\"}]},{\"id\":2,\"a\":[{\"c\":\"O\"}]}]}");
        // With no WHERE, the insert adds one element to the a array of each of the two rows.
        assertEquals(2, JQLScript.compileScript("INSERT INTO $.p.a VALUES '{\"c\":\"X\"}'").execute(twins));
        // $.p.id is taken from the row that owns each a element, so only the X under id 1 becomes
        // Z, even though both rows hold an X.
        JQLScript.compileScript("UPDATE $.p.a SET c = 'Z' WHERE c == 'X' && $.p.id == 1").execute(twins);
        assertEquals("{\"p\":[{\"id\":1,\"a\":[{\"c\":\"O\"},{\"c\":\"Z\"}]},{\"id\":2,\"a\":[{\"c\":\"O\"},{\"c\":\"X\"}]}]}", twins.toString());
        JSONObject rows = JSON.parseObject("{\"p\":[{\"nick\":\"A\"},{}]}");
        // The second row has no nick, and the expected result shows it gets no n field at all
        // rather than a null one.
        JQLScript.compileScript("UPDATE $.p SET n = nick").execute(new HashMap<>(), rows);
        assertEquals("{\"p\":[{\"nick\":\"A\",\"n\":\"A\"},{}]}", rows.toString());
    }

    @Test
    void scriptsAndFunctions() {
        // Two statements each give a result, and the script returns both as a list, in order.
        assertEquals(Arrays.asList("Ann", 3), run("SELECT name FROM $.persons WHERE id == 1; SELECT id FROM $.persons WHERE id == 3"));
        // The let statement binds a, and the script's result is only the last expression, as a
        // Long.
        assertEquals(3L, run("let a = 1; a + 2"));
        // 45+30+30 gives 105.
        assertEquals("105", run("Array.sum($.persons, 'age')").toString());
        assertEquals("45", run("Array.max($.persons, 'age')").toString());
        // The average 105/3 comes back with two decimals.
        assertEquals("35.00", run("Array.avg($.persons, 'age')").toString());
        // The separator follows every name, the last one included.
        assertEquals("Ann,Bob,Cid,", run("Array.join($.persons, 'name', ',')"));
        // These underscore and short names compute the same values as the Array functions above.
        assertEquals("30", run("Array_min($.persons, 'age')").toString());
        assertEquals("105", run("sum($.persons, 'age')").toString());
        assertEquals("35.00", run("avg($.persons, 'age')").toString());
        assertEquals("45", run("max_v($.persons, 'age')").toString());
        assertEquals("30", run("min_v($.persons, 'age')").toString());
        assertEquals("aGVsbG8=", run("Base64.encode('hello')"));
        assertEquals("hello", run("Base64.decode(Base64.encode('hello'))"));
        // Each created string ends with its ';' delimiter, so 'hi;' and 'yo;' joined by + are 6
        // bytes long.
        assertEquals(6, run("Bytes.len(Bytes.create('hi', 'string', -1, ';') + Bytes.create('yo', 'string', -1, ';'))"));
        // Reading from offset 3 with length -1 stops at the next ';', giving yo.
        assertEquals("yo", run("Bytes.read(Bytes.create('hi;yo;'), 'string', 3, -1, ';')"));
        assertArrayEquals(new byte[]{'y', 'o'}, (byte[]) ((List<?>) run("Bytes.split2array(Bytes.create('hi;yo;'), ';')")).get(1));
        // The third argument wraps each piece in an object under the key k.
        assertEquals("[{\"k\":\"a\"},{\"k\":\"b\"}]", json("String.split2array('a,b', ',', 'k')"));
        // exe runs JQL text against the same root.
        assertEquals("Bob", run("exe('SELECT name FROM $.persons WHERE id == 2')"));
        assertEquals("b", run("IF(1 > 2, 'a', 'b')"));
        // The double written by Bytes.create reads back as 1.5, and adding 1 gives 2.5.
        assertEquals(2.5, run("Bytes.read(Bytes.create(1.5, 'double', -1, nil), 'double') + 1"));
        // The test expects in to find 'x' in both arrays despite their null entries; in the second
        // array 'x' is only a field value of an object.
        assertEquals(true, JQLScript.compileScript("'x' in $.a && 'x' in $.o")
                .execute(JSON.parseObject("{\"a\":[null,\"x\"],\"o\":[{\"k\":null},{\"k\":\"x\"}]}")));
    }

    @Test
    void mistakesComeBackAsMessages() {
        // An unclosed parenthesis is reported as a JQLException whose message is about the
        // unbalanced brackets.
        assertTrue(assertThrows(JQLException.class, () -> run("SELECT name FROM ($.persons"))
                .getMessage().contains("aren't symmetry"));
        // UP is not accepted as a sort direction.
        assertTrue(assertThrows(JQLException.class, () -> run("SELECT name FROM $.persons ORDER BY no UP"))
                .getMessage().contains("ORDER BY ASC clause is wrong"));
        // Reading 5 bytes from offset 1 of a 2-byte array fails.
        assertTrue(assertThrows(RuntimeException.class, () -> run("Bytes.read(Bytes.create('ab'), 'string', 1, 5, nil)"))
                .getMessage().contains("doesn't contain"));
    }
}
