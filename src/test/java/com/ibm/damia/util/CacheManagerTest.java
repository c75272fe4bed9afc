package com.ibm.damia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CacheManagerTest {

    @Test
    void entriesAreSharedAndExpire() throws Exception {
        byte[] content = { 1, 2, 3 };
        new CacheManager().setCache("http://x/expire", content, 1);
        Cache other = new CacheManager();
        assertArrayEquals(content, other.getCache("http://x/expire", 60));
        assertNull(other.getCache("http://x/expire", 0)); // lifetime 0: never from the cache
        Thread.sleep(1100);
        assertNull(other.getCache("http://x/expire", 60));
    }
}
