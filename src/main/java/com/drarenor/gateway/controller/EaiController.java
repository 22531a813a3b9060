/*
 * Spring REST controller, active under the bio profile, that runs EAI service calls: /eai for
 * first requests, /eai/callback for later steps of a chained call, and /eai/syncProd for
 * registration and sync actions. The first two read the target API and its parameters from servlet
 * request attributes, invoke them through DWContainerContext, and branch on the exact class of the
 * result. Chain state goes to Redis, to MongoDB or to both, whichever beans exist, and reads try
 * Redis first. Async results run on executors and report through DWEAICallback and CallbackTask.
 * Failures become a DWEAIErrorResult body with a failure digi-srvcode header, still under HTTP
 * 200.
 */
package com.drarenor.gateway.controller;

import com.drarenor.app.commons.eai.alarm.EAICallbackDelayed;
import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.container.DWDefaultParameters;
import com.drarenor.app.container.DWHeader;
import com.drarenor.app.container.DWMethod;
import com.drarenor.app.container.DWParameters;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.eai.CallbackTask;
import com.drarenor.app.eai.DWEAICallback;
import com.drarenor.app.eai.DWEAIProperties;
import com.drarenor.app.eai.DigiSrvcode;
import com.drarenor.app.eai.EAIExceptionHandler;
import com.drarenor.app.eai.FasyncChainTask;
import com.drarenor.app.eai.FasyncTask;
import com.drarenor.app.eai.exception.DWEaiException;
import com.drarenor.app.eai.fasynctask.FasyncTaskService;
import com.drarenor.app.eai.fasynctask.FasyncTaskVo;
import com.drarenor.app.eai.serviceinstance.ServiceInstanceService;
import com.drarenor.app.eai.serviceinstance.ServiceInstanceVo;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.json.gson.DWJsonViewGsonProvider;
import com.drarenor.app.log.DapLogUtils;
import com.drarenor.app.log.service.DapLogService;
import com.drarenor.app.module.DWModuleClassLoader;
import com.drarenor.app.module.spring.DWModuleSpringUtils;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWEAIChainEndResult;
import com.drarenor.app.service.DWEAIChainProgressResult;
import com.drarenor.app.service.DWEAIChainResult;
import com.drarenor.app.service.DWEAIChainTotalResult;
import com.drarenor.app.service.DWEAIErrorResult;
import com.drarenor.app.service.DWEAIFasyncChainEndResult;
import com.drarenor.app.service.DWEAIFasyncChainResult;
import com.drarenor.app.service.DWEAIFasyncResult;
import com.drarenor.app.service.DWEAIFasyncTaskResult;
import com.drarenor.app.service.DWEAIResult;
import com.drarenor.app.service.DWServiceChainContext;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.alarm.EaiCallbackArarmService;
import com.drarenor.app.service.eai.DWEAIHeaderRepository;
import com.drarenor.app.service.utils.DWServiceChainUtils;
import com.drarenor.gateway.http.DWRequestWrapper;
import com.drarenor.gateway.service.eai.IEAISyncProdService;
import com.drarenor.gateway.service.eai.SyncProdServiceVo;
import com.drarenor.gateway.service.permission.DWSecurityContext;
import com.mongodb.MongoCommandException;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Updates;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bson.Document;
import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cloud.client.discovery.event.InstanceRegisteredEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.HttpHeaders;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * EAI 请求入口。
 * 链式请求的中间数据以 digiReqid 或 digi-callback-parent-reqid 为键存入 redis 或 mongo：
 *    eai:chain:parameter:{reqid}  field: 服务名或回调ID, value: chainParameter
 *    eai:chain:history:{reqid}    field: 回调ID, value: 回调的响应结果
 *    eai:chain:signal:{reqid}     value: 链路的最终结果
 *    eai:chain:progress:sync:{reqid} / eai:chain:progress:fasync:{reqid} 链路进行中的标记
 * 回调请求时，将 parameter 与 history 以 {field}-parameter、{field}-history 放入 headers 后再调用服务。
 * 同步链路会等待 signal 出现，取得结果后清理链路数据。
 *
 * digiReqid 每次接口请求的ID
 * parentDigiReqid 父级的ID
 *
 * */

@RestController
@Profile("bio")
public class EaiController implements ApplicationListener<InstanceRegisteredEvent> {

    private static Log log = LogFactory.getLog(EaiController.class);

    /**
     * Each prefix is completed with a request id. The same full string is the Redis key, the value
     * of the Mongo document's key field, or the GridFS filename for large entries.
     */
    private static final String CHAIN_PARAMETER_PREFIX = "eai:chain:parameter:";
    private static final String CHAIN_HISTORY_PREFIX = "eai:chain:history:";
    private static final String CHAIN_SIGNAL_PREFIX = "eai:chain:signal:";
    private static final String CHAIN_PROGRESS_SYNC_PREFIX = "eai:chain:progress:sync:";
    private static final String CHAIN_PROGRESS_FASYNC_PREFIX = "eai:chain:progress:fasync:";
    /**
     * Holds a header map that serves as the callback header for async work and as the source of
     * sync response headers. This class only reads and deletes this key.
     */
    private static final String CHAIN_PROGRESS_FASYNC_HEADER_PREFIX = "eai:chain:progress:fasync:header:";

    /**
     * Name of the servlet request attribute holding the resolved DWTargetAPI. The endpoints and
     * logException both read it. A missing attribute makes api.getMethod() throw inside the try,
     * which gives an error response.
     */
    private static final String KEY_TARGET_API = "targetAPI";
    private static final String KEY_HEADERS = "headers";
    /**
     * Response header names set on both the success and failure paths: digi-srvver carries
     * properties.getHostVer(), and digi-srvcode carries the success or failure code.
     */
    private static final String KEY_DIGI_SRVVER = "digi-srvver";
    private static final String KEY_DIGI_SRVCODE = "digi-srvcode";

    /**
     * Header names that addSyncResponseHeader copies from the stored header map to the response,
     * besides any name starting with digi-callback-. List.contains is case-sensitive, which is why
     * several names appear in both mixed-case and lowercase spelling.
     */
    private static final List<String> SERVICE_HEADER_WHITELIST = Stream
            .of("token", "routerkey", "locale", "innertoken", "security-token", "digi-compressed", "tx-xid",
                "Pinpoint-TraceID", "Pinpoint-SpanID", "Pinpoint-pSpanID", "Pinpoint-Flags", "Pinpoint-pAppName", "Pinpoint-pAppType", "Pinpoint-Host",
                "pinpoint-traceid", "pinpoint-spanid", "pinpoint-pspanid", "pinpoint-flags", "pinpoint-pappname", "pinpoint-papptype", "pinpoint-host",
                "traceId")
            .collect(Collectors.toCollection(ArrayList::new));

    private static final List<String> CALLBACK_HEADER_WHITELIST = Stream
            .of("routerkey", "security-token", "digi-compressed", "locale")
            .collect(Collectors.toCollection(ArrayList::new));

    @Autowired
    private EAIExceptionHandler eaiExceptionHandler;

    /**
     * Shared fixed pool for async tasks without a pool name, created on first use by
     * getFasyncTaskExecutorService when pooling is enabled. shutDownFasyncTaskExecutorService
     * leaves it running, because that method only shuts down when pooling is off.
     */
    private ExecutorService fasyncTaskExecutorService;

    /**
     * Used only as the monitor while creating the shared pool; its boolean value is not read or
     * changed.
     */
    private AtomicBoolean fasyncTaskExecutorServiceInitial = new AtomicBoolean(false);

    /**
     * Named fixed pools, one per fasyncTaskPoolName. Each is created lazily, and they are removed
     * only by cleanFasyncTaskExecutorServiceMap.
     */
    private Map<String, ExecutorService> fasyncTaskExecutorServiceMap = new ConcurrentHashMap<>();

    /**
     * One monitor object per pool name, so creating one named pool does not block the creation of
     * another.
     */
    private Map<String, AtomicBoolean> fasyncTaskExecutorServiceInitialMap = new ConcurrentHashMap<>();

    @Autowired
    private DWContainerContext containerContext;

    @Autowired
    private DWEAIHeaderRepository eaiHeaderRepository;

    @Autowired
    private DWEAIProperties properties;

    @Autowired
    Environment environment;

    /**
     * Optional store for chain state. When it is absent, every Mongo branch is skipped and only
     * Redis, if present, carries the chain.
     */
    @Autowired(required = false)
    @Qualifier("fasyncMongo")
    private MongoClient mongoClient;

    /**
     * Optional store for chain state. When present, reads consult it before Mongo, and Mongo is
     * read only when Redis yields nothing.
     */
    @Autowired(required = false)
    @Qualifier("redisTemplate")
    private RedisTemplate<String, Object> redis;

    /**
     * Optional. When present, it is told of each arriving callback and is started with a predicate
     * once the instance registers.
     */
    @Autowired(required = false)
    EaiCallbackArarmService eaiCallbackArarmService;

    /**
     * Optional. It is used by the task persistence helpers when pool persistence is on, and by the
     * info method to list waiting tasks.
     */
    @Autowired(required = false)
    @Qualifier("dwEaiFasyncTaskService")
    FasyncTaskService dwEaiFasyncTaskService;

    @Autowired(required = false)
    @Qualifier("dwEaiServiceInstanceService")
    ServiceInstanceService dwEaiServiceInstanceService;

