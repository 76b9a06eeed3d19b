/*
 * Checks Cache expiry: a cleaner thread drops old entries by itself; without one they go on get or
 * putIfAbsent; and cleanMap copes with keys removed while it runs.
 */
package com.valnelio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.Test;

public class CacheTest {

	@AfterClass
	public static void stopCleaners() {
		// Caches start cleaner threads; stopAll ends them so none outlive the test class.
		Cache.stopAll();
	}

	@Test
	public void cleanerThreadRemovesExpiredEntries() throws Exception {
		Cache<String, String> cache = new Cache<>(200);
		cache.put("k", "v");
		assertEquals("v", cache.get("k"));
		// Four times the lifetime leaves the cleaner time to run after expiry.
		Thread.sleep(800);
		assertEquals(0, cache.size());
	}

	@Test
	public void withoutCleanerExpiredEntryGoesOnGet() throws Exception {
		Cache<String, String> cache = new Cache<>(200, 0);
		cache.put("k", "v");
		Thread.sleep(600);
		// Expired but still stored, since the 0 leaves no cleaner; get then removes it.
		assertEquals(1, cache.size());
		assertNull(cache.get("k"));
		assertEquals(0, cache.size());
	}

	@Test
	public void putIfAbsentKeepsLiveValueAndReplacesExpiredOne() throws Exception {
		Cache<String, String> cache = new Cache<>(200, 0);
		assertNull(cache.putIfAbsent("k", "a"));
		assertEquals("a", cache.putIfAbsent("k", "b"));
		Thread.sleep(600);
		assertNull(cache.putIfAbsent("k", "c"));
		assertEquals("c", cache.get("k"));
	}

	@Test
	public void cleanMapSkipsKeyThatAnotherThreadRemoved() throws Exception {
		Cache<String, String> cache = new Cache<String, String>(1, 0) {
			private static final long serialVersionUID = 1L;

			// another thread's cleanUp, landing while cleanMap walks the keys
			@Override
			public String remove(Object key) {
				// cleanUp drops every expired key first, so the key that cleanMap asks for is
				// already gone.
				cleanUp();
				return super.remove(key);
			}
		};
		cache.put("a", "1");
		cache.put("b", "2");
		Thread.sleep(20);
		cache.cleanMap();
		assertEquals(0, cache.size());
	}
}
