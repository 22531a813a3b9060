/*
 * Exercises DWContainerContext.invoke against the running gateway. It covers routing by module,
 * service and method name, binding named JSON values to typed arguments, choosing an overload by
 * the given names, and passing service exceptions through. The nested services are wrapped in
 * DWHeader objects built inside each test, while the first test reaches the DWSys module of the
 * started gateway.
 */
package com.drarenor.app.container;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.drarenor.app.container.exceptions.DWHeaderNotFoundException;
import com.drarenor.app.container.exceptions.DWMethodNotFoundException;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.app.service.DWSimpleServiceLocationInfo;
import com.drarenor.gateway.GatewayTestSupport;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DWContainerContextTest {

    /**
     * describe mixes a primitive, a generic list, a map and a string, so binding has to convert
     * each JSON value to its declared type.
     */
    public static class TypedService {
        public String describe(int count, List<Long> ids, Map<String, Object> options, String name) {
            return name + ":" + count + ":" + ids + ":" + options.get("deep");
        }

        public void fail(String reason) throws Exception {
            throw new IllegalStateException(reason);
        }
    }

    /**
     * Implementing the generic Function gives the class a synthetic bridge apply(Object) next to
     * apply(Integer), as the Java language requires. The overload test expects apply(Integer) to
     * be chosen.
     */
    public static class OverloadedService implements Function<Integer, String> {
        public String apply(Integer count) {
            return "count " + count;
        }

        public String greet(String name) {
            return "hi " + name;
        }

        public String greet(String name, int times) {
            return "hi " + name + " x" + times;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // start runs only once per JVM, so whichever test class calls it first fixes the profiles
        // for all the others.
        GatewayTestSupport.start();
    }

    @Test
    void postStopOfTheDWSysStandInThroughTheContainer() throws Exception {
        DWDefaultParameters parameters = new DWDefaultParameters("{\"params\":{\"tenantSid\":[7,8]}}");
        DWServiceResult result = (DWServiceResult) DWContainerContext.getInstance()
                .invoke("DWSys", "ITenantScheduleBatchService", "postStop", parameters, Collections.emptyMap());
        assertEquals("{stopped=[7, 8], stoppedTenantSids=[7, 8]}", String.valueOf(result.getData()));
    }

    @Test
    void unknownModuleServiceOrMethodIsRefused() {
        DWContainerContext container = DWContainerContext.getInstance();
        DWDefaultParameters parameters = new DWDefaultParameters();
        Map<String, Object> profile = Collections.emptyMap();
        // An unknown module or service fails with DWHeaderNotFoundException, but a known service
        // with an unknown method fails with DWMethodNotFoundException.
        assertThrows(DWHeaderNotFoundException.class, () -> container.invoke("NoModule", "ITenantScheduleBatchService", "postStop", parameters, profile));
        assertThrows(DWHeaderNotFoundException.class, () -> container.invoke("DWSys", "INoService", "postStop", parameters, profile));
        assertThrows(DWMethodNotFoundException.class, () -> container.invoke("DWSys", "ITenantScheduleBatchService", "noMethod", parameters, profile));
    }

    @Test
    void argumentsAreBoundByNameAndConvertedToTheirType() throws Exception {
        DWHeader header = new DWHeader("Test", "ITypedService", new TypedService());
        DWTargetAPI api = new DWTargetAPI(header, header.getDWMethods().get("describe").get(0));
        // count arrives as the string "3" and must become int 3, ids becomes a List<Long>, and
        // options' deep flag prints as true. The extra key 'unused' must be ignored.
        DWDefaultParameters parameters = new DWDefaultParameters("{\"name\":\"n\",\"ids\":[1,2],\"options\":{\"deep\":true},\"unused\":1}");
        parameters.put("count", "3");
        assertEquals("n:3:[1, 2]:true", DWContainerContext.getInstance().invoke(api, parameters, null));
    }

    @Test
    void overloadIsChosenByTheGivenParameterNamesAndBridgeMethodsAreSkipped() throws Exception {
        DWHeader header = new DWHeader("Test", "IOverloadedService", new OverloadedService());
        // {name,times} selects greet(String,int), {name} alone selects greet(String), and {count}
        // reaches apply(Integer). The results are joined with '|' so one assertion checks all
        // three.
        assertEquals("hi a x2|hi b|count 3", call(header, "greet", "{\"name\":\"a\",\"times\":2}") + "|"
                + call(header, "greet", "{\"name\":\"b\"}") + "|" + call(header, "apply", "{\"count\":3}"));
    }

    static Object call(DWHeader header, String methodName, String json) throws Exception {
        DWDefaultParameters parameters = new DWDefaultParameters(json);
        DWContainerContext container = DWContainerContext.getInstance();
        // Unlike the tests that build a DWTargetAPI directly, this resolves the method through
        // getAPI from its name and parameters.
        return container.invoke(container.getAPI(new DWSimpleServiceLocationInfo(header, methodName, parameters)), parameters, null);
    }

    @Test
    void aServiceExceptionReachesTheCallerUnwrapped() {
        DWHeader header = new DWHeader("Test", "ITypedService", new TypedService());
        DWTargetAPI api = new DWTargetAPI(header, header.getDWMethods().get("fail").get(0));
        DWDefaultParameters parameters = new DWDefaultParameters("{\"reason\":\"broken\"}");
        // The exception thrown inside fail must arrive as itself, not wrapped, with its message
        // intact.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> DWContainerContext.getInstance().invoke(api, parameters, null));
        assertEquals("broken", e.getMessage());
    }
}
