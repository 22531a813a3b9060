/*
 * Boots the API gateway by reading optional classpath property files before Spring starts and
 * turning their settings into Spring profile names and system properties. The init methods append
 * to the shared static profile list, so their call order in main fixes the profile order.
 * initProfile must run last and before SpringApplication.run so the joined value is seen as
 * spring.profiles.active. With no queue, filter or scale file and a dw-server.properties that sets
 * neither controller.io nor server, the result is lite,nio,tomcat. On shutdown the Quartz
 * scheduler is stopped.
 */
package com.drarenor.gateway;

import com.drarenor.app.module.utils.DWResourceUtils;
import com.drarenor.app.schedule.quartz.DWQuartz;
import com.drarenor.gateway.spring.DWServerSpringResourceReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import jakarta.annotation.PreDestroy;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.ApplicationPidFileWriter;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.ImportResource;
import org.springframework.util.StringUtils;

/**
 * Mongo auto-configuration is excluded, so Spring Boot does not create a Mongo client or templates
 * on its own.
 */
@SpringBootApplication(exclude = { MongoAutoConfiguration.class, MongoDataAutoConfiguration.class })
@ImportResource(value = "dwweb:dw-server.properties", reader = DWServerSpringResourceReader.class)
public class DWApiGatewayApplication {

	private static Log log = LogFactory.getLog(DWApiGatewayApplication.class);

	// Profile names collected by the init methods in call order; duplicates are kept.
	private static List<String> profile = new ArrayList<>();

	private static ClassLoader classLoader;

	public static void main(String[] args) throws Exception {
		
		classLoader = DWApiGatewayApplication.class.getClassLoader();

		// Only a first argument of dev, in any letter case, copies the web resources, and this
		// happens before any property file is read.
		if (args.length > 0 && args[0].equalsIgnoreCase("dev")) {
			settingDevEnv();
		}

		initQueue();

		initFilter();

		initAppSetting();
		
		initServerScale();

		initServerSetting();
		
		initProfile();
		
		SpringApplication springApplication = new SpringApplication(DWApiGatewayApplication.class);
		
		// Writes the process id to a file named DWApiGatewayApplication.pid, relative to the
		// working directory.
		springApplication.addListeners(new ApplicationListener[] { new ApplicationPidFileWriter("DWApiGatewayApplication.pid") });
		
		springApplication.run(args);
	}

	private static void initQueue() throws Exception {
		Properties properties = new Properties();

		try (InputStream inputStream = classLoader.getResourceAsStream("dw-queue.properties");) {

			// A missing or empty queue file adds no profile.
			if (inputStream == null) {
				return;
			}
			
			properties.load(inputStream);

			if (properties.isEmpty()) {
				return;
			}

			String queueRoleProfile = properties.getProperty("queue.role", "");
			
			String isHeartbeat = properties.getProperty("queue.heartbeat", "false");

			if (!StringUtils.isEmpty(queueRoleProfile)) {
				profile.add(queueRoleProfile);
			}
			
			// Boolean.valueOf accepts true in any letter case; any other value, including yes or
			// 1, leaves the Heartbeat profile out.
			if (Boolean.valueOf(isHeartbeat)) {
				profile.add("Heartbeat");
			}
		}
	}

	private static void initFilter() throws Exception {
		Properties properties = new Properties();

		try (InputStream inputStream = classLoader.getResourceAsStream("dw-filter.properties");) {

			if (inputStream == null) {
				return;
			}
			
			properties.load(inputStream);

			if (properties.isEmpty()) {
				return;
			}

			String filterProfile = properties.getProperty("filter", "");

			// An empty filter value adds nothing, but a value made only of spaces is still added.
			if (!StringUtils.isEmpty(filterProfile)) {
				profile.add(filterProfile);
			}
		}
	}
	
