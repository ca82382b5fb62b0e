package io.gitee.hawkfangyi.bluebird.multirequestbody;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a parameter as one field, named after the parameter, of the request's single JSON object
 * body, so a handler or Feign method can take several body parameters.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface MultiRequestBody {
}
