/*
 * Resolves a module service method, either by method name or by EAI service id, and invokes it by
 * reflection. Each Java parameter is bound by name from a parameter map. A lookup runs from the
 * header repository to a DWHeader, then through overload selection in getAPI, and ends in a
 * DWTargetAPI. invoke then converts each argument, fills the thread's DWServiceContext and
 * AnnotaionUtils, calls the method and records its duration. Binding by name needs reflection to
 * return real parameter names; without them the names are arg0, arg1 and so on, and nothing
 * matches.
 */
package com.drarenor.app.container;

import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWSimpleServiceLocationInfo;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;
import com.drarenor.app.service.eai.DWEAIServiceLocationInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 服务容器：定位模块服务的方法，按参数名绑定参数后调用
 */
public class DWContainerContext {

    private static DWContainerContext instance;

    @Autowired
    private DWHeaderRepository headerRepository;

    @Autowired
    private DWEAIHeaderRepository eaiHeaderRepository;

    /**
     * The constructor publishes this object as the static instance, so the last one built wins and
     * getInstance returns null before any exists. The autowired repositories are null unless
     * Spring injects them.
     */
    public DWContainerContext() {
        instance = this;
    }

    public static DWContainerContext getInstance() {
        return instance;
    }

    /**
     * Returns null when no registered header has exactly this module and service name.
     */
    public DWHeader getDWHeader(String moduleName, String serviceName) {
        return headerRepository.getHeader(moduleName, serviceName);
    }

    /**
     * 以方法名定位服务方法，找不到时返回null。泛型桥接方法不取；重载时取参数名都已给出且参数最多的方法，都不符时取第一个
     */
    public DWTargetAPI getAPI(DWSimpleServiceLocationInfo locationInfo) {
        DWHeader header = locationInfo.getHeader();
        // An unknown method name gives an empty list, so the loop is skipped and null is returned.
        List<DWMethod> methods = header.getDWMethods().getOrDefault(locationInfo.getMethodName(), Collections.emptyList());
        // Null parameters act as an empty map, so only zero-argument overloads count as covered.
        Map<String, Object> values = locationInfo.getParameters() == null ? Collections.emptyMap() : locationInfo.getParameters().getPararmeters();
        DWMethod found = null;
        for (DWMethod method : methods) {
            // Bridge methods are skipped. The first candidate is taken outright. A later one
            // replaces it only when the later one is covered and either the current pick is not
            // covered or the later one has more parameters. Example with values {a,b}: f(a) is
            // taken first, f(a,b) is covered with 2>1 and replaces it, and f(a,c) is not covered
            // and is ignored, so the result is f(a,b). On equal counts the earlier method stays.
            if (!method.getMethod().isBridge() && (found == null || covers(method, values) && (!covers(found, values)
                    || method.getMethod().getParameterCount() > found.getMethod().getParameterCount()))) {
                found = method;
            }
        }
        return found == null ? null : new DWTargetAPI(header, found);
    }

    private boolean covers(DWMethod method, Map<String, Object> values) {
        // True for a zero-parameter method whatever the values hold; extra keys that match no
        // parameter do not matter.
        return Arrays.stream(method.getMethod().getParameters()).allMatch(parameter -> values.containsKey(parameter.getName()));
    }

    /**
     * 以EAI服务ID(或回调ID)定位服务方法，找不到时返回null
     */
    public DWTargetAPI getAPI(DWEAIServiceLocationInfo locationInfo) {
        // The location is expected as module/service/method. Parameters are passed as null, so a
        // zero-argument overload is preferred; otherwise the first non-bridge method is chosen.
        String location = eaiHeaderRepository.getLocation(locationInfo.getEAIServiceId(), locationInfo.isCallback());
        if (location == null) {
            return null;
        }
        // Example: "mod/svc/run" gives module mod, service svc and method run. Fewer than three
        // segments throw ArrayIndexOutOfBoundsException.
        String[] parts = location.split("/");
        DWHeader header = getDWHeader(parts[0], parts[1]);
        return header == null ? null : getAPI(new DWSimpleServiceLocationInfo(header, parts[2], null));
    }

