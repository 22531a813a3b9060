/*
 * Hands the EAI component the framework's Spring ApplicationContext, taken from
 * DWApplicationSpringUtils on each call instead of being stored.
 */
package dap.framework.service.component.eai;

import com.dap.component.eai.api.EaiSpringContextProvider;
import com.drarenor.app.common.DWApplicationSpringUtils;

import org.springframework.context.ApplicationContext;

/**
 *  提供不同框架下的EAI组件适配
 *
 */
public class DapEaiSpringContextProvider implements EaiSpringContextProvider {

    @Override
    public ApplicationContext getApplicatioSpringContext() {
        return DWApplicationSpringUtils.getContext();
    }
}
