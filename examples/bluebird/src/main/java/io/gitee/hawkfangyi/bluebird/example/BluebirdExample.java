/*
 * Command-line entry point with two modes, chosen by the first argument and the argument count;
 * any other input prints the usage and exits.
 */
package io.gitee.hawkfangyi.bluebird.example;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.JQLScript;
import io.gitee.hawkfangyi.bluebird.template.JSONMessageTemplate;
import io.gitee.hawkfangyi.bluebird.template.MessageTemplate;
import io.gitee.hawkfangyi.bluebird.template.TextMessageTemplate;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs a JQL script on a JSON file, or reads a message with a JSON or text template and creates it
 * back.
 */
public class BluebirdExample {

    public static void main(String[] args) {
        try {
            // The root is printed after the result because commands such as UPDATE change it in
            // place.
            if (args.length == 3 && args[0].equals("jql")) {
                JSONObject root = JSON.parseObject(read(args[2]));
                Object result = JQLScript.compileScript(args[1]).execute(root);
                System.out.println(JSON.toJSONString(result));
                System.out.println(root);
            } else if (args.length == 4 && args[0].equals("template")) {
                JSONObject variables = new JSONObject();
                // Any second argument other than json selects the text template.
                MessageTemplate template = args[1].equals("json")
                        ? new JSONMessageTemplate(variables, read(args[2]))
                        : new TextMessageTemplate(variables, read(args[2]));
                // Reading the message fills variables, which are printed before the template
                // creates the message again from them.
                template.readMessage(read(args[3]));
                System.out.println(variables);
                System.out.println(template.createMessage());
            } else {
                System.out.println("usage: jql '<script>' <file.json>");
                System.out.println("       template json|text <template-file> <message-file>");
                // Exit code 2 marks wrong arguments, and 1 a failure while running.
                System.exit(2);
            }
        } catch (Exception ex) {
            System.out.println("error: " + ex.getMessage());
            System.exit(1);
        }
    }

    /**
     * Reads the whole file as UTF-8 text.
     */
    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }
}
