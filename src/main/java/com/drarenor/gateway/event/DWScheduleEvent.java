package com.drarenor.gateway.event;

import com.drarenor.app.container.DWDefaultParameters;

/**
 * Intend to handling schedule events: stop and start
 *
 */
public interface DWScheduleEvent {

  /**
   * 排程 停用事件
   * 
   * @param stopEventParams 實作此排程的事件可帶入的參數
   * @return DWScheduleEventResult
   * @throws Exception
   */
  public DWScheduleEventResult doInvoke(DWDefaultParameters stopEventParams) throws Exception;


  /**
   * 排程 啟用事件
   * 
   * @param scheduleEventParams 實作此排程的事件可帶入的參數
   * @return DWScheduleEventResult
   * @throws Exception
   */
  public DWScheduleEventResult doInvokeForActive(DWDefaultParameters scheduleEventParams) throws Exception;
  
}
