package io.gitee.hawkfangyi.bluebird.template;

import com.alibaba.fastjson2.JSONObject;

import java.util.Stack;

/**
 * TextMessageTemplate.java
 * <p>TextMessageTemplate wrap the {@link TextMessageBlock} template and provide APIs for reading or writing the text message.</p>
 */
public class TextMessageTemplate extends AbstractMessageTemplate {

    public static final String ARRAY_START = "<array>";
    public static final String ARRAY_END = "</array>";

    private final TextMessageBlock textBlock;

    /**
     * Create a new TextMessageTemplate object.
     *
     * @param root         The root node of the variable JSON object.
     * @param textTemplate The template in string format.
     */
    public TextMessageTemplate(JSONObject root, String textTemplate) {
        // The whole template is wrapped in an array block, so there is always a single root block
        // to parse.
        super(root, ARRAY_START + textTemplate + ARRAY_END);
        this.textBlock = this.buildTextBlockTree(this.getTemplate());
        if (this.textBlock != null) {
            this.textBlock.parseTemplate();
        }
    }

    public TextMessageBlock buildTextBlockTree(String s) {
        Stack<TextMessageBlock> stack = new Stack<>();
        // The sentinel root has no text of its own; only its first child, the wrapping block, is
        // returned.
        TextMessageBlock root = new TextMessageBlock(-1, -1, "");
        stack.push(root);

        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith(ARRAY_START, i)) {
                TextMessageBlock newNode = new TextMessageBlock(i, -1, "");
                TextMessageBlock parentNode = stack.peek();
                parentNode.childNodes.add(newNode);
                newNode.setVariableRoot(this.getVariableRoot());
                stack.push(newNode);
                i += ARRAY_START.length() - 1;
            }
            else if (s.startsWith(ARRAY_END, i)) {
                // An unmatched closing tag is skipped, so the sentinel root is never popped.
                if (stack.size() > 1) {
                    TextMessageBlock currentNode = stack.pop();
                    currentNode.endPosition = i + ARRAY_END.length();
                    currentNode.templateText = s.substring(currentNode.startPosition, currentNode.endPosition);
                    i += ARRAY_END.length() - 1;
                }
            }
        }

        return root.childNodes.isEmpty() ? null : root.childNodes.get(0);
    }

    /**
     * Read data from the text message object.
     *
     * @param text The text message object.
     */
    @Override public void readMessage(Object text) {
        this.textBlock.readDataFromTextMessage(this.getVariableRoot(), text.toString());
    }

    /**
     * Write data to message template and create the text message.
     *
     * @return The text message.
     */
    @Override public Object createMessage() {
        return this.textBlock.createMessage(null);
    }
}
