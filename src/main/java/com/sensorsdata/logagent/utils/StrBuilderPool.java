package com.sensorsdata.logagent.utils;

import java.util.Objects;

import org.apache.commons.text.TextStringBuilder;

/**
 * StrBuilder 对象池，使用 ThreadLocal 实现，非线程安全。
 * <p>
 * 由于该 StrBuilder 是非线程安全的，所以需要使用 {@link SimpleThreadLocalObjectPool}，
 * 每一个线程各用各的，避免了线程安全问题。
 *
 * @see SimpleThreadLocalObjectPool
 */
public class StrBuilderPool extends SimpleThreadLocalObjectPool<StrBuilderPool.StrBuilderNode> {

  /// 池最大容量。
  private static final int POOL_MAX_SIZE = 8;
  private static StrBuilderPool instance = new StrBuilderPool(POOL_MAX_SIZE);

  private StrBuilderPool(int poolMaxSize) {
    super(poolMaxSize);
  }

  /**
   * Each call borrows a node from this thread's pool. Calling toString or build on the node
   * returns it to the pool, so the node must not be used after that.
   */
  public static StrBuilderNode getInstance() {
    return instance.borrow();
  }

  @Override
  public StrBuilderNode createObject() {
    return new StrBuilderNode(this);
  }

  @Override
  protected void beforeRelease(StrBuilderPool.StrBuilderNode obj) {
    // The content is cleared on release, so a node taken again from the pool starts empty.
    obj.clear();
  }


  /**
   * StrBuilderPool 的对象，继承自 {@link TextStringBuilder}。
   * <p>
   * StrBuilderNode 提供了一种把自己回收到对象池的方式。
   */
  public static class StrBuilderNode extends TextStringBuilder {

    private final StrBuilderPool strBuilderPool;

    StrBuilderNode(StrBuilderPool strBuilderPool) {
      this.strBuilderPool = strBuilderPool;
    }

    /**
     * 获取拼接的字符串值，并把当前 StrBuilderNode 对象回收到 {@link StrBuilderPool} 对象池中。
     *
     * @return 返回 StrBuilderNode 拼接的字符串值
     */
    @Override
    public String toString() {
      // 先取出字符串的值，再回收
      String string = super.toString();
      // The value is read before release because release clears the content.
      strBuilderPool.release(this);
      return string;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      if (!super.equals(o)) {
        return false;
      }
      StrBuilderNode that = (StrBuilderNode) o;
      return Objects.equals(strBuilderPool, that.strBuilderPool);
    }

    @Override
    public int hashCode() {
      return Objects.hash(super.hashCode(), strBuilderPool);
    }

    /**
     * 返回字符串形式。
     * <p>
     * 等同于 {@link #toString()} 方法。
     *
     * @return 拼接的字符串值
     */
    @Override
    public String build() {
      // This goes through toString, so build also returns the node to the pool.
      return toString();
    }
  }

}
