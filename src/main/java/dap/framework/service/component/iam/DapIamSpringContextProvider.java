/*
 * Hands the IAM component the framework's Spring ApplicationContext, fetched from
 * DWApplicationSpringUtils on each call rather than stored.
 */
package dap.framework.service.component.iam;

import com.dap.component.iam.api.IamSpringContextProvider;
import com.drarenor.app.common.DWApplicationSpringUtils;

import org.springframework.context.ApplicationContext;

/**
 *  提供不同框架下的IAM组件适配
 *
 */
public class DapIamSpringContextProvider implements IamSpringContextProvider {

    @Override
    public ApplicationContext getApplicatioSpringContext() {
        return DWApplicationSpringUtils.getContext();
    }
}
