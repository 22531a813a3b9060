/*
 * Returns the classpath "WebContent" directory as a File, or null when it is not on the file
 * system or does not exist.
 */
package com.drarenor.gateway.utils;

import java.io.File;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class WebContentResourceUtil {
	public static File getWebContent() throws Exception {
		Resource resource = new ClassPathResource("WebContent");
		if (!resource.isFile()) {
			// 不存在或打包在 jar 内时没有对应的文件
			return null;
		}
		File webContent = resource.getFile();
		if (!webContent.exists()) {
			return null;
		}
		return webContent;
	}
}
