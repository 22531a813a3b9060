/*
 * Resolves an EAI service request to a target API from the name field of the JSON digi-service
 * header, and replies with an error when it cannot. Before forwarding, it saves a case-insensitive
 * copy of the request headers under a key built from digi-reqid, in MongoDB and/or Redis when
 * those clients are set, unless digi-async-supply is present. It then wraps the request so that
 * digi-callback- headers other than digi-callback-callback and digi-callback-url are hidden and
 * token resolves to digi-token. It builds parameters from the wrapped headers and body and stores
 * the API, the parameters and the service id as request attributes.
 */
package com.drarenor.gateway.filter;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.eai.DWEAIServiceLocationInfo;
import com.drarenor.gateway.filter.exceptions.DWEaiMethodNotFoundException;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.mongodb.MongoClient;
import com.mongodb.MongoCommandException;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.bson.Document;
import org.json.JSONObject;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * @ClassName DWEaiServiceMethodLocateFilter
 * @Description eai 请求处理filter
 */
public class DWEaiServiceMethodLocateFilter implements Filter {
    private Environment environment;
    /**
     * mongoClient and redis may each be null; a null client disables the matching header store in
     * doFilter.
     */
    private MongoClient mongoClient;
    private RedisTemplate<String, Object> redis;
    private DWContainerContext containerContext;

    public DWEaiServiceMethodLocateFilter(Environment environment, MongoClient mongoClient, RedisTemplate<String, Object> redis, DWContainerContext containerContext) {
        this.environment = environment;
        this.mongoClient = mongoClient;
        this.redis = redis;
        this.containerContext = containerContext;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        DWServiceContext.getContext().remove();

        HttpServletRequest httpRequest = (HttpServletRequest) request;
        HttpServletResponse httpResponse = (HttpServletResponse) response;

        String digiService = httpRequest.getHeader("digi-service");
        // digi-service must hold a JSON object with a string name field; otherwise these calls
        // throw before the not-found reply below can be reached.
        JSONObject digiServiceJo = new JSONObject(digiService);
        String name = digiServiceJo.getString("name");

        //put service name from header digi-service into context
        DWServiceContext.getContext().setDigiServiceName(name);

        DWEAIServiceLocationInfo locationInfo = new DWEAIServiceLocationInfo(name, false);
        DWTargetAPI api = containerContext.getAPI(locationInfo);
        if (!DWTargetAPI.isValid(api)) {
            //回传错误
            DWEaiMethodNotFoundException e = new DWEaiMethodNotFoundException(name);
            DWFilterUtils.failResponse(e, httpResponse);
            return;
        }

        //暂存一分header到mongo/redis
        Enumeration<String> headerNames = httpRequest.getHeaderNames();
        // Case-insensitive keys make names that differ only in case collapse to one entry, and
        // getHeader supplies only the first value of a repeated header.
        Map<String, Object> requestHeaderForRedis = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (String headerName : Collections.list(headerNames)) {
            requestHeaderForRedis.put(headerName, httpRequest.getHeader(headerName));
        }
        String reqid = httpRequest.getHeader("digi-reqid");
        String digiAsyncSupply = httpRequest.getHeader("digi-async-supply");

        // The digi-async-supply header skips both stores. The Mongo store also needs a non-empty
        // reqid, because its first character names the collection.
        if (mongoClient != null && digiAsyncSupply == null && reqid != null && !reqid.isEmpty()) {
            // For example, reqid a1b2 is stored in collection a, so entries are spread over
            // collections by the leading character.
            String first = String.valueOf(reqid.charAt(0));
            String databaseName = environment.getProperty("fasyncMongoDatabaseName");
            String expireAfterString = environment.getProperty("fasyncMongoExpireAfter", "7");
            // Converts days to milliseconds: the default 7 gives 7*24*60*60*1000 = 604800000 ms. A
            // non-numeric property makes Long.valueOf throw NumberFormatException.
            long expireAfter = Long.valueOf(expireAfterString) * 24 * 60 * 60 * 1000;// 天数转毫秒，默认七天
            MongoDatabase database = mongoClient.getDatabase(databaseName);
            // Collection names are listed on every call to decide whether the collection and its
            // TTL index still have to be created.
            List<String> collectionNameList = database.listCollectionNames().into(new ArrayList<>());
            IndexOptions indexOptions = new IndexOptions().expireAfter(expireAfter, TimeUnit.MILLISECONDS);
            if (!collectionNameList.contains(first)) {
                // Another request may create the same collection between the listing above and
                // this call. Any command error other than code 48 is rethrown and aborts the
                // request.
                try {
                    database.createCollection(first);
                } catch (MongoCommandException e) {
                    // 并发请求已建立同名集合(NamespaceExists)
                    if (e.getErrorCode() != 48) {
                        throw e;
                    }
                }
                MongoCollection<Document> collection = database.getCollection(first);
                // The TTL index on expireAt uses the same expireAfter and is created only in the
                // branch where the collection was missing from the listing.
                collection.createIndex(new Document("expireAt", 1), indexOptions);
            }
            MongoCollection<Document> collection = database.getCollection(first);
            // The key prefix matches the Redis entry below, so both stores hold the same header
            // map under the same key.
            Document document = new Document("key", "eai:chain:progress:fasync:header:" + reqid)
                    .append("value", requestHeaderForRedis)
                    .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
            collection.insertOne(document);
        }
        // The Redis expiry comes from DWEAIProperties in seconds and is independent of
        // fasyncMongoExpireAfter.
        if (redis != null && digiAsyncSupply == null) {
            redis.opsForValue().set("eai:chain:progress:fasync:header:" + reqid,
                    requestHeaderForRedis, DWEAIProperties.getProperties().getRedisKeyExpireTime(), TimeUnit.SECONDS);
        }

        //convert headers
        DWRequestWrapper requestWrapper = new DWRequestWrapper(httpRequest) {
            @Override
            public Enumeration<String> getHeaderNames() {
                Vector<String> headerNamesVector = new Vector<>();
                Enumeration<String> headerNames = super.getHeaderNames();
                while (headerNames.hasMoreElements()) {
                    final String name = headerNames.nextElement();
                    // Each of these two names passes this test and then fails the next one because
                    // it starts with digi-callback-, so each is added exactly once. Every other
                    // digi-callback- header is dropped.
                    if ("digi-callback-callback".equals(name) || "digi-callback-url".equals(name)) {
                        headerNamesVector.add(name);
                    }
                    if (!name.startsWith("digi-callback-")) {
                        headerNamesVector.add(name);
                    }
                }
                Enumeration<String> newHeaderNames = headerNamesVector.elements();
                return newHeaderNames;
            }

            @Override
            public String getHeader(String name) {
                // token maps to digi-token when that header is present, and otherwise falls
                // through to the request's own token header.
                if ("token".equals(name)) {
                    String value = httpRequest.getHeader("digi-token");
                    if (value != null) {
                        return value;
                    }
                }
                if ("digi-callback-callback".equals(name) || "digi-callback-url".equals(name)) {
                    return super.getHeader(name);
                }
                // Hides the remaining digi-callback- headers to match getHeaderNames; this match
                // is case-sensitive, as is the one there.
                if (name.startsWith("digi-callback-")) {
                    return null;
                }
                return super.getHeader(name);
            }
        };

        DWParameters parameters = getDWParameters(requestWrapper);
        request.setAttribute("targetAPI", api);
        request.setAttribute("targetParameters", parameters);
        // The bare EAI service id; the callback filter stores its own id with an eai-callback@
        // prefix.
        request.setAttribute("targetServiceId", locationInfo.getEAIServiceId());
        chain.doFilter(requestWrapper, response);
    }

