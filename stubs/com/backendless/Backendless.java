/* Stand-in for the Backendless client: GET <backendless.server>/data/<table>/first, answered on the main thread. */
package com.backendless;

import android.os.Handler;
import android.os.Looper;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

public final class Backendless {
    public static final PersistenceService Persistence = new PersistenceService();

    private Backendless() {}

    public static final class PersistenceService {
        public DataStore of(String table) { return new DataStore(table); }
    }

    @SuppressWarnings("rawtypes")
    public static final class DataStore {
        private final String table;

        DataStore(String table) { this.table = table; }

        public void findFirst(final AsyncCallback<Map> callback) {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    Object r;
                    try {
                        r = fetchFirst();
                    } catch (Exception e) {
                        r = new BackendlessFault(e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                    final Object result = r;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override public void run() {
                            if (result instanceof BackendlessFault) callback.handleFault((BackendlessFault) result);
                            else callback.handleResponse((Map) result);
                        }
                    });
                }
            }, "backendless");
            t.setDaemon(true);
            t.start();
        }

        private Object fetchFirst() throws Exception {
            // Takes its server from the backendless.server system property and ignores the
            // settings the Backendless client gets from Backendless.initApp; an unset property
            // gives a fault.
            String server = System.getProperty("backendless.server");
            if (server == null || server.trim().isEmpty()) return new BackendlessFault("backendless.server is not set");
            URL url = new URL(server.trim().replaceAll("/+$", "") + "/data/" + table + "/first");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(20000);
                int status = conn.getResponseCode();
                // HTTP errors become a fault that holds only a message. This stub's fault has no
                // code, unlike the Backendless one, which also carries getCode.
                if (status >= 400) return new BackendlessFault("HTTP " + status + " from " + url);
                String body;
                try (InputStream in = conn.getInputStream()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JSONObject json = new JSONObject(body);
                Map<String, Object> row = new HashMap<String, Object>();
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    row.put(key, json.get(key));
                }
                return row;
            } finally {
                conn.disconnect();
            }
        }
    }
}
