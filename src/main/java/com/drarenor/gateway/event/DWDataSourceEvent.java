package com.drarenor.gateway.event;

/**
 * Intend to handling the tenant data source update event
 *
 */
public interface DWDataSourceEvent {

  /**
   * 資料源 更新事件
   * 
   * @param dataSourceEventParams 實作此事件可帶入的參數
   * @return DWDataSourceEventResult
   * @throws Exception
   */
  public DWDataSourceEventResult doInvoke(DWDataSourceEventParameters dataSourceEventParams) throws Exception;

}
