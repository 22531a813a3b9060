/*
 * Adds a subject string to DWTokenBean; TokenService.generateToken writes it as the JWT subject.
 */
package com.drarenor.gateway.token;

import com.drarenor.app.service.DWTokenBean;

import java.util.Map;

/**
 * 签发 JWT 用的内容：profile、登录结果与 token 的 subject
 */
public class JwtTokenBean<T> extends DWTokenBean<T> {

    /**
     * verifyToken reads this back as JSON and takes its profile object.
     */
    private String subject;

    public JwtTokenBean(Map<String, Object> profile, T result) {
        super(profile, result);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
