/*
 * Reads the current method's annotations into a field, then passes the result on to the next
 * handler.
 */
package com.drarenor.gateway.result;

import com.drarenor.app.container.AnnotaionUtils;
import com.drarenor.app.service.DWResult;

import java.lang.annotation.Annotation;

/*
* 專門處理结果回傳時需要執行的邏輯
* */
public class DWResultInvokerHandler extends DWResultHandler{
    protected Annotation[] _methodAnnotations = null;

    @Override
    public Object process(Object result) throws Exception {
        // Null when AnnotaionUtils has no annotation map; the field is overwritten on each call,
        // so it holds only the latest call's annotations.
        _methodAnnotations = (AnnotaionUtils.getAnnotation() == null) ? null : (Annotation[]) AnnotaionUtils.getAnnotation().get("methodAnnotations");

        if(_methodAnnotations != null){
            for (Annotation annotation : _methodAnnotations) {
                if(annotation instanceof DWResult){
                    return super.process(result);
                }
            }
        }

        return super.process(result);
    }
}
