package com.drarenor.gateway.filter;

import jakarta.servlet.Filter;

/**
 * 校验调用者身份(token)的过滤器基类
 */
public abstract class AuthenticationFilter implements Filter {
}
