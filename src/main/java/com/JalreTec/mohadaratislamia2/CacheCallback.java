package com.JalreTec.mohadaratislamia2;

/**
 * A cache request waiting for the cache service. Audio504395 keeps one and drops it when the
 * service disconnects; nothing calls a member on it.
 */
interface CacheCallback {
}