    /**
     * Handles one step of a chained call, addressed by the digi-callback-parent-reqid header.
     * Before invoking, it merges every stored parameter and history entry of the parent into the
     * parameters' headers map, so the service sees the earlier steps. After invoking, a progress
     * result stores this step's parameter and result under the digi-callback-callback id. A
     * chain-end result writes the total as the signal that the waiting /eai request polls for, and
     * an async chain-end result runs its final task on a new thread. Errors become either a signal
     * or a failure callback, depending on which progress marker exists.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(method = RequestMethod.POST, path = "/eai/callback")
    public Object callback() throws Exception {
        HttpServletRequest request = EaiInfoUtils.getRequest();
        HttpServletResponse response = EaiInfoUtils.getResponse();
        // A null profile becomes an empty map, so invoke always receives a non-null profile.
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if (profile == null) {
            profile = Collections.emptyMap();
        }
        // Read before the try, so both the success and the failure path can send it.
        String digiSrvver = properties.getHostVer();
        Object result = null;
        DigiSrvcode digiSrvcode = DigiSrvcode.success;

        // Empty string when the header is missing. The Mongo helpers need a non-empty id, because
        // they take its first character.
        String parentDigiReqid = getParentDigiReqid();

        // 确认回调已到达
        if (null != eaiCallbackArarmService)
            eaiCallbackArarmService.ackCallBack(new EAICallbackDelayed(getDigiReqid()));

        // Read before the try, so the finally block can add the service chain id and log the
        // response with it even after a failure.
        Map<String, Object> requestHeader = getRequestHeader();
        Object invokeResult = null;
        try {
            DWTargetAPI api = (DWTargetAPI) request.getAttribute(KEY_TARGET_API);
            DWParameters apiParameters = (DWParameters) request.getAttribute("targetParameters");

            // The cast assumes DWDefaultParameters; any other DWParameters type throws
            // ClassCastException here, and the catch turns that into an error result. A missing
            // headers entry yields a fresh map, which is written back into parameters after the
            // merge.
            Map<String, Object> parameters = ((DWDefaultParameters) apiParameters).getPararmeters();
            Map<String, String> headers = (Map<String, String>) parameters.getOrDefault(KEY_HEADERS, new HashMap<>());

            // 主流程请求结束后，传递参数的数据结构 不管是否为异步请求都会执行
            boolean parameterKeyInRedis = false;
            // If Redis holds the parent's parameter hash, Mongo is not read at all. Mongo is
            // consulted only when Redis is absent or lacks the key; in that case both its plain
            // documents and its GridFS files are merged.
            if(redis != null){
                parameterKeyInRedis = redis.hasKey(CHAIN_PARAMETER_PREFIX + parentDigiReqid);
            }
            if (parameterKeyInRedis) {
                Set<Object> keys = redis.opsForHash().keys(CHAIN_PARAMETER_PREFIX + parentDigiReqid);
                for (Object key : keys) {
                    String chainParameter = (String) redis.opsForHash().get(CHAIN_PARAMETER_PREFIX + parentDigiReqid, key);
                    headers.put(key + "-parameter", chainParameter);
                }
            } else if (mongoClient != null) {
                // chainParameter
                MongoCollection<Document> collection = getCollection(parentDigiReqid);
                long count = collection.countDocuments(Filters.eq("key", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
                // Documents flagged delete=true are skipped, and a missing flag counts as false.
                if (count > 0) {
                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
                    MongoCursor<Document> mongoCursor = findIterable.iterator();
                    while (mongoCursor.hasNext()) {
                        Document document = mongoCursor.next();
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            String hashKey = document.getString("hashKey");
                            String chainParameter = document.getString("value");
                            headers.put(hashKey + "-parameter", chainParameter);
                        }
                    }
                }

                // Parameters too large for a plain document are stored in GridFS by
                // attachChainParameter, with the field name kept in hashKey on the files entry.
                // They are read after the plain documents, so for the same hashKey the GridFS
                // value overwrites the header. The bytes are decoded with the platform default
                // charset, matching the getBytes() used when they were written.
                MongoCollection<Document> filesCollection = getFilesCollection(parentDigiReqid);
                GridFSBucket gridFSBucket = getGridFSBucket(parentDigiReqid);
                long filesCollectionCount = filesCollection.countDocuments(Filters.eq("filename", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
                if (filesCollectionCount > 0) {
                    FindIterable<Document> findIterable = filesCollection.find(Filters.eq("filename", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
                    MongoCursor<Document> mongoCursor = findIterable.iterator();
                    while (mongoCursor.hasNext()) {
                        Document document = mongoCursor.next();
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            ObjectId oid = document.getObjectId("_id");
                            String hashKey = document.getString("hashKey");
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            gridFSBucket.downloadToStream(oid, byteArrayOutputStream);
                            String chainParameter = byteArrayOutputStream.toString();
                            headers.put(hashKey + "-parameter", chainParameter);
                        }
                    }
                }
            }

            // 历史请求的情况
            boolean historyKeyInRedis = false;
            // Mirrors the parameter merge. If Redis has the history hash, Mongo is skipped;
            // otherwise plain documents and then GridFS files are merged, and later entries
            // overwrite earlier ones for the same field.
            if(redis != null){
                historyKeyInRedis = redis.hasKey(CHAIN_HISTORY_PREFIX + parentDigiReqid);
            }
            if (historyKeyInRedis) {
                Set<Object> keys = redis.opsForHash().keys(CHAIN_HISTORY_PREFIX + parentDigiReqid);
                for (Object key : keys) {
                    String chainHistory = (String) redis.opsForHash().get(CHAIN_HISTORY_PREFIX + parentDigiReqid, key);
                    headers.put(key + "-history", chainHistory);
                }
            } else if (mongoClient != null) {
                // chainHistory
                MongoCollection<Document> collection = getCollection(parentDigiReqid);
                long count = collection.countDocuments(Filters.eq("key", CHAIN_HISTORY_PREFIX + parentDigiReqid));
                if (count > 0) {
                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_HISTORY_PREFIX + parentDigiReqid));
                    MongoCursor<Document> mongoCursor = findIterable.iterator();
                    while (mongoCursor.hasNext()) {
                        Document document = mongoCursor.next();
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            String hashKey = document.getString("hashKey");
                            String chainHistory = document.getString("value");
                            headers.put(hashKey + "-history", chainHistory);
                        }
                    }
                }

                MongoCollection<Document> filesCollection = getFilesCollection(parentDigiReqid);
                GridFSBucket gridFSBucket = getGridFSBucket(parentDigiReqid);
                long filesCollectionCount = filesCollection.countDocuments(Filters.eq("filename", CHAIN_HISTORY_PREFIX + parentDigiReqid));
                if (filesCollectionCount > 0) {
                    FindIterable<Document> findIterable = filesCollection.find(Filters.eq("filename", CHAIN_HISTORY_PREFIX + parentDigiReqid));
                    MongoCursor<Document> mongoCursor = findIterable.iterator();
                    while (mongoCursor.hasNext()) {
                        Document document = mongoCursor.next();
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            ObjectId oid = document.getObjectId("_id");
                            String hashKey = document.getString("hashKey");
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            gridFSBucket.downloadToStream(oid, byteArrayOutputStream);
                            String chainHistory = byteArrayOutputStream.toString();
                            headers.put(hashKey + "-history", chainHistory);
                        }
                    }
                }
            }

            // The merged headers are put back and a new DWDefaultParameters is built, so the
            // invoked method receives the merged headers.
            parameters.put(KEY_HEADERS, headers);
            apiParameters = new DWDefaultParameters(parameters);

            DWJsonViewGsonProvider.initCurrentViewInfo(api.getMethod().getMethod());
            invokeResult = this.containerContext.invoke(api, apiParameters, profile);

            // Branches compare the exact runtime class, so a subclass of any listed type does not
            // match its parent's branch; it falls through to the Map check or is returned
            // unchanged. A null result skips every typed branch and is returned as null.
            if (invokeResult != null && invokeResult.getClass().equals(DWEAIResult.class)) {
                digiSrvcode = ((DWEAIResult) invokeResult).getDigiSrvcodeOrDefault(DigiSrvcode.success);
                result = DWJsonViewGsonProvider.toJson(invokeResult, DWEAIResult.class);
            } else if (invokeResult != null && invokeResult.getClass().equals(DWEAIChainProgressResult.class)) {
                DWEAIChainProgressResult chainProgressResult = (DWEAIChainProgressResult) invokeResult;
                digiSrvcode = chainProgressResult.getDigiSrvcodeOrDefault(DigiSrvcode.success);

                Map<String, Object> chainParameter = chainProgressResult.getChainParameter();
                // The callback id names this step. attachChainParameter stores the new parameter
                // under the parent id with this id as field, so a callback id of step2 gives the
                // next callback of the same parent a step2-parameter header.
                String callback = getCallbackId();
                attachChainParameter(chainParameter, parentDigiReqid, callback);

                // 历史请求结果 不管是否为异步请求都会执行
                DWEAIResult dwEaiResult = chainProgressResult.getDWEAIResult();
                // The step's own DWEAIResult is serialized once and is used both as the HTTP body
                // and as the stored history value.
                result = DWJsonViewGsonProvider.toJson(dwEaiResult, DWEAIResult.class);
                // chainHistory
                if(redis != null){
                    // The expiry is reset on every step, so the whole history hash lives
                    // properties.getRedisKeyExpireTime() seconds past the latest write.
                    redis.opsForHash().put(CHAIN_HISTORY_PREFIX + parentDigiReqid, callback, result);
                    redis.expire(CHAIN_HISTORY_PREFIX + parentDigiReqid, properties.getRedisKeyExpireTime(), TimeUnit.SECONDS);
                }
                if (mongoClient != null) {
                    MongoCollection<Document> collection = getCollection(parentDigiReqid);
                    long expireAfter = getExpireAfter();
                    // Each step inserts a new Mongo document, and entries are told apart by
                    // hashKey. expireAt is now plus getExpireAfter(), which is 14 days by default.
                    Document document = new Document("key", CHAIN_HISTORY_PREFIX + parentDigiReqid).append("hashKey", callback)
                            .append("value", result)
                            .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
                    collection.insertOne(document);
                }
            } else if (invokeResult != null && invokeResult.getClass().equals(DWEAIFasyncChainEndResult.class)) {
                DWEAIFasyncChainEndResult fasyncChainEndResult = (DWEAIFasyncChainEndResult) invokeResult;
                digiSrvcode = fasyncChainEndResult.getDigiSrvcodeOrDefault(DigiSrvcode.success);

                CallbackTask callbackTask = fasyncChainEndResult.getCallbackTask();

                // 在这里会触发最后的异步方法，所以逻辑修改为最后的异步方法会使用 最后触发的异步请求的header
                DWServiceContext finalContext = DWServiceContext.getContext().deepClone();
                // Both contexts are deep-copied on the request thread and installed on the worker
                // below, so the final task works on snapshots taken when this callback arrived.
                DWSecurityContext finalSecurityContext = DWSecurityContext.getSecurityContext().deepClone();

                // Looks up the stored callback header in Redis first. Mongo is read only if Redis
                // returned nothing or is absent, and Mongo documents flagged delete are ignored.
                // The stored value is cast straight to a Map.
                Object redisValue = null;
                Map<String, Object> redisCallbackHeader = null;
                if(redis != null){
                    redisValue = redis.opsForValue().get(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + parentDigiReqid);
                    if (redisValue != null) {
                        redisCallbackHeader = (Map<String, Object>) redisValue;
                    }
                }

                if (mongoClient != null && redisValue == null) {
                    MongoCollection<Document> collection = getCollection(parentDigiReqid);
                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + parentDigiReqid));
                    Document document = findIterable.first();
                    if (document != null) {
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            Object mongoValue = document.get("value", Map.class);
                            if (mongoValue != null) {
                                redisCallbackHeader = (Map<String, Object>) mongoValue;
                            }
                        }
                    }
                }

                // 没有缓存的回调header时，移除当前请求中的回调相关header
                if (redisCallbackHeader == null || redisCallbackHeader.isEmpty()) {
                    // With these removed, onEaiCallback sees neither digi-callback-url nor
                    // digi-callback-servicenameurl, so it takes the local execute() path instead
                    // of decentralization.
                    requestHeader.remove("digi-callback-url");
                    requestHeader.remove("digi-callback-servicenameurl");
                    requestHeader.remove("digi-callback-callback");
                    requestHeader.remove("digi-callback-local-url");
                }
                // A non-empty stored header wins. Otherwise a copy of the current request header,
                // made after the removals above, is used, so changes to it on the worker do not
                // touch requestHeader.
                Map<String, Object> callbackHeader = redisCallbackHeader != null && !redisCallbackHeader.isEmpty() ? redisCallbackHeader : new HashMap<>(requestHeader);

                // Locale and MDC values are thread-bound. They are captured here together with the
                // module name and the chain context, then restored on the worker before any work
                // runs.
                Locale locale = LocaleContextHolder.getLocale();
                String currentModule = DWServiceContext.getContext().getGroupName();
                DWServiceChainContext serviceChainContext = DWServiceChainContext.getContext();
                String pTxId = MDC.get("PtxId");

                // A fresh single-thread executor is created for each callback. shutdown() in
                // finally only stops new submissions, so the submitted task still runs and the
                // thread ends afterwards.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                try {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                LocaleContextHolder.setLocale(locale);
                                DWModuleClassLoader.setCurrentModuleName(currentModule);
                                DWServiceChainContext.recovery(serviceChainContext);
                                MDC.put("PtxId", pTxId);

                                DWServiceContext.setContext(finalContext);
                                DWSecurityContext.setSecurityContext(finalSecurityContext);

                                // On success, the task result is reported through onEaiCallback
                                // without the isLmcLog flag; any Throwable sends a failure
                                // callback instead. In both cases finally clears all chain data of
                                // the parent id, since this is the chain's last step.
                                DWEAIFasyncTaskResult eaiFasyncTaskResult = fasyncChainEndResult.getDWEAIFasyncTaskResult();
                                // 在异步线程中重新设置回调header
                                DWServiceContext.getContext().setRequestHeader(callbackHeader);
                                onEaiCallback(parentDigiReqid, eaiFasyncTaskResult, callbackTask, callbackHeader);
                            } catch (Throwable e) {
                                DWServiceContext.getContext().setRequestHeader(callbackHeader);
                                onFasyncException(e, parentDigiReqid, callbackTask, callbackHeader);
                            } finally {
                                clearChain(parentDigiReqid);
                            }
                        }
                    });
                } catch (Throwable e) {
                    throw e;
                } finally {
                    executorService.shutdown();
                }

                // The HTTP response returns this DWEAIResult at once, without waiting for the
                // worker's callback.
                DWEAIResult dwEaiResult = fasyncChainEndResult.getDWEAIResult();
                result = DWJsonViewGsonProvider.toJson(dwEaiResult, DWEAIResult.class);
            } else if (invokeResult != null && invokeResult.getClass().equals(DWEAIChainEndResult.class)) {
                DWEAIChainEndResult chainEndResult = (DWEAIChainEndResult) invokeResult;
                digiSrvcode = chainEndResult.getDigiSrvcodeOrDefault(DigiSrvcode.success);

                DWEAIResult dwEaiResult = chainEndResult.getDWEAIResult();
                result = DWJsonViewGsonProvider.toJson(dwEaiResult, DWEAIResult.class);

                // The total is written as the signal under the parent id. An /eai request whose
                // digi-reqid equals this parent id is polling for exactly this key and returns the
                // value as its body.
                DWEAIChainTotalResult chainTotalResult = chainEndResult.getChainTotalResult();
                Object totalResult = DWJsonViewGsonProvider.toJson(chainTotalResult, DWEAIChainTotalResult.class);
                // signal
                if(redis != null){
                    redis.opsForValue().set(CHAIN_SIGNAL_PREFIX + parentDigiReqid, totalResult, properties.getRedisKeyExpireTime(), TimeUnit.SECONDS);
                }
                if (mongoClient != null) {
                    MongoCollection<Document> collection = getCollection(parentDigiReqid);
                    long expireAfter = getExpireAfter();
                    Document document = new Document("key", CHAIN_SIGNAL_PREFIX + parentDigiReqid).append("value", totalResult)
                            .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
                    collection.insertOne(document);
                }
            } else if (invokeResult instanceof Map<?, ?>) {
                // Map results with a std_data key are serialized as they are. Other maps become
                // the data of a DWEAIResult built with "0" and two empty strings.
                Map<String, Object> mapResult = (Map<String, Object>)invokeResult;
                if(mapResult.containsKey("std_data")){
                    result = DWJsonViewGsonProvider.toJson(invokeResult);
                }
                else{
                    DWEAIResult dwEaiResult = new DWEAIResult("0", "", "", (Map<String, Object>)invokeResult);
                    result = DWJsonViewGsonProvider.toJson(dwEaiResult, DWEAIResult.class);
                }
            } else {
                // Any other value, including null, becomes the body unchanged.
                result = invokeResult;
            }

            // Success headers are added only after the serialization above succeeds. If anything
            // there throws, the catch adds the failure code instead.
            response.addHeader(KEY_DIGI_SRVVER, digiSrvver);
            response.addHeader(KEY_DIGI_SRVCODE, digiSrvcode.value());
        } catch (Throwable e) {
            response.addHeader(KEY_DIGI_SRVVER, digiSrvver);
            response.addHeader(KEY_DIGI_SRVCODE, DigiSrvcode.failure.value());

            String code = "-1";
            String sqlCode = "";
            String description = null;
            Map<String, Object> parameter = new HashMap<>();
            String message = null;
            String stacktrace = null;

            boolean isDwEaiException = false;
            DWEaiException eaiException = new DWEaiException();
            // getThrowableList lists e first and its deepest cause last. The loop does not stop at
            // a match, so the deepest DWEaiException in the chain supplies the error fields.
            List<Throwable> throwableList = ExceptionUtils.getThrowableList(e);
            for(Throwable throwable : throwableList){
                if(throwable instanceof DWEaiException){
                    eaiException = (DWEaiException) throwable;
                    isDwEaiException = true;
                }
            }
            // Without any DWEaiException in the chain, eaiExceptionHandler.parse builds one from
            // the whole exception.
            if(!isDwEaiException){
                eaiException = eaiExceptionHandler.parse(e);
            }

            // Fallbacks for exceptions that carry no description, message or stack trace of their
            // own.
            String defaultDescription = getRootCausePureMessage(e);
            String defaultMessage = getRootCauseMessage(e);
            String defaultStacktrace = getStacktrace(e);

            code = eaiException.getCode();
            sqlCode = eaiException.getSqlCode();
            description = eaiException.getDescription(defaultDescription);
            parameter = eaiException.getParameter();
            message = eaiException.getMessage(defaultMessage);
            stacktrace = eaiException.getStacktrace(defaultStacktrace);

            DWEAIErrorResult dwEaiResult = new DWEAIErrorResult(code, sqlCode, description, parameter);
            dwEaiResult.setMessage(message);
            dwEaiResult.setErrorList(eaiException.getErrorList());
            dwEaiResult.setErrorInstructors(eaiException.getInstructors());
            dwEaiResult.setStacktrace(stacktrace);
            // Serialized with the plain Gson instance rather than the JSON-view provider used for
            // success results.
            result = DWGsonProvider.getGson().toJson(dwEaiResult, dwEaiResult.getClass());

            // Decides how the parent chain learns of the failure. The sync marker is checked
            // first, in Redis and then Mongo. The async marker is checked only if no sync marker
            // was found, so a parent with both markers is treated as sync.
            boolean hasSyncKey = false;
            boolean hasFasyncKey = false;
            if(redis != null){
                hasSyncKey = redis.hasKey(CHAIN_PROGRESS_SYNC_PREFIX + parentDigiReqid);
            }
            if (mongoClient != null && !hasSyncKey) {
                MongoCollection<Document> collection = getCollection(parentDigiReqid);
                long count = collection.countDocuments(Filters.eq("key", CHAIN_PROGRESS_SYNC_PREFIX + parentDigiReqid));
                if (count > 0) {
                    hasSyncKey = true;
                }
            }
            if (!hasSyncKey) {
                if(redis != null){
                    hasFasyncKey = redis.hasKey(CHAIN_PROGRESS_FASYNC_PREFIX + parentDigiReqid);
                }
                if (mongoClient != null && !hasFasyncKey) {
                    MongoCollection<Document> collection = getCollection(parentDigiReqid);
                    long count = collection.countDocuments(Filters.eq("key", CHAIN_PROGRESS_FASYNC_PREFIX + parentDigiReqid));
                    if (count > 0) {
                        hasFasyncKey = true;
                    }
                }
            }

            // For a sync chain the error JSON becomes the signal. The /eai request waiting on it
            // then returns this error body and clears the chain itself.
            if (hasSyncKey) {
                if(redis != null){
                    redis.opsForValue().set(CHAIN_SIGNAL_PREFIX + parentDigiReqid, result, properties.getRedisKeyExpireTime(), TimeUnit.SECONDS);
                }
                if (mongoClient != null) {
                    MongoCollection<Document> collection = getCollection(parentDigiReqid);
                    long expireAfter = getExpireAfter();
                    Document document = new Document("key", CHAIN_SIGNAL_PREFIX + parentDigiReqid).append("value", result)
                            .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
                    collection.insertOne(document);
                }
            } else if (hasFasyncKey){
                // 异步链路出错：回调异常结果并清理链路数据
                Object redisValue = null;
                // The stored callback header is resolved as in the success branch: Redis first,
                // then Mongo documents not flagged delete, and otherwise a copy of this request's
                // header.
                Map<String, Object> redisCallbackHeader = null;
                if(redis != null){
                    redisValue = redis.opsForValue().get(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + parentDigiReqid);
                    if (redisValue != null) {
                        redisCallbackHeader = (Map<String, Object>) redisValue;
                    }
                }

                if (mongoClient != null && redisValue == null) {
                    MongoCollection<Document> collection = getCollection(parentDigiReqid);
                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + parentDigiReqid));
                    Document document = findIterable.first();
                    if (document != null) {
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            Object mongoValue = document.get("value", Map.class);
                            if (mongoValue != null) {
                                redisCallbackHeader = (Map<String, Object>) mongoValue;
                            }
                        }
                    }
                }
                Map<String, Object> callbackHeader = redisCallbackHeader != null && !redisCallbackHeader.isEmpty() ? redisCallbackHeader : new HashMap<>(requestHeader);
                DWServiceContext.getContext().setRequestHeader(callbackHeader);
                // No callbackTask is passed, so only the DWEAICallback built in onFasyncException
                // reports the failure. The chain data of the parent is cleared right after.
                onFasyncException(e, parentDigiReqid, null, callbackHeader);
                clearChain(parentDigiReqid);
            }
            // Logged for every failure, after any signal or callback above.
            logException(e);
        } finally {
            if (DWServiceChainUtils.isServiceChainEnabled()) {
                // With service chaining on, the chain target id is added to requestHeader before
                // the response log, so the log entry carries it. The same id also goes into the
                // HTTP response headers below.
                requestHeader.put(DWServiceChainUtils.HEADER_KEY_SERVICE_CHAIN_TARGET_ID, DWServiceChainContext.getContext().getId());
            }
            // logEspUrl saves nothing unless digi-callback-logurl or digi-callback-url is set. It
            // logs rather than throws its own errors, so this finally does not replace the result.
            logEspUrl("response", invokeResult, requestHeader);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        if (DWServiceChainUtils.isServiceChainEnabled()) {
            responseHeaders.add(DWServiceChainUtils.HEADER_KEY_SERVICE_CHAIN_TARGET_ID, DWServiceChainContext.getContext().getId());
        }
        // The HTTP status is 200 even for failures; success or failure is carried by the
        // digi-srvcode header and the body.
        return ResponseEntity.status(200).headers(responseHeaders).body(result);
    }

    /**
     * Entry point for a first request, keyed by its own digi-reqid; unlike callback, it merges no
     * stored chain data before invoking. A plain result returns at once. A chain result stores its
     * parameter under the service name, marks the chain as sync and blocks until a callback writes
     * the signal. An async result is queued on an executor and answered immediately. An async
     * chain result marks the chain as async and starts the chain task on a new thread. Errors
     * produce a DWEAIErrorResult body but write no signal.
     */
    @SuppressWarnings("unchecked")
    @RequestMapping(method = RequestMethod.POST, path = "/eai")
    public Object eai() {
        HttpServletRequest request = EaiInfoUtils.getRequest();
        HttpServletResponse response = EaiInfoUtils.getResponse();
        Map<String, Object> profile = DWServiceContext.getContext().getProfile();
        if (profile == null) {
            profile = Collections.emptyMap();
        }
        String digiSrvver = properties.getHostVer();
        Object result = null;
        DigiSrvcode digiSrvcode = DigiSrvcode.success;

        try {
            DWTargetAPI api = (DWTargetAPI) request.getAttribute(KEY_TARGET_API);
            DWParameters apiParameters = (DWParameters) request.getAttribute("targetParameters");

            DWJsonViewGsonProvider.initCurrentViewInfo(api.getMethod().getMethod());
            // invokeResult must be non-null here: getClass() on null throws NullPointerException,
            // which the catch reports as an error response.
            Object invokeResult = this.containerContext.invoke(api, apiParameters, profile);

            String digiReqid = getDigiReqid();
            // The context's header map also serves as the fallback callback header for the async
            // work below.
            Map<String, Object> requestHeader = getRequestHeader();
            if (invokeResult.getClass().equals(DWEAIResult.class)) {
                digiSrvcode = ((DWEAIResult) invokeResult).getDigiSrvcodeOrDefault(DigiSrvcode.success);
                result = DWJsonViewGsonProvider.toJson(invokeResult, DWEAIResult.class);

                // Copies the whitelisted entries of the stored header map for this id into the
                // response and removes the Redis copy.
                addSyncResponseHeader(response, digiReqid);
            } else if (invokeResult.getClass().equals(DWEAIChainResult.class)) {
                DWEAIChainResult chainResult = (DWEAIChainResult) invokeResult;

                // The parameter is stored under this request id with the service name as field.
                // The first callback that names this id as parent therefore receives it as a
                // {serviceName}-parameter header.
                Map<String, Object> chainParameter = chainResult.getChainParameter();
                String digiServiceName = DWServiceContext.getContext().getDigiServiceName();
                attachChainParameter(chainParameter, digiReqid, digiServiceName);
                // progress
                if (redis != null) {
                    // The sync progress marker tells a failing callback to write its error as the
                    // signal instead of sending an async failure callback.
                    redis.opsForValue().set(CHAIN_PROGRESS_SYNC_PREFIX + digiReqid, true, properties.getRedisKeyExpireTime(), TimeUnit.SECONDS);
                }
                if (mongoClient != null) {
                    MongoCollection<Document> collection = getCollection(digiReqid);
                    long expireAfter = getExpireAfter();
                    Document document = new Document("key", CHAIN_PROGRESS_SYNC_PREFIX + digiReqid).append("value", true)
                            .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
                    collection.insertOne(document);
                }

                // 等待链路结束的 signal
                boolean hasKey = false;
                // Repeats the lookup, Redis first and then Mongo, until the signal exists. It ends
                // only when a callback for this id has written either the chain total or an error
                // JSON.
                while (!hasKey) {
                    if(redis != null){
                        hasKey = redis.hasKey(CHAIN_SIGNAL_PREFIX + digiReqid);
                    }
                    if (mongoClient != null && !hasKey) {
                        MongoCollection<Document> collection = getCollection(digiReqid);
                        long count = collection.countDocuments(Filters.eq("key", CHAIN_SIGNAL_PREFIX + digiReqid));
                        if (count > 0) {
                            hasKey = true;
                        }
                    }
                }

                // The Redis value is used when present. Otherwise the string value of the Mongo
                // document is used, skipping a document flagged delete.
                if(redis != null){
                    result = redis.opsForValue().get(CHAIN_SIGNAL_PREFIX + digiReqid);
                }
                if (mongoClient != null && result == null) {
                    MongoCollection<Document> collection = getCollection(digiReqid);
                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_SIGNAL_PREFIX + digiReqid));
                    Document document = findIterable.first();
                    if (document != null) {
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            result = document.getString("value");
                        }
                    }
                }

