package dap.framework.service.component.schedule;

import com.dap.component.schedule.api.ScheduleThrowDWExceptionProvider;
import com.drarenor.app.container.exceptions.DWException;
import com.drarenor.app.container.exceptions.DWI18NExceptionUtils;

/**
 * 定时任务抛出i18n异常实现类提供
 */


public class DapScheduleThrowDWExceptionProvider implements ScheduleThrowDWExceptionProvider {
    /**
     * 抛i18n异常
     *
     * @param errorCode 错误代码
     * @param params    翻译所用参数（若无则不用填）
     * @throws DWException i18n异常
     */
    @Override
    public void exec(String errorCode, Object ... params) throws DWException {
        // Building and throwing the exception is delegated; params fill the message for errorCode
        // and may be left empty.
        DWI18NExceptionUtils.throwDWException(errorCode, params);
    }

    /**
     * 抛出i18n异常
     *
     * @param cause     错误原因
     * @param errorCode 错误代码
     * @param params    翻译所用参数（若无则不用填）
     * @throws DWException i18n异常
     */
    @Override
    public void exec(Throwable cause, String errorCode, Object ... params) throws DWException {
        // cause is passed through together with errorCode and params.
        DWI18NExceptionUtils.throwDWException(cause, errorCode, params);
    }
}
