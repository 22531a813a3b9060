/*
 * Gathers the class resources used for load-balanced scanning. Each configured scan path becomes
 * one unnamed entry. Each application module path first gets one empty named entry per
 * subdirectory, and then one entry per jar or class file whose module name can be worked out from
 * its URL. getResources picks a search pattern depending on whether the path is an Ant pattern.
 * getModuleName matches a file's URL against regexes built from each module root. extractClass,
 * getJarFileClassResouces, readStream and copyStream unpack jar files, including jars nested
 * inside jars, into in-memory class byte resources.
 */
package dap.framework.service.component.loadbalance;

import com.dap.component.loadbalance.api.LoadbalanceModuleTargetResourceProvider;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.CollectionUtils;
import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

/**
 * 模組群組資源提供者，進行模組群組包資源查詢與掃描的實作類
 */
public class DapLoadbalanceModuleTargetResourceProvider implements LoadbalanceModuleTargetResourceProvider {
    /**
     * 日誌
     */
    private Log log = LogFactory.getLog(DapLoadbalanceModuleTargetResourceProvider.class);

    /**
     * 資源路徑解析工具
     */
    private ResourcePatternResolver resourcePatternResolver =
            new PathMatchingResourcePatternResolver();

    /**
     * 路徑比較器
     */
    private AntPathMatcher antPathMatcher = new AntPathMatcher();

    @Override
    public List<DWTargetResource> get(Environment environment, String scanPathsKey) {

        // Resulting order: configured paths first, then for each module path its empty directory
        // entries followed by the entries for its files.
        List<DWTargetResource> dwTargetResourceList = new ArrayList<>();
        //主應用下類型group資源
        //取得及時設置中key值對应之下服務路徑資訊(EX.asoc=com/drarenor/index/asco,。)
        List<String> classPathScanList = environment.getProperty(
                scanPathsKey, List.class);

        // A missing or empty property skips this phase entirely.
        if ((!CollectionUtils.isEmpty(classPathScanList))) {
            for (String path : classPathScanList) {
                // Starts empty so that a path whose lookup fails still contributes an entry, just
                // with no resources.
                Resource[] resources = new Resource[0];
                try {
                    //取得該下服務路徑的classpath下所有resouce
                    resources = getResources(path);
                } catch (IOException e) {
                    log.error("get class path resource fail path:" + path, e);
                }
                //將路徑與該路徑下的class檔加入群組資訊內，此為yml中定義個路徑
                dwTargetResourceList.add(new DWTargetResource(null, resources));
            }
        }

        //取得及時設置中模組所在的路徑，模組路徑下存在.jar模組檔
        List<String> moduleScanPathList = getModuleScanPathList();
        // Module paths come back as URL strings, which is the form getModuleName's regexes expect.
        for(String modulePath:moduleScanPathList){
            Resource[] resources = new Resource[0];
            // A failure here is logged in its own try, so resource lookup for the same module path
            // still runs.
            try {
                //先為模組路徑下的每個子資料夾加入無資源的模組資訊
                creatDummyResource(modulePath, dwTargetResourceList);
            } catch (Throwable e) {
                log.error("create dummy resource fail modulePath:" + modulePath, e);
            }
            try {
                //取得該路徑下的jar模組檔與class檔
                resources = getResources(modulePath);
            } catch (IOException e) {
                log.error("get module path fail modulePath:" + modulePath, e);
            }
            if (null != resources) {
                Arrays.stream(resources).forEach(resource -> {
                    // Files whose module name cannot be derived, a null result, are left out of
                    // the list altogether.
                    String moduleName = getModuleName(resource);
                    //若模組群組路徑存在，表示為模組檔
                    if (StringUtils.hasText(moduleName)) {
                        //將模組名與模組資源加入Target List內
                        //僅取得該模組資源下的類別檔
                        dwTargetResourceList.add(new DWTargetResource(moduleName,resolveModuleResource(resource)));
                    }
                });

            }
        }
        return dwTargetResourceList;
    }

