/*
 * Keeps a map whose entries expire a fixed time after they were last written. Each put records the
 * write time in a second map, and get drops an entry whose time has passed the expiry. With
 * strategy 1, a background thread also removes expired keys every half expiry. Every cleaner
 * thread goes into one static queue, so stopAll can interrupt all of them at once.
 */
package com.valnelio.utils;

import java.util.Date;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 
 * This is an extension of Concurrent Hashmap which implements expiry for keys.<p>
 * 
 * Default time till expiration is 1 second and cleaning thread executes twice during 
 * one cache timeout interval<p>
 */
public class Cache<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 7129731002448375641L;
	private static Queue<Thread> threads = new ConcurrentLinkedQueue<Thread>();

	private Map<K, Long> timeMap = new ConcurrentHashMap<K, Long>();
	private long expiryInMillis = 1000;
	/**
	 * Only the value 1 starts a cleaner thread; with any other value, expired entries are removed
	 * only when get reads them.
	 */
	private int cleanerStrategy = 1;
	private Thread cleaner = null;

	public Cache() {
		initialize();
	}

	public Cache(long expiryInMillis) {
		this.expiryInMillis = expiryInMillis;
		initialize();
	}

	public Cache(long expiryInMillis, int cleanerStrategy) {
		this.expiryInMillis = expiryInMillis;
		this.cleanerStrategy = cleanerStrategy;
		initialize();
	}

	void initialize() {
		if (cleanerStrategy == 1) {
			cleaner = new CleanerThread();
			cleaner.start();
			threads.add(cleaner);
		}
	}

	public V put(K key, V value) {
		timeMap.put(key, new Date().getTime());
		return super.put(key, value);
	}

	public void putAll(Map<? extends K,? extends V> m) {
		for (K key : m.keySet()) {
			put(key, m.get(key));
		}
	}

	@Override
	public V putIfAbsent(K key, V value) {
		if (!containsKey(key)) return put(key, value);
		else return get(key);
	}

	public V get(Object key) {
		V value = super.get(key);
		if (value != null) {
			long currentTime = new Date().getTime();
			Long time = timeMap.get(key);
			// Expiry is strict: with expiry 1000 and a stamp of 5000, a read at 6000 still returns
			// the value, while a read at 6001 removes it.
			if (time != null && (currentTime > (time + expiryInMillis))) {
				remove(key);
				timeMap.remove(key);
				return null;
			}
		}
		return value;
	}

	public void cleanMap() {
		long currentTime = new Date().getTime();
		for (K key : timeMap.keySet()) {
			Long time = timeMap.get(key);
			if (time != null && currentTime > (time + expiryInMillis)) {
				remove(key);
				timeMap.remove(key);
			}
		}
	}

	public long getExpiryInMillis() {
		return expiryInMillis;
	}

	public synchronized void setExpiryInMillis(long expiryInMillis) {
		this.expiryInMillis = expiryInMillis;
	}

	public void cleanUp() {
		timeMap.clear();
		clear();
	}

	class CleanerThread extends Thread {
		@Override
		public void run() {
			setThreadName(getClass().getSimpleName());
			while(!Thread.currentThread().isInterrupted()) {
				try {
					cleanMap();
					// With the default 1000 ms this sleeps 500 ms, so the sweep may leave an entry
					// in the map for about 1.5 s, though get hides it after 1 s.
					Thread.sleep(expiryInMillis/2);
				} catch(InterruptedException ex) {
					// Sets the interrupt flag again, because sleep clears it, so the loop
					// condition ends the thread.
					Thread.currentThread().interrupt();
				}
			}
		}
	}

	public void interrupt() {
		if (cleaner != null) cleaner.interrupt();
	}

	public static void stopAll() {
		for (Thread t : threads) {
			try {
				t.interrupt();
			} catch(Throwable ex) {
				continue;
			}
		}
	}

	public static void setThreadName(String className) {
		String name = Thread.currentThread().getName();
		// The prefix check stops repeated calls from stacking names; for example, "Thread-3"
		// becomes "CleanerThread.Thread-3".
		if (name != null && className != null && !name.startsWith(className)) {
			Thread.currentThread().setName(String.format("%s.%s", className, name));
		}
	}

}
