package com.talrabex.uploader.web.aop;

import org.aspectj.lang.annotation.Pointcut;

/**
 * This class consists of common Pointcut definitions for the Luna LNG application.
 */
public class UploaderPointcutsAspect {

    /**
     * Pointcut for calls to BatchController.getBatch(Long, HttpServletRequest).
     */
    @Pointcut("execution(* com.talrabex.uploader.control.BatchController.getBatch(java.lang.Long, javax.servlet.http.HttpServletRequest))")
    public void inControlHandleLayer() {}

}
