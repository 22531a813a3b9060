package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

/**
 * 定时服务事件<br>
 * <br>
 */
public interface DWScheduleEvent{

	/**
	 * 事件入口方法
	 * @param parameters 事件参数
	 * @return 事件执行结果
	 * @throws Exception
	 */
	DWScheduleEventResult doInvoke(DWDefaultParameters parameters) throws Exception;

}
