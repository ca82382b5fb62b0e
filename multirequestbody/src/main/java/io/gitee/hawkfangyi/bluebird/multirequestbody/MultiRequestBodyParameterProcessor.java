/*
 * Lets a Feign client method send several annotated parameters in one JSON body. During contract
 * parsing, processArgument gives each parameter a Jackson expander and appends a prefixed field
 * with a {name} placeholder to a URL-encoded JSON template. At request time, the interceptor turns
 * that template into a regex with one named group per placeholder, matches it against the expanded
 * body, and rebuilds the body keyed by parameter name. Both halves share the prefix and token
 * constants, so the template format and the regex must change together.
 */
package io.gitee.hawkfangyi.bluebird.multirequestbody;

import com.fasterxml.jackson.databind.ObjectMapper;

import feign.MethodMetadata;
import feign.RequestInterceptor;
import feign.RequestTemplate;

import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.openfeign.AnnotatedParameterProcessor;

public class MultiRequestBodyParameterProcessor implements AnnotatedParameterProcessor {
    private static final String JSON_TOKEN_START_ENCODED = "%7B";
    private static final String JSON_TOKEN_END_ENCODED = "%7D";
    private static final String MULTI_REQUEST_BODY_PREFIX = "MULTI_REQUEST_BODY_PREFIX_";
    /**
     * For a parameter named user this yields "MULTI_REQUEST_BODY_PREFIX_user":{user}, and the
     * braces around the name are the only literal braces the template ever holds.
     */
    private static final String JSON_FIELD_TPL = "\"" + MULTI_REQUEST_BODY_PREFIX + "%1$s\":{%1$s}";

    private static final Class<MultiRequestBody> ANNOTATION = MultiRequestBody.class;
    private final ObjectMapper om = new ObjectMapper();

    @Override
    public Class<? extends Annotation> getAnnotationType() {
        return ANNOTATION;
    }

    @Override
    public boolean processArgument(AnnotatedParameterContext context, Annotation annotation, Method method) {
        int parameterIndex = context.getParameterIndex();
        // This reflected name serves as the Feign template variable, the regex group name and the
        // final JSON key.
        String parameterName = method.getParameters()[parameterIndex].getName();

        MethodMetadata data = context.getMethodMetadata();
        data.indexToName().put(parameterIndex, Collections.singletonList(parameterName));
        // The placeholder for this index is filled with the parameter's Jackson JSON text rather
        // than its toString.
        data.indexToExpander().put(parameterIndex, this::expandObject);

        String jsonFieldPart = String.format(JSON_FIELD_TPL, parameterName);
        String bodyTemplate = context.getMethodMetadata().template().bodyTemplate();

        // append this parameter's field inside the URL-encoded JSON object template
        if (null == bodyTemplate) {
            bodyTemplate = JSON_TOKEN_START_ENCODED + jsonFieldPart + JSON_TOKEN_END_ENCODED;
        } else {
            // Example with parameters a then b: the template is cut before its first %7D and
            // becomes %7B"..._a":{a},"..._b":{b}%7D. This relies on the encoded end token
            // occurring only once, at the very end.
            bodyTemplate = bodyTemplate.substring(0, bodyTemplate.indexOf(JSON_TOKEN_END_ENCODED))
                    + "," + jsonFieldPart
                    + JSON_TOKEN_END_ENCODED;
        }
        context.getMethodMetadata().template().bodyTemplate(bodyTemplate);
        return true;
    }

    /**
     * Jackson's checked exception is rethrown unchecked, so a serialization failure aborts
     * building the request.
     */
    @SneakyThrows
    private String expandObject(Object o) {
        return om.writeValueAsString(o);
    }

    static class MultiRequestBodyIntercepter implements RequestInterceptor {
        private static final Logger log = LoggerFactory.getLogger(MultiRequestBodyIntercepter.class);
        private static final String REGEX_NAME = "(\\{(.*?)})";

        @Override
        public void apply(RequestTemplate template) {
            String bodyTemplate = template.methodMetadata().template().bodyTemplate();

            // Methods without annotated parameters have no prefix in their template, and their
            // body is left as it is.
            if (null == bodyTemplate || !bodyTemplate.contains(MULTI_REQUEST_BODY_PREFIX)) {
                return;
            }

            List<String> names = findNames(bodyTemplate);

            String valueRegex = toValueRegex(bodyTemplate);
            Map<String, String> valuesMap = toValues(names, valueRegex, new String(template.body(), template.requestCharset()), template.methodMetadata().method());

            template.body(toBodyText(valuesMap));
            template.header("Content-Type", "application/json");
        }

        /**
         * Returns placeholder names in template order; group 2 is the text between one { and the
         * next }.
         */
        private List<String> findNames(String bodyTemplate) {
            Matcher m = Pattern.compile(REGEX_NAME)
                    .matcher(bodyTemplate);
            List<String> names = new ArrayList<>();
            while (m.find()) {
                names.add(m.group(2));
                log.info("0:{},1:{},2:{}", m.group(0), m.group(1), m.group(2));
            }
            return names;
        }

        // turns each {name} placeholder into a named capture group matching the expanded JSON value
        private String toValueRegex(String bodyTemplate) {
            // The regex is anchored at the body's end, so the lazy .*?} of the last value runs to
            // its own closing brace, past those of nested objects.
            return bodyTemplate.replaceAll(REGEX_NAME, "(?<$2>\\\\{.*?})")
                    .replace(JSON_TOKEN_START_ENCODED, "\\{")
                    .replace(JSON_TOKEN_END_ENCODED, "}") + "$";
        }

        private Map<String, String> toValues(List<String> names, String valueRegex, String bodyStr, Method method) {
            Matcher matcher = Pattern.compile(valueRegex)
                    .matcher(bodyStr);
            // The regex is anchored only at the end. A body whose values don't start with { fails
            // to match here and the request is rejected.
            if (!matcher.find()) {
                throw new IllegalArgumentException(String.format("参数错误%nvalueRegex:%s %nbodyStr:%s", valueRegex, bodyStr));
            }
            Map<String, String> values = new HashMap<>();

            names.forEach(name -> {
                String group = matcher.group(name);

                log.debug("{}: {}", name, group);
                try {
                    // Captured text is URL-decoded as UTF-8, so percent-encoded characters from
                    // expansion become plain JSON again.
                    group = URLDecoder.decode(group, StandardCharsets.UTF_8.name());
                    // Iterable parameters are wrapped in brackets so the value goes out as a JSON
                    // array.
                    if(parameterIterable(name, method)){
                        group = "[" + group + "]";
                    }
                    log.debug("{}: {}", name, group);
                    values.put(name, group);
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                }
            });
            return values;
        }

        /**
         * Finds the parameter by its reflected name; a name that matches no parameter counts as
         * not iterable.
         */
        private boolean parameterIterable(String parameterName, Method method){
            Parameter[] parameters = method.getParameters();

            for(Parameter parameter : parameters){
                if(parameter.getName().equals(parameterName)){
                    return Iterable.class.isAssignableFrom(parameter.getType());
                }
            }
            return false;
        }

        /**
         * Keys lose the prefix, e.g. {"a":{...},"b":{...}}; field order follows HashMap iteration,
         * not parameter order.
         */
        private String toBodyText(Map<String, String> values) {
            return "{" +
                    values.entrySet().stream().map(e -> "\"" + e.getKey() + "\":" + e.getValue()).collect(Collectors.joining(","))
                    + "}";
        }
    }
}
