/*
 * Read-only record of one scheduled event's outcome. It is built either from an explicit success
 * flag, message and payload, or from a caught exception. Both constructors derive the event name
 * and order from the source event, so callers only supply the outcome.
 */
package com.drarenor.gateway.event;

public class DWScheduleEventResult {
    private boolean success;
    private String message;
    private Object data;
    private Integer order;

    /**
     * Transient, so Java serialization drops the exception and the source event, leaving eventName
     * as the only serialized link to the source.
     */
    private transient Exception exception;
    private String eventName;
    private transient DWScheduleEvent sourceEvent;

    public DWScheduleEventResult(DWScheduleEvent sourceEvent, boolean success, String message, Object data){
        this.sourceEvent = sourceEvent;
        this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
        this.success = success;
        this.data = data;
        this.message = message;
        this.order = DWScheduleEventConfig.getOrder(sourceEvent);
    }

    public DWScheduleEventResult(DWScheduleEvent sourceEvent, Exception initException){
        this.sourceEvent = sourceEvent;
        this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
        this.success = false;
        this.data = null;
        // A null exception still gives a failed result, with both message and exception null.
        this.message = initException == null ? null : initException.getMessage();
        this.exception = initException;
        this.order = DWScheduleEventConfig.getOrder(sourceEvent);
    }

    public DWScheduleEvent getSourceEvent() {
        return sourceEvent;
    }

    public String getEventName() {
        return eventName;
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
        return exception;
    }

    public Integer getOrder() {
        return order;
    }
}
