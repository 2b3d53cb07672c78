package com.selraren.gtwall;

/** 临时改 Rudp 主 socket 的 TTL（跳数）；Rudp 在写锁里调用，期间没有别的包发出。 */
interface TtlSetter {
    /** hops > 0 设成 hops，否则恢复原值；成功返回 true。 */
    boolean ttl(int hops);
}
