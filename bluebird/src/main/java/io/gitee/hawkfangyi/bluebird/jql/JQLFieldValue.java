package io.gitee.hawkfangyi.bluebird.jql;

/**
 * The value a SELECT field evaluated to for one node, with the field's name and expression.
 */
public class JQLFieldValue {
    /**
     * A plain holder with no checks. Each field stays null until its setter is called.
     */
    private String name;
    private String express;
    private Object value;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getExpress() {
        return express;
    }

    public void setExpress(final String express) {
        this.express = express;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(final Object value) {
        this.value = value;
    }
}
