/*
 * Records where a bracketed segment starts and ends in a JQL string, and its text.
 */
package io.gitee.hawkfangyi.bluebird.jql.parser;

/**
 * Bracket Structure in Jql String
 */
public class JQLBracket {
    private Position start;
    private Position end;

    private String jql;

    /**
     * Returns 'A' repeated once per character of jql, so "(x)" gives "AAA"; the mask has the same
     * length as the text.
     */
    public String getMask() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < jql.length(); i++) {
            sb.append('A');
        }
        return sb.toString();
    }

    /**
     * Builds the name from the start position's start and the end position's end; 5 and 20 give
     * "SUB_SELECT_5_20". Both positions must be set first.
     */
    public String getAvailableName() {
        return "SUB_SELECT_" + getStart().getStart() + "_" + getEnd().getEnd();
    }

    public Position getStart() {
        return start;
    }

    public void setStart(final Position start) {
        this.start = start;
    }

    public Position getEnd() {
        return end;
    }

    public void setEnd(final Position end) {
        this.end = end;
    }

    public String getJql() {
        return jql;
    }

    public void setJql(final String jql) {
        this.jql = jql;
    }
}