    public Object invoke(String moduleName, String serviceName, String methodName, DWParameters parameters,
                         Map<String, Object> profile) throws Exception {
        // Both lookups fail with a checked exception before any service code runs.
        DWHeader header = getDWHeader(moduleName, serviceName);
        if (header == null) {
            throw new DWHeaderNotFoundException(moduleName, serviceName);
        }
        DWTargetAPI api = getAPI(new DWSimpleServiceLocationInfo(header, methodName, parameters));
        if (!DWTargetAPI.isValid(api)) {
            throw new DWMethodNotFoundException(moduleName, serviceName, methodName, parameters);
        }
        return invoke(api, parameters, profile);
    }

    /**
     * 调用服务方法：参数按名称从parameters取值并转为参数类型，服务抛出的异常原样抛出
     */
    public Object invoke(DWTargetAPI api, DWParameters parameters, Map<String, Object> profile) throws Exception {
        Method method = api.getMethod().getMethod();
        // Null parameters act as an empty map, so every argument is looked up as missing.
        Map<String, Object> values = parameters == null ? Collections.emptyMap() : parameters.getPararmeters();
        Parameter[] methodParameters = method.getParameters();
        Object[] args = new Object[methodParameters.length];
        for (int i = 0; i < methodParameters.length; i++) {
            // A name absent from the map gives null, which convert rejects only for primitive
            // parameters.
            args[i] = convert(values.get(methodParameters[i].getName()), methodParameters[i]);
        }

        DWServiceContext context = DWServiceContext.getContext();
        // Copies the caller's profile into the thread context unless it is already that same map
        // object. A null profile leaves the existing one in place.
        if (profile != null && profile != context.getProfile()) {
            context.setProfile(new HashMap<>(profile));
        }
        context.setGroupName(api.getHeader().getModuleName());
        // Replaced on each invoke on this thread and still set after the call returns.
        Map<String, Object> annotation = new HashMap<>();
        annotation.put("methodAnnotations", method.getAnnotations());
        AnnotaionUtils.setAnnotation(annotation);

        // Duration is written in the finally block, in milliseconds, so it is recorded whether the
        // method returns or throws.
        long start = System.currentTimeMillis();
        try {
            return method.invoke(api.getHeader().getService(), args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the service's own exception.
            // Exceptions are rethrown as they are, and any other target is rethrown as an Error.
            Throwable target = e.getTargetException();
            if (target instanceof Exception) {
                throw (Exception) target;
            }
            throw (Error) target;
        } finally {
            context.setDuration(System.currentTimeMillis() - start);
        }
    }

    private Object convert(Object value, Parameter parameter) {
        // A missing value cannot become a primitive argument, so it fails with
        // IllegalArgumentException naming the parameter.
        if (value == null && parameter.getType().isPrimitive()) {
            throw new IllegalArgumentException("parameter '" + parameter.getName() + "' is required");
        }
        // Null for object types, and values already of the declared type, pass through unchanged.
        if (value == null || matches(value, parameter.getParameterizedType())) {
            return value;
        }
        Gson gson = DWGsonProvider.getGson();
        // A string is parsed as JSON into the declared generic type. Example: "[1,2]" for a
        // List<Long> parameter gives a list of Longs. A String parameter never reaches this line,
        // because it already matched.
        if (value instanceof String) {
            return gson.fromJson((String) value, parameter.getParameterizedType());
        }
        // Other values, such as a Map taken from a JSON body, go through a JSON tree and are read
        // back as the target type, for example a bean.
        return gson.fromJson(gson.toJsonTree(value), parameter.getParameterizedType());
    }

    /**
     * 值已是参数类型时直接使用(集合须每个元素都是元素类型，如JSON数字需转为List&lt;Long&gt;)
     */
    private boolean matches(Object value, Type type) {
        // Compares against the raw class of the declared type, e.g. List for List<Long>.
        if (!TypeToken.get(type).getRawType().isInstance(value)) {
            return false;
        }
        // Only parameterized collections get element checks; other generics such as Map<K,V> pass
        // on the raw type alone.
        if (!(type instanceof ParameterizedType) || !(value instanceof Collection)) {
            return true;
        }
        // Uses the first type argument as the element type. A list of Integers against List<Long>
        // fails here and is converted. An empty collection or null elements always pass.
        Class<?> elementType = TypeToken.get(((ParameterizedType) type).getActualTypeArguments()[0]).getRawType();
        return ((Collection<?>) value).stream().allMatch(element -> element == null || elementType.isInstance(element));
    }
}
