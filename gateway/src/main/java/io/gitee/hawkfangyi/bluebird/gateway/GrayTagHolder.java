/*
 * Keeps one gray tag per thread in a ThreadLocal and looks up, from the environment, the name of
 * the header that carries the tag.
 */
package io.gitee.hawkfangyi.bluebird.gateway;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.core.env.Environment;

public abstract class GrayTagHolder {

    private GrayTagHolder() {
        throw new IllegalStateException("Utility class");
    }
    private static final ThreadLocal<String> holder = new ThreadLocal<>();
    private static final String GRAY_TAG_HEADER_NAME_PROPERTY = ObjectUtils.CONST("spring.cloud.loadbalancer.hint-header-name");

    public static String getGrayHeaderName(Environment env) {
        // The default header name is used only when the property is not set.
        return env.getProperty(GRAY_TAG_HEADER_NAME_PROPERTY, "X-SC-LB-Hint");
    }

    public static void setGrayTag(final String grayTag) {
        holder.set(grayTag);
    }

    public static String getGrayTag() {
        return holder.get();
    }

    /**
     * Removing the entry drops the thread's slot entirely, so a reused thread reads null until a
     * tag is set again.
     */
    public static void removeGrayTag() {
        holder.remove();
    }
}
