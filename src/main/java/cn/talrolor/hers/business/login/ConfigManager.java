/*
 * Serves named SimpleConfig objects from an in-memory map backed by preferences that hold each
 * config as raw JSON. A read checks the map first. On a miss it parses the stored JSON with Gson
 * and caches the result. A write puts the object in the map and stores the raw string under the
 * same name.
 */
package cn.talrolor.hers.business.login;

import android.text.TextUtils;

import cn.j.hers.business.model.common.SimpleConfig;
import cn.j.guang.library.util.PrefUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class ConfigManager {
	/**
	 * Guarded by its own lock, as well as by the instance lock taken by get and put.
	 */
	private final Map<String, SimpleConfig> cache = new HashMap<String, SimpleConfig>();
	private static ConfigManager instance;
	private Gson gson;

	private ConfigManager() {
		gson = new Gson();
	}

	public static synchronized ConfigManager getInstance() {
		if (instance == null) {
			instance = new ConfigManager();
		}
		return instance;
	}

	/**
	 * Returns null both when the name is absent and when null was cached for it.
	 */
	private SimpleConfig getCached(final String confName) {
		synchronized (cache) {
			if (!cache.containsKey(confName)) {
				return null;
			}
			return cache.get(confName);
		}
	}

	private synchronized void putCached(final String confName,
			final SimpleConfig simpleConfig) {
		synchronized (cache) {
			cache.put(confName, simpleConfig);
		}
	}

	/**
	 * An empty or null name returns null. A missing preference parses "" to null, which is cached,
	 * and the next call reads preferences again. A JSON syntax error leaves null, which is
	 * returned without being cached.
	 */
	public synchronized SimpleConfig get(final String confName) {
		if (!TextUtils.isEmpty(confName)) {
			SimpleConfig cachedValue = getCached(confName);
			if (cachedValue != null) {
				return cachedValue;
			}

			try {
				String pref = PrefUtils.getPref(confName, "");
				cachedValue = gson.fromJson(pref, SimpleConfig.class);
				putCached(confName, cachedValue);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			return cachedValue;
		}
		return null;
	}

	public SimpleConfig getConfig(final String confName) {
		return get(confName);
	}

	/**
	 * The object is cached even when the raw string is empty, but preferences then keep their old
	 * text, which is what a fresh instance parses later.
	 */
	public synchronized void put(final String confName,
			final SimpleConfig simpleConfig, final String rawStringValue) {
		if (!TextUtils.isEmpty(confName)) {
			putCached(confName, simpleConfig);
			if (!TextUtils.isEmpty(rawStringValue)) {
				PrefUtils.putPref(confName, rawStringValue);
			}
		}
	}
}
