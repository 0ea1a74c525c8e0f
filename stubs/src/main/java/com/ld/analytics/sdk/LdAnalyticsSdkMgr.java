package com.ld.analytics.sdk;

import android.app.Application;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in, not part of the SDK: the maker's analytics SDK (not served by any registry). It sends
 * nothing anywhere; it keeps the init settings and every event it is given, so a test or run can
 * read them back.
 */
public class LdAnalyticsSdkMgr {

    /** One reported event: its key and a copy of its data as given. */
    public static final class Event {
        public final String key;
        public final JSONObject data;

        Event(String key, JSONObject data) {
            this.key = key;
            this.data = data;
        }
    }

    private static final LdAnalyticsSdkMgr INSTANCE = new LdAnalyticsSdkMgr();

    private final List<Event> events = new ArrayList<>();
    private String appVersion;
    private AnalyticsInitInfo initInfo;

    public static LdAnalyticsSdkMgr getInstance() {
        return INSTANCE;
    }

    public synchronized void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public synchronized void initSdk(Application application, AnalyticsInitInfo info) {
        if (application == null || info == null) {
            throw new IllegalArgumentException("initSdk needs an Application and an AnalyticsInitInfo");
        }
        initInfo = info;
    }

    /** Keeps the event; the data is copied so later changes by the caller do not show. */
    public synchronized void onReportedData(String eventKey, JSONObject data) {
        if (eventKey == null || eventKey.isEmpty()) {
            throw new IllegalArgumentException("event key is empty");
        }
        try {
            events.add(new Event(eventKey, data == null ? null : new JSONObject(data.toString())));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized List<Event> events() {
        return new ArrayList<>(events);
    }

    public synchronized String appVersion() {
        return appVersion;
    }

    /** The settings of the last initSdk, or null before it. */
    public synchronized AnalyticsInitInfo initInfo() {
        return initInfo;
    }

    /** Forgets everything, as a fresh process would. */
    public synchronized void reset() {
        events.clear();
        appVersion = null;
        initInfo = null;
    }
}
