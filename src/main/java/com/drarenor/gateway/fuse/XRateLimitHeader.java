/*
 * Adds X-RateLimit-Remaining and X-RateLimit-Reset headers to the servlet response of the request
 * bound to the current thread, which it finds through Spring's RequestContextHolder. Both
 * overloads end in the three-argument set, and no exception escapes it: a missing request context
 * is logged at debug, and anything else is logged at error with its stack trace.
 */
package com.drarenor.gateway.fuse;

import jakarta.servlet.http.HttpServletResponse;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class XRateLimitHeader {
    private static Log logger = LogFactory.getLog(XRateLimitHeader.class);

    /**
     * Passes false, so both headers are always written, even when a value is -1.
     */
    public static void set(int remaining, long reset) {
        set(false, remaining, reset);
    }

    public static void set(final boolean isIgnoreUnassigned, int remaining, long reset) {
        try {
            // Throws IllegalStateException when the calling thread has no request bound, and the
            // first catch turns that into a debug log.
            RequestAttributes requestAttributes = RequestContextHolder.currentRequestAttributes();
            HttpServletResponse response = ((ServletRequestAttributes) requestAttributes).getResponse();

            // A null response becomes a NullPointerException, which the second catch logs at
            // error; a RequestAttributes that is not a servlet one fails the cast and is handled
            // the same way.
            Objects.requireNonNull(response);
            
            if (isIgnoreUnassigned) {
                // -1 marks a value that was not assigned
                if (remaining != -1) {
                    // addHeader appends, so calling set twice within one request leaves two values
                    // of each header.
                    response.addHeader("X-RateLimit-Remaining", String.valueOf(remaining));
                }
                
                if (reset != -1L) {
                    response.addHeader("X-RateLimit-Reset", String.valueOf(reset));
                }
            } else {
                response.addHeader("X-RateLimit-Remaining", String.valueOf(remaining));
                response.addHeader("X-RateLimit-Reset", String.valueOf(reset));
            }
        } catch (IllegalStateException ignoredIllegalStateException) {
            logger.debug("[XRateLimitHeader] " + ignoredIllegalStateException.getMessage());
        } catch (Exception ignoredException) {
            StringWriter stringWriter = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stringWriter);
            ignoredException.printStackTrace(printWriter);
            String stackTrace = stringWriter.toString();
            logger.error("[XRateLimitHeader] " + ignoredException.getMessage());
            logger.error("[XRateLimitHeader] " + stackTrace);
        }
    }
}
