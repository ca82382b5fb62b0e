package io.gitee.hawkfangyi.bluebird.template;

import com.alibaba.fastjson2.JSONObject;

/**
 * MessageTemplate.java
 * <p>The MessageTemplate interface provides basic template manipulation methods such as read from the message, write data to the message.</p>
 */
public interface MessageTemplate {
    /**
     * Read data from the message object.
     *
     * @param message The message object.
     */
    void readMessage(Object message);

    /**
     * Write data to message template and create message object.
     *
     * @return The Message object.
     */
    Object createMessage();

    /**
     * Returns the template field.
     *
     * @return The template field.
     */
    String getTemplate();

    /**
     * Returns the variableRoot field.
     *
     * @return The variableRoot field.
     */
    JSONObject getVariableRoot();
}
