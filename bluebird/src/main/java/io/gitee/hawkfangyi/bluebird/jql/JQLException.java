/*
 * Unchecked exception for JQL errors, built from a message or wrapping another exception.
 */
package io.gitee.hawkfangyi.bluebird.jql;

public class JQLException extends RuntimeException {
    public JQLException(String message) {
            super(message);
    }

    public JQLException(Exception ex) {
            super(ex);
        }

}
