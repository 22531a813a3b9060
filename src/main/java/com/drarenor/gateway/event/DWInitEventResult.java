/*
 * Holds the outcome of one DWInitializationEvent run: a success flag, a message, optional data,
 * and the order under which the event was registered in DWInitEntryPointConfig.
 */
package com.drarenor.gateway.event;

import java.util.Map;

public class DWInitEventResult {

  private boolean success;
  private String message;
  private Object data;
  private Integer order;
  
  /**
   * exception and sourceEvent are transient, so serializers that honour the modifier, such as Gson
   * by default, emit only plain fields such as eventName.
   */
  private transient Exception exception;

  private String eventName;
  private transient DWInitializationEvent sourceEvent;


  public DWInitEventResult(DWInitializationEvent sourceEvent, boolean success, String message,
      Map<String, Object> data) {
    this.sourceEvent = sourceEvent;
    this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
    this.success = success;
    this.data = data;
    this.message = message;
    // Null when the event was never registered or sourceEvent is null, since register rejects null
    // events.
    this.order = DWInitEntryPointConfig.getOrder(sourceEvent);
  }

  public DWInitEventResult(DWInitializationEvent sourceEvent, Exception initException) {
    this.sourceEvent = sourceEvent;

    this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
    this.success = false;
    this.data = null;
    // A null exception leaves message null, but the result is still marked failed.
    this.message = initException == null ? null : initException.getMessage();
    this.exception = initException;
    this.order = DWInitEntryPointConfig.getOrder(sourceEvent);
  }

  public DWInitializationEvent getSourceEvent() {
    return this.sourceEvent;
  }

  public String getEventName() {
    return this.eventName;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }

  public Object getData() {
    return data;
  }

  public Throwable getException() {
    return this.exception;
  }

  public Integer getOrder() {
    return order;
  }
  
}
