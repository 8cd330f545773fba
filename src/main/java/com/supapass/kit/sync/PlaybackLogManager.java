package com.supapass.kit.sync;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiClientManager;
import unnamed.DatabaseHelper;
import unnamed.Logger;

/**
 * Keeps the plays of tracks whose playback settings ask for play logs, and sends them to the API
 * on flush. A failed send keeps them for the next flush.
 */
public class PlaybackLogManager {
	private static final Logger logger = new Logger("PlaybackLogManager");
	private static volatile boolean shutdownRequested = false;

	private final DatabaseHelper dbHelper;
	private final ApiClientManager.ClientStatus clientStatus;
	private final ApiClientManager apiClientManager;
	private final List<JsonElement> pendingLogs = new ArrayList<>();

	public PlaybackLogManager(DatabaseHelper dbHelper, ApiClientManager.ClientStatus clientStatus, ApiClientManager apiClientManager) {
		this.dbHelper = dbHelper;
		this.clientStatus = clientStatus;
		this.apiClientManager = apiClientManager;
	}

	/**
	 * Stops all sending for good (app shutdown or log-out).
	 */
	public static void shutdown() {
		shutdownRequested = true;
	}

	public synchronized void logPlayback(Integer trackId, long startedMillis, long playedMillis) {
		JsonObject log = new JsonObject();
		log.addProperty("trackId", trackId);
		log.addProperty("startedAt", startedMillis);
		log.addProperty("playedMillis", playedMillis);
		pendingLogs.add(log);
	}

	public void flush() {
		List<JsonElement> logs;
		synchronized (this) {
			if (shutdownRequested || pendingLogs.isEmpty() || !clientStatus.isInternetAvailable()) {
				return;
			}
			logs = new ArrayList<>(pendingLogs);
			pendingLogs.clear();
		}
		try {
			apiClientManager.execute(apiClientManager.getApiClient().sendPlayLogs(logs));
		} catch (Exception e) {
			if (logger.isWarnEnabled()) {
				logger.warn("flush()", "could not send " + logs.size() + " play logs", e);
			}
			synchronized (this) {
				pendingLogs.addAll(0, logs);
			}
		}
	}
}
