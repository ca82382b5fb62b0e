package io.gitee.hawkfangyi.bluebird.template;

/**
 * MessageTemplateException.java
 * <p>The report of the Message Template exception., contains unchecked exception only.</p>
 */
public class MessageTemplateException extends RuntimeException {
    /**
     * Used for template errors found while parsing or validating a template.
     */
    public MessageTemplateException(String message) {
        super(message);
    }


    public MessageTemplateException(Exception ex){
        super(ex);
    }
}
