package com.drarenor.gateway.event;

import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.merge.DWSourceAppAwareUtils;
import com.drarenor.resource.simplified.DWSimplifiedGroupLocationInfo;
import com.drarenor.resource.simplified.utils.DWSimplifiedResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.util.CollectionUtils;

/**
 * 
 * This class is responsible for the event listener and trigger their method <br>
 * When event triggered, call listener {@link #getEventListeners(DWEvent)} list.<br>
 * For each element of listeners, call {@link DWEventListener#onEvent(DWEvent)}<br>
 * to trigger its method;Until all element of listeners finish calling, then return the result
 *
 */
public abstract class DWAbstractEventContext implements DWEventContext {

  private static Log log = LogFactory.getLog(DWAbstractEventContext.class);

  /**
   * When DWEvent was triggered, invark all DWEventListener's event method
   */
  @Override
  public final <E extends DWEvent> List<DWEventProcessResult<E>> publishEvent(E event) {

    // A null event fails here, before any listener lookup.
    Objects.requireNonNull(event);

    List<DWEventListener<E>> listenerList = this.getEventListeners(event);
    // filter listener
    listenerList = this.filterEventListeners(listenerList, event);

    // if listener is empty then return empty
    if (CollectionUtils.isEmpty(listenerList)) {
      // The shared immutable empty list, so callers must not add to the result.
      return Collections.emptyList();
    }

    // DWEventListener order
    this.sortEventListener(listenerList);

    List<DWEventProcessResult<E>> resultList = new ArrayList<>();
    // Yields one result per listener, in sorted order. A listener that throws an Exception does
    // not stop the ones after it, but an Error propagates and skips them.
    for (DWEventListener<E> listener : listenerList) {
      try {
        DWEventProcessResult<E> result = listener.onEvent(event);
        // A listener may return null. It still gets an entry, with an empty result for the event.
        if (result == null) {
          result = new DWEventProcessResult<>(event);
        }

        // 把 listener 給紀錄起來
        result.setListenerClassName(listener.getClass().getName());
        resultList.add(result);
      } catch (Exception e) {
        // The failure is logged and returned as that listener's result instead of being rethrown.
        log.error(event.getClass().getName() + ".onInitialize exception occured!", e);
        DWEventProcessResult<E> result = new DWEventProcessResult<>(event, e);
        result.setListenerClassName(listener.getClass().getName());
        resultList.add(result);
      }
    }

    return resultList;
  }

  /**
   * get the DWEventListener list which match the generic of event, it contains the applicationContext
   * 
   * @param event
   * @return
   */
  protected abstract <E extends DWEvent> List<DWEventListener<E>> getEventListeners(E event);

  /**
   * get the DWEventListener list which match the generic of event
   * 
   * @param applicationContext
   * @param event
   * @return
   */
  protected final <E extends DWEvent> List<DWEventListener<E>> getEventListeners(
      ApplicationContext applicationContext, E event) {
    // Uses the runtime class of the event, not the declared type E, to match listener beans by
    // their generic argument.
    ResolvableType resolvableType = ResolvableType.forClassWithGenerics(DWEventListener.class,
        event.getClass());
    String[] listenerNames = applicationContext.getBeanNamesForType(resolvableType);

    List<DWEventListener<E>> listenerList = Arrays.stream(listenerNames)
        .map(s -> (DWEventListener<E>) applicationContext.getBean(s)).collect(Collectors.toList());

    return listenerList;
  }

  /**
   * sort the DWEventListener
   * 
   * @param eventListenerList
   */
  protected <E extends DWEvent> void sortEventListener(List<DWEventListener<E>> eventListenerList) {
    // Sorts in place, so the list from getEventListeners and the filter must be mutable. Ordered,
    // @Order and @Priority values sort ascending, and listeners without one go last.
    Collections.sort(eventListenerList, AnnotationAwareOrderComparator.INSTANCE);
  }

  /**
   * get the key for identify the event listener
   * 
   * @param listener
   * @return
   */
  protected abstract <E extends DWEvent> String locateEventListener(DWEventListener<E> listener);

  /**
   * get the key of simplified event listener
   * 
   * @param listener
   * @return
   */
  protected <E extends DWEvent> String parseSimplifiedEventListener(DWEventListener<E> listener) {
    try {
      DWSimplifiedGroupLocationInfo groupLocationInfo = DWSimplifiedResourceUtils
          .getGroupName(listener.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());

      // A listener without group location info gets an empty key. The filter keeps it only if that
      // key is among the target app ids.
      if (!Objects.nonNull(groupLocationInfo)) {
        return "";
      } else {
        // 回傳來源 app id
        return DWSourceAppAwareUtils.getSourceAppId(groupLocationInfo.getName());
      }
    } catch (Exception e) {
      // Any failure is wrapped, including a class with no code source.
      throw new DWRuntimeException("Failed to parse simplified event listener location info!", e);
    }
  }

  /**
   * filter listener that do not meet the targeted appId
   * 
   * @param <E>
   * @param listenerList
   * @param event
   * @return
   */
  private <E extends DWEvent> List<DWEventListener<E>> filterEventListeners(
      List<DWEventListener<E>> listenerList, E event) {

    // multiple app environment will contain appId param
    if (DWSourceAppAwareUtils.isMultipleAppEnvironment()) {

      // get target appId
      List<String> appIds = this.getTargetAppIds(event);
      // Every listener is kept in a single-app environment, or when the event names no target app
      // ids.
      if (!appIds.isEmpty()) {
        // use locateEventListener to distinguish listener
        return listenerList.stream()
            .filter(listener -> appIds.contains(this.locateEventListener(listener)))
            .collect(Collectors.toList());
      }
    }

    return listenerList;
  }

  /**
   * get event targeted appId
   * 
   * @param <E>
   * @param event
   * @return
   */
  private <E extends DWEvent> List<String> getTargetAppIds(E event) {
    // The "appId" value must be a List of Strings. Any other value fails the cast or matches
    // nothing.
    if (Objects.nonNull(event.get("appId"))) {
      return (List<String>) event.get("appId");
    }

    return Collections.emptyList();
  }
}
