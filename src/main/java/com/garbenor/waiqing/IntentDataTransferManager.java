package com.garbenor.waiqing;

import android.content.Intent;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Intent 数据中转管理器, 用于避免大对象塞进 Intent
 *
 * Activity 间传递大对象时直接 {@code intent.putExtra(key, bigObj)} 放进 bundle，
 * 容易遇到 Binder TransactionTooLargeException。
 *
 * <p>本类提供"登记 token"的中转方案:
 * <ul>
 *   <li>上游: {@code put(obj)} 登记对象返回 tokenKey（仅持有引用）</li>
 *   <li>下游: {@code peek(tokenKey)} 找回对象</li>
 *   <li>释放: 调用方在下游页面的适当时机 {@code release(tokenKey)} 释放内存</li>
 * </ul>
 *
 * <p>enforceCap 兜底（上限 {@link #mMaxEntries}），{@code put} 后若超过上限则移除最旧的条目，
 * 避免未释放的登记堆积撑爆内存。
 *
 * <p><b>不负责持久化:</b> 登记只存在于内存中，token 找不到对象时回退读取原 extra key。
 *
 * <h3>两种使用方式</h3>
 * <ul>
 *   <li><b>底层手动:</b> 调用方自己 {@code put} 拿到 tokenKey 后塞进 intent,
 *       下游收到时自己 {@code peek(key)} / {@code release(key)}</li>
 *   <li><b>封装方法:</b> 调用方 {@code putExtra(intent, EXTRA, bigObj)} 写入, 下游
 *       {@code getExtra(intent, EXTRA)} 读取（内部走 token + peek, 取出对象返回 T）</li>
 * </ul>
 */
public class IntentDataTransferManager {
  
  // ================= 对象持有 =================
  
  private static final String TOKEN_SUFFIX = "_xfer_token";

  /**
   * The only instance, so tokens written by one Activity resolve in another within the same
   * process.
   */
  private static final IntentDataTransferManager sInstance = new IntentDataTransferManager();

  /** tokenKey → 对象登记信息. */
  private final Map<String, Entry> mStore = new ConcurrentHashMap<>();

  /** 安全上限; {@link #enforceCap} 超过上限时移除时间戳最早的条目. */
  private int mMaxEntries = 10;

  /** 生成 tokenKey 用的自增序号. */
  private final AtomicLong mSeq = new AtomicLong();

  /** 获取单例 */
  public static IntentDataTransferManager getInstance() {
    return sInstance;
  }

  private IntentDataTransferManager() {
  }

  /**
   * 登记数据并返回 tokenKey.
   */
  public String put(Serializable serializable) {
    final long now = System.currentTimeMillis();
    // The sequence number keeps keys unique when two puts fall in the same millisecond, for
    // example xfer_1000_1 and xfer_1000_2.
    final String key = "xfer_" + now + "_" + mSeq.incrementAndGet();
    // The store holds only a reference. Changes made to the object after put are visible to
    // whoever peeks it.
    mStore.put(key, new Entry(serializable, now));
    // The 11th live entry evicts the oldest, even if nobody has read it yet.
    enforceCap();
    return key;
  }

  /**
   * 通过 key 查找对象; 缺失返回 null.
   */
  public Object peek(String key) {
    if (key == null) {
      return null;
    }
    // Peek does not remove the entry, so reading the same token again returns the same object
    // until release or eviction.
    final Entry e = mStore.get(key);
    return e == null ? null : e.data;
  }

  /** 释放; 移除登记条目. */
  public void release(String key) {
    if (key == null) {
      return;
    }
    mStore.remove(key);
  }

  /** 清空全部登记. */
  public void clear() {
    mStore.clear();
  }

  // ================= 封装方法（写 token / 读 token+peek） =================

  /**
   * 以 token 中转方式塞 extra。intent 或 extraKey 为 null 时不做任何事。
   */
  public void putExtra(Intent intent,
                        String extraKey,
                        Serializable serializable) {
    if (intent == null || extraKey == null) {
      return;
    }
    // A null value is written under the original key, so getExtra's fallback returns null for it.
    if (serializable == null) {
      intent.putExtra(extraKey, serializable);
      return;
    }
    final String token = put(serializable);
    // 只写 token，不 put 原 key
    intent.putExtra(tokenKey(extraKey), token);
  }

  /**
   * 以 token 方式读 extra; token 未命中时回退读取原 key
   *
   * @param extraKey 原 Intent extra key，与 putExtra 时传入的 key 一致
   */
  @SuppressWarnings("unchecked")
  public <T extends Serializable> T getExtra(Intent intent, String extraKey) {
    if (intent == null || extraKey == null) {
      return null;
    }
    final String token = intent.getStringExtra(tokenKey(extraKey));
    if (token != null) {
      final Object obj = peek(token);
      if (obj != null) {
        return (T) obj;
      }
    }
    // Reached when there is no token or it misses, for example with an intent that carries the
    // object under the original key.
    return (T) intent.getSerializableExtra(extraKey);
  }

  /** token extra 拼接格式 {@code <extraKey>_xfer_token}. */
  private static String tokenKey(String extraKey) {
    return extraKey + TOKEN_SUFFIX;
  }

  private void enforceCap() {
    while (mStore.size() > mMaxEntries) {
      // 取 timestamp 值最小的一个键值对
      String oldestKey = null;
      // Among entries with the same timestamp, which one goes first depends on map iteration
      // order.
      long oldestTs = Long.MAX_VALUE;
      for (Map.Entry<String, Entry> item : mStore.entrySet()) {
        if (item.getValue().timestamp < oldestTs) {
          oldestTs = item.getValue().timestamp;
          oldestKey = item.getKey();
        }
      }
      if (oldestKey == null) {
        break;
      }
      mStore.remove(oldestKey);
    }
  }

  private static final class Entry {
    final Object data;
    final long timestamp;

    Entry(Object data, long timestamp) {
      this.data = data;
      this.timestamp = timestamp;
    }
  }
}
