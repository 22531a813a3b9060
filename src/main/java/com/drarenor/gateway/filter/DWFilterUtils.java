/*
 * Static helpers shared by the gateway filters: one writes a JSON error response, another reads
 * multipart/form-data requests into a parameter object. failResponse always returns null, typed as
 * whatever the caller expects, so a caller can return it directly. getFormDataParameters does
 * exactly that when parsing fails. DWMethodLocateFilter then treats that null as a request already
 * answered.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.service.DWFile;
import com.drarenor.gateway.output.StandardExceptionOutput;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;

public final class DWFilterUtils {

    public static <T> T failResponse(Exception exception, HttpServletResponse response) throws IOException {
        return failResponse(exception, response, null);
    }

    public static <T> T failResponse(Exception exception, HttpServletResponse response, HttpStatus status) throws IOException {
        // Status defaults to 400 BAD_REQUEST when none is given, which is always the case for the
        // two-argument overload.
        status = status == null ? HttpStatus.BAD_REQUEST : status;

        Map<String, Object> standardErrorResult = StandardExceptionOutput.getStandardErrorResult(status, exception);
        String jsonFromMap = new Gson().toJson(standardErrorResult);

        // Writes through getOutputStream, so getWriter must not have been used on this response
        // before. The body is UTF-8 bytes to match the declared charset.
        response.setHeader("Content-Type", "application/json;charset=UTF-8");
        response.setStatus(status.value());
        response.getOutputStream().write(jsonFromMap.getBytes(StandardCharsets.UTF_8));
        return null;
    }

    public static boolean isMultipartFormDataContentType(HttpServletRequest request) {
        // A missing Content-Type becomes an empty string and never matches. Both sides are
        // lowercased, so for example Multipart/Form-Data; boundary=x matches.
        Optional<String> contentTypeOptional = Optional.ofNullable(request.getContentType());
        String contentType = contentTypeOptional.orElse("").toLowerCase();
        return contentType.contains(MediaType.MULTIPART_FORM_DATA.toString().toLowerCase());
    }

    /**
     * Unlike the request overload, this one does not lowercase its argument, so callers pass an
     * already lowercased value, as DWMethodLocateFilter does.
     */
    public static boolean isMultipartFormDataContentType(String contentType) {
        return contentType == null ? false :
                contentType.contains(MediaType.MULTIPART_FORM_DATA.toString().toLowerCase());
    }

    public static <T extends DWDefaultParameters> T getFormDataParameters(Class<T> parameterClazz,
                                                                          HttpServletRequest request,
                                                                          HttpServletResponse response)
            throws IOException {
        T parameters = null;
        try {
            // newInstance needs an accessible no-argument constructor; its failures are caught
            // below like any parsing error.
            parameters = parameterClazz.newInstance();

            // Per the servlet API, getParts throws when the request is not multipart or exceeds
            // configured limits. Those errors also end in failResponse.
            Collection<Part> parts = request.getParts();
            Map<String, List<DWFile>> fileMap = new HashMap<String, List<DWFile>>();

            for (Part part : parts) {
                String parameterName = part.getName();
                String fileName = part.getSubmittedFileName();
                InputStream inputStream = part.getInputStream();
                // parts without a file name are plain form fields
                if (StringUtils.isBlank(fileName)) {
                    // Field values are read fully into UTF-8 text.
                    String value = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                    parameters.put(parameterName, value);
                } else {
                    List<DWFile> files = fileMap.getOrDefault(parameterName, new ArrayList<DWFile>());
                    DWFile uploadFile = new DWFile();
                    uploadFile.setFileName(fileName);
                    // File streams are stored unread, so the parts must stay readable until the
                    // service consumes them.
                    uploadFile.setInputStream(inputStream);
                    files.add(uploadFile);
                    fileMap.put(parameterName, files);
                }
            }

            for (Map.Entry<String, List<DWFile>> entry : fileMap.entrySet()) {
                String key = entry.getKey();
                List<DWFile> value = entry.getValue();
                // A single file under a name is stored as a DWFile, and two or more as a
                // List<DWFile>, so consumers must handle both shapes.
                if (value.size() == 1) {
                    parameters.put(key, value.get(0));
                } else {
                    parameters.put(key, value);
                }
            }

        } catch (Exception e) {
            // Any failure writes a 400 JSON response and returns null in place of parameters.
            return failResponse(e, response);
        }
        return parameters;
    }
}