	private static void initServerScale() throws Exception {
		Properties properties = new Properties();

		try (InputStream inputStream = classLoader.getResourceAsStream("dw-scale.properties");) {

			// Unlike the queue and filter files, a missing or empty scale file still yields the
			// lite profile.
			if (inputStream == null) {
				profile.add("lite");
				return;
			}
			
			properties.load(inputStream);

			if (properties.isEmpty()) {
				profile.add("lite");
				return;
			}

			String scaleProfile = properties.getProperty("scale", "lite");

			profile.add(scaleProfile);
		}
	}

	private static void initServerSetting() throws Exception {
		Properties properties = new Properties();

		try (InputStream inputStream = classLoader.getResourceAsStream("dw-server.properties");) {
			
			// Without the server file only nio is added: no server profile is added and none of
			// the tenant system properties are set.
			if (inputStream == null) {
				profile.add("nio");
				return;
			}

			properties.load(inputStream);

			if (properties.isEmpty()) {
				profile.add("nio");
				return;
			}

			String ioProfile = properties.getProperty("controller.io", "nio");
			
			String server = properties.getProperty("server", "tomcat");
			
			// Example: a file with only controller.io=bio adds bio and then tomcat.
			setTenantEnv(properties);

			profile.add(ioProfile);

			profile.add(server);
		}
	}

	private static void initAppSetting() throws Exception {
		// Makes unmatched requests raise an exception instead of falling through to static
		// resource handling.
		System.setProperty("spring.mvc.throw-exception-if-no-handler-found", "true");
        System.setProperty("spring.resources.add-mappings", "false");
        
		Properties properties = new Properties();
		
		try (InputStream inputStream = classLoader.getResourceAsStream("bootstrap.properties");) {
			
			if (inputStream == null) {
				System.setProperty("appName", "");
				return;
			}

			properties.load(inputStream);

			if (properties.isEmpty()) {
				System.setProperty("appName", "");
				return;
			}

			// getOrDefault returns Object, hence the cast; values loaded from the file are always
			// strings.
			String appName = (String) properties.getOrDefault("spring.application.name", "");
			System.setProperty("appName", appName);	
		}
	}
	
	private static void initProfile() throws Exception {
		// Example: [master, Heartbeat, lite, nio, tomcat] becomes
		// master,Heartbeat,lite,nio,tomcat. The list is never empty here, because the scale and
		// server steps always add at least one name.
		System.setProperty("spring.profiles.active", String.join(",", profile));
	}

	@PreDestroy
	public void onDestroy() throws Exception {
		// Runs as a @PreDestroy callback when the Spring context closes, stopping the scheduled
		// jobs.
		DWQuartz.shutdown();
	}

	private static void settingDevEnv() throws IOException {

		String classParentRootURL = DWResourceUtils.getClassRootPathParentFolder().getPath();

		// replaceAll treats target as a regex and replaces every occurrence in the path. The
		// escaped replacement produces a single backslash, so ...\target becomes
		// ...\WebContent\WEB-INF.
		String srcPath = classParentRootURL.replaceAll("target", "WebContent\\\\WEB-INF");

		File srcDir = new File(srcPath);
		File destDir = new File(classParentRootURL);

		// Copies into the existing class root parent, overwriting files that have the same names.
		FileUtils.copyDirectory(srcDir, destDir);
	}
	
	private static void setTenantEnv(Properties properties) {
		// Each setting falls back to a default when absent, is copied to a system property of the
		// same name, and is logged.
		String dwapiTokenMode = properties.getProperty("server.http.tokenmode", "DWApiGateway");
    	System.setProperty("server.http.tokenmode", dwapiTokenMode);    	
    	log.info("dw-server:server.http.tokenmode:" + dwapiTokenMode);
    	
    	String dwapiTenantEnable = properties.getProperty("server.tenant", "true");
    	System.setProperty("server.tenant", dwapiTenantEnable);    	
    	log.info("dw-server:server.tenant=" + dwapiTenantEnable);
    	
    	String dwapiTenantColumnName = properties.getProperty("server.tenant.columnname", "tenantsid");
    	System.setProperty("server.tenant.columnname", dwapiTenantColumnName);    	
    	log.info("dw-server:server.tenant.columnname=" + dwapiTenantColumnName);
	}
	
}
