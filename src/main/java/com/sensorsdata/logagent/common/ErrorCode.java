/*
 * Maps each kind of import or parse failure to a constant that carries a Chinese user-facing
 * message, or carries none, in which case the constant's own name is used. The constants fall into
 * two bracketed groups: codes that discard the whole message, and codes that discard only one
 * property. The group boundaries are placeholder constants, so membership comes only from
 * declaration order, that is, from ordinal position. Constants declared after the second group
 * belong to neither group. getDescription is the only accessor, and it reads the field set by
 * whichever constructor the constant used.
 */
package com.sensorsdata.logagent.common;

/**
 * Because the group boundaries are ordinal positions, inserting, removing or reordering constants
 * can move a code into or out of a group without any other line changing.
 */
public enum ErrorCode {
    // 导入时出现的错误类型且需要抛弃所有消息的错误类型范围
    MIN_DISCARD_MESSAGE_ERROR,  // 占位符，标识抛弃的错误范围
    /**
     * First constant inside the message-discard group; every constant from here through
     * UNKNOWN_MESSAGE_LEVEL_EXCEPTION has an ordinal strictly between the two message-discard
     * markers, ten codes in all.
     */
    MISSING_REQUIRED_FIELDS("缺少必要字段"),
    INVALID_REQUIRED_FIELDS("必要字段类型错误"),
    INVALID_OPERATION("不合法的操作符(即 type 字段值不合法)"),
    METADATA_ERROR_DISCARD_MESSAGE("系统内部错误，元数据操作错误，需要抛弃整条消息"),
    INVALID_JSON("不是合法 Json"),
    /**
     * Declared without text, so it uses the no-argument constructor and getDescription returns
     * "INIT_VERTICA_BUFFER_ERROR".
     */
    INIT_VERTICA_BUFFER_ERROR,
    COLUMN_LIMITATION_EXCEEDED("系统内部错误，系统列数达到上限"),
    PROPERTY_TAKING_DATA_TYPE_FAILURE("属性的数据类型与已记录类型不一致"),
    UN_RESONABLE_VALUE_MAPPING_STATUS("系统内部错误，字符串值内部状态异常"),
    UNKNOWN_MESSAGE_LEVEL_EXCEPTION("未知错误"),
    /**
     * Closing marker of the message-discard group; a new message-level code must be declared above
     * this line to fall inside the group.
     */
    MAX_DISCARD_MESSAGE_ERROR,  // 占位符，标识抛弃的错误范围

    // 需要抛弃属性
    MIN_DISCARD_PROPERTY_ERROR,  // 占位符，标识抛弃属性的错误范围
    /**
     * First constant of the property-discard group, which runs through
     * PROPERTY_META_LACK_DATA_TYPE, nine codes in all.
     */
    PROPERTY_TYPE_UNKNOWN("属性数据取值错误，无法判定其类型"),
    PROPERTY_TYPE_UNMATCH("属性数据类型与已记录的类型不同"),
    METADATA_ERROR_DISCARD_PROPERTY("元数据更新错误，属性被抛弃"),
    PARSE_PROPERTY_ERROR("数据或系统内部错误，转化属性值出错"),
    UNSET_NOT_EXISTS_PROPERTY("您不能对不存在的属性做 'profile_unset' 操作"),
    APPEND_NOT_LIST_PROPERTY("您不能对非 'LIST' 属性做 'profile_append' 操作"),
    APPEND_ARRAY_OUT_OF_RANGE("尝试向 'LIST' 属性 'append' 过多的值，将超过 'LIST' 属性长度限制"),
    /**
     * This constant and the next have no text, so their descriptions are their names.
     */
    PROPERTY_META_NOT_FOUND,
    PROPERTY_META_LACK_DATA_TYPE,
    /**
     * Closing marker of the property-discard group; the markers themselves carry no text, so
     * getDescription on a marker returns the marker's name.
     */
    MAX_DISCARD_PROPERTY_ERROR,  // 占位符，标识抛弃属性的错误范围

