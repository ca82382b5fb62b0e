package io.gitee.hawkfangyi.bluebird.multirequestbody;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.servlet.http.HttpServletRequest;

import org.springframework.core.MethodParameter;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;

/**
 * Resolves each MultiRequestBody parameter from the field of the JSON body named after it, as the
 * Feign side writes it. The body is read once per request and shared by its parameters.
 */
public class MultiRequestBodyArgumentResolver implements HandlerMethodArgumentResolver {
    /**
     * The key is prefixed with the class name, so it cannot clash with other request attributes.
     */
    private static final String JSON_BODY_ATTRIBUTE = MultiRequestBodyArgumentResolver.class.getName() + ".JSON_BODY";
    private final ObjectMapper om = new ObjectMapper();

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(MultiRequestBody.class);
    }

    /**
     * Field names are the compiled parameter names, so they must be kept at compile time and match
     * the names on the Feign side.
     */
    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer, NativeWebRequest webRequest,
                                  WebDataBinderFactory binderFactory) throws Exception {
        // The first parameter reads the stream, which can be read only once. Later parameters
        // reuse the cached tree.
        JsonNode body = (JsonNode) webRequest.getAttribute(JSON_BODY_ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
        if (body == null) {
            body = om.readTree(webRequest.getNativeRequest(HttpServletRequest.class).getInputStream());
            webRequest.setAttribute(JSON_BODY_ATTRIBUTE, body, RequestAttributes.SCOPE_REQUEST);
        }
        // A missing field gives null.
        return om.convertValue(body.get(parameter.getParameterName()), om.constructType(parameter.getGenericParameterType()));
    }
}
