/*
 * Decides whether caching is switched off by checking dw-cache.properties on the classpath for a
 * non-blank spring.redis.host. A missing file, an empty file or a blank host all turn caching off.
 */
package com.drarenor.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 开关类。

 */
public class DWSwitcher {

	/**
	 * 开关：是否关闭cache
	 * @return 
	 */
	public static boolean isCloseCache() {
		boolean result = false;
		Properties p = new Properties();
		ClassLoader loader = DWSwitcher.class.getClassLoader();
				
		try (InputStream input = loader.getResourceAsStream("dw-cache.properties");){
			
			//未找到cache的设定档
			if(input == null) {
				result = true;
			}else {
				p.load(input);
				
				//设定档内容为空
				if(p.isEmpty()) {
					result = true;
				}
				else {
					//未设定 spring.redis.host 配置
					String redisHost = p.getProperty("spring.redis.host");
					if(redisHost == null || redisHost.trim().equals("")) {
						result = true;
					}
				}
			}
			
			
		} catch (IOException e) {
			// An I/O error from load leaves result false, so the cache stays on.
			e.printStackTrace();
		}
		
		return result;
	}
	
	
	
}