    /**
     * From here to the end of the list, constants lie after both closing markers and so sit
     * outside both groups. Many of these descriptions embed HTML anchor tags, and a consumer that
     * prints them as plain text shows the tags literally.
     */
    PROPERTIES_IS_NULL("缺少 'properties' 字段，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8F-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%99%90%E5%88%B6\">《数据格式 1.7 限制》</a>"),
    TIME_IS_NULL("缺少 'time' 字段，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8F-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%99%90%E5%88%B6\">《数据格式 1.7 限制》</a>"),
    TIME_IS_INVALID("\'time\' 字段值取值无效，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8F-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%99%90%E5%88%B6\">《数据格式 1.7 限制》</a>"),
    TYPE_IS_NULL("缺少 'type' 字段，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8F-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%99%90%E5%88%B6\">《数据格式 1.7 限制》</a>"),
    TYPE_IS_INVALID("\'type\' 字段取值无效，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8F-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%99%90%E5%88%B6\">《数据格式 1.7 限制》</a>"),
    DISTINCT_ID_IS_NULL("缺少 'distinct_id' 字段，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html\">《数据格式》</a>"),
    DISTINCT_ID_TOO_LONG("\'distinct_id\' 字段过长，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E5%B1%9E%E6%80%A7%E9%95%BF%E5%BA%A6%E9%99%90%E5%88%B6\">《数据格式 1.7.4 属性长度限制》</a>"),
    ORIGINAL_ID_TOO_LONG("\'original_id\' 字段过长，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E5%B1%9E%E6%80%A7%E9%95%BF%E5%BA%A6%E9%99%90%E5%88%B6\">《数据格式 1.7.4 属性长度限制》</a>"),
    TRACK_WITHOUT_EVENT("消息类型为 'track'，但缺少 'event' 字段，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html\">《数据格式》</a>"),
    TRACK_SIGNUP_WITHOUT_ORIGINAL_ID("消息类型为 'track_signup'，但缺少 'original_id' 字段，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html\">《数据格式》</a>"),
    EVENT_NAME_INVALID("事件名('event' 字段)取值无效，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8F-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%99%90%E5%88%B6\">《数据格式 1.7 限制》</a>"),
    PROPERTY_NAME_INVALID("非法的属性名，自定义的属性名不能以 $ 和数字开头，且只包含：大小写字母、数字、下划线，其他格式要求请参考神策 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html\">《数据格式》</a> "),
    PRESET_PROPERTY_NAME_INVALID("预置属性(以 $ 开头的属性)不在神策系统已经定义的范围内，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E9%A2%84%E7%BD%AE%E5%B1%9E%E6%80%A7\">《数据格式 1.6 预置属性》</a>"),
    VALUE_IN_LIST_MUST_BE_STRING("'LIST' 类型的元素取值必须为 'STRING'，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E7%A5%9E%E7%AD%96%E5%88%86%E6%9E%90%E5%B1%9E%E6%80%A7%E6%95%B0%E6%8D%AE%E7%B1%BB%E5%9E%8B%E5%AE%9A%E4%B9%89\">《数据格式 1.5.2 神策分析属性数据类型定义》</a>"),
    PROPERTY_IN_PROFILE_APPEND_MUST_BE_LIST("'profile_append' 操作的属性必须为 'LIST' 类型，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-Profile%E7%9B%B8%E5%85%B3%E6%93%8D%E4%BD%9C\">《数据格式 1.3 Profile 相关操作》</a>"),
    PROPERTY_IN_PROFILE_INCREMENT_MUST_BE_NUMBER("'profile_increment' 操作的属性必须为数值，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-Profile%E7%9B%B8%E5%85%B3%E6%93%8D%E4%BD%9C\">《数据格式 1.3 Profile 相关操作》</a>"),
    LIST_ELEMENT_SIZE_EXCEED("LIST 类型属性包含元素个数超过最大值 [500]"),
    /**
     * These three parse-failure codes carry no text and report their names.
     */
    PARSE_JSON_LOG_FAILED,
    PARSE_NGINX_LOG_FAILED,
    PARSE_IP_FAILED,
    PROPERTY_WITH_WRONG_TYPE("属性(properties)类型错误，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E5%B1%9E%E6%80%A7%E6%95%B0%E6%8D%AE%E7%B1%BB%E5%9E%8B\">《数据格式 1.5 属性数据类型》</a>"),
    PROPERTY_NAME_CASE_INSENSITIVE_DUPLICATE("已存在与新创建属性的属性名仅大小写不相同的属性，例如存在 'Abc' 属性则不能创建使用 'abc' 属性，已存在属性可在『元数据-事件属性/用户属性』中查看，更多数据格式限制请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html\">《数据格式》</a>"),
    TRACK_SIGNUP_ORIGINAL_ID_CONFLICT("'track_signup' 时 'original_id' 冲突，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573777.html\">《标识用户》</a>"),
    TRACK_SIGNUP_DISTINCT_ID_CONFLICT("'track_signup' 时 'distinct_id' 冲突，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573777.html\">《标识用户》</a>"),
    TRACK_SIGNUP_ORIGINAL_ID_USED_AS_DISTINCT_ID("'track_signup' 时，之前已经作为 'distinct_id' 的值被再次用于 'track_signup' 的 'original_id'，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573777.html\">《标识用户》</a>"),
    TRACK_SIGNUP_DISTINCT_ID_USED_AS_ORIGINAL_ID("'track_signup' 时，之前已经作为 'original_id' 的值被再次用于 'track_signup' 的 'distinct_id'，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573777.html\">《标识用户》</a>"),
    TRACK_SIGNUP_DISTINCT_ID_EQUALS_ORIGINAL_ID("'track_signup' 时，数据 'distinct_id' 与 'original_id' 相等，id 关联无效，请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573777.html\">《标识用户》</a>"),
    EVENT_IS_VIRTUAL("不能导入系统中已存在的虚拟事件，已存在的虚拟事件可在的『元数据-虚拟事件』中查看"),
    EXPIRED_RECORD("数据时间范围过期，一般是由于客户端时间不准导致的，出现少量这种错误属正常。 默认认为当前时间 10 天前或 1 小时后的数据为过期数据，详情请参考具体数据报错，如需调整请联系值班同学，更多时间范围限制请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-1573774.html#id-.%E6%95%B0%E6%8D%AE%E6%A0%BC%E5%BC%8Fv1.13-%E4%BA%8B%E4%BB%B6%E6%97%B6%E9%97%B4%E9%99%90%E5%88%B6\">《数据格式 1.7.2 事件时间限制》</a>"),
    PROJECT_NOT_EXIST("Project 不存在"),
    INVALID_IMPORT_TOKEN("数据导入 Token 错误，具体请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-7537922.html#id-.%E6%95%B0%E6%8D%AE%E5%AF%BC%E5%85%A5%E5%B8%B8%E8%A7%81%E9%97%AE%E9%A2%98v1.13-%E6%95%B0%E6%8D%AE%E5%AF%BC%E5%85%A5Token%E7%9A%84%E4%BD%9C%E7%94%A8%E6%98%AF%E4%BB%80%E4%B9%88%EF%BC%9F\">《数据导入常见问题 11 数据导入 Token 的作用是什么》</a>"),
    NORMAL_TOKEN_UPDATE_META("使用 “一般类型(Normal)” Token 但涉及的事件或属性未创建，创建事件或属性需要 Super Token，具体请参考 <a href=\"http://manual.sensorsdata.cn/sa/latest/page-7537922.html#id-.%E6%95%B0%E6%8D%AE%E5%AF%BC%E5%85%A5%E5%B8%B8%E8%A7%81%E9%97%AE%E9%A2%98v1.13-%E6%95%B0%E6%8D%AE%E5%AF%BC%E5%85%A5Token%E7%9A%84%E4%BD%9C%E7%94%A8%E6%98%AF%E4%BB%80%E4%B9%88%EF%BC%9F\">《数据导入常见问题 11 数据导入 Token 的作用是什么》</a>"),
    /**
     * The numeric range appears only in the message text; nothing in this enum checks values
     * against it.
     */
    NUMBER_PROPERTY_OVERFLOW("超过数值类型范围(-9E15 到 9E15)"),

