/*
 * Registers the fuse beans: the FuseConfig read from fuse.yml on the classpath, both aspects, and
 * the exception advice only when the config enables automatic HTTP status handling.
 */
package com.drarenor.gateway.fuse.spring;

import com.drarenor.gateway.fuse.spring.pojo.FuseConfig;

import java.io.InputStream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.yaml.snakeyaml.Yaml;

@Configuration
public class FuseAspectConfiguration {
	
	@Bean
	public FuseConfig fuseConfig() {

		FuseConfig fuseConfig = null;
		
		// Any failure to open or parse the file is printed and swallowed, and a null load result
		// falls through as well. Either way the method returns a non-null FuseConfig, using a
		// default instance when loading gives nothing.
		try {
	        
	        Resource resource = new ClassPathResource("fuse.yml");
	        try (InputStream inputStream = resource.getInputStream()) {
	            Yaml yaml = new Yaml();
	            fuseConfig = yaml.loadAs(inputStream, FuseConfig.class);
	        }

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (fuseConfig != null) {
			return fuseConfig;
		} else {
			fuseConfig = new FuseConfig();
			return fuseConfig;
		}

	}
	
	@Bean
	public FuseInboundAspect fuseInboundAspect() {
		
		FuseInboundAspect inboundAspect = new FuseInboundAspect();
		
		return inboundAspect;
		
	}
	
	@Bean
	public FuseOutboundAspect fuseOutboundAspect() {
		
		FuseOutboundAspect outboundAspect = new FuseOutboundAspect();
		
		return outboundAspect;
		
	}
	
	@Bean
	public FuseExceptionHandler fuseExceptionHandler(FuseConfig fuseConfig) {
		
		boolean isAutoFuseHttpStatusCode = fuseConfig.isAutoFuseHttpStatusCode();
		
		// Returning null here means this method creates no FuseExceptionHandler when automatic
		// status handling is off.
		if (isAutoFuseHttpStatusCode == false) {
			return null;
		}
		
		FuseExceptionHandler fuseExceptionHandler = new FuseExceptionHandler();
		
		return fuseExceptionHandler;
		
	}
}
