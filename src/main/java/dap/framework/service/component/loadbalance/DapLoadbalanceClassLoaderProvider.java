/*
 * Returns the application class loader singleton and the module class loaders. The module map is
 * read through reflection from a private static field of DWModuleClassLoader. The existing
 * comments describe that map as keyed by module name.
 */
package dap.framework.service.component.loadbalance;

import com.dap.component.loadbalance.api.LoadbalanceClassLoaderProvider;
import com.drarenor.app.common.DWApplicationClassLoader;
import com.drarenor.app.module.DWModuleClassLoader;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * 該類用于處理加載資訊
 * 取得Application與Module ClassLoader資訊
 */
public class DapLoadbalanceClassLoaderProvider implements LoadbalanceClassLoaderProvider {
    @Override
    public ClassLoader getApplicationClassLoader() {
        //取得主應用的ClassLoader
        ClassLoader classLoader = DWApplicationClassLoader.getInstance();
        return classLoader;
    }

    @Override
    public Map<String, ClassLoader> getModuleClassLoaders() {
        // Left null when the reflective read fails, so callers can receive null rather than an
        // empty map.
        Map<String, ClassLoader> moduleClassLoaderMap = null;
        try{
            //需要讀取私有屬性
            //取得ModuleClassLoader資訊，以讀取Module內的檔案
            Field moduleClassLoaders = DWModuleClassLoader.class.getDeclaredField("moduleClassLoaders");
            //允許存取私有屬性
            moduleClassLoaders.setAccessible(true);
            //靜態屬性，不需要傳參數
            moduleClassLoaderMap = (Map<String, ClassLoader>) moduleClassLoaders.get(null);
        }catch (Exception e){
            // Any failure, such as the field not existing or access being denied, is only printed
            // and not rethrown. The generic cast above is unchecked, so key and value types are
            // not verified here.
            e.printStackTrace();
        }
        //Map含多筆ClassLoader資訊，模組名稱為key值
        //EX.mes-dashboard_4.0.3-pro.jar=DWModuleClassLoader(mes-dashboard_4.0.3-pro.jar )
        return moduleClassLoaderMap;
    }
}
