/*
 * Registers the embedded server factory chosen by the active Spring profile: "tomcat" gives
 * DWTomcat, "undertow" gives DWUndertow, and with neither active this class contributes no
 * factory.
 */
package com.drarenor.gateway.server;

import org.springframework.boot.web.servlet.server.ServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;

@Configuration
public class ServerConfiguration {
    // embedded web server setting
    @Bean
    @Profile("tomcat")
    public ServletWebServerFactory tomcatServletContainer() {
        return new DWTomcat();
    }

    // embedded web server setting
    @Bean
    @Profile("undertow")
    public ServletWebServerFactory undertowServletContainer() {
        return new DWUndertow();
    }
}
