package com.drarenor.app.service.alarm;

import com.drarenor.app.commons.eai.alarm.EAICallbackDelayed;

import java.util.function.Predicate;

/**
 * EAI 回调告警(可选的扩展点，本程序未提供实现)：等待中的回调未按时到达时告警
 */
public interface EaiCallbackArarmService {

    /**
     * 确认回调已到达
     */
    void ackCallBack(EAICallbackDelayed callbackDelayed);

    /**
     * 开始告警；finished 判断等待中的回调是否已无需告警
     */
    void startArarm(Predicate<EAICallbackDelayed> finished);
}