    CONTENT_DUPLICATE("事件内容完全重复"),

    ITEM_TYPE_IS_NULL("item 操作缺少 item_type"),
    ITEM_ID_IS_NULL("item 操作缺少 item_id"),
    ITEM_TYPE_INVALID("item_type 取值无效，请使用一个合法变量名"),
    ANDROID_IOS_DATA_NOT_ENCRYPT("未加密的 Android 或者 iOS 的数据不能被导入"),
    UNDEFINED_EVENT("传入的数据中，存在『元数据-元事件』中未定义的事件。如需要新增事件，请到『元数据-元事件』新增后再进行上传"),
    UNDEFINED_PROPERTY("传入的数据中，存在「元数据-元事件」未定义的事件/用户属性，未定义的事件/用户属性不入库，但当前数据的其它已定义属性正常入库。如果需要新增属性，请到「元数据-元事件」新增后再进行上传。"),
    NOT_MATCH_DATA_TYPE_WITH_PRE_DEFINED_PROPERTY("传入的数据中，存在事件属性/用户属性的数据类型与当前项目在『元数据-元事件』中定义的类型不相同。如果需要修改属性类型，请到『元数据-元事件』修改后再进行上传"),
    DISTINCT_ID_NOT_MATCH_WITH_PRE_DEFINED_REGEX("传入事件的匿名 ID 或登录 ID 的值不符合『元数据-入库校验规则设置』中的『用户属性入库设置』设置的正则表达式规则，请修改后重新上传"),
    DECRYPTION_FAILED("加密上报的数据，解密失败"),
    /**
     * Last constant. The lone semicolon on the next line ends the constant list, and new codes
     * must be added before it, with a comma after this entry.
     */
    TIME_FREE_INVALID("传入的数据中，time_free 非布尔类型，请修改成布尔值类型")
    ;

    /**
     * Stays null for the constants built by the no-argument constructor. That null is what
     * getDescription tests to decide between the text and the name.
     */
    private String description;

    /**
     * Used by every constant declared with a message in parentheses; the string is stored as
     * given.
     */
    ErrorCode(String description) {
        this.description = description;
    }

    /**
     * Used by the markers and the other constants with no text; it leaves description null.
     */
    ErrorCode() {
    }

    /**
     * Returns the stored text when present, otherwise the constant name. For example,
     * PROJECT_NOT_EXIST yields its Chinese message, while PARSE_IP_FAILED yields
     * "PARSE_IP_FAILED". The result is therefore never null.
     */
    public String getDescription() {
        // An empty string passed to the other constructor would not be null, so this fallback
        // would not apply to it and an empty result would be returned.
        if (this.description == null) {
            return this.name();
        }
        return description;
    }
}
