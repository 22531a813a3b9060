package com.drarenor.gateway.event;

/**
 * Implementations receive the published event and return a result describing how they handled it.
 */
public interface DWEventListener<E extends DWEvent> {

  /**
   * 
   * @param event the wrapped parameters and source of calling entry point
   * @return the processed result of handling the event.
   */
  public DWEventProcessResult<E> onEvent(E event);

}
