package io.gitee.hawkfangyi.bluebird.jql.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * A span of JQL text, such as a keyword clause or a bracket group, with its nested bracket groups
 * as children.
 */
public class JQLClause {
    /**
     * start is fixed at creation. end is -1 while buildClauseTree still has the bracket open, and
     * is set when its ')' is found.
     */
    private final int start;
    private int end;
    private String name;
    private String text;
    private JQLClause parent;
    private final List<JQLClause> children = new ArrayList<>();

    public JQLClause(int start, int end) {
        this.start = start;
        this.end = end;
    }

    /**
     * Returns a run of 'A' as long as the clause's text, so masking keeps the surrounding string's
     * length and offsets unchanged.
     */
    public String getMask() {
        // text must be set first; buildClauseTree sets it when the clause closes.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            sb.append('A');
        }
        return sb.toString();
    }

    /**
     * A clause spanning 5 to 20 is named "SUB_SELECT_5_20".
     */
    public String getAvailableName() {
        return "SUB_SELECT_" + start + "_" + end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(final int end) {
        this.end = end;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getText() {
        return text;
    }

    public void setText(final String text) {
        this.text = text;
    }

    public JQLClause getParent() {
        return parent;
    }

    public void setParent(final JQLClause parent) {
        this.parent = parent;
    }

    public List<JQLClause> getChildren() {
        return children;
    }
}
