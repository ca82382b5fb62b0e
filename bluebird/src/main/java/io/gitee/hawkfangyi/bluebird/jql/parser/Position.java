package io.gitee.hawkfangyi.bluebird.jql.parser;

/**
 * A match of a search target in JQL text: its start and end offsets and the target searched for.
 */
public class Position {
    /**
     * Offsets are stored as given; nothing here checks that start is not after end or that target
     * is set.
     */
    private int start;
    private int end;
    private String target;

    public int getStart() {
        return start;
    }

    public void setStart(final int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(final int end) {
        this.end = end;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(final String target) {
        this.target = target;
    }
}