    /**
     * Builds a map with headers, filled from the wrapper's visible header names, and messageBody,
     * the body as UTF-8 text. digi-message is Base64-decoded into UTF-8 text in headers, and
     * invalid Base64 makes decode throw IllegalArgumentException.
     */
    protected static DWDefaultParameters getDWParameters(DWRequestWrapper request)
            throws IOException {
        JSONObject headerJo = new JSONObject();
        Enumeration<String> headerNames = request.getHeaderNames();
        // This map goes into the service context and keeps every value as received, including
        // digi-message still in Base64.
        Map<String, Object> requestHeader = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        for (String headerName : Collections.list(headerNames)) {
            requestHeader.put(headerName, request.getHeader(headerName));
            if ("digi-message".equalsIgnoreCase(headerName)) {
                headerJo.put(headerName,
                        new String(Base64.getDecoder().decode(request.getHeader(headerName)), StandardCharsets.UTF_8));
            } else {
                headerJo.put(headerName, request.getHeader(headerName));
            }
        }
        // The body is decoded as UTF-8 regardless of any charset the request declares.
        String body = new String(request.getBody(), StandardCharsets.UTF_8);
        DWServiceContext.getContext().setRequestHeader(requestHeader);
        JSONObject invokeParameterJo = new JSONObject();
        invokeParameterJo.put("headers", headerJo);
        invokeParameterJo.put("messageBody", body);
        // toMap turns the nested JSONObject into plain maps, so headers reaches
        // DWDefaultParameters as a Map.
        return new DWDefaultParameters(invokeParameterJo.toMap());
    }

    @Override
    public void destroy() {
    }
}
