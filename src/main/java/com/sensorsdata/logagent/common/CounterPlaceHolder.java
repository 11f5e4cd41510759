/*
 * Holds brace-wrapped placeholder strings that counters use to mark invalid data; the private
 * constructor throws, so the class serves only as a holder of static constants.
 */
package com.sensorsdata.logagent.common;

/**
 * 计数器占位符
 * 主要用计数器打印非法数据占位
 */
public final class CounterPlaceHolder {

    /* 私有化构造函数 */
    private CounterPlaceHolder(){
        throw  new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /* profile 占位符 */
    public static final String PROFILE_LOG_TYPE = "{PROFILE}";

    /* item 占位符 */
    public static final String ITEM_LOG_TYPE  = "{ITEM}";

    /* 未识别类型 占位符 */
    public static final String UNKNOWN_EVENT_LOG_TYPE  = "{UNKNOWN_EVENT}";


    /* 解密失败 占位符 */
    public static final String DECRYPTION_FAILED  = "{DECRYPTION_FAILED}";
}
