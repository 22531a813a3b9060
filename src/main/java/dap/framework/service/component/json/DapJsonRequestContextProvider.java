/*
 * Adapts the JSON component's request-context interface to DWServiceContext.getContext(), so every
 * value lives in the context of the service call that is current when a method runs. A date
 * pattern is read with a caller-supplied fallback. Two entries, the target method and the current
 * view filter, are stored and read back under keys defined by DWViewFieldFilter, and the filter
 * can also be removed. The view name is read only from the request headers. A getter sees only
 * what a setter, or other code, put into that same context.
 */
package dap.framework.service.component.json;

import com.dap.component.json.api.JsonRequestContextProvider;
import com.drarenor.app.json.strategy.DWViewFieldFilter;
import com.drarenor.app.service.DWServiceContext;

import java.lang.reflect.Method;

public class DapJsonRequestContextProvider implements JsonRequestContextProvider {

    @Override
    public String getDeserializationDateFormat(String defaultValue) {

        // The fallback goes into the context lookup itself rather than being applied afterwards,
        // and the cast means a non-String value stored under this key fails with
        // ClassCastException.
        String dateFormatPattern = (String)DWServiceContext.getContext().get("dap.json.deserialization.dateformat", defaultValue);

        return dateFormatPattern;

    }

    /**
     * 按照視圖過濾欄位程式所需
     * @param method
     */
    @Override
    public void setContextDataKeyTargetSourceMethod(Method method) {

        // Stored under the same key that getContextDataKeyTargetSourceMethod reads, so the two
        // calls pair up within one context.
        DWServiceContext.getContext().set(DWViewFieldFilter.CONTEXT_DATA_KEY_TARGET_SOURCE_METHOD, method);

    }

    /**
     * 按照視圖過濾欄位程式所需
     * @return
     */
    @Override
    public DWViewFieldFilter getContextDataKeyCurrentViewFilter() {

        // Reads the entry written by setContextDataKeyCurrentViewFilter; the cast assumes only
        // DWViewFieldFilter instances are stored under this key.
        DWViewFieldFilter viewFieldFilter =  (DWViewFieldFilter)DWServiceContext.getContext()
                .get(DWViewFieldFilter.CONTEXT_DATA_KEY_CURRENT_VIEW_FILTER);
        return viewFieldFilter;

    }

    /**
     * 按照視圖過濾欄位程式所需
     * @return
     */
    @Override
    public Method getContextDataKeyTargetSourceMethod() {

        Method method = (Method)DWServiceContext.getContext().get(DWViewFieldFilter.CONTEXT_DATA_KEY_TARGET_SOURCE_METHOD);
        return method;
    }

    /**
     * 按照視圖過濾欄位程式所需
     * @param fieldFilter
     */
    @Override
    public void setContextDataKeyCurrentViewFilter(DWViewFieldFilter fieldFilter) {

        DWServiceContext.getContext().set(DWViewFieldFilter.CONTEXT_DATA_KEY_CURRENT_VIEW_FILTER, fieldFilter);

    }

    /**
     * 按照視圖過濾欄位程式所需
     * @return
     */
    @Override
    public Object removeContextDataKeyCurrentViewFilter() {

        // The removed value is handed back uncast as Object, exactly as the context's remove
        // returns it.
        Object previousValue = DWServiceContext.getContext().remove(DWViewFieldFilter.CONTEXT_DATA_KEY_CURRENT_VIEW_FILTER);
        return previousValue;

    }

    /**
     * 按照視圖過濾欄位程式所需
     * @return
     */
    @Override
    public boolean isRequestHeaderContainDigiJsonView() {
        // Checks only whether the key is present, so a header sent with an empty value still
        // counts as present.
        boolean containDigiJsonView = DWServiceContext.getContext().getRequestHeader().containsKey(DWViewFieldFilter.HEADER_KEY_DIGI_JSON_VIEW);
        return containDigiJsonView;
    }

    /**
     * 按照視圖過濾欄位程式所需
     * @return
     */
    @Override
    public String getRequestHeaderDigiJsonView() {

        // Reads the same header key that isRequestHeaderContainDigiJsonView tests and casts its
        // value to String.
        String viewName = (String)DWServiceContext.getContext().getRequestHeader().get(DWViewFieldFilter.HEADER_KEY_DIGI_JSON_VIEW);

        return viewName;

    }

}