    public final Resource[] getResources(String patternPath) throws IOException {
        log.info("DWResourceHelper search resouce path:" + patternPath);
        //若路徑為Ant樣式(含萬用字元)，則只取得符合樣式路徑下一層的jar與class檔
        if (antPathMatcher.isPattern(patternPath)) {
            //取得該路徑下所有樣式的jar檔
            Resource[] jarResources = resourcePatternResolver.getResources(patternPath + "/" + "*.jar");
            //取得該路徑下所有樣式的class檔
            Resource[] classResources = resourcePatternResolver.getResources(patternPath + "/" + "*.class");
            //連接jar與class樣式的檔案連接
            Resource[] resources = ArrayUtils.addAll(jarResources, classResources);
            log.debug("DWResourceHelper search resouce path:" + patternPath + " ,resouceLength:" + resources.length);
            return resources;
        }else {
            //若為非Path Pattern模式，則先取得該路徑下的資源
            Resource partentResouce = resourcePatternResolver.getResource(patternPath);
            //若存在及為資料夾，則進行該資料夾下的所有路徑
            if (partentResouce.exists() && (partentResouce.isFile() ? partentResouce.getFile().isDirectory()
                    : resourcePatternResolver.getResources(patternPath + "/**/*").length > 0)) {
                Resource[] jarResources = resourcePatternResolver.getResources(patternPath + "/**/" + "*.jar");
                Resource[] classResources = resourcePatternResolver.getResources(patternPath + "/**/" + "*.class");
                Resource[] resources = ArrayUtils.addAll(jarResources, classResources);
                log.debug("DWResourceHelper search resouce path:" + patternPath + " ,resouceLength:" + resources.length);
                return resources;
            } else {
                //該路徑為檔案本身
                Resource[] resources = new Resource[]{partentResouce};
                log.debug("DWResourceHelper search resouce path:" + patternPath + " ,resouceLength:" + resources.length);
                return resources;
            }
        }
    }

    public ResourcePatternResolver getResourcePatternResolver() {
        return resourcePatternResolver;
    }

    public AntPathMatcher getAntPathMatcher() {
        return antPathMatcher;
    }

    /**
     * If extraction throws, the list stays empty, so the module entry gets an empty array rather
     * than failing get().
     */
    private Resource[] resolveModuleResource(Resource moduleResource){
        List<Resource> resources = new ArrayList<>();
        try {
            //將resouce拆解到.class檔案
            resources = extractClass(moduleResource);
        } catch (IOException e) {
            log.error("error in resolveModuleResource {}",e);
        }
        return resources.toArray(new Resource[0]);
    }

