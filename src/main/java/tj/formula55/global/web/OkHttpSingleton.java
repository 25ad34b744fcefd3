/*
 * Lazily creates one holder whose OkHttpClient, and with it the connection pool and dispatcher, is
 * shared by every caller.
 */
package tj.formula55.global.web;

import okhttp3.OkHttpClient;

/** One OkHttpClient shared by the whole app. */
public class OkHttpSingleton {

    private static OkHttpSingleton instance;
    private final OkHttpClient client = new OkHttpClient();

    private OkHttpSingleton() {
    }

    /**
     * synchronized, so two threads calling at the same time cannot each create a holder and split
     * the dispatcher.
     */
    public static synchronized OkHttpSingleton getInstance() {
        if (instance == null)
            instance = new OkHttpSingleton();

        return instance;
    }

    public OkHttpClient getClient() {
        return client;
    }
}
