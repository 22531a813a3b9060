/*
 * Reads Spring XML bean definitions through a resolver that expands any location starting with
 * "dwweb:" into the Spring config files listed in a classpath properties file. All other locations
 * go to standard pattern matching. For a prefixed location, getResources loads the properties,
 * getServerSpringConfigs splits the "springconfigfilename" entry, and each name is resolved by the
 * parent resolver before the results are joined in order.
 */
package com.drarenor.gateway.spring;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

public class DWServerSpringResourceReader extends XmlBeanDefinitionReader{
	private static Log log = LogFactory.getLog(DWServerSpringResourceReader.class);

	public final static String DW_WEBPATH_URL_PREFIX = "dwweb:";
	public final static String ARGUMENT_SPRING_CONFIG_FILE_NAME = "springconfigfilename";
	
	private DWResourcePatternResolver dwResourceLoader = new DWResourcePatternResolver();

	public DWServerSpringResourceReader(BeanDefinitionRegistry registry) {
		super(registry);
	}
	
	/**
	 * Returning the custom resolver routes every location this reader loads through the "dwweb:"
	 * handling.
	 */
	@Override
	public ResourceLoader getResourceLoader() {
		return dwResourceLoader;
	}

	public class DWResourcePatternResolver extends PathMatchingResourcePatternResolver{
		@Override
		public Resource[] getResources(String locationPattern) throws IOException {
			if(locationPattern.startsWith(DW_WEBPATH_URL_PREFIX)){
				// "dwweb:server.properties" splits into ["", "server.properties"], so index 1 is
				// the classpath resource name.
				String resourceName = locationPattern.split(DW_WEBPATH_URL_PREFIX)[1];
				Properties properties = new Properties();
				try(InputStream inputStream = getClassLoader().getResourceAsStream(resourceName)){
					if(inputStream == null ){
						// A missing properties resource fails the load, and the message names the
						// original location.
						throw new IOException(locationPattern + " not found!");
					}
					properties.load(inputStream);
				}catch(IOException e){
					throw e;
				}
				String[] springConfigs = getServerSpringConfigs(properties);
				List<Resource> resources = new ArrayList<Resource>();
				for(String config : springConfigs){
					// Each entry is passed to the standard resolver, so it may be a pattern that
					// matches several resources or none.
					Resource[] rsList = super.getResources(config);
					resources.addAll(Arrays.asList(rsList));
				}
				Resource[] rsArray = new Resource[resources.size()];
				return resources.toArray(rsArray);
			}
			return super.getResources(locationPattern);
		}

		private String[] getServerSpringConfigs(Properties properties) {
			String springConfigFileName = properties.getProperty(ARGUMENT_SPRING_CONFIG_FILE_NAME);
			if(springConfigFileName == null || springConfigFileName.isEmpty()) {
				// A missing or empty entry yields no resources rather than an error.
				return new String[0];
			}
			
			// " a.xml , b.xml " becomes ["a.xml", "b.xml"], because both the outer and the
			// comma-adjacent whitespace are dropped.
			String[] springConfigFileNames = springConfigFileName.trim().split("\\s*,\\s*");
			
			for(int i=0; i<springConfigFileNames.length; i++) {
				String eachConfigFileName = springConfigFileNames[i];
				log.info("> " + i + ". Spring config: " + eachConfigFileName + ".");
			}

			return springConfigFileNames;
		}
	} 
}
