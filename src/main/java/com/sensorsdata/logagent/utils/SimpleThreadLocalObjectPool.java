/*
 * Keeps a separate stack of reusable objects for each thread, so no locking is needed. borrow pops
 * the object last released on the same thread or builds one with createObject. release pushes an
 * object back only while that thread's stack holds fewer than poolMaxSize objects. The two hooks
 * run around each move.
 */
package com.sensorsdata.logagent.utils;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleThreadLocalObjectPool<T> {
    private static final Logger logger = LoggerFactory.getLogger(SimpleThreadLocalObjectPool.class);

    private final ThreadLocal<Deque<T>> objects;

    /* 仅仅用来在调试与开发时观察对象创建频度 */
    private final ThreadLocal<AtomicInteger> createObjectCounter;

    /** 对象池的大小. */
    private final int poolMaxSize;

    SimpleThreadLocalObjectPool(int poolMaxSize) {
        this.poolMaxSize = poolMaxSize;
        objects = ThreadLocal.withInitial(() -> new ArrayDeque<>(poolMaxSize));
        createObjectCounter = ThreadLocal.withInitial(() -> new AtomicInteger(0));
    }

    /** 创建实例的方法需要由子类重载. */
    public abstract T createObject();

    /** 子类可以重载这个方法，从池中取出对象后的操作. */
    protected void beforeBorrow(T obj) {}

    /** 从对象池取得一个对象. */
    public T borrow() {
        T t;
        if ((t = objects.get().pollLast()) == null) {
            t = createObject();

            AtomicInteger counter = createObjectCounter.get();
            // Creations are counted per thread and are logged only beyond poolMaxSize: with size
            // 4, the fifth creation on a thread is the first one logged.
            if (counter.incrementAndGet() > poolMaxSize) {
                logger.debug("Pool create object instance, count: {}", counter.get());
            }
        }

        beforeBorrow(t);
        return t;
    }

    /** 子类可以重载这个方法，执行释放对象前的操作. */
    protected void beforeRelease(T obj) {}

    /** 释放对象. */
    public void release(T obj) {
        if (obj == null) {
            return;
        }

        beforeRelease(obj);

        Deque<T> pool = objects.get();
        // A full stack drops the object after beforeRelease has already run on it.
        if (pool.size() < poolMaxSize) {
            pool.addLast(obj);
        }
    }
}
