package io.gitee.hawkfangyi.bluebird.template;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import io.gitee.hawkfangyi.bluebird.jql.JSONPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextMessageBlock.java
 * <p>The TextMessageBlock class contains the real implementations of the text message templates in {@link TextMessageTemplate}.</p>
 */
public class TextMessageBlock {

    /**
     * Start and end are offsets in the full template text; children are converted to this block's
     * own offsets by subtracting this block's start.
     */
    int startPosition;
    int endPosition;
    String templateText;
    String arrayPath = "";
    boolean isArray;
    boolean isSimpleArray;
    List<VariableInfo> variables = new ArrayList<>();
    List<TextMessageBlock> childNodes;
    JSONObject variableRoot;

    /**
     * Create a new TextMessageBlock object.
     *
     * @param startPosition The start position of this node in text message.
     * @param endPosition   The end position of this node in text message.
     * @param templateText  The template text of the node.
     */
    public TextMessageBlock(int startPosition, int endPosition, String templateText) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.templateText = templateText;
        this.childNodes = new ArrayList<>();
    }

    /**
     * Parse variables information in the text template and build node tree.
     *
     * <p>Using this method to initialize the node information before reading or writing text messages.</p>
     */
    public void parseTemplate() {


        // Child blocks are masked first so only variables written directly in this block are
        // collected here.
        Pattern varPattern = Pattern.compile("<\\$\\.([^>]+)>");
        Matcher varMatcher = varPattern.matcher(this.maskChildren());
        while (varMatcher.find()) {
            String varName = "$." + varMatcher.group(1);
            // Subtracting 3 steps back over "<$." to the "<"; the end adds 2 for "<" and ">", so
            // "<$.a>" at offset 10 gives 10 to 15.
            int start = varMatcher.start(1) - 3;
            VariableInfo var = new VariableInfo(varName, start, start + varName.length() + 2);
            this.variables.add(var);
        }

        for (VariableInfo var : this.variables) {
            JSONPath path = new JSONPath(var.name);
            if (path.getLastArrayPath() != null) {
                // The first variable with an "[i]" segment fixes this block's array path, and
                // every other variable must share it.
                this.arrayPath = var.name.substring(0, var.name.lastIndexOf("[i]"));
                this.isArray = true;
                break;
            }
        }

        if (this.isArray) {
            int varNumber = 0;
            for (VariableInfo var : this.variables) {
                String variableArrayPath = "";
                if (var.name.lastIndexOf("[") > 0) {
                    variableArrayPath = var.name.substring(0, var.name.lastIndexOf("["));
                }

                if (!arrayPath.equals(variableArrayPath)) {
                    throw new MessageTemplateException(
                        "The ARRAY variable name '" + var.name + "' should be consistent to the '" + arrayPath
                            + "[i]' in same message ARRAY part!");
                }
                // A variable ending with "]" is the array element itself rather than a field of
                // it; at most one is allowed, and its presence makes the block a simple array.
                if (var.name.endsWith("]")) {
                    varNumber++;
                    if (varNumber > 1) {
                        throw new MessageTemplateException(
                            "The template has more than one ARRAY variable in same message ARRAY part!");
                    }
                }

            }
            if (varNumber == 1) {
                this.isSimpleArray = true;
            }
        }

        // Children are parsed before the check below because their arrayPath is only known after
        // their own parse.
        for (TextMessageBlock subNode : this.childNodes) {
            subNode.parseTemplate();
        }

        for (TextMessageBlock subNode : this.childNodes) {
            if (subNode.isArray) {
                // A child array must sit strictly below this array's path, so nesting stays
                // unambiguous when reading and writing.
                if (subNode.arrayPath.equals(this.arrayPath) || !subNode.arrayPath.startsWith(this.arrayPath)) {
                    throw new MessageTemplateException(
                        "The ARRAY path '" + subNode.arrayPath + "' should start with  '" + this.arrayPath
                            + "', and can't same to each other!");
                }
            }
            else {
                throw new MessageTemplateException("There is no ARRAY[i] variables between  <array> and </array>");
            }
        }
    }


    /**
     * Read variables information from the text message to built JSON object.
     * <p>Using this method to read planted information in text message and save to specified JSon object.</p>
     *
     * @param parent The parent JSonObject or JSonArray that plant data should be saved.
     * @param text   The text message contain planted information.
     */
    public void readDataFromTextMessage(Object parent, String text) {
        List<TextMessageData> variableList = this.readDataFromMessage(text);
        if (this.isArray) {
            JSONArray jsonArray = new JSONArray();
            if (parent instanceof JSONObject) {
                TextMessageTemplate.addObjectByJSONPath(this.getVariableRoot(), (JSONObject) parent,
                    new JSONPath(this.arrayPath), jsonArray);
            }
            else {
                ((JSONArray) parent).add(jsonArray);
            }
            for (TextMessageData textMessageData : variableList) {
                // The matched span of each repetition is handed to the children, so nested blocks
                // only search within their parent's element.
                String subText = text.substring(textMessageData.getStartPosition(), textMessageData.getEndPosition());
                JSONObject jsonObject = new JSONObject();
                Map<String, String> map = textMessageData.getData();
                // A simple array's elements are the plain values of its element variable.
                if (this.isSimpleArray) {
                    jsonArray.addAll(map.values());
                } else {
                    jsonArray.add(jsonObject);
                }
                for (String key : map.keySet()) {
                    JSONPath path = new JSONPath(key);
                    TextMessageTemplate.addObjectByJSONPath(this.getVariableRoot(), jsonObject, path, map.get(key));
                }
                for (TextMessageBlock child : this.childNodes) {
                    if (this.isSimpleArray) {
                        // Children of a simple array append their values to the array itself,
                        // because its elements are plain values and not objects.
                        child.readDataFromTextMessage(jsonArray, subText);
                    }
                    else {
                        child.readDataFromTextMessage(jsonObject, subText);
                    }
                }
            }

        }
        else if (!variableList.isEmpty()) {
            Map<String, String> map = variableList.get(0).getData();
            for (String key : map.keySet()) {
                if (parent instanceof JSONObject) {
                    TextMessageTemplate.addObjectByJSONPath(this.getVariableRoot(), (JSONObject) parent, new JSONPath(
                        key), map.get(key));
                }
                else {
                    ((JSONArray) parent).add(map.get(key));
                }

            }
            for (TextMessageBlock child : this.childNodes) {
                child.readDataFromTextMessage(parent, text);
            }
        }
    }

    private List<TextMessageData> readDataFromMessage(String text) {
        List<TextMessageData> variableList = new ArrayList<>();
        String regex = createRegex();
        Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(text);

        while (matcher.find()) {
            final TextMessageData textMessageData = this.getTextMessageData(matcher);
            variableList.add(textMessageData);
        }
        return variableList;
    }

    private TextMessageData getTextMessageData(Matcher matcher) {
        final Map<String, String> objectMap = new HashMap<>();
        int groupIndex = 1;
        for (final VariableInfo var : this.variables) {
            // Capture groups follow the order of the variables list, which createRegex keeps by
            // replacing placeholders from left to right.
            String value = matcher.group(groupIndex).trim();
            objectMap.put(var.name, value);
            groupIndex++;
        }
        return new TextMessageData(matcher.start(), matcher.end(), objectMap);
    }

    private String createRegex() {
        StringBuilder regexBuilder = new StringBuilder(this.templateText.length());

        int lastPos = 0;
        for (final TextMessageBlock child : this.childNodes) {
            // Each child region becomes a lazy "(?s).*?" so the parent pattern skips nested
            // content, which the child reads later from the matched span.
            regexBuilder.append(Pattern.quote(this.templateText.substring(lastPos, child.startPosition - this.startPosition)));
            regexBuilder.append("(?s).*?");
            lastPos = child.endPosition - this.startPosition;
        }
        regexBuilder.append(Pattern.quote(this.templateText.substring(lastPos)));
        String regex = regexBuilder.toString();
        // Spaces in the template match one or more whitespace characters, and newlines match any
        // whitespace, so line layout in the message may differ.
        regex = regex.replaceAll(" +", "\\\\E\\\\s+\\\\Q");
        regex = regex.replaceAll("\n+", "\\\\E\\\\s*\\\\Q");
        // Each placeholder becomes a lazy capture group; these replacements work inside the quoted
        // \Q...\E text by closing and reopening the quote around the inserted regex.
        regex = regex.replaceAll("<\\$\\.([^>]+)>", "\\\\E(.*?)\\\\Q");
        regex = regex.replaceAll(TextMessageTemplate.ARRAY_START, "");
        regex = regex.replaceAll(TextMessageTemplate.ARRAY_END, "");
        return regex;
    }

    /**
     * Prepare to create message for the template text.
     * <p>This method should be invoke only once during the create message for one Json message.
     * The message object is generated according to the template text, and the variable can be replace with data
     * in the {@link #variableRoot}.</p>
     *
     * @param currentPath current path of the variable root.
     * @return Return a message object according to the template definition.
     */
    public String createMessage(String currentPath) {
        if (this.isArray) {
            if (currentPath == null) {
                currentPath = this.arrayPath;
            }
            JSONPath currentArrayPath = new JSONPath(this.arrayPath);
            // Joins the block's own path with the path passed down from the parent, so nested
            // arrays index into the current parent element.
            currentArrayPath.followPath(new JSONPath(currentPath));
            final JSONArray jsonArray = (JSONArray) TextMessageTemplate.getObjectByPath(this.getVariableRoot(),
                currentArrayPath.toString());
            StringBuilder messageBuilder = new StringBuilder();
            String templateMessage = this.getTemplateTextWithChildrenName();

            // An array missing from the variable root gives no text.
            for (int i = 0; jsonArray != null && i < jsonArray.size(); i++) {
                String messageValue = templateMessage;
                for (final TextMessageBlock child : this.childNodes) {
                    String childMessage = child.createMessage(currentPath + "[" + i + "]");
                    // Children are marked in the template as "<arrayPath>" so their rendered text
                    // can be swapped in with a plain string replace.
                    messageValue = messageValue.replace("<" + child.arrayPath + ">", childMessage);
                }
                for (final VariableInfo var : this.variables) {
                    final JSONPath currentVariablePath = new JSONPath(var.name);
                    currentVariablePath.followPath(new JSONPath(currentArrayPath.toString() + "[" + i + "]"));
                    Object value = TextMessageTemplate.getObjectByPath(this.getVariableRoot(),
                        currentVariablePath.toString());
                    // A missing value is written as an empty string rather than "null".
                    messageValue = messageValue.replace("<" + var.name + ">", value == null ? "" : value.toString());
                }
                messageBuilder.append(messageValue);
            }
            return messageBuilder.toString();
        }
        else {
            String message = this.getTemplateTextWithChildrenName();
            for (final TextMessageBlock child : this.childNodes) {
                String childMessage = child.createMessage(currentPath);
                message = message.replace("<" + child.arrayPath + ">", childMessage);
            }
            for (VariableInfo var : this.variables) {
                JSONPath path = new JSONPath(var.name);
                if (currentPath != null) {
                    path.followPath(new JSONPath(currentPath));
                }
                Object value = TextMessageTemplate.getObjectByPath(this.getVariableRoot(), path.toString());
                message = message.replace("<" + var.name + ">", value == null ? "" : value.toString());
            }
            return message;
        }
    }

    private String getTemplateTextWithChildrenName() {
        StringBuilder builder = new StringBuilder(this.templateText.length());
        int lastPos = 0;
        for (final TextMessageBlock child : this.childNodes) {
            builder.append(this.templateText, lastPos, child.startPosition - this.startPosition);
            builder.append("<").append(child.arrayPath).append(">");
            lastPos = child.endPosition - this.startPosition;
        }
        builder.append(this.templateText.substring(lastPos));
        String templateText = builder.toString();
        templateText = templateText.replaceAll(TextMessageTemplate.ARRAY_START, "");
        templateText = templateText.replaceAll(TextMessageTemplate.ARRAY_END, "");
        return templateText;
    }

    private String maskChildren() {
        StringBuilder builder = new StringBuilder(this.templateText);
        for (final TextMessageBlock child : this.childNodes) {
            final int startPosition = child.startPosition - this.startPosition;
            final int endPosition = startPosition + (child.endPosition - child.startPosition);
            for (int i = startPosition; i < endPosition; i++) {
                // Masking with 'A' keeps the length the same, so match offsets still line up with
                // templateText, while hiding the child's "<$." placeholders.
                builder.setCharAt(i, 'A');
            }

        }
        return builder.toString();
    }


    /**
     * Returns the start position of this node in text message.
     *
     * @return An int value represent the position field.
     */
    public int getStartPosition() {
        return this.startPosition;
    }

    /**
     * Returns the endPosition field.
     *
     * @return An int value represent the endPosition field.
     */
    public int getEndPosition() {
        return this.endPosition;
    }

    /**
     * Returns the template text of the node.
     *
     * @return The  template text of this node.
     */
    public String getTemplateText() {
        return this.templateText;
    }

    /**
     * Returns the arrayPath field.
     *
     * @return The arrayPath field.
     */
    public String getArrayPath() {
        return this.arrayPath;
    }


    /**
     * Returns the isArray field.
     *
     * @return The isArray field.
     */
    public boolean isArray() {
        return this.isArray;
    }


    /**
     * Returns the isSimpleArray field.
     *
     * @return The isSimpleArray field.
     */
    public boolean isSimpleArray() {
        return this.isSimpleArray;
    }


    /**
     * Returns the variables field.
     *
     * @return The variables field.
     */
    public List<VariableInfo> getVariables() {
        return this.variables;
    }


    /**
     * Returns the child nodes.
     *
     * @return The child nodes list.
     */
    public List<TextMessageBlock> getChildNodes() {
        return this.childNodes;
    }

    /**
     * Returns the variableRoot field.
     *
     * @return The variableRoot field.
     */
    public JSONObject getVariableRoot() {
        return this.variableRoot;
    }

    /**
     * Sets the startPosition field to the specified value.
     *
     * @param startPosition An int value containing the position value.
     */
    public void setStartPosition(final int startPosition) {
        this.startPosition = startPosition;
    }

    /**
     * Sets the endPosition field to the specified value.
     *
     * @param endPosition An int value containing the position value.
     */
    public void setEndPosition(final int endPosition) {
        this.endPosition = endPosition;
    }

    /**
     * Sets the templateText field to the specified value.
     *
     * @param templateText A String object containing the template text value.
     */
    public void setTemplateText(final String templateText) {
        this.templateText = templateText;
    }

    /**
     * Sets the arrayPath field to the specified value.
     *
     * @param arrayPath A String object containing the arrayPath value.
     */
    public void setArrayPath(final String arrayPath) {
        this.arrayPath = arrayPath;
    }

    /**
     * Sets the isArray field to the specified value.
     *
     * @param isArray A boolean value containing the isArray value.
     */
    public void setArray(final boolean isArray) {
        this.isArray = isArray;
    }

    /**
     * Sets the isSimpleArray field to the specified value.
     *
     * @param isSimpleArray A boolean value containing the simpleArray value.
     */
    public void setSimpleArray(final boolean isSimpleArray) {
        this.isSimpleArray = isSimpleArray;
    }

    /**
     * Sets the variables field to the specified value.
     *
     * @param variables A List object containing the variable information.
     */
    public void setVariables(final List<VariableInfo> variables) {
        this.variables = variables;
    }

    /**
     * Sets the child nodes to the specified list.
     *
     * @param childNodes A List object contain text message blocks.
     */
    public void setChildNodes(final List<TextMessageBlock> childNodes) {
        this.childNodes = childNodes;
    }


    /**
     * Sets the variableRoot field to the specified value.
     *
     * @param variableRoot A JSONObject containing the variable root.
     */
    public void setVariableRoot(final JSONObject variableRoot) {
        this.variableRoot = variableRoot;
    }


    /**
     * Holds one regex match: its span in the message text and the trimmed value found for each
     * variable name.
     */
    public static class TextMessageData {
        int startPosition;
        int endPosition;
        Map<String, String> data;

        public TextMessageData(int startPosition, int endPosition, Map<String, String> data) {
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            this.data = data;
        }

        /**
         * Returns the position field.
         *
         * @return An int value represent the position field.
         */
        public int getStartPosition() {
            return this.startPosition;
        }

        /**
         * Returns the endPosition field.
         *
         * @return An int value represent the endPosition field.
         */
        public int getEndPosition() {
            return this.endPosition;
        }

        /**
         * Returns the data field.
         *
         * @return A Map represent the data field.
         */
        public Map<String, String> getData() {
            return this.data;
        }

        /**
         * Sets the startPosition field.
         *
         * @param startPosition The template start position in the message text file
         */
        public void setStartPosition(final int startPosition) {
            this.startPosition = startPosition;
        }

        /**
         * Sets the endPosition field.
         *
         * @param endPosition The template end position in the message text file
         */
        public void setEndPosition(final int endPosition) {
            this.endPosition = endPosition;
        }

        /**
         * Sets the data field.
         *
         * @param data HashMap of data
         */
        public void setData(final Map<String, String> data) {
            this.data = data;
        }
    }

    public static class VariableInfo {
        String name;
        int startPosition;
        int endPosition;

        public VariableInfo(String name, int startPosition, int endPosition) {
            this.name = name;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
        }

        /**
         * Returns the name field.
         *
         * @return The name field.
         */
        public String getName() {
            return this.name;
        }

        /**
         * Returns the startPosition field.
         *
         * @return The startPosition field.
         */
        public int getStartPosition() {
            return this.startPosition;
        }


        /**
         * Returns the endPosition field.
         *
         * @return The endPosition field.
         */
        public int getEndPosition() {
            return this.endPosition;
        }

        /**
         * Sets the name field.
         *
         * @param name The name for plant variable
         */
        public void setName(final String name) {
            this.name = name;
        }

        /**
         * Sets the startPosition field.
         *
         * @param startPosition The template start position in the message text file
         */
        public void setStartPosition(final int startPosition) {
            this.startPosition = startPosition;
        }

        /**
         * Sets the endPosition field.
         *
         * @param endPosition The template end position in the message text file
         */
        public void setEndPosition(final int endPosition) {
            this.endPosition = endPosition;
        }
    }
}
