/*
 * Holds one agent instance's configuration and runtime state as a mutable bean that the shared
 * Jackson mapper turns into JSON and back: fromJsonString reads it, while toString and
 * toStringPretty write it. Fields marked JsonIgnore stay out of both directions. checkContextValid
 * and checkHostKey compare the identifying fields of two such contexts and log each mismatch.
 * updateBySourceProgress records read progress together with a millisecond timestamp. The cookie
 * store is the only field with custom JSON handling: it is written as null when empty, and read
 * back either from gzip-compressed Java-serialized bytes limited to an allowlist of classes, or
 * from an object holding a cookies array.
 */
package com.sensorsdata.logagent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.sensorsdata.logagent.common.Constants;
import com.sensorsdata.logagent.progress.SourceProgress;
import com.sensorsdata.logagent.utils.GzipUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogAgent运行时上下文.
 */
public class LogAgentContext implements Serializable {

    private static final Logger log = LoggerFactory.getLogger(LogAgentContext.class);

    /**
     * 加载LogAgentContext的工厂方法.
     *
     * @param jsonString 包含LogAgentContext内容的Json字符串
     * @return 加载Json字符串得到的LogAgentContext
     * @throws IOException 加载异常
     */
    public static LogAgentContext fromJsonString(String jsonString) throws IOException {
        // Mapper settings such as naming and unknown-property handling decide what is accepted
        // here. The three manual-start fields are ignored by JSON, so after loading they keep
        // their field defaults of null, null and false.
        return Constants.DEFAULT_OBJECT_MAPPER.readValue(jsonString, LogAgentContext.class);
    }


    /**
     * 比较LogAgentContext之间的关键配置字段是否不同
     *
     * @param localContext LogAgent使用的Context
     * @param checkContext 同LogAgent对应的配置检查Context
     * @return 关键配置字段是否不同
     */
    public static boolean checkContextValid(LogAgentContext localContext, LogAgentContext checkContext) {
        // Counts mismatches across the four identifying fields. Each check runs even after an
        // earlier one fails, so every differing field gets its own warning before the result is
        // returned.
        int count = 0;

        // StringUtils.equals treats two nulls as equal and a null against a value as different, so
        // a context missing its ID on both sides passes this check.
        if (!StringUtils.equals(localContext.getLogAgentId(), checkContext.getLogAgentId())) {
            log.warn("LogAgent ID of current context file not match local context.[current:{},local:{}]",
                    checkContext.getLogAgentId(), localContext.getLogAgentId());
            count++;
        }

        // Paths are compared as exact strings, so "/var/log" and "/var/log/" count as different
        // here.
        if (!StringUtils.equals(localContext.getSourcePath(), checkContext.getSourcePath())) {
            log.warn("Source file path of current context file not match local context.[current:{},local:{}]",
                    checkContext.getSourcePath(), localContext.getSourcePath());
            count++;
        }

        if (!StringUtils.equals(localContext.getFileMatchPattern(), checkContext.getFileMatchPattern())) {
            log.warn("File match pattern of current context file not match local context.[current:{},local:{}]",
                    checkContext.getFileMatchPattern(), localContext.getFileMatchPattern());
            count++;
        }

        // Host keys are compared by shared token rather than by equality, so "h1;h2" locally and
        // "h2" in the checked context count as matching.
        if (!checkHostKey(checkContext.getHostKey(), localContext.getHostKey())) {
            log.warn("Host key of current context file not match local context.[current:{},local:{}]",
                    checkContext.getHostKey(), localContext.getHostKey());
            count++;
        }

        // True means at least one field differed. For example, differing source paths alone give a
        // count of 1 and a true result, while four matching fields give false.
        return count != 0;
    }

