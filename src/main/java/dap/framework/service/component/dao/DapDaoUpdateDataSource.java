/*
 * Handles a data-source update request for one application. It reads the raw HTTP body of the
 * current request, checks that the appId under "params" matches the expected one, then runs every
 * configured data-source event against the parsed parameters. Each event's outcome, success or
 * exception, is collected, so one failing event does not stop the rest, and the overall flag is
 * true only when all succeed. The combined result passes through the global result handler and is
 * returned as a 200 response carrying the headers stored in the service context.
 */
package dap.framework.service.component.dao;

import com.dap.component.dao.api.DaoUpdateDataSource;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.gateway.event.DWDataSourceEvent;
import com.drarenor.gateway.event.DWDataSourceEventConfig;
import com.drarenor.gateway.event.DWDataSourceEventParameters;
import com.drarenor.gateway.event.DWDataSourceEventResult;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.result.DWResultHandler;
import com.drarenor.gateway.result.DWResultHandlerList;
import com.drarenor.gateway.utils.HttpServerletUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;

public class DapDaoUpdateDataSource implements DaoUpdateDataSource {
    private static Log log = LogFactory.getLog(DapDaoUpdateDataSource.class);

    private static final String KEY_APP_ID = "appId";

    @Override
    public ResponseEntity<Object> execute(final String appId) throws Exception {
        final HttpServletRequest httpRequest = HttpServerletUtil.getRequest();
        // The request is wrapped so its body can be read, and the bytes are decoded as UTF-8
        // whatever charset the request declares.
        final DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest);
        final String body = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
        // Blank also covers whitespace-only bodies, which are rejected before any parsing.
        if (StringUtils.isBlank(body)) {
            throw new DWBusinessException("body is null");
        }

        final DWDataSourceEventParameters orgParameters = new DWDataSourceEventParameters(body);
        // A missing "params" gives null and ends in the "no appId" error below. A value that is
        // not a Map fails this cast with ClassCastException.
        final Map<String, Object> originalParams = (Map<String, Object>) orgParameters.getPararmeters().get("params");
        if (originalParams != null && originalParams.containsKey(KEY_APP_ID)) {
            final String appIdInBody = (String) originalParams.get(KEY_APP_ID);
            // A null appId argument throws NullPointerException here. A null appId in the body
            // simply fails the comparison and is reported as a mismatch.
            if (!appId.equals(appIdInBody)) {
                throw new DWBusinessException("request body appId(" + appIdInBody + ") not equal to " + appId);
            } else {
                final DWResultHandler handler = DWResultHandlerList.getInstance();

                final List<DWDataSourceEventResult> resultList = new ArrayList<>();
                final List<DWDataSourceEvent> eventList = DWDataSourceEventConfig.getEventList();
                // Events run in configured order. Catching per event lets later events still run
                // and records the exception as a failed result.
                for (final DWDataSourceEvent event : eventList) {
                    try {
                        final DWDataSourceEventResult result = event.doInvoke(orgParameters);
                        resultList.add(result);
                    } catch (final Exception e) {
                        log.error(event.getClass().getName() + ".doInvoke exception occured!", e);
                        final DWDataSourceEventResult result = new DWDataSourceEventResult(event, e);
                        resultList.add(result);
                    }
                }
                // Success is true only when no result reports failure, so an empty event list
                // counts as success.
                final boolean success = !resultList.stream().anyMatch(item -> !item.isSuccess());
                Object finalResult = DWServiceResultBuilder.build(success, "done!", resultList);
                // The handler's return value replaces the built result and is what gets sent.
                finalResult = handler.process(finalResult);

                final Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();
                final HttpHeaders responseHeaders = new HttpHeaders();
                // Each header stored in the service context becomes a response header, its value
                // turned into text with String.valueOf.
                for (final String key : headerMap.keySet()) {
                    responseHeaders.add(key, String.valueOf(headerMap.getOrDefault(key, "")));
                }

                return ResponseEntity.ok().headers(responseHeaders).body(finalResult);
            }
        } else {
            throw new DWBusinessException("request body no appId");
        }
    }
}
