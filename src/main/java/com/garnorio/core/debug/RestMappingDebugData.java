/*
 * Renders the Spring MVC request mappings as a text table, followed by dumps of the inline and
 * HATEOAS registries. Each mapping adds a row of HTTP methods, URL patterns and declaring
 * class.method. When the handler has parameters to list, a continuation row follows with them. The
 * three collaborators are set through setters and any may be left null; getDebugContent reads them
 * on each call.
 */
package com.garnorio.core.debug;

import com.garnorio.core.entitykey.hateoas.IHateoasRegistry;
import com.garnorio.core.entitykey.inline.IInlineRegistry;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.LocalVariableTableParameterNameDiscoverer;
import org.springframework.core.MethodParameter;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Information on the Rest Controller mappings.
 */
public class RestMappingDebugData extends AbstractDebugData {

    /**
     * Rows from extractRow fill these three columns in order; the parameter continuation row
     * leaves the first two empty.
     */
    private static final String[] COLUMN_NAMES = new String[] { "Method", "Url", "Declaring Class.Method / RequestParams" };

    /**
     * Shared by every requestParam call, which attaches it to each MethodParameter before asking
     * for its name.
     */
    private final ParameterNameDiscoverer parameterNameDiscoverer = new LocalVariableTableParameterNameDiscoverer();

    private IInlineRegistry inlineRegistry = null;

    private IHateoasRegistry hateoasRegistry = null;

    private RequestMappingHandlerMapping mapping = null;

    public RestMappingDebugData() {
        super("rest", "Rest Mappings", "information on REST mappings");
    }

    public void setRequestMappingHandlerMapping(RequestMappingHandlerMapping mapping) {
        this.mapping = mapping;
    }

    public void setInlineRegistry(IInlineRegistry inlineRegistry) {
        this.inlineRegistry = inlineRegistry;
    }

    public void setHateoasRegistry(IHateoasRegistry hateoasRegistry) {
        this.hateoasRegistry = hateoasRegistry;
    }

    @Override
    protected List<String> getDebugContent() {
        final List<String> list = Lists.newArrayList();

        // Without a handler mapping the table becomes one marker line, but the registry sections
        // below are still written.
        if (mapping == null) {
            list.add("RequestMappingHandlerMapping null");
        } else {
            final List<Object[]> data = Lists.newArrayList();
            final Map<RequestMappingInfo, HandlerMethod> handlerMethods = mapping.getHandlerMethods();

            list.add("#entries: " + handlerMethods.size());

            for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMethods.entrySet()) {
                data.add(extractRow(entry));
                final String requestParam = requestParam(entry.getValue());
                // An empty join means nothing to list, so no continuation row is added; a handler
                // taking @RequestParam(required=false) Long id adds "> id: optional Long".
                if (StringUtils.isNotBlank(requestParam)) {
                    data.add(new Object[] { "", "", "> " + requestParam });
                }
            }
            list.addAll(SimpleTableFormatter.formatRows(COLUMN_NAMES, data));
        }

        list.add("");
        addToString(list, "InlineRegistry", inlineRegistry);
        list.add("");
        addToString(list, "HateoasRegistry", hateoasRegistry);
        return list;
    }

    private void addToString(List<String> list, String title, Object object) {
        SimpleTitleFormatter.addTitle(list, title);

        // String.valueOf prints an unset registry as null; StringUtils.split treats each line
        // separator character as a delimiter and drops empty tokens, giving one entry per
        // non-blank line.
        final String[] split = StringUtils.split(String.valueOf(object), System.lineSeparator());
        list.addAll(Arrays.asList(split));
    }

    private Object[] extractRow(Map.Entry<RequestMappingInfo, HandlerMethod> entry) {
        // Only the simple class name is kept, so the third cell reads like UserController.find.
        final Object[] row = new Object[] { entry.getKey().getMethodsCondition(), entry.getKey().getPatternsCondition(),
                entry.getValue().getMethod().getDeclaringClass().getSimpleName() + '.' + entry.getValue().getMethod().getName() };
        return row;
    }

    private String requestParam(HandlerMethod method) {
        final List<String> list = Lists.newArrayList();

        for (MethodParameter item : method.getMethodParameters()) {
            RequestParam requestParamAnnotation = item.getParameterAnnotation(RequestParam.class);
            final boolean hasBodyOrPathAnnotation = item.hasParameterAnnotation(RequestBody.class) || item.hasParameterAnnotation(PathVariable.class);
            // Parameters with @RequestParam, or with neither @RequestBody nor @PathVariable, are
            // listed, so unannotated arguments appear too, without a required/optional marker.
            if (requestParamAnnotation != null || !hasBodyOrPathAnnotation) {
                item.initParameterNameDiscovery(parameterNameDiscoverer);
                String opt = requestParamAnnotation == null ? "" : requestParamAnnotation.required() ? " required" : " optional";
                // Gives "page: required int" for an annotated parameter and "request:
                // HttpServletRequest" for an unannotated one.
                final String param = String.format("%s:%s %s", item.getParameterName(), opt, item.getParameterType().getSimpleName());
                list.add(param);
            }
        }
        final String join = StringUtils.join(list, ", ");
        return join;
    }
}
