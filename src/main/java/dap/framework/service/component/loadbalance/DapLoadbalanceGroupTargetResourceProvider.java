/*
 * Builds the ordered list of class-file groups to scan. For each META-INF/dap.info found on the
 * classpath it loads the file's properties and turns them into group info. It then collects every
 * class file under that file's root into a named group. Each configured scan path becomes an extra
 * unnamed group. All groups are sorted by business layer, with unnamed ones first, and converted
 * to DWTargetResource, where the name is null for unnamed groups. GroupResource only pairs a
 * group's info with its resources between these steps.
 */
package dap.framework.service.component.loadbalance;

import com.dap.component.loadbalance.api.LoadbalanceGroupTargetResourceProvider;
import com.drarenor.loadbalance.scan.candidate.DWTargetResource;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 資源提供者，進行資源查詢與掃描的實作類
 */
public class DapLoadbalanceGroupTargetResourceProvider implements LoadbalanceGroupTargetResourceProvider {

    /**
     * 資源路徑解析工具
     */
    private ResourcePatternResolver resourcePatternResolver =
            new PathMatchingResourcePatternResolver();

    /**
     * 進行日誌紀錄
     */
    private Log log = LogFactory.getLog(DapLoadbalanceGroupTargetResourceProvider.class);

    /**
     * 資源路徑表達式
     */
    private static final String DEFAULT_RESOURCE_PATTERN = "**/*.class";

    /**
     * 群組資源所在的檔案路徑
     */
    private static final String GROUPINFO_RESOURCE_PATTERN = "META-INF/dap.info";

    /**
     * classpath下的資源掃描實作
     * @param environment
     * @param scanPathsKey
     * @return
     */
    @Override
    public List<DWTargetResource> get(Environment environment, String scanPathsKey) {
        // Collects both kinds of group: those from dap.info files and those from configured scan
        // paths.
        List<GroupResource> groupResourceList = new ArrayList<>();

        try {
            //取得所有在classpath下的dap.info檔案
            Resource[] groupInfoResouces = resourcePatternResolver.getResources("classpath*:" + GROUPINFO_RESOURCE_PATTERN);
            //遍歷所有的dap.info檔案
            for (Resource gourpResouce : groupInfoResouces) {
                //取得模組群組路徑
                String groupPath = gourpResouce.getURL().toString();
                //取得根路徑
                String groupRoot = groupPath.substring(0, groupPath.length() - GROUPINFO_RESOURCE_PATTERN.length());
                //取得在群組路徑下的所有class檔
                String classPattern = groupRoot + DEFAULT_RESOURCE_PATTERN;
                //解析dap.info內屬性
                Properties dapInfoProperties = new Properties();
                //載入群組路徑資訊
                try (InputStream groupInfoInputStream = gourpResouce.getInputStream()) {
                    // Try-with-resources closes the stream even if loading the properties fails.
                    dapInfoProperties.load(groupInfoInputStream);
                }

                //加入群組資訊
                DWSimplifiedGroupLocationInfo groupInfo =
                        DWSimplifiedResourceUtils.createGroupInfo(dapInfoProperties);

                //取得群組內的資源(class檔)
                Resource[] classResources = resourcePatternResolver.getResources(classPattern);
                //若存在群組資訊則將資訊加入群組列表
                if(null!=groupInfo){
                    // When createGroupInfo returns null the group is dropped, even though its
                    // class files were already resolved.
                    groupResourceList.add(new GroupResource(groupInfo, classResources));
                }
            }
        } catch (Throwable e) {
            // Catching Throwable also covers errors thrown by createGroupInfo; they are logged and
            // the method carries on.
            log.error("read resource file fail {} ", e);
        }

        //取得及時配置中服務掃描路徑資訊
        List<String> classPathScanList = environment.getProperty(
                scanPathsKey, List.class);
        //若服務掃描路徑資訊不為空
        if ((!CollectionUtils.isEmpty(classPathScanList))) {
            //遍歷所有路徑
            for (String path : classPathScanList) {
                try {
                    //將點換為斜線(EX.com.abc => com/abc)並解決Placeholders
                    String basePath = ClassUtils.convertClassNameToResourcePath(
                            environment.resolveRequiredPlaceholders(path));
                    //取得該路徑下的class資源列表
                    Resource[] resources = resourcePatternResolver.getResources(
                            "classpath*:" + basePath + "/" + DEFAULT_RESOURCE_PATTERN);
                    //建構群組資源
                    //將及時配置中服務掃描路徑加入群組資源列表
                    groupResourceList.add(new GroupResource(null, resources));
                } catch (IOException e) {
                    // Only this path is skipped; the other configured paths are still scanned.
                    log.error("get class path resource fail path:" + path, e);
                }
            }

        }
        //重新排序，以群組的層級重排
        //並取得群組名與class資源
        return groupResourceList.stream().sorted((o1,o2)->{
            // A group without a named group info gets Integer.MIN_VALUE, so it sorts ahead of
            // every layered group. Integer.compare is used because subtracting from MIN_VALUE
            // would overflow. For layers 2 and MIN_VALUE it returns a positive value, which puts
            // the unnamed group first. Stream.sorted is stable on this ordered list, so equal
            // layers keep insertion order.
            int o1Layer;
            int o2Layer;

            //若有群組資訊則取得群組資訊，並取得層級
            if(o1.getGroupInfo()!=null &&  StringUtils.hasText(o1.getGroupInfo().getName())){
                o1Layer = o1.getGroupInfo().getBusinessLayer();
            }else{
                //若為及時配置內服務掃描路徑設定預設值
                o1Layer = Integer.MIN_VALUE;
            }

            //同上
            if(o2.getGroupInfo()!=null &&  StringUtils.hasText(o2.getGroupInfo().getName())){
                o2Layer = o2.getGroupInfo().getBusinessLayer();
            }else{
                o2Layer = Integer.MIN_VALUE;
            }
            //比較兩物件屬性
            return Integer.compare(o1Layer, o2Layer);
        }).map(groupResource -> {
            //若存在群組資訊
            if(null != groupResource.getGroupInfo() &&
                    StringUtils.hasText(groupResource.getGroupInfo().getName())){
                //提取其群組名與class資源
                return new DWTargetResource(groupResource.getGroupInfo().getName(),
                        groupResource.getResources());
            }
            //傳遞class資源
            return new DWTargetResource(null, groupResource.getResources());
        }).collect(Collectors.toList());
    }

    /**
     * 組別資源
     */
    private class GroupResource{
        /**
         * Null for groups built from configured scan paths.
         */
        private DWSimplifiedGroupLocationInfo groupInfo;

        /**
         * The class-file resources found under this group's root or scan path.
         */
        private Resource[] resources;

        public GroupResource(DWSimplifiedGroupLocationInfo groupInfo, Resource[] resources) {
            this.groupInfo = groupInfo;
            this.resources = resources;
        }

        public DWSimplifiedGroupLocationInfo getGroupInfo() {
            return groupInfo;
        }

        public void setGroupInfo(DWSimplifiedGroupLocationInfo groupInfo) {
            this.groupInfo = groupInfo;
        }

        public Resource[] getResources() {
            return resources;
        }

        public void setResources(Resource[] resources) {
            this.resources = resources;
        }
    }
}
