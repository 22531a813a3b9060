/*
 * One data source event's outcome, tagged with the event's class name and its registered order.
 */
package com.drarenor.gateway.event;

public class DWDataSourceEventResult {
    private boolean success;
    private String message;
    private Object data;
    private Integer order;

    private String eventName;

    public DWDataSourceEventResult(DWDataSourceEvent sourceEvent, boolean success, String message, Object data){
        // A null event gets the name Unknown!; register rejects null events, so its order lookup
        // below yields null.
        this.eventName = sourceEvent == null ? "Unknown!" : sourceEvent.getClass().getName();
        this.success = success;
        this.data = data;
        this.message = message;
        // Read from DWDataSourceEventConfig at construction, so an unregistered event gets a null
        // order.
        this.order = DWDataSourceEventConfig.getOrder(sourceEvent);
    }

    public DWDataSourceEventResult(DWDataSourceEvent sourceEvent, Exception exception){
        // Failure result: success is false, the message comes from the exception, and there is no
        // data.
        this(sourceEvent, false, exception == null ? null : exception.getMessage(), null);
    }

    public boolean isSuccess() {
        return success;
    }
}
