package com.drarenor.gateway.event;

/**
 * Implement this interface to initialize the application when application start or tenant resource
 * initialization.
 * 
 *
 */
public interface DWInitializationEvent {

  /**
   * 初始化事件方法
   * 
   * @param initParams 實作此初始化的事件可帶入的參數
   * @return
   * @throws Exception
   */
  public DWInitEventResult onInitialize(DWInitEventParameters initParams) throws Exception;

}
