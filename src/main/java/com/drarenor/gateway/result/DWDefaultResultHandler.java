/*
 * Finishes a result as a JSON string after making sure the response carries a Content-Type header.
 * Responses whose type names HTML, XML or binary stream content are handed back unchanged. Its
 * process never calls the base class, so no handler linked after it runs.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.service.DWServiceContext;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.MediaType;

public class DWDefaultResultHandler extends DWResultHandler {
    private Gson _gson = DWGsonProvider.getGson();

    @Override
    public Object process(Object result) throws Exception {
        Map<String, Object> headerMap = DWServiceContext.getContext().getResponseHeader();

        // The key match is case-sensitive, so a header stored under other casing is not found and
        // a second entry is added.
        if (!headerMap.containsKey("Content-Type")) {
            headerMap.put("Content-Type", "application/json;charset=UTF-8");
        }

        // A key mapped to null yields the text "null", which matches no file type and so leads to
        // JSON output.
        String contentType = String.valueOf(headerMap.getOrDefault("Content-Type", ""));
        contentType = contentType.toLowerCase();

        DWServiceContext.getContext().setResponseHeader(headerMap);

        // file-type responses are returned as-is
        if (containsFileType(contentType)) {
            return result;
        }

        boolean standardResult = DWServiceContext.getContext().getStandardResult();
        if (standardResult) {
            result = DWServiceStandardResult.create(result);
        }

        return _gson.toJson(result);
    }

    /**
     * Check if contentType contains file type support
     */
    private boolean containsFileType(String contentType) {
        // Example: "TEXT/HTML;charset=UTF-8" lowercases to contain "text/html" and returns true,
        // while the default "application/json;charset=UTF-8" matches none of the three.
        List<String> mediaTypes = new ArrayList<>();
        mediaTypes.add(MediaType.TEXT_HTML_VALUE);
        mediaTypes.add(MediaType.APPLICATION_OCTET_STREAM_VALUE);
        mediaTypes.add(MediaType.TEXT_XML_VALUE);

        for (String mediaType : mediaTypes) {
            if (contentType.toLowerCase().contains(mediaType.toLowerCase())) {
                return true;
            }
        }

        return false;
    }
}
