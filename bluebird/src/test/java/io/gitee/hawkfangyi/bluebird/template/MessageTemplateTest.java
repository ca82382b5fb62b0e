/*
 * Round-trips messages through JSON and text templates: a message is read into an empty variable
 * root, the root is compared with the expected variables, and the same template then creates the
 * message again. The other cases check how text templates handle an array followed by more text,
 * arrays nested in arrays, missing data, and templates that must be rejected.
 */
package io.gitee.hawkfangyi.bluebird.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alibaba.fastjson2.JSONObject;

import org.junit.jupiter.api.Test;

class MessageTemplateTest {
    private static final String VARIABLES = "{\"title\":\"Report\",\"persons\":["
            + "{\"name\":\"Ann\",\"address\":[{\"city\":\"Oslo\"},{\"city\":\"Bergen\"}]},"
            + "{\"name\":\"Bob\",\"address\":[{\"city\":\"Rome\"}]}],\"tags\":[\"a\",\"b\"]}";

    /**
     * Both the variables and the recreated message are compared as text, so key order and every
     * separator must come out exactly.
     */
    private void assertRoundTrip(MessageTemplate template, String message) {
        template.readMessage(message);
        assertEquals(VARIABLES, template.getVariableRoot().toString());
        assertEquals(message, template.createMessage());
    }

    @Test
    void jsonTemplateReadsAndCreatesNestedArrays() {
        // Each [i] in a variable path matches one enclosing template array, so address[i] repeats
        // within the current person.
        assertRoundTrip(new JSONMessageTemplate(new JSONObject(), "{\"head\":{\"title\":\"$.title\"},"
                        + "\"list\":[{\"n\":\"$.persons[i].name\",\"addr\":[{\"c\":\"$.persons[i].address[i].city\"}]}],"
                        + "\"tags\":[\"$.tags[i]\"]}"),
                "{\"head\":{\"title\":\"Report\"},\"list\":[{\"n\":\"Ann\",\"addr\":[{\"c\":\"Oslo\"},{\"c\":\"Bergen\"}]},"
                        + "{\"n\":\"Bob\",\"addr\":[{\"c\":\"Rome\"}]}],\"tags\":[\"a\",\"b\"]}");
    }

    @Test
    void textTemplateReadsAndCreatesNestedArrays() {
        // Each <array> block repeats once per element, and the inner block repeats once per
        // address of the current person.
        assertRoundTrip(new TextMessageTemplate(new JSONObject(), "Title:<$.title>;\n"
                        + "<array>Person:<$.persons[i].name>{<array>city=<$.persons[i].address[i].city>;</array>}\n</array>"
                        + "tags:<array>[<$.tags[i]>]</array>"),
                "Title:Report;\nPerson:Ann{city=Oslo;city=Bergen;}\nPerson:Bob{city=Rome;}\ntags:[a][b]");
    }

    @Test
    void textTemplateRules() {
        JSONObject root = new JSONObject();
        TextMessageTemplate simple = new TextMessageTemplate(root, "<array>tag:<$.tags[i]>;</array>");
        simple.readMessage("tag:a;tag:b;");
        assertEquals("{\"tags\":[\"a\",\"b\"]}", root.toString());
        TextMessageTemplate tail = new TextMessageTemplate(new JSONObject(), "<array>tag:<$.tags[i]>;</array>end:<$.e>.");
        // The text after the array is still read once the repetitions end.
        tail.readMessage("tag:a;tag:b;end:E.");
        assertEquals("{\"e\":\"E\",\"tags\":[\"a\",\"b\"]}", tail.getVariableRoot().toString());
        TextMessageTemplate nested = new TextMessageTemplate(new JSONObject(), "<array><$.m[i]>:<array>[<$.m[i][i]>]</array>;</array>");
        // Nested [i][i] puts each inner list straight into m, right after its label, rather than
        // grouping it under an object.
        nested.readMessage("a:[1][2];b:[3];");
        assertEquals("{\"m\":[\"a\",[\"1\",\"2\"],\"b\",[\"3\"]]}", nested.getVariableRoot().toString());
        // With no persons, the array block produces nothing and the rest of the text still comes
        // out.
        assertEquals("Title:R;\n", new TextMessageTemplate(JSONObject.of("title", "R"),
                "Title:<$.title>;\n<array>Person:<$.persons[i].name>;</array>").createMessage());
        // An array block whose variables run over two different arrays is rejected.
        assertThrows(MessageTemplateException.class, () -> new TextMessageTemplate(root, "<array><$.a[i].x><$.b[i].y></array>"));
        // The same variable twice in one block is rejected.
        assertThrows(MessageTemplateException.class, () -> new TextMessageTemplate(root, "<array><$.a[i]><$.a[i]></array>"));
        // A variable without [i] inside an array block is rejected.
        assertThrows(MessageTemplateException.class, () -> new TextMessageTemplate(root, "<$.x><array><$.y></array>"));
        // Malformed JSON template text fails as soon as the template is built.
        assertThrows(MessageTemplateException.class, () -> new JSONMessageTemplate(root, "{\"a\":"));
    }
}
