package com.drarenor.gateway.utils;

import java.io.File;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

public class WebContentResourceUtil {
	public static File getWebContent() throws Exception {
		Resource resource = new ClassPathResource("WebContent");
		File webContent = resource.getFile();
		if (!webContent.exists()) {
			return null;
		}
		return webContent;
	}
}
