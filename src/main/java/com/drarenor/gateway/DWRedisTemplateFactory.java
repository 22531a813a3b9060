/*
 * Builds a RedisTemplate over a Lettuce connection from dw-cache.properties, or returns null when
 * DWSwitcher reports the cache closed, so callers must handle a null template.
 */
package com.drarenor.gateway;

import com.drarenor.app.module.utils.DWResourceUtils;

import java.util.Properties;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;

/**
 * bean redisTemplate(EAI 链路的数据)：只在 dw-cache.properties 设定了 spring.redis.host 时建立(见 DWSwitcher)，否则为 null。
 * key 为字符串，value 以 JDK 序列化保存，取回时仍是原来的 Map、String 或 Boolean。
 */
public final class DWRedisTemplateFactory {

    public static RedisTemplate<String, Object> create() {
        // Checked first, so the properties file is never read while caching is off.
        if (DWSwitcher.isCloseCache()) {
            return null;
        }
        Properties properties = DWResourceUtils.getProperties("dw-cache.properties");
        // Host and port are trimmed; the port defaults to 6379, and a non-numeric value makes
        // parseInt throw NumberFormatException.
        LettuceConnectionFactory connectionFactory = new LettuceConnectionFactory(properties.getProperty("spring.redis.host").trim(),
                Integer.parseInt(properties.getProperty("spring.redis.port", "6379").trim()));
        // The factory is not a Spring-managed bean here, so it is initialised by hand before the
        // template uses it.
        connectionFactory.afterPropertiesSet();
        RedisTemplate<String, Object> redisTemplate = new RedisTemplate<>();
        redisTemplate.setConnectionFactory(connectionFactory);
        // Only the key serializers are set; the template's afterPropertiesSet below fills in its
        // default JDK serializer for values.
        redisTemplate.setKeySerializer(RedisSerializer.string());
        redisTemplate.setHashKeySerializer(RedisSerializer.string());
        redisTemplate.afterPropertiesSet();
        return redisTemplate;
    }
}