    /**
     * Three cases produce output. A file-protocol jar is expanded entry by entry, and a
     * file-protocol .class file is returned as itself. A "jar:" URL yields the class entries under
     * the connection's entry path. Directories and everything else give an empty list.
     */
    public List<Resource> extractClass(Resource resource) throws IOException {
        //建立resource列表
        List<Resource> classResouceList = new ArrayList<>();
        //檢測資源為檔案(非資料夾)
        if (resource.exists()
                && resource.getURL().getProtocol().equals("file")
                && !resource.getFile().isDirectory()) {
            log.debug("file resource :" + resource + " to extractClass " +
                    "class is " +resource.getClass() + " " );
            //檢測檔案結尾為jar
            if (resource.getFilename().endsWith(".jar")) {
                log.debug("jar resource :" + resource + " to extractClass ");
                //取得jar內的.class檔
                List<Resource> jarFileClassResouces = getJarFileClassResouces(resource);
                log.debug("jar resource :" + resource + "extractClass length: " + jarFileClassResouces.size());
                //加入resource列表
                classResouceList.addAll(jarFileClassResouces);
            } else if (resource.getFilename().endsWith(".class")) {
                //直接將檔案加入resource列表
                classResouceList.add(resource);
            }
        } else if (resource.exists() && resource.getURL().getProtocol().equals("jar")) {
            //處理內嵌的jar結構檔
            log.debug("inner jar resource :" + resource + " to extractClass ");
            //取得jar檔的連接
            JarURLConnection jarUrlConnection = (JarURLConnection)
                    resource.getURL().openConnection();
            // The entry path inside the outer jar; only class files below it are collected.
            String entryName = jarUrlConnection.getEntryName();
            JarFile jarFile = jarUrlConnection.getJarFile();
            Enumeration<JarEntry> entries = jarFile.entries();
            //取得jar內的所有class檔
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                if (getAntPathMatcher().match(entryName + "/**/*.class", jarEntry.getName())) {
                    try (InputStream entryInputStream = jarFile.getInputStream(jarEntry)) {
                        // The class bytes are copied into memory, so the resulting resource
                        // carries no file path or name.
                        classResouceList.add(new ByteArrayResource(IOUtils.toByteArray(entryInputStream)));
                    }
                }
            }
            log.debug("inner resource :" + resource + "extractClass length: " + classResouceList.size());
        }
        log.debug("resource :" + resource + " getclassLength:" + classResouceList.size());
        return classResouceList;
    }

    private List<Resource> getJarFileClassResouces(Resource jarResource) throws IOException {

        List<Resource> classResourceList = new ArrayList<>();

        // Requires the jar to be on the file system, because getFile is used.
        JarFile jarFile = new JarFile(jarResource.getFile());

        try {
            Enumeration<JarEntry> entries = jarFile.entries();

            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                if (jarEntry.getName().endsWith(".class")) {
                    ByteArrayResource classByteResource = new ByteArrayResource(
                            IOUtils.toByteArray(jarFile.getInputStream(jarEntry)));
                    classResourceList.add(classByteResource);
                } else if (jarEntry.getName().endsWith(".jar")) {
                    // A jar inside this jar is unpacked from its stream by readStream,
                    // recursively.
                    readStream(jarFile.getInputStream(jarEntry), classResourceList);
                }
            }
        } finally {
            // Closing the JarFile also closes the entry streams opened above, which are not closed
            // one by one.
            jarFile.close();
        }
        return classResourceList;
    }

    /**
     * Appends into the list it is given and returns that same list. Class entries are copied out,
     * and nested jar entries are read recursively, with no depth limit.
     */
    private List<Resource> readStream(InputStream jarFileInputStream, List<Resource> resourceList) throws IOException {
        ZipInputStream jarInputStream = new ZipInputStream(jarFileInputStream);
        ZipEntry jarEntry = null;
        try {
            while (true) {
                //讀取下一個項目失敗時視為結束
                try {
                    // An error while reading the next entry, for example from corrupt data, ends
                    // this jar silently and keeps the classes already read.
                    jarEntry = jarInputStream.getNextEntry();
                } catch (Throwable e) {
                    break;
                }
                if (jarEntry == null) {
                    break;
                }
                if (jarEntry.getName().endsWith(".class")) {
                    byte[] byteArray = new byte[0];
                    try {
                        // A class entry that cannot be copied is skipped, and reading continues
                        // with the next entry.
                        byteArray = copyStream(jarInputStream, jarEntry);
                    } catch (IOException e) {
                        continue;
                    }
                    ByteArrayResource inputStreamSource = new ByteArrayResource(byteArray);
                    resourceList.add(inputStreamSource);
                } else if (jarEntry.getName().endsWith(".jar")) {
                    //內嵌jar檔，遞迴讀取其中的class檔
                    byte[] byteArray = new byte[0];
                    try {
                        byteArray = copyStream(jarInputStream, jarEntry);
                    } catch (IOException e) {
                        continue;
                    }
                    // The nested jar is fully buffered, then read by a fresh ZipInputStream in the
                    // recursive call.
                    readStream(new ByteArrayInputStream(byteArray), resourceList);
                }
            }
        } finally {
            // Closing the ZipInputStream also closes the stream it wraps.
            jarInputStream.close();
        }
        return resourceList;
    }

    /**
     * Copies only the current zip entry: ZipInputStream.read returns -1 at the end of that entry,
     * not at the end of the archive.
     */
    private static byte[] copyStream(InputStream in, ZipEntry entry) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        long size = entry.getSize();
        // getSize returns -1 when the size is not recorded in the entry header, so the bytes are
        // read one at a time until the entry ends.
        if (size <= -1) {
            int b = 0;
            while ((b = in.read()) != -1) {
                baos.write(b);
            }
        } else {
            byte[] buffer = new byte[4096];
            int n = 0;
            long count = 0;
            // The read runs before the count check. For size 10000, reads of 4096, 4096 and 1808
            // bring count to 10000, and the loop then stops.
            while (-1 != (n = in.read(buffer)) && count < size) {
                baos.write(buffer, 0, n);
                count += n;
            }
        }
        baos.close();
        return baos.toByteArray();
    }

    /**
     * Recomputed on every call, including once for each resource inside getModuleName.
     */
    public List<String> getModuleScanPathList() {
        //取得所有的Module所在的路徑
        List<String> moduleScanPathList = new ArrayList<>();
        for (String path : DWModuleSpringUtils.getApplicationModulePaths()) {
            String urlPath = getClassPathUrlString(path);
            // Paths that could not be turned into a URL come back as null and are dropped here.
            if (StringUtils.hasText(urlPath)) {
                moduleScanPathList.add(urlPath);
            }
        }
        return moduleScanPathList;
    }

    private String getClassPathUrlString(String filePath) {
        try {
            // ResourceUtils.getURL handles "classpath:" locations, URL strings and plain file
            // paths.
            return ResourceUtils.getURL(filePath).toString();
        } catch (FileNotFoundException e) {
            log.error("file path not found:" + filePath, e);
        }
        return null;
    }

    /**
     * Only existing file-system .jar or .class files get a name; everything else returns null. For
     * a jar, the name is the whole directory path between the module root and the jar. With root
     * "file:/home/mod/", the URL "file:/home/mod/dash/Dash.jar" gives "dash", and
     * ".../dash/main/Dash.jar" gives "dash/main", because the first group is greedy.
     */
    public String getModuleName(Resource jarResource) {
        if (jarResource.exists()
                && jarResource.isFile()
                && jarResource.getFilename().endsWith(".jar")) {
            //判斷是否為jar模組檔
            String jarResouceUrlString = getResouceUrlString(jarResource);
            if (StringUtils.hasText(jarResouceUrlString)) {
                //取得模組群組路徑(EX./home/product/dashboard)
                Optional<String> anyModuleName = getModuleScanPathList().stream()
                        //捕捉該模組群組路徑下存在jar模組檔
                        .filter(moduleRoot -> {
                            // moduleRoot is placed into the regex unescaped, and "{1,2}" repeats
                            // only its last character; the unescaped dot in ".jar" matches any
                            // character.
                            String regex = moduleRoot + "{1,2}" + "(\\S{1,})" + "/{1,2}" + "(\\S{1,})" + ".jar";
                            return jarResouceUrlString.matches(regex);
                        })
                        //取得所有與模組群組路徑下存在模組jar檔進行下列邏輯判斷
                        .map(moduleRoot -> {
                            //反向取得module名
                            //結構如下:
                            // - /home/path/Dabshboard
                            //    - main -
                            //      - Dashboard.abc.jar
                            // - 主要為處理主應用存在jar模組檔情境
                            String regex = moduleRoot + "{1,2}" + "(\\S{1,})" + "/{1,2}" + "(\\S{1,})" + ".jar";
                            Pattern pattern = Pattern.compile(regex);
                            Matcher jarMatcher = pattern.matcher(jarResouceUrlString);
                            if(jarMatcher.find()){
                                //此處取得模組群組路徑與jar模組檔之間的目錄作為模組名稱
                                return jarMatcher.group(1);
                            }
                            return null;
                        }).findAny();
                //若存在對应路徑
                if (anyModuleName.isPresent()) {
                    return anyModuleName.get();
                }
            }
            //該檔案為類別檔案
        } else if (jarResource.exists()
                && jarResource.isFile()
                && jarResource.getFilename().endsWith(".class")) {
            String jarResouceUrlString = getResouceUrlString(jarResource);
            if (StringUtils.hasText(jarResouceUrlString)) {

                Optional<String> anyModuleName =
                        getModuleScanPathList()
                                .stream()
                                .filter(moduleRoot -> {
                                    String regex = moduleRoot+"{1,2}"+"(\\S{1,})"+"/{1,2}"+"(.{1,})"+".class";

                                    return jarResouceUrlString.matches(regex);
                                }).map(moduleRoot -> {
                                    // Unlike the filter regex, the first group excludes slashes
                                    // after its first character. So
                                    // "file:/home/mod/dash/com/x/A.class" gives "dash", the first
                                    // directory under the root.
                                    String regex = moduleRoot+"{1,2}"+"(\\S[^/]{1,})"+"/{1,2}"+"(.{1,})"+".class";
                                    Pattern pattern = Pattern.compile(regex);
                                    Matcher jarMatcher = pattern.matcher(jarResouceUrlString);
                                    if(jarMatcher.find()){
                                        return jarMatcher.group(1);
                                    }
                                    return null;
                                }).findAny();


                if(anyModuleName.isPresent()){
                    return  anyModuleName.get();
                }

            }
        }
        return null;
    }


    /**
     * Returns null for resources that are not existing files, or whose URL cannot be read.
     */
    private String getResouceUrlString(Resource resource) {
        if (resource.exists() && resource.isFile()) {
            try {
                return resource.getURL().toString();
            } catch (IOException e) {
                log.error("getResouceUrlString can't get resource fileName:" + resource.getFilename(), e);
            }
        }
        return null;
    }

    /**
     * Adds an entry with an empty resource array for each direct child directory of the module
     * path. A folder "dash" under it gives an entry named "dash" even when no classes are later
     * found there.
     */
    private void creatDummyResource(String modulePath, List<DWTargetResource> dwTargetResourceList) throws IOException {
        Resource[] moduleResources = getResourcePatternResolver().getResources(modulePath + "/*");
        for (Resource moduleResource : moduleResources) {
            if (moduleResource.exists()
                    && moduleResource.isFile()
                    && moduleResource.getFile().exists()
                    && moduleResource.getFile().isDirectory()) {
                dwTargetResourceList.add(new DWTargetResource(moduleResource.getFilename(),new Resource[0]));
            }
        }
    }

}
