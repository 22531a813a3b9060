/*
 * Resolves class names for the MyBatis component through the loader that
 * DWApplicationClassLoader.getInstance() returns, so names unknown to that loader surface as
 * ClassNotFoundException to the caller.
 */
package dap.framework.service.component.mybatis;

import com.dap.component.mybatis.api.MybatisClassProvider;
import com.drarenor.app.common.DWApplicationClassLoader;

/**
 *  mybatis插件类加载器提供
 */
public class DapMybatisClassProvider implements MybatisClassProvider {
    /**
     * 加载Application层类
     * @param name 类名
     * @return 运行时加载的Class
     */
    @Override
    public Class<?> loadApplicationLayerClass(String name) throws ClassNotFoundException{
        Class<?> clazz = DWApplicationClassLoader.getInstance().loadClass(name);
        return clazz;
    }
}
