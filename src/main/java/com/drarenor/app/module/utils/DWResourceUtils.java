/*
 * Reads properties files from the class path and finds the folder that contains the location the
 * compiled classes were loaded from.
 */
package com.drarenor.app.module.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.util.Properties;

/**
 * 类路径资源工具
 */
public class DWResourceUtils {

    /**
     * 读取类路径上的properties文件，文件不存在时返回空的Properties
     */
    public static Properties getProperties(String resourceName) {
        Properties properties = new Properties();
        // A missing resource gives a null stream and so an empty Properties object. Read errors
        // are rethrown as UncheckedIOException.
        try (InputStream inputStream = DWResourceUtils.class.getClassLoader().getResourceAsStream(resourceName)) {
            if (inputStream != null) {
                properties.load(inputStream);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /**
     * 类根目录(classes)的上层目录
     */
    public static File getClassRootPathParentFolder() {
        try {
            // The code source location is the classes folder or, when the classes are packaged,
            // the jar file itself. Its parent is the folder that encloses either one.
            File classRoot = new File(DWResourceUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return classRoot.getParentFile();
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }
}