                // Once it holds the result, the waiting request removes all chain keys for its id
                // from both stores.
                clearChain(digiReqid);
            } else if (invokeResult.getClass().equals(DWEAIFasyncResult.class)) {
                DWEAIFasyncResult fasyncResult = (DWEAIFasyncResult) invokeResult;
                digiSrvcode = fasyncResult.getDigiSrvcodeOrDefault(DigiSrvcode.success);

                // The callback task receives the callback's headers and body after the async task
                // finishes.
                FasyncTask fasyncTask = fasyncResult.getFasyncTask();
                CallbackTask callbackTask = fasyncResult.getCallbackTask();

                // Snapshots for the worker, installed before fasyncTask.execute runs, so the task
                // sees the contexts as they were at submission.
                DWServiceContext finalContext = DWServiceContext.getContext().deepClone();
                DWSecurityContext finalSecurityContext = DWSecurityContext.getSecurityContext().deepClone();

                Object redisValue = null;
                Map<String, Object> redisCallbackHeader = null;
                if(redis != null){
                    redisValue = redis.opsForValue().get(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid);
                    if (redisValue != null) {
                        redisCallbackHeader = (Map<String, Object>) redisValue;
                    }
                }
                if (mongoClient != null && redisValue == null) {
                    MongoCollection<Document> collection = getCollection(digiReqid);
                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid));
                    Document document = findIterable.first();
                    if (document != null) {
                        boolean delete = document.getBoolean("delete", false);
                        if (!delete) {
                            Object mongoValue = document.get("value", Map.class);
                            if (mongoValue != null) {
                                redisCallbackHeader = (Map<String, Object>) mongoValue;
                            }
                        }
                    }
                }
                Map<String, Object> callbackHeader = redisCallbackHeader != null && !redisCallbackHeader.isEmpty() ? redisCallbackHeader : new HashMap<>(requestHeader);

                // The same thread-bound values are captured for the worker as in callback's async
                // branch.
                Locale locale = LocaleContextHolder.getLocale();
                String currentModule = DWServiceContext.getContext().getGroupName();
                DWServiceChainContext serviceChainContext = DWServiceChainContext.getContext();
                String pTxId = MDC.get("PtxId");

                // Returns a pooled executor when pooling or rate limiting applies, otherwise a new
                // single-thread one. The task record is inserted before submission, so a queued
                // task is already persisted. The worker updates the record when it starts and
                // deletes it in finally.
                ExecutorService executorService = getFasyncTaskExecutorService(fasyncResult);
                insertFasyncTask(digiReqid, requestHeader, request, fasyncResult);

                try {
                    executorService.submit(new Runnable(){
                        @Override
                        public void run()
                        {
                            try {
                            	// Runs first on the worker, so the persisted record is updated as
                            	// soon as a pool thread picks the task up.
                            	updateFasyncTask(digiReqid, fasyncResult);

                                // 恢复线程上下文
                                LocaleContextHolder.setLocale(locale);
                                DWModuleClassLoader.setCurrentModuleName(currentModule);
                                DWServiceChainContext.recovery(serviceChainContext);
                                MDC.put("PtxId",pTxId);

                                DWServiceContext.setContext(finalContext);
                                DWSecurityContext.setSecurityContext(finalSecurityContext);

                                // The actual async work. Its result is delivered through
                                // onEaiCallback with isLmcLog true, and any Throwable from the
                                // task or from the callback leads to a failure callback.
                                DWEAIFasyncTaskResult eaiFasyncTaskResult = fasyncTask.execute();
                                // 传递header，用于异步的回调
                                DWServiceContext.getContext().setRequestHeader(callbackHeader);
                                onEaiCallback(digiReqid, eaiFasyncTaskResult, callbackTask, callbackHeader, true);
                            } catch (Throwable e) {
                                // 传递header，用于异步的回调
                                DWServiceContext.getContext().setRequestHeader(callbackHeader);
                                onFasyncException(e, digiReqid, callbackTask, callbackHeader);
                            } finally {
                                // Cleanup runs even when the task or its callback failed. It
                                // removes the chain keys and the task record, and it shuts down
                                // the executor only when it is a throwaway single-thread one.
                                // Calling shutdown from inside the running task lets that task
                                // finish normally.
                                clearChain(digiReqid);
                                deleteFasyncTask(digiReqid, fasyncResult);
                                shutDownFasyncTaskExecutorService(executorService, fasyncResult);
                            }
                        }
                    });
                } catch (Throwable e) {
                    throw e;
                }

                // The immediate response is the result's DWEAIResult; the task outcome reaches the
                // caller only through the callback.
                DWEAIResult dwEaiResult = fasyncResult.getDWEAIResult();
                result = DWJsonViewGsonProvider.toJson(dwEaiResult, DWEAIResult.class);
            } else if (invokeResult.getClass().equals(DWEAIFasyncChainResult.class)) {
                DWEAIFasyncChainResult fasyncChainResult = (DWEAIFasyncChainResult) invokeResult;
                digiSrvcode = fasyncChainResult.getDigiSrvcodeOrDefault(DigiSrvcode.success);

                FasyncChainTask fasyncChainTask = fasyncChainResult.getFasyncChainTask();
                // This callback task is used only when the chain task throws. A successful chain
                // continues through later /eai/callback requests.
                CallbackTask callbackTask = fasyncChainResult.getCallbackTaskOnException();

                Map<String, Object> chainParameter = fasyncChainResult.getChainParameter();
                String digiServiceName = getDigiServiceName();
                attachChainParameter(chainParameter, digiReqid, digiServiceName);
                // progress
                if (redis != null) {
                    // The async progress marker lets a failing callback of this chain send a
                    // failure callback instead of writing a signal, since no request waits for
                    // one.
                    redis.opsForValue().set(CHAIN_PROGRESS_FASYNC_PREFIX + digiReqid, true, properties.getRedisKeyExpireTime(), TimeUnit.SECONDS);
                }
                if (mongoClient != null) {
                    MongoCollection<Document> collection = getCollection(digiReqid);
                    long expireAfter = getExpireAfter();
                    Document document = new Document("key", CHAIN_PROGRESS_FASYNC_PREFIX + digiReqid).append("value", true)
                            .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
                    collection.insertOne(document);
                }

                // Snapshots for the chain task's thread, taken after the parameter and the
                // progress marker are stored.
                DWServiceContext finalContext = DWServiceContext.getContext().deepClone();
                DWSecurityContext finalSecurityContext = DWSecurityContext.getSecurityContext().deepClone();

				Locale locale = LocaleContextHolder.getLocale();
                String currentModule = DWServiceContext.getContext().getGroupName();
                DWServiceChainContext serviceChainContext = DWServiceChainContext.getContext();
                String pTxId = MDC.get("PtxId");

                // As in the chain-end case, a one-off single-thread executor is shut down right
                // after submission, and the submitted task still runs.
                ExecutorService executorService = Executors.newSingleThreadExecutor();
                try {
                    executorService.submit(() -> {
                            try {
                                // 恢复线程上下文
                                LocaleContextHolder.setLocale(locale);
                                DWModuleClassLoader.setCurrentModuleName(currentModule);
                                DWServiceChainContext.recovery(serviceChainContext);
                                MDC.put("PtxId",pTxId);

                                DWServiceContext.setContext(finalContext);
                                DWSecurityContext.setSecurityContext(finalSecurityContext);
                                // On success nothing more happens here. The chain data stays in
                                // place for the following callbacks, and the final callback clears
                                // it.
                                fasyncChainTask.execute();
                            } catch (Throwable e) {
                                // On failure the callback header is resolved as elsewhere: Redis,
                                // then Mongo, and otherwise a copy of the request header captured
                                // before the thread started.
                                Object redisValue = null;
                                Map<String, Object> redisCallbackHeader = null;
                                if(redis != null){
                                    redisValue = redis.opsForValue().get(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid);
                                    if (redisValue != null) {
                                        redisCallbackHeader = (Map<String, Object>) redisValue;
                                    }
                                }

                                if (mongoClient != null && redisValue == null) {
                                    MongoCollection<Document> collection = getCollection(digiReqid);
                                    FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid));
                                    Document document = findIterable.first();
                                    if (document != null) {
                                        boolean delete = document.getBoolean("delete", false);
                                        if (!delete) {
                                            Object mongoValue = document.get("value", Map.class);
                                            if (mongoValue != null) {
                                                redisCallbackHeader = (Map<String, Object>) mongoValue;
                                            }
                                        }
                                    }
                                }
                                Map<String, Object> callbackHeader = redisCallbackHeader != null && !redisCallbackHeader.isEmpty() ? redisCallbackHeader : new HashMap<>(requestHeader);
                                DWServiceContext.getContext().setRequestHeader(callbackHeader);
                                onFasyncException(e, digiReqid, callbackTask, callbackHeader);
                            }
                    });
                } catch (Throwable e) {
                    throw e;
                } finally {
                    executorService.shutdown();
                }

                DWEAIResult dwEaiResult = fasyncChainResult.getDWEAIResult();
                result = DWJsonViewGsonProvider.toJson(dwEaiResult, DWEAIResult.class);
            } else if (invokeResult instanceof Map<?, ?>) {
                // Same Map handling as in callback, except that sync response headers are also
                // added and the wrapper is serialized with its runtime class.
                Map<String, Object> mapResult = (Map<String, Object>)invokeResult;
                if(mapResult.containsKey("std_data")){
                    result = DWJsonViewGsonProvider.toJson(invokeResult);
                }
                else{
                    DWEAIResult dwEaiResult = new DWEAIResult("0", "", "", (Map<String, Object>)invokeResult);
                    result = DWJsonViewGsonProvider.toJson(dwEaiResult, dwEaiResult.getClass());
                }
                addSyncResponseHeader(response, digiReqid);
            } else {
                result = invokeResult;

                addSyncResponseHeader(response, digiReqid);
            }

            response.addHeader(KEY_DIGI_SRVVER, digiSrvver);
            response.addHeader(KEY_DIGI_SRVCODE, digiSrvcode.value());
        } catch (Throwable e) {
        	response.addHeader(KEY_DIGI_SRVVER, digiSrvver);
            response.addHeader(KEY_DIGI_SRVCODE, DigiSrvcode.failure.value());

            // Same error mapping as in callback. Here, though, no chain signal and no failure
            // callback is produced.
            String code = "-1";
            String sqlCode = "";
            String description = null;
            Map<String, Object> parameter = new HashMap<>();
            String message = null;
            String stacktrace = null;

            boolean isDwEaiException = false;
            DWEaiException eaiException = new DWEaiException();
            List<Throwable> throwableList = ExceptionUtils.getThrowableList(e);
            for(Throwable throwable : throwableList){
                if(throwable instanceof DWEaiException){
                    eaiException = (DWEaiException) throwable;
                    isDwEaiException = true;
                }
            }
            if(!isDwEaiException){
                eaiException = eaiExceptionHandler.parse(e);
            }

            String defaultDescription = getRootCausePureMessage(e);
            String defaultMessage = getRootCauseMessage(e);
            String defaultStacktrace = getStacktrace(e);

            code = eaiException.getCode();
            sqlCode = eaiException.getSqlCode();
            description = eaiException.getDescription(defaultDescription);
            parameter = eaiException.getParameter();
            message = eaiException.getMessage(defaultMessage);
            stacktrace = eaiException.getStacktrace(defaultStacktrace);

        	DWEAIErrorResult dwEaiResult = new DWEAIErrorResult(code, sqlCode, description, parameter);
            dwEaiResult.setMessage(message);
            dwEaiResult.setErrorList(eaiException.getErrorList());
            dwEaiResult.setErrorInstructors(eaiException.getInstructors());
            dwEaiResult.setStacktrace(stacktrace);
            result = DWGsonProvider.getGson().toJson(dwEaiResult, dwEaiResult.getClass());

            logException(e);
        }
        HttpHeaders responseHeaders = new HttpHeaders();
        if (DWServiceChainUtils.isServiceChainEnabled()) {
            responseHeaders.add(DWServiceChainUtils.HEADER_KEY_SERVICE_CHAIN_TARGET_ID, DWServiceChainContext.getContext().getId());
        }
        return ResponseEntity.status(200).headers(responseHeaders).body(result);
    }

    /**
     * Answers sync actions named by the name field of the JSON in the digi-service header. The
     * registration actions return info from EaiInfoUtils with an action=reg header. doSyncProcess
     * only sets digi-srvcode 000. doSrvProcess and doSrvTest run the configured
     * IEAISyncProdService bean when its id is non-empty. An unknown name or an empty configured id
     * returns an empty map. A missing name field makes getString throw JSONException to the
     * caller.
     */
    @RequestMapping(method = RequestMethod.POST, path = "/eai/syncProd")
    public Object syncProd() throws Exception {
        HttpServletRequest request = EaiInfoUtils.getRequest();
        String digiService = request.getHeader("digi-service");
        JSONObject digiServiceJo = new JSONObject(digiService);
        String name = digiServiceJo.getString("name");
        Map<String, Object> result = new HashMap<>();
        HttpServletResponse response = EaiInfoUtils.getResponse();
        response.addHeader("Content-Type","application/json; charset=UTF-8");
        switch (name) {
            case "getProdRegInfo":
                response.addHeader("action", "reg");
                result = EaiInfoUtils.getProdRegInfo(environment, properties);
                break;
            case "getSrvRegInfo":
                response.addHeader("action", "reg");
                result = EaiInfoUtils.getSrvRegInfo(eaiHeaderRepository::getEaiServiceIdList, properties);
                break;
            case "doSyncProcess":
                response.addHeader("digi-srvcode", "000");
                break;
            case "doSrvProcess":
                String doSrvProcessServiceId = properties.getSyncProdProperties().getDoSrvProcessServiceId();
                if(doSrvProcessServiceId != null && ! doSrvProcessServiceId.equals("")){
                    result = executeSyncProdService(doSrvProcessServiceId, request, response);
                }
                break;
            case "doSrvTest":
                String doSrvTestServiceId = properties.getSyncProdProperties().getDoSrvTestServiceId();
                if(doSrvTestServiceId != null && ! doSrvTestServiceId.equals("")){
                    result = executeSyncProdService(doSrvTestServiceId, request, response);
                }
                break;
        }
        return result;
    }

    /**
     * Delegates to commons-lang, which formats the root cause as its short class name followed by
     * its message, e.g. "IOException: disk full".
     */
    private String getRootCauseMessage(Throwable exception) {
        return ExceptionUtils.getRootCauseMessage(exception);
    }

    /**
     * Uses the root cause, or the exception itself when there is none, and returns only its
     * message. A null or empty message falls back to toString(), e.g. new IOException() gives
     * "java.io.IOException".
     */
    private String getRootCausePureMessage(Throwable exception) {
        Throwable rootCause = ExceptionUtils.getRootCause(exception);
        Throwable targetCause;
        if(rootCause != null){
            targetCause = rootCause;
        }
        else{
            targetCause = exception;
        }
        
        String message = targetCause.getMessage();
        if(message == null || message.isEmpty()){
            message = targetCause.toString();
        }
        
        return message;
    }

    private String getStacktrace(Throwable exception) {
        return ExceptionUtils.getStackTrace(exception);
    }

    /**
     * Removes every key of one chain id from both stores, including the GridFS entries. Each
     * getCollection call may first create its collection and TTL index, so clearing an id with a
     * new first character creates empty collections.
     */
    private void clearChain(String parentDigiReqid) {
        if(redis != null){
            // chainParameter
            redis.delete(CHAIN_PARAMETER_PREFIX + parentDigiReqid);
            // chainHistory
            redis.delete(CHAIN_HISTORY_PREFIX + parentDigiReqid);
            // signal
            redis.delete(CHAIN_SIGNAL_PREFIX + parentDigiReqid);
            // progress
            redis.delete(CHAIN_PROGRESS_SYNC_PREFIX + parentDigiReqid);
            redis.delete(CHAIN_PROGRESS_FASYNC_PREFIX + parentDigiReqid);
            // fasync header
            redis.delete(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + parentDigiReqid);
        }
        if (mongoClient != null) {
            MongoCollection<Document> collection = getCollection(parentDigiReqid);
            // chainParameter
            collection.deleteMany(Filters.eq("key", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
            // chainHistory
            collection.deleteMany(Filters.eq("key", CHAIN_HISTORY_PREFIX + parentDigiReqid));
            // signal
            collection.deleteMany(Filters.eq("key", CHAIN_SIGNAL_PREFIX + parentDigiReqid));
            // progress
            collection.deleteMany(Filters.eq("key", CHAIN_PROGRESS_SYNC_PREFIX + parentDigiReqid));
            collection.deleteMany(Filters.eq("key", CHAIN_PROGRESS_FASYNC_PREFIX + parentDigiReqid));
            // fasync header
            collection.deleteMany(Filters.eq("key", CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + parentDigiReqid));

            // GridFS 的 files 与 chunks
            MongoCollection<Document> filesCollection = getFilesCollection(parentDigiReqid);
            MongoCollection<Document> chunksCollection = getChunksCollection(parentDigiReqid);

            // chainParameter
            long parameterCount = filesCollection.countDocuments(Filters.eq("filename", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
            // Chunks are deleted by files_id while the files entry still exists to supply that id.
            // After that, all files entries with this filename are deleted.
            if (parameterCount > 0) {
                FindIterable<Document> findIterable = filesCollection.find(Filters.eq("filename", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
                MongoCursor<Document> mongoCursor = findIterable.iterator();
                while (mongoCursor.hasNext()) {
                    Document document = mongoCursor.next();
                    ObjectId objectId = document.getObjectId("_id");
                    chunksCollection.deleteMany(Filters.eq("files_id", objectId));
                    filesCollection.deleteMany(Filters.eq("filename", CHAIN_PARAMETER_PREFIX + parentDigiReqid));
                }
            }
            // chainHistory
            long historyCount = filesCollection.countDocuments(Filters.eq("filename", CHAIN_HISTORY_PREFIX + parentDigiReqid));
            if (historyCount > 0) {
                FindIterable<Document> findIterable = filesCollection.find(Filters.eq("filename", CHAIN_HISTORY_PREFIX + parentDigiReqid));
                MongoCursor<Document> mongoCursor = findIterable.iterator();
                while (mongoCursor.hasNext()) {
                    Document document = mongoCursor.next();
                    ObjectId objectId = document.getObjectId("_id");
                    chunksCollection.deleteMany(Filters.eq("files_id", objectId));
                    filesCollection.deleteMany(Filters.eq("filename", CHAIN_HISTORY_PREFIX + parentDigiReqid));
                }
            }
        }
    }

    /**
     * Reports an async failure. It logs the exception and writes a request log entry when a
     * service-name callback URL is set. It then builds a failure DWEAICallback with code -1 and
     * the root cause message as description. Its headers and body go to callbackTask if one is
     * given. requestHeader must be non-null.
     */
    @SuppressWarnings("unchecked")
    private void onFasyncException(Throwable e, String digiReqid, CallbackTask callbackTask, Map<String, Object> requestHeader) {
        logException(e);

        String code = "-1";
        String sqlCode = "";
        String description = getRootCauseMessage(e);

        if (DWServiceChainUtils.isServiceChainEnabled()) {
            DWServiceChainUtils.beforeInvokeEAICallbackAPI(requestHeader);
        }
        // 记录异常回调的请求日志
        if (requestHeader.containsKey("digi-callback-servicenameurl") && e instanceof Exception) {
            // Only Exception subclasses are logged here, not Errors. The log body mimics a
            // std_data failure response, and the header copy carries the failure srvcode without
            // changing the caller's map.
            Map<String, Object> resultJoNew = new HashMap<>();
            Map<String, Object> executionJoNew = new HashMap<>();
            executionJoNew.put("code", code);
            executionJoNew.put("sql_code", sqlCode);
            executionJoNew.put("description", description);
            Map<String, Object> stdDataJoNew = new HashMap<>();
            stdDataJoNew.put("execution", executionJoNew);
            stdDataJoNew.put("parameter", new HashMap());
            resultJoNew.put("std_data", stdDataJoNew);
            HashMap<String, Object> logHeader = new HashMap(requestHeader);
            logHeader.put("digi-srvcode", DigiSrvcode.failure.value());
            logEspUrl("request", resultJoNew, logHeader, null);
        }
        // The map returned by execute() supplies the headers and messageBody handed to
        // callbackTask.
        DWEAICallback eaiCallback = new DWEAICallback(DigiSrvcode.failure.value(), digiReqid, code, sqlCode, description, new HashMap<>());
        Map<String, Object> callbackResult = eaiCallback.execute();
        if (callbackTask != null) {
            Map<String, String> headers = (Map<String, String>) callbackResult.get("headers");
            String messageBody = (String) callbackResult.get("messageBody");
            callbackTask.execute(headers, messageBody);
        }
    }

    /**
     * Overload used for the final step of an async chain; it passes isLmcLog false, while the
     * plain async path calls the five-argument form with true.
     */
    private void onEaiCallback(String digiReqid, DWEAIFasyncTaskResult eaiFasyncTaskResult, CallbackTask callbackTask,
                               Map<String, Object> requestHeader) {
        onEaiCallback(digiReqid, eaiFasyncTaskResult, callbackTask, requestHeader, false);
    }

    /**
     * Delivers an async task result. Without the digi-callback-url and
     * digi-callback-servicenameurl headers, it calls execute() locally, first adding service chain
     * info to the custom callback header when chaining is on. Otherwise it calls decentralization
     * with the request header and logs non-200 responses. Exceptions from decentralization are
     * logged and rethrown, so the caller's catch sends a failure callback.
     */
    @SuppressWarnings("unchecked")
    private void onEaiCallback(String digiReqid, DWEAIFasyncTaskResult eaiFasyncTaskResult, CallbackTask callbackTask,
                               Map<String, Object> requestHeader, boolean isLmcLog) {
        DWEAICallback eaiCallback = new DWEAICallback(digiReqid, eaiFasyncTaskResult);
        eaiCallback.setDigiDatakey(eaiFasyncTaskResult.getDigiDatakey());
        eaiCallback.setCustomHeader(eaiFasyncTaskResult.getCustomHeader());
        eaiCallback.setCustomCallbackHeader(eaiFasyncTaskResult.getCustomCallbackHeader());
        Map<String, Object> callbackResult = null;

        if (!requestHeader.containsKey("digi-callback-url") && !requestHeader.containsKey("digi-callback-servicenameurl")) {
            // 服务链启用时，为自定义回调header附加服务链信息
            if (DWServiceChainUtils.isServiceChainEnabled()) {
                try {
                    logEspLocalUrl("request", eaiFasyncTaskResult, requestHeader);
                    Map<String, String> customCallbackHeaderMap = eaiCallback.getCustomCallbackHeader();
                    // The chain helper writes its entries into the custom callback header through
                    // map::put. If that map is null, forming the method reference throws
                    // NullPointerException, which the catch logs, and the callback then runs
                    // without chain info.
                    DWServiceChainUtils.beforeInvokeOutterAPI(true, customCallbackHeaderMap::put);
                    eaiCallback.setCustomCallbackHeader(customCallbackHeaderMap);
                } catch (Exception e) {
                    logEspLocalUrl("request", eaiFasyncTaskResult, requestHeader, e);
                    log.error("callback custom header can not attach service chain info!", e);
                }
            }
            callbackResult = eaiCallback.execute();
        } else {
            if (DWServiceChainUtils.isServiceChainEnabled()) {
                DWServiceChainUtils.beforeInvokeEAICallbackAPI(requestHeader);
            }
            logEspUrl("request", eaiFasyncTaskResult, requestHeader);
            try {
                callbackResult = eaiCallback.decentralization(requestHeader, isLmcLog);
                // 记录非200状态码的回调响应
                if (callbackResult != null && callbackResult.containsKey("eai-response-http-status")) {
                    Object responseHttpStatus = callbackResult.get("eai-response-http-status");
                    if (responseHttpStatus != null && responseHttpStatus instanceof Integer) {
                        int httpStatus = (Integer) responseHttpStatus;
                        Map<String, String> responseHeader = (Map<String, String>) callbackResult.get("headers");
                        String responseBody = (String) callbackResult.get("messageBody");
                        if ((Integer) responseHttpStatus != 200) {
                            logCallbackResponseNone200(requestHeader, httpStatus, responseHeader, responseBody);
                        }
                    }
                }
            } catch (Exception e) {
                logEspUrl("request", eaiFasyncTaskResult, requestHeader, e);
                throw e;
            }
        }
        // callbackResult is set on both routes, and the task receives its headers and messageBody.
        if (callbackTask != null) {
            Map<String, String> callbackHeaders = (Map<String, String>) callbackResult.get("headers");
            String callbackMessageBody = (String) callbackResult.get("messageBody");
            callbackTask.execute(callbackHeaders, callbackMessageBody);
        }
    }

    /**
     * Stores one chain parameter as JSON under prefix+id, with key as the field. Redis gets it in
     * the hash with its expiry refreshed. Mongo gets it as a plain document when its size in whole
     * MiB is at most 255/20 = 12, and otherwise in GridFS. Sizes are floored: 13,500,000 bytes
     * give 12 and stay a document, while 13,631,488 bytes give 13 and go to GridFS.
     */
    private void attachChainParameter(Map<String, Object> chainParameter, String digiReqid, String key) {
        String chainParameterString = DWJsonViewGsonProvider.toJson(chainParameter, Map.class);
        // getBytes() uses the platform default charset; the readers decode with toString(), which
        // uses the same one.
        byte[] byteArray = chainParameterString.getBytes();
        int byteCount = byteArray.length;
        int sizeInMb = byteCount / 1024 / 1024;
        if(redis != null){
            redis.opsForHash().put(CHAIN_PARAMETER_PREFIX + digiReqid, key, chainParameterString);
            redis.expire(CHAIN_PARAMETER_PREFIX + digiReqid, properties.getRedisKeyExpireTime(), TimeUnit.SECONDS);
        }

        if (mongoClient == null) {
            return;
        }
        // 较小的参数直接存文档，较大的存入 GridFS
        if (sizeInMb <= 255 / 20) {
            // The 12 MiB cut keeps an inline value under MongoDB's 16 MiB document limit.
            MongoCollection<Document> collection = getCollection(digiReqid);
            long expireAfter = getExpireAfter();
            Document document = new Document("key", CHAIN_PARAMETER_PREFIX + digiReqid).append("hashKey", key).append("value", chainParameterString)
                    .append("expireAt", new Date(System.currentTimeMillis() + expireAfter));
            collection.insertOne(document);
        } else {
            MongoCollection<Document> filesCollection = getFilesCollection(digiReqid);
            MongoCollection<Document> chunksCollection = getChunksCollection(digiReqid);

            GridFSBucket gridFSBucket = getGridFSBucket(digiReqid);
            InputStream inputStream = new ByteArrayInputStream(byteArray);
            // Each chunk holds 255 * 1024 = 261,120 bytes.
            GridFSUploadOptions options = new GridFSUploadOptions().chunkSizeBytes(255 * 1024);
            ObjectId id = gridFSBucket.uploadFromStream(CHAIN_PARAMETER_PREFIX + digiReqid, inputStream, options);

            long expireAfter = getExpireAfter();
            // The upload sets neither an expiry nor the field name, so both are added afterwards.
            // expireAt on the files entry and on each chunk lets the TTL index remove both, and
            // hashKey lets the callback map the file back to its field.
            filesCollection.updateOne(Filters.eq("_id", id), Updates.set("expireAt", new Date(System.currentTimeMillis() + expireAfter)));
            filesCollection.updateOne(Filters.eq("_id", id), Updates.set("hashKey", key));
            chunksCollection.updateMany(Filters.eq("files_id", id), Updates.set("expireAt", new Date(System.currentTimeMillis() + expireAfter)));
        }
    }

    /**
     * Each header getter returns an empty string when its header is missing.
     */
    private String getParentDigiReqid() {
        return (String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-callback-parent-reqid", "");
    }

    private String getCallbackId() {
        return (String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-callback-callback", "");
    }

    private String getDigiReqid() {
        return (String) DWServiceContext.getContext().getRequestHeader().getOrDefault("digi-reqid", "");
    }

    private Map<String, Object> getRequestHeader() {
        return DWServiceContext.getContext().getRequestHeader();
    }

    private String getDigiServiceName() {
        return DWServiceContext.getContext().getDigiServiceName();
    }

    /**
     * Logs the module, service and method of the target API, plus the root cause and the stack
     * trace. If gathering those fails, for example because the targetAPI attribute is missing, it
     * logs just the stack trace.
     */
    private void logException(Throwable throwable) {
        try {
            String rootCauseMessage = getRootCauseMessage(throwable);
            String stacktrace = getStacktrace(throwable);

            HttpServletRequest request = EaiInfoUtils.getRequest();
            DWTargetAPI api = (DWTargetAPI) request.getAttribute(KEY_TARGET_API);
            DWHeader header = api.getHeader();
            DWMethod method = api.getMethod();

            String moduleName = header.getModuleName();
            String serviceName = header.getServiceName();
            String methodName = method.getMethodName();

            log.error(String.format("[EaiController] module: %s, service: %s, method: %s", moduleName, serviceName, methodName));
            log.error(String.format("[EaiController] root cause message: %s", rootCauseMessage));
            log.error(String.format("[EaiController] stack trace: %s", stacktrace));
        } catch (Throwable ignore) {
            String stacktrace = getStacktrace(throwable);
            log.error(String.format("[EaiController] on log exception: %s", stacktrace));
        }
    }

    /**
     * Runs a user-supplied IEAISyncProdService. The body is parsed as a JSON map and the request
     * headers are copied into a case-insensitive map. An id like mod:bean is looked up as bean in
     * module mod, with parts after a second colon ignored; any other id is looked up as a Spring
     * bean name. Any Exception yields a failure code, with message and stacktrace in the body.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> executeSyncProdService(String serviceId, HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> result = new HashMap<>();
        try {
            DWRequestWrapper requestWrapper = new DWRequestWrapper(request);
            String bodyString = new String(requestWrapper.getBody(), StandardCharsets.UTF_8);
            Map<String, Object> requestBody = DWGsonProvider.getGson().fromJson(bodyString, Map.class);
            Map<String, String> requestHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            Enumeration<String> headerNames = request.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String key = headerNames.nextElement();
                requestHeaders.put(key, request.getHeader(key));
            }
            SyncProdServiceVo syncProdServiceVoRequest = new SyncProdServiceVo(requestBody, requestHeaders);
            IEAISyncProdService syncProdService = null;
            // 支持多模块情景
            if(serviceId.contains(":")){
                String[] moduleNameAndServiceId = serviceId.split(":");
                syncProdService = (IEAISyncProdService) DWModuleSpringUtils.getBean(moduleNameAndServiceId[0], moduleNameAndServiceId[1]);
            }
            else{
                syncProdService = (IEAISyncProdService) SpringContextUtils.getBean(serviceId);
            }
            SyncProdServiceVo syncProdServiceVoResult = syncProdService.execute(syncProdServiceVoRequest);
            // 设置用户定义的标头。
            if(syncProdServiceVoResult.getHeaders() != null){
                // Headers returned by the service are added before digi-srvcode. addHeader
                // appends, so a service header named digi-srvcode results in two such headers. A
                // null digi-srvcode from the service becomes the success code.
                syncProdServiceVoResult.getHeaders().forEach(response::addHeader);
            }
            if(syncProdServiceVoResult.getDigiSrvCode() != null){
                response.addHeader("digi-srvcode", syncProdServiceVoResult.getDigiSrvCode());
            }
            else{
                response.addHeader("digi-srvcode", DigiSrvcode.success.value());
            }
            result = syncProdServiceVoResult.getBody(); // 设置用户定义的报文内容。
        } catch (Exception e) {
            log.error("executeSyncProdService exception", e);
            response.addHeader("digi-srvcode", DigiSrvcode.failure.value());
            result.put("message", getRootCauseMessage(e));
            result.put("stacktrace", getStacktrace(e));
        }
        return result;
    }

    /**
     * Logs a callback reply whose HTTP status was not 200 under the noneHttpStatus200 type, with
     * the status, headers and body as extra info.
     */
    private void logCallbackResponseNone200(Map<String, Object> requestHeader, int responseHttpStatusCode, Map<String, String> responseHeader, String responseBody) {
        DapLogUtils.DapLogCallbackResponseExtraInfo extraLogInfo = new DapLogUtils.DapLogCallbackResponseExtraInfo(responseHttpStatusCode, responseHeader, responseBody);
        logEspUrl("noneHttpStatus200", extraLogInfo, requestHeader, null);
    }

    private void logEspUrl(String logType, Object invokeResult, Map<String, Object> requestHeader) {
        logEspUrl(logType, invokeResult, requestHeader, null);
    }

    /**
     * Saves a callback log only when digi-callback-logurl or digi-callback-url is non-blank, and a
     * missing entry counts as blank. Errors while logging are logged and never reach the caller.
     */
    private void logEspUrl(String logType, Object invokeResult, Map<String, Object> requestHeader, Exception exInInvocation) {
        try {
            if (StringUtils.isBlank(requestHeader.getOrDefault("digi-callback-logurl", "").toString()) && StringUtils.isBlank(requestHeader.getOrDefault("digi-callback-url", "").toString())) {
                return;
            }
            DapLogService.saveLog(DapLogUtils.getDapCallbackLog(logType, invokeResult, requestHeader, exInInvocation));
        } catch (Throwable e) {
            log.error("send esp log fail e:", e);
        }
    }

    private void logEspLocalUrl(String logType, Object invokeResult, Map<String, Object> requestHeader) {
        logEspLocalUrl(logType, invokeResult, requestHeader, null);
    }

    /**
     * Same as logEspUrl but gated on digi-callback-local-url, which fits callbacks that run
     * locally through execute().
     */
    private void logEspLocalUrl(String logType, Object invokeResult, Map<String, Object> requestHeader, Exception exInInvocation) {
        try {
            if (StringUtils.isBlank(requestHeader.getOrDefault("digi-callback-local-url", "").toString())) {
                return;
            }
            DapLogService.saveLog(DapLogUtils.getDapCallbackLog(logType, invokeResult, requestHeader, exInInvocation));
        } catch (Throwable e) {
            log.error("send esp local route log fail e:", e);
        }
    }

    /**
     * Copies the stored headers for this id into the response. The stored map is read from Redis,
     * or from Mongo when Redis has nothing, and then the Redis key is deleted; the Mongo document
     * stays until clearChain or its TTL removes it. Only whitelisted names and names starting with
     * digi-callback- are added, with null values sent as empty strings. For example, {token: t,
     * digi-callback-url: u, foo: f} adds token and digi-callback-url only.
     */
    @SuppressWarnings("unchecked")
    private void addSyncResponseHeader(HttpServletResponse response, String digiReqid) {
        Object redisValue = null;
        Map<String, Object> redisHeader = null;
        if(redis != null){
            redisValue = redis.opsForValue().get(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid);
            if(redisValue != null){
                redisHeader = (Map<String, Object>)redisValue;
            }
        }
        if (mongoClient != null && redisValue == null) {
            MongoCollection<Document> collection = getCollection(digiReqid);
            FindIterable<Document> findIterable = collection.find(Filters.eq("key", CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid));
            Document document = findIterable.first();
            if (document != null) {
                boolean delete = document.getBoolean("delete", false);
                if (!delete) {
                    Object mongoValue = document.get("value", Map.class);
                    if (mongoValue != null) {
                        redisHeader = (Map<String, Object>) mongoValue;
                    }
                }
            }
        }
        if(redis != null){
            redis.delete(CHAIN_PROGRESS_FASYNC_HEADER_PREFIX + digiReqid);
        }

        // 只回传白名单内及 digi-callback- 开头的 header
        Map<String, Object> prepareForResponseHeader = redisHeader != null && !redisHeader.isEmpty() ? redisHeader : new HashMap<>();
        for(Map.Entry<String, Object> entry : prepareForResponseHeader.entrySet()){
            String key = entry.getKey();
            if (SERVICE_HEADER_WHITELIST.contains(key) || key.startsWith("digi-callback-")) {
                Object value = entry.getValue();
                String stringValue = "";
                if(value != null){
                    stringValue = String.valueOf(value);
                }
                response.addHeader(key, stringValue);
            }
        }
    }

    /**
     * Chooses the executor for an async task. With pooling or rate limiting, a null pool name gets
     * the shared pool and a named one gets its own, each created once under double-checked
     * locking. Otherwise a new single-thread executor is returned, which the task shuts down
     * itself. A named pool keeps the size of the first result that created it, and later sizes for
     * the same name are ignored.
     */
    public ExecutorService getFasyncTaskExecutorService(DWEAIFasyncResult fasyncResult) {
        if (enableFasyncTaskPool(fasyncResult)) {
            String fasyncTaskPoolName = fasyncResult.getFasyncTaskPoolName();
            if (fasyncTaskPoolName == null) {
                if (this.fasyncTaskExecutorService == null) {
                    synchronized (this.fasyncTaskExecutorServiceInitial) {
                        if (this.fasyncTaskExecutorService == null) {
                            this.fasyncTaskExecutorService = Executors.newFixedThreadPool(properties.getFasyncTaskExecutorServiceThreads(),
                                    new EaiAsyncTaskThreadFactory(this.properties));
                        }
                    }
                }
                return this.fasyncTaskExecutorService;
            } else {
                if (!this.fasyncTaskExecutorServiceMap.containsKey(fasyncTaskPoolName)) {
                    // putIfAbsent makes concurrent callers agree on one monitor per name even when
                    // both pass the containsKey check.
                    if (!this.fasyncTaskExecutorServiceInitialMap.containsKey(fasyncTaskPoolName)) {
                        this.fasyncTaskExecutorServiceInitialMap.putIfAbsent(fasyncTaskPoolName, new AtomicBoolean(false));
                    }
                    AtomicBoolean fasyncTaskExecutorServiceInitialIndivial = this.fasyncTaskExecutorServiceInitialMap.get(fasyncTaskPoolName);
                    synchronized (fasyncTaskExecutorServiceInitialIndivial) {
                        if (!this.fasyncTaskExecutorServiceMap.containsKey(fasyncTaskPoolName)) {
                            this.fasyncTaskExecutorServiceMap.put(fasyncTaskPoolName, Executors.newFixedThreadPool(fasyncResult.getFasyncTaskPoolSize(),
                                    new EaiAsyncTaskThreadFactory(this.properties, fasyncTaskPoolName)));
                        }
                    }
                }
                return fasyncTaskExecutorServiceMap.get(fasyncTaskPoolName);
            }
        }
        return Executors.newSingleThreadExecutor();
    }

    /**
     * Pooling applies when it is enabled globally or when the result asks for rate limiting.
     */
    private boolean enableFasyncTaskPool(DWEAIFasyncResult fasyncResult) {
        if (properties.getFasyncTaskPoolEnable() || fasyncResult.isFasyncRateLimit()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Persists the task only when pooling and persistence are both on. The message body comes from
     * the messageBody parameter, the tenant from the profile, and the headers from the servlet
     * request in a case-insensitive map. Any Exception is logged, and the task still runs.
     */
    private void insertFasyncTask(String digiReqId, Map<String, Object> requestHeader, HttpServletRequest request, DWEAIFasyncResult fasyncResult) {
    	if (enableFasyncTaskPool(fasyncResult) && enableFasyncTaskPoolPersistence()) {
	    	try {
	    		DWDefaultParameters parameters = (DWDefaultParameters) request.getAttribute("targetParameters");
	        	String messageBody = (String) parameters.getPararmeters().get("messageBody");
	        	Map<String, Object> profile = DWServiceContext.getContext().getProfile();
	        	String tenantId = (String) profile.get("tenantId");

	        	Enumeration<String> headerNames = request.getHeaderNames();
	        	Map<String, Object> requestHeaders = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
	        	for (String headerName : Collections.list(headerNames)) {
	        		requestHeaders.put(headerName, request.getHeader(headerName));
	        	}

    			dwEaiFasyncTaskService.insertFasyncTask(digiReqId, tenantId, requestHeaders, messageBody);
	    	} catch (Exception e) {
	    		log.error("insert fasync task error", e);
	    	}
    	}
    }

    /**
     * Called when the worker starts the task; errors are only logged.
     */
    private void updateFasyncTask(String digiReqId, DWEAIFasyncResult fasyncResult) {
    	if (enableFasyncTaskPool(fasyncResult) && enableFasyncTaskPoolPersistence()) {
	    	try {
	    		dwEaiFasyncTaskService.updateFasyncTask(digiReqId);
	    	} catch (Exception e) {
	    		log.error("update fasync task error", e);
	    	}
    	}
    }

    /**
     * Called from the worker's finally after the callback; errors are only logged.
     */
    private void deleteFasyncTask(String digiReqId, DWEAIFasyncResult fasyncResult) {
    	if (enableFasyncTaskPool(fasyncResult) && enableFasyncTaskPoolPersistence()) {
	    	try {
	    		dwEaiFasyncTaskService.deleteFasyncTask(digiReqId);
	    	} catch (Exception e) {
	    		log.error("delete fasync task error", e);
	    	}
    	}
    }

    /**
     * Reads dap.eai.fasync-task-pool.persistence.enable. Only "true", in any letter case, enables
     * persistence, and a missing property counts as false.
     */
    private boolean enableFasyncTaskPoolPersistence() {
    	String eaiFasnycTaskPoolPersistenceEnable = environment.getProperty("dap.eai.fasync-task-pool.persistence.enable", "false");
    	return "true".equalsIgnoreCase(eaiFasnycTaskPoolPersistenceEnable);
    }

    /**
     * The condition is the negation of enableFasyncTaskPool. Pooled executors therefore stay
     * alive, and only the single-thread executors from getFasyncTaskExecutorService are shut down.
     */
    private void shutDownFasyncTaskExecutorService(ExecutorService executorService, DWEAIFasyncResult fasyncResult) {
        if (!properties.getFasyncTaskPoolEnable() && !fasyncResult.isFasyncRateLimit()) {
            if (executorService != null) {
                executorService.shutdown();
            }
        }
    }

    /**
     * Reports pool settings and live counts for the shared and the named pools, plus waiting tasks
     * and service instances when those services exist. The casts hold because newFixedThreadPool
     * returns a ThreadPoolExecutor.
     */
    public Map<String, Object> getFasyncTaskExecutorServiceInfo() {
    	Map<String, Object> result = new HashMap<String, Object>();

    	result.put("FasyncTaskExecutorServiceThreads", properties.getFasyncTaskExecutorServiceThreads());
    	result.put("FasyncTaskExecutorServiceThreadNamePrefix", properties.getFasyncTaskExecutorServiceThreadNamePrefix());

    	// The number of threads in the pool remains constant if the core poolsize and the maximum poolsize (or are both set the same).
    	if (this.fasyncTaskExecutorService != null) {
    		ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) this.fasyncTaskExecutorService;
    		int currentCorePoolSize = threadPoolExecutor.getCorePoolSize();
    		int currentMaxPoolSize = threadPoolExecutor.getCorePoolSize();
    		int currentActiveCount = threadPoolExecutor.getActiveCount();
    		int currentPoolSize = threadPoolExecutor.getPoolSize();
    		int currentQueueSize = threadPoolExecutor.getQueue().size();

    		result.put("currentCorePoolSize", currentCorePoolSize);
    		result.put("currentMaxPoolSize", currentMaxPoolSize);
    		result.put("currentActiveCount", currentActiveCount);
    		result.put("currentPoolSize", currentPoolSize);
    		result.put("currentQueueSize", currentQueueSize);
    	} else {
    		result.put("fasyncTaskExecutorService", "not initial");
    	}

    	Map<String, Object> fasyncTaskExecutorServiceMapInfo = new HashMap<String, Object>();
    	for (Map.Entry<String, ExecutorService> fasyncTaskExecutorServiceEntry : this.fasyncTaskExecutorServiceMap.entrySet()) {
    		String fasyncTaskExecutorServiceEntryKey = fasyncTaskExecutorServiceEntry.getKey();
    		ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) fasyncTaskExecutorServiceEntry.getValue();
    		Map<String, Object> fasyncTaskExecutorServiceMapPoolInfo = new HashMap<String, Object>();
    		int currentCorePoolSize = threadPoolExecutor.getCorePoolSize();
    		int currentMaxPoolSize = threadPoolExecutor.getCorePoolSize();
    		int currentActiveCount = threadPoolExecutor.getActiveCount();
    		int currentPoolSize = threadPoolExecutor.getPoolSize();
    		int currentQueueSize = threadPoolExecutor.getQueue().size();
    		fasyncTaskExecutorServiceMapPoolInfo.put("currentCorePoolSize", currentCorePoolSize);
    		fasyncTaskExecutorServiceMapPoolInfo.put("currentMaxPoolSize", currentMaxPoolSize);
    		fasyncTaskExecutorServiceMapPoolInfo.put("currentActiveCount", currentActiveCount);
    		fasyncTaskExecutorServiceMapPoolInfo.put("currentPoolSize", currentPoolSize);
    		fasyncTaskExecutorServiceMapPoolInfo.put("currentQueueSize", currentQueueSize);
    		fasyncTaskExecutorServiceMapInfo.put(fasyncTaskExecutorServiceEntryKey, fasyncTaskExecutorServiceMapPoolInfo);
    	}

    	result.put("fasyncTaskExecutorServiceMap", fasyncTaskExecutorServiceMapInfo);

    	if (this.dwEaiFasyncTaskService != null) {
    		List<FasyncTaskVo> waitingFasyncTasks = this.dwEaiFasyncTaskService.getWaitingFasyncTasks();
    		result.put("waitingFasyncTasks", waitingFasyncTasks);
    	}

    	if (this.dwEaiServiceInstanceService != null) {
    		List<ServiceInstanceVo> serviceInstances = this.dwEaiServiceInstanceService.getServiceInstances();
    		result.put("serviceInstance", serviceInstances);
    	}

    	return result;
    }

    /**
     * Shuts down all named pools and forgets them. Tasks already submitted still run, and the next
     * request with a pool name builds a fresh pool. The shared unnamed pool is untouched.
     */
    public void cleanFasyncTaskExecutorServiceMap() {
    	for (Map.Entry<String, ExecutorService> fasyncTaskExecutorServiceEntry : this.fasyncTaskExecutorServiceMap.entrySet()) {
    		fasyncTaskExecutorServiceEntry.getValue().shutdown();
    	}

    	this.fasyncTaskExecutorServiceMap.clear();
    	this.fasyncTaskExecutorServiceInitialMap.clear();
    }

    /**
     * Collection names derive from the id's first character: an id starting with a uses a, a.files
     * and a.chunks. The last two are the files and chunks collections of the GridFS bucket named a
     * that getGridFSBucket opens.
     */
    private MongoCollection<Document> getFilesCollection(String reqid) {
        return getCollection("files", reqid);
    }

    private MongoCollection<Document> getChunksCollection(String reqid) {
        return getCollection("chunks", reqid);
    }

    private MongoCollection<Document> getCollection(String reqid) {
        return getCollection("", reqid);
    }

    // 以 reqid 的首字符作为集合名，不存在时创建并加上 expireAt 的过期索引
    private MongoCollection<Document> getCollection(String collectionName, String reqid) {
        // reqid must be non-empty, because charAt(0) on an empty id throws
        // StringIndexOutOfBoundsException.
        String first = String.valueOf(reqid.charAt(0));
        if (!collectionName.isEmpty()) {
            first = first + "." + collectionName;
        }
        MongoDatabase database = getMongoDatabase();
        long expireAfter = getExpireAfter();
        // All collection names are listed on each call. The TTL index is created only when the
        // collection was not in that list, so an existing collection keeps whatever indexes it
        // has.
        List<String> collectionNameList = database.listCollectionNames().into(new ArrayList<String>());
        IndexOptions indexOptions = new IndexOptions().expireAfter(expireAfter, TimeUnit.MILLISECONDS);
        if (!collectionNameList.contains(first)) {
            try {
                database.createCollection(first);
            } catch (MongoCommandException e) {
                // 并发请求已建立同名集合(NamespaceExists)
                if (e.getErrorCode() != 48) {
                    throw e;
                }
            }
            MongoCollection<Document> collection = database.getCollection(first);
            // MongoDB's TTL monitor removes a document once its expireAt date plus the index's
            // expireAfter has passed.
            collection.createIndex(new Document("expireAt", 1), indexOptions);
        }
        MongoCollection<Document> collection = database.getCollection(first);
        return collection;
    }

    private MongoDatabase getMongoDatabase() {
        // The database name comes from fasyncMongoDatabaseName, which has no default here.
        String databaseName = environment.getProperty("fasyncMongoDatabaseName");
        MongoDatabase database = mongoClient.getDatabase(databaseName);
        return database;
    }

    private long getExpireAfter() {
        // Converts days to milliseconds: the default 14 gives 14 * 24 * 60 * 60 * 1000 =
        // 1,209,600,000 ms. A non-numeric value makes Long.valueOf throw NumberFormatException.
        String expireAfterString = environment.getProperty("fasyncMongoExpireAfter", "14");
        long expireAfter = Long.valueOf(expireAfterString) * 24 * 60 * 60 * 1000;
        return expireAfter;
    }

    private GridFSBucket getGridFSBucket(String reqid) {
        // The bucket is named by the id's first character, so its files and chunks collections are
        // the ones that getFilesCollection and getChunksCollection return.
        String first = String.valueOf(reqid.charAt(0));
        MongoDatabase database = getMongoDatabase();
        GridFSBucket gridFSBucket = GridFSBuckets.create(database, first);
        return gridFSBucket;
    }

    /**
     * True when Mongo holds plain parameter documents for the id. GridFS files and the delete flag
     * are not considered, and without Mongo the answer is false.
     */
    private boolean reqIdExit(String reqId) {
        if (mongoClient != null) {
            MongoCollection<Document> collection = getCollection(reqId);
            long count = collection.countDocuments(Filters.eq("key", CHAIN_PARAMETER_PREFIX + reqId));
            if (count > 0 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Once the instance registers, starts the callback alarm with a predicate that answers false
     * while chain parameters for the alarm's reqId still exist in Redis or Mongo, and true
     * otherwise.
     */
    @Override
    public void onApplicationEvent(InstanceRegisteredEvent event){
        if (eaiCallbackArarmService != null) {
            eaiCallbackArarmService.startArarm(o -> {
                String reqId = o.getReqId();
                if ((redis != null && redis.hasKey(CHAIN_PARAMETER_PREFIX + reqId)) || (mongoClient != null && reqIdExit(reqId))) {
                    return false;
                } else {
                    return true;
                }
            });
        }
    }
}
