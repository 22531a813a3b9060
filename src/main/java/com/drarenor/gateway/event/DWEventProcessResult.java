/*
 * Records the outcome of one listener handling one event. A result built without an exception
 * stays successful, while one built with an exception keeps that exception's message and full
 * stack trace and is marked failed. DWAbstractEventContext.publishEvent creates or receives these
 * and stamps each with the listener's class name.
 */
package com.drarenor.gateway.event;

import java.util.Objects;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 
 * @param <E> the event type description {@link DWEvent}.
 *
 */
public class DWEventProcessResult<E extends DWEvent> {

  /**
   * Transient, so serializers that honour the modifier skip the event itself, and eventClassName
   * keeps its type name instead.
   */
  private transient E event;
  private String eventClassName;
  private String listenerClassName;
  private boolean success = true;
  private String message;
  private String errorStackTrace;

  public DWEventProcessResult(E event) {
    this(event, null);
  }

  public DWEventProcessResult(E event, Exception e) {
    super();

    // A null event is rejected here, so every result has an eventClassName.
    Objects.requireNonNull(event);
    this.event = event;
    this.eventClassName = event.getClass().getName();

    if (e != null) {
      this.buildExStackTrace(e);
    }
  }

  private void buildExStackTrace(Exception e) {
    this.errorStackTrace = ExceptionUtils.getStackTrace(e);

    this.message = e.getMessage();
    this.success = false;
  }

  public E getEvent() {
    return this.event;
  }

  /**
   * Set the event listener class name.
   * 
   * @param listenerClassName
   */
  protected void setListenerClassName(String listenerClassName) {
    this.listenerClassName = listenerClassName;
  }

  public String getEventClassName() {
    return this.eventClassName;
  }

  public String getListenerClassName() {
    return this.listenerClassName;
  }

  public String getErrorStackTrace() {
    return this.errorStackTrace;
  }

  public boolean isSuccess() {
    return success;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

}
