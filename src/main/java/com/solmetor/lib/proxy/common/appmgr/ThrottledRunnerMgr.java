package com.solmetor.lib.proxy.common.appmgr;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs jobs of one category at most once per interval. A job that comes within the interval is
 * kept (the latest one of its category wins) and runs when onTimer finds the interval passed.
 * Time is counted in timer ticks of one second.
 */
public class ThrottledRunnerMgr {

	private static class Category {
		long lastRunMs = Long.MIN_VALUE / 2;
		long intervalMs;
		Runnable pending;
	}

	private final long mDefaultIntervalMs;
	private final Map<String, Category> mCategories = new HashMap<>();
	private long mNowMs = 0;

	/** @param defaultIntervalTicks interval for categories without their own, in ticks (seconds) */
	public ThrottledRunnerMgr(int defaultIntervalTicks) {
		mDefaultIntervalMs = defaultIntervalTicks * 1000L;
	}

	public void runThrottled(Runnable runnable, String category) {
		runThrottled(runnable, category, null);
	}

	public void runThrottled(Runnable runnable, String category, Integer intervalMs) {
		Runnable now = null;
		synchronized (this) {
			Category c = mCategories.get(category);
			if (c == null) {
				c = new Category();
				mCategories.put(category, c);
			}
			c.intervalMs = (intervalMs != null) ? intervalMs : mDefaultIntervalMs;
			if (mNowMs - c.lastRunMs >= c.intervalMs) {
				c.lastRunMs = mNowMs;
				c.pending = null;
				now = runnable;
			} else {
				c.pending = runnable;
			}
		}
		if (now != null) {
			now.run();
		}
	}

	/** @param ticks the ticks (seconds) since the last call */
	public void onTimer(int ticks) {
		java.util.List<Runnable> due = new java.util.ArrayList<>();
		synchronized (this) {
			mNowMs += ticks * 1000L;
			for (Category c : mCategories.values()) {
				if (c.pending != null && mNowMs - c.lastRunMs >= c.intervalMs) {
					due.add(c.pending);
					c.pending = null;
					c.lastRunMs = mNowMs;
				}
			}
		}
		for (Runnable r : due) {
			r.run();
		}
	}
}