    /**
     * Returns true when either key is blank, treating an absent key as compatible; otherwise it
     * returns true only if the two semicolon-separated lists share at least one exact token.
     * Example: "a;b" with "c;b" shares "b" and returns true, while "a" with "c" returns false. The
     * test is symmetric, so argument order does not matter. Tokens are not trimmed, so "a; b"
     * yields " b", which does not match "b".
     */
    public static boolean checkHostKey(String hostKey1, String hostKey2) {
        if (StringUtils.isBlank(hostKey1) || StringUtils.isBlank(hostKey2)) {
            return true;
        }
        // Loading one side into a set makes each lookup constant time, so the comparison is linear
        // in the total token count instead of comparing every pair.
        Set<String> keySet1 = new HashSet<>();
        CollectionUtils.addAll(keySet1, hostKey1.split(";"));
        String[] keys2 = hostKey2.split(";");
        for (String key : keys2) {
            if (keySet1.contains(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the progress object and stamps updateProgressTime with the current wall-clock
     * milliseconds. Callers should use this rather than setSourceProgress when the timestamp has
     * to follow the update.
     */
    public void updateBySourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
        this.updateProgressTime = System.currentTimeMillis();
    }

    /**
     * Serializes through the same mapper as fromJsonString, so the output can be loaded back;
     * manual-start fields are omitted. On a serialization error it logs and returns an empty
     * string instead of throwing.
     */
    @Override
    public String toString() {
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.warn("Can't write json", e);
            return "";
        }
    }

    /**
     * 美化输出Context, 方便打印调试.
     *
     * @return 美化后的Context
     */
    public String toStringPretty() {
        // Unlike toString, a failure here is logged without the exception and yields null, so
        // callers printing the result must handle null.
        try {
            return Constants.DEFAULT_OBJECT_MAPPER.writerWithDefaultPrettyPrinter()
                    .writeValueAsString(this);
        } catch (JsonProcessingException e) {
            log.error("Can't format context");
            return null;
        }
    }

    /**
     * 生成采集器的ID.
     * <p>
     * 内部采集器的ID由三部分组成,
     * LogAgent配置ID, 要采集的源路径, 采集文件过滤表达式
     *
     * @return 采集器的ID
     */
    public String generateExtractorId() {
        // Joins the three fields with "//", and a null field appears as the text "null". Example:
        // ID "a1", path "/var/log" and pattern ".*\.log" give "a1///var/log//.*\.log".
        return logAgentId + "//" + sourcePath + "//" + fileMatchPattern;
    }

    /**
     * LogAgent的ID.
     */
    private String logAgentId;

    /**
     * 采集源路径.
     */
    private String sourcePath;

    /**
     * 采集文件过滤正则表达式.
     */
    private String fileMatchPattern;

    /**
     * 发送器类型.
     */
    private String senderType;

    /**
     * 加工器类型.
     */
    private String processorClassName;

    /**
     * 是否倒序读取文件列表.
     */
    private Boolean reverseFileList = false;

    /**
     * 实时文件名
     */
    private String realTimeFileName;

    /**
     * Service的URI.
     */
    private URI serviceUri;

    /**
     * Target的URI.
     */
    private URI targetUri;

    /**
     * 发送限速, 限制发送数据的传输速度(byte/s), 0表示不限速.
     */
    private Integer sendingSpeedLimit = 0;

    /**
     * 当前Context的文件路径.
     */
    private String contextFile;

    /**
     * 自定义字段 - LogAgent所属项目分类.
     */
    private String project;

    /**
     * 发送数据中包含的机器标识.
     */
    private String hostKey;

    /**
     * 发送数据超时(毫秒).
     */
    private Integer sendDataTimeoutMs = 10000;

    /**
     * 当前采集器是否为独立运行采集器.
     */
    private Boolean standalone;

    /**
     * 发送缓冲区超时刷新间隔.
     */
    private Integer flushSenderInterval = 10;

    /**
     * 发送数据缓冲区大小.
     */
    private Integer batchSenderBuffer = 150;

    /**
     * 采集器当前版本.
     */
    private String version;

    /**
     * 实例ID, 用于标记不同的实例.
     */
    private String instanceId;

    /**
     * 当前采集器采集进度.
     */
    private SourceProgress sourceProgress;

    /**
     * 最近一次更新的采集进度时间, 单位: ms.
     */
    private Long updateProgressTime;

    /**
     * LogAgent启动时间, 单位: ms.
     */
    private Long startLogAgentTime;

    /**
     * 同Service交互的最近一次时间, 单位: ms.
     */
    private Long serviceRequestTime;

    /**
     * 发送Context的最近时间, 单位: ms.
     */
    private Long sendContextTime;

    /**
     * 绑定的IP地址.
     */
    private String clientIp;

    /**
     * 现在服务的机器.
     */
    private String serverId;

    /**
     * Service返回的配置版本号.
     */
    private int serviceVersion = 0;

    /**
     * 内置Cookie管理.
     */
    @JsonSerialize(using = CookieStoreSerializer.class)
    @JsonDeserialize(using = CookieStoreDeserializer.class)
    private CookieStore cookieStore;

    /**
     * 平均推送速度, 单位: byte/s.
     */
    private Double speed;

    /**
     * 滞留数据大小, 单位: byte.
     */
    private Long latencyDataSizeInByte;

    /**
     * 当前正在处理的未完全读取到文件个数.
     */
    private Integer latencyDataFiles;

    /**
     * LogAgent的PID.
     */
    private String pid;

    /**
     * 本地配置文件.
     */
    private String configFile;

    /**
     * 命令行参数.
     */
    private String cmdArgs;

    /**
     * 是否删除时间过滤条件.
     */
    private Boolean timeFree = false;

    /**
     * 采集完成后的文件操作类型
     */
    private String operateReadFilesType;

    /**
     * 采集保留天数
     */
    private Integer operateReadFilesBeforeDays;

    /**
     * 指定归档的 cron 表达式
     */
    private String operateReadFilesCron;

    /**
     * 指定从哪个文件开始读(启动传入）
     */
    @JsonIgnore
    private String manualStartFileName;

    /**
     * 指定从文件的哪个位置开始读(启动传入)
     */
    @JsonIgnore
    private Long manualStartFileOffset;

    /**
     * 是否需要处理手动指定的起始位置
     */
    @JsonIgnore
    private Boolean needDealWithManualStart = false;

    /**
     * LogAgent 的退出码
     */
    private String exitCode = "normal";

    /**
     * Has no default, unlike exitCode's "normal", so it stays null until set.
     */
    private String exitReason;

    /**
     * LogAgent的HostName.
     */
    private String hostName;

    /**
     * 当前未读取的日志量, 单位: byte.
     */
    private Long currUnreadBytes;

    /**
     * 发送失败重试次数
     */
    private Integer maxRetryTimes = -1;

    /**
     * 发送重试时的中间间隔时间
     */
    private Integer retrySleepTimes = 10;

    /**
     * The defaults 5, 3, 2 and 1 for this field and the next three apply only while nothing is
     * assigned. A JSON null or a null passed to the setter replaces them with null.
     */
    private Integer errorWindowTimeMin = 5;

    private Integer errorWindowCount = 3;

    private Integer abortWindowCount = 2;

    private Integer normalWindowTimeMin = 1;


    public String getLogAgentId() {
        return logAgentId;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public String getFileMatchPattern() {
        return fileMatchPattern;
    }

    public String getSenderType() {
        return senderType;
    }

    public String getProcessorClassName() {
        return processorClassName;
    }

    public Boolean getReverseFileList() {
        return reverseFileList;
    }

    public String getRealTimeFileName() {
        return realTimeFileName;
    }

    public URI getServiceUri() {
        return serviceUri;
    }

    public URI getTargetUri() {
        return targetUri;
    }

    public Integer getSendingSpeedLimit() {
        return sendingSpeedLimit;
    }

    public String getContextFile() {
        return contextFile;
    }

    public String getProject() {
        return project;
    }

    public String getHostKey() {
        return hostKey;
    }

    public Integer getSendDataTimeoutMs() {
        return sendDataTimeoutMs;
    }

    public Boolean getStandalone() {
        return standalone;
    }

    public Integer getFlushSenderInterval() {
        return flushSenderInterval;
    }

    public Integer getBatchSenderBuffer() {
        return batchSenderBuffer;
    }

    public String getVersion() {
        return version;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public SourceProgress getSourceProgress() {
        return sourceProgress;
    }

    public Long getUpdateProgressTime() {
        return updateProgressTime;
    }

    public Long getStartLogAgentTime() {
        return startLogAgentTime;
    }

    public Long getServiceRequestTime() {
        return serviceRequestTime;
    }

    public Long getSendContextTime() {
        return sendContextTime;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * The field is primitive, so a context loaded without this property reads 0 rather than null.
     */
    public int getServiceVersion() {
        return serviceVersion;
    }

    /**
     * May be null, because the cookie deserializer returns null for empty or absent cookie data
     * and the serializer writes an empty store as null.
     */
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public Double getSpeed() {
        return speed;
    }

    public Long getLatencyDataSizeInByte() {
        return latencyDataSizeInByte;
    }

    public Integer getLatencyDataFiles() {
        return latencyDataFiles;
    }

    public String getPid() {
        return pid;
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getCmdArgs() {
        return cmdArgs;
    }

    public Boolean getTimeFree() {
        return timeFree;
    }

    public String getOperateReadFilesType() {
        return operateReadFilesType;
    }

    public Integer getOperateReadFilesBeforeDays() {
        return operateReadFilesBeforeDays;
    }

    public String getOperateReadFilesCron() {
        return operateReadFilesCron;
    }

    /**
     * The three manual-start values never come from JSON, so they are only present when set
     * in-process on this object; a context rebuilt from JSON loses them.
     */
    public String getManualStartFileName() {
        return manualStartFileName;
    }

    public Long getManualStartFileOffset() {
        return manualStartFileOffset;
    }

    /**
     * A Boolean object, so it can be null if null is passed to the setter, despite the false
     * default.
     */
    public Boolean getNeedDealWithManualStart() {
        return needDealWithManualStart;
    }

    public String getExitCode() {
        return exitCode;
    }

    public String getExitReason() {
        return exitReason;
    }

    public String getHostName() {
        return hostName;
    }

    public Long getCurrUnreadBytes() {
        return currUnreadBytes;
    }

    public Integer getMaxRetryTimes() {
        return maxRetryTimes;
    }

    public Integer getRetrySleepTimes() {
        return retrySleepTimes;
    }

    public Integer getErrorWindowTimeMin() {
        return errorWindowTimeMin;
    }

    public Integer getErrorWindowCount() {
        return errorWindowCount;
    }

    public Integer getAbortWindowCount() {
        return abortWindowCount;
    }

    public Integer getNormalWindowTimeMin() {
        return normalWindowTimeMin;
    }

    /**
     * Setters store their argument with no validation or copying; the caller's object, for example
     * a URI or SourceProgress, is the one held.
     */
    public void setLogAgentId(String logAgentId) {
        this.logAgentId = logAgentId;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public void setFileMatchPattern(String fileMatchPattern) {
        this.fileMatchPattern = fileMatchPattern;
    }

    public void setSenderType(String senderType) {
        this.senderType = senderType;
    }

    public void setProcessorClassName(String processorClassName) {
        this.processorClassName = processorClassName;
    }

    public void setReverseFileList(Boolean reverseFileList) {
        this.reverseFileList = reverseFileList;
    }

    public void setRealTimeFileName(String realTimeFileName) {
        this.realTimeFileName = realTimeFileName;
    }

    public void setServiceUri(URI serviceUri) {
        this.serviceUri = serviceUri;
    }

    public void setTargetUri(URI targetUri) {
        this.targetUri = targetUri;
    }

    public void setSendingSpeedLimit(Integer sendingSpeedLimit) {
        this.sendingSpeedLimit = sendingSpeedLimit;
    }

    public void setContextFile(String contextFile) {
        this.contextFile = contextFile;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public void setHostKey(String hostKey) {
        this.hostKey = hostKey;
    }

    public void setSendDataTimeoutMs(Integer sendDataTimeoutMs) {
        this.sendDataTimeoutMs = sendDataTimeoutMs;
    }

    public void setStandalone(Boolean standalone) {
        this.standalone = standalone;
    }

    public void setFlushSenderInterval(Integer flushSenderInterval) {
        this.flushSenderInterval = flushSenderInterval;
    }

    public void setBatchSenderBuffer(Integer batchSenderBuffer) {
        this.batchSenderBuffer = batchSenderBuffer;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * Unlike updateBySourceProgress, this leaves updateProgressTime untouched.
     */
    public void setSourceProgress(SourceProgress sourceProgress) {
        this.sourceProgress = sourceProgress;
    }

    /**
     * Lets a caller set the progress timestamp independently, for example when restoring a saved
     * context.
     */
    public void setUpdateProgressTime(Long updateProgressTime) {
        this.updateProgressTime = updateProgressTime;
    }

    public void setStartLogAgentTime(Long startLogAgentTime) {
        this.startLogAgentTime = startLogAgentTime;
    }

    public void setServiceRequestTime(Long serviceRequestTime) {
        this.serviceRequestTime = serviceRequestTime;
    }

    public void setSendContextTime(Long sendContextTime) {
        this.sendContextTime = sendContextTime;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Takes a primitive, so null cannot be stored here, unlike the boxed setters.
     */
    public void setServiceVersion(int serviceVersion) {
        this.serviceVersion = serviceVersion;
    }

    /**
     * Repeats the field's deserializer on the setter, so Jackson uses the custom reader whichever
     * accessor it binds through.
     */
    @JsonDeserialize(using = CookieStoreDeserializer.class)
    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    public void setSpeed(Double speed) {
        this.speed = speed;
    }

    public void setLatencyDataSizeInByte(Long latencyDataSizeInByte) {
        this.latencyDataSizeInByte = latencyDataSizeInByte;
    }

    public void setLatencyDataFiles(Integer latencyDataFiles) {
        this.latencyDataFiles = latencyDataFiles;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public void setConfigFile(String configFile) {
        this.configFile = configFile;
    }

    public void setCmdArgs(String cmdArgs) {
        this.cmdArgs = cmdArgs;
    }

    public void setTimeFree(Boolean timeFree) {
        this.timeFree = timeFree;
    }

    public void setOperateReadFilesType(String operateReadFilesType) {
        this.operateReadFilesType = operateReadFilesType;
    }

    public void setOperateReadFilesBeforeDays(Integer operateReadFilesBeforeDays) {
        this.operateReadFilesBeforeDays = operateReadFilesBeforeDays;
    }

    public void setOperateReadFilesCron(String operateReadFilesCron) {
        this.operateReadFilesCron = operateReadFilesCron;
    }

    /**
     * JsonIgnore on the setter matches the field and keeps this property out of JSON input as well
     * as output.
     */
    @JsonIgnore
    public void setManualStartFileName(String manualStartFileName) {
        this.manualStartFileName = manualStartFileName;
    }

    @JsonIgnore
    public void setManualStartFileOffset(Long manualStartFileOffset) {
        this.manualStartFileOffset = manualStartFileOffset;
    }

    @JsonIgnore
    public void setNeedDealWithManualStart(Boolean needDealWithManualStart) {
        this.needDealWithManualStart = needDealWithManualStart;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }

    public void setExitReason(String exitReason) {
        this.exitReason = exitReason;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setCurrUnreadBytes(Long currUnreadBytes) {
        this.currUnreadBytes = currUnreadBytes;
    }

    public void setMaxRetryTimes(Integer maxRetryTimes) {
        this.maxRetryTimes = maxRetryTimes;
    }

    public void setRetrySleepTimes(Integer retrySleepTimes) {
        this.retrySleepTimes = retrySleepTimes;
    }

    public void setErrorWindowTimeMin(Integer errorWindowTimeMin) {
        this.errorWindowTimeMin = errorWindowTimeMin;
    }

    public void setErrorWindowCount(Integer errorWindowCount) {
        this.errorWindowCount = errorWindowCount;
    }

    public void setAbortWindowCount(Integer abortWindowCount) {
        this.abortWindowCount = abortWindowCount;
    }

    public void setNormalWindowTimeMin(Integer normalWindowTimeMin) {
        this.normalWindowTimeMin = normalWindowTimeMin;
    }

    /**
     * Writes a null or empty store as JSON null, so an empty store does not survive a round trip
     * and loads back as null.
     */
    public static class CookieStoreSerializer extends StdSerializer<CookieStore> {

        CookieStoreSerializer() {
            super(CookieStore.class);
        }

        @Override
        public void serialize(CookieStore value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            if (value != null && !value.getCookies().isEmpty()) {
                // writeObject hands the store to the generator's codec, which picks a serializer
                // by the runtime type of the store rather than through this field annotation, so
                // this serializer is not re-entered.
                gen.writeObject(value);
            } else {
                gen.writeNull();
            }
        }

    }

    /**
     * 支持两种格式: Gzip压缩的Java序列化字节, 或包含cookies数组的Json对象.
     */
    public static class CookieStoreDeserializer extends StdDeserializer<CookieStore> {

        /**
         * Holds the store class plus the container, date and array types that appear inside a
         * serialized BasicCookieStore graph; any other class name is rejected while reading.
         */
        private static final Set<String> COOKIE_STORE_CLASSES = new HashSet<>(Arrays.asList(
                BasicCookieStore.class.getName(),
                TreeSet.class.getName(),
                HashMap.class.getName(),
                Date.class.getName(),
                int[].class.getName()));

        public CookieStoreDeserializer() {
            super(CookieStore.class);
        }

        /**
         * Accepts an exact listed name or any class under the two cookie packages by prefix. For
         * example, "org.apache.http.impl.cookie.BasicClientCookie" passes by prefix and
         * "java.util.TreeSet" by exact name.
         */
        private static boolean isCookieStoreClass(String name) {
            return COOKIE_STORE_CLASSES.contains(name)
                    || name.startsWith("org.apache.http.cookie.")
                    || name.startsWith("org.apache.http.impl.cookie.");
        }

        private static BasicCookieStore readCookieStore(byte[] data) {
            // The anonymous subclass checks every class descriptor in the stream before it is
            // resolved, so a disallowed class stops the read before any instance of it is created.
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isCookieStoreClass(desc.getName())) {
                        // The InvalidClassException is an IOException, so the catch below also
                        // wraps it.
                        throw new InvalidClassException(desc.getName(), "Unexpected class in cookie store data");
                    }
                    return super.resolveClass(desc);
                }
            }) {
                return (BasicCookieStore) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                // Converts checked failures into the unchecked SerializationException, which
                // propagates out of deserialize rather than as an IOException.
                throw new SerializationException(e);
            }
        }

        @Override
        public CookieStore deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Reads the whole value as a tree so it can choose between the binary and object
            // formats before interpreting it.
            JsonNode node = p.getCodec().readTree(p);

            BasicCookieStore cookieStore = new BasicCookieStore();
            // On a text node, binaryValue decodes base64, which selects the compressed branch. On
            // an object node it yields null, which falls through to the cookies array.
            byte[] bytes = node.binaryValue();
            if (bytes != null && bytes.length > 0) {
                // Decompresses first, then deserializes with the class allowlist; the result
                // replaces the empty store created above.
                cookieStore = readCookieStore(GzipUtils.decompressGzip(bytes));
                // An empty decoded store becomes null, matching the serializer's treatment of
                // empty stores.
                return cookieStore != null && !cookieStore.getCookies().isEmpty() ? cookieStore : null;
            } else {
                // A missing cookies key gives null here and leads to the null return below.
                ArrayNode array = (ArrayNode) node.get("cookies");
                if (array != null && array.size() != 0) {
                    for (JsonNode oneNode : array) {
                        // asInt(0), asText(null) and asBoolean(false) supply defaults when a value
                        // cannot be converted. For example, a JSON null domain becomes null rather
                        // than the text "null".
                        BasicClientCookie cookie = new BasicClientCookie(oneNode.get("name").asText(), oneNode.get("value").asText());
                        cookie.setVersion(oneNode.get("version").asInt(0));
                        cookie.setDomain(oneNode.get("domain").asText(null));
                        cookie.setComment(oneNode.get("comment").asText(null));
                        cookie.setSecure(oneNode.get("secure").asBoolean(false));
                        cookie.setPath(oneNode.get("path").asText(null));
                        // Dates are set only when present and non-null, and are read as epoch
                        // milliseconds, for example 0 becomes the start of 1970 UTC.
                        if (oneNode.hasNonNull("creation_date")) {
                            cookie.setCreationDate(new Date(oneNode.get("creation_date").asLong()));
                        }
                        if (oneNode.hasNonNull("expiry_date")) {
                            cookie.setExpiryDate(new Date(oneNode.get("expiry_date").asLong()));
                        }
                        // BasicCookieStore replaces an existing cookie with the same name, domain
                        // and path and skips one that has already expired, so the store can end
                        // with fewer cookies than the array holds.
                        cookieStore.addCookie(cookie);
                    }
                    // Returns the store filled from the array even if every cookie was skipped as
                    // expired, unlike the binary branch, which turns an empty store into null.
                    return cookieStore;
                } else {
                    // An absent or empty cookies array yields null, the same outcome as for an
                    // empty store.
                    return null;
                }
            }
        }
    }

}
