package com.drarenor.gateway.filter;

import jakarta.servlet.Filter;

/**
 * 判断目标方法是否允许匿名调用的过滤器基类
 */
public abstract class AllowAnonymousFilter implements Filter {
}
