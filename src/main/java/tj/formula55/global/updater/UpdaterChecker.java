/*
 * Runs a self-update in three steps. check fetches update_url asynchronously and compares its
 * versionCode with the installed code from OkService. If the server's code is newer, download
 * fetches the APK into memory on the same callback thread, and install hands it to the system.
 * init must come before check, because every step reads the stored activity. Below Android 10 the
 * APK goes through an ACTION_VIEW install screen; from Android 10 on it is written into a
 * PackageInstaller session, whose outcome comes back as the INSTALL_COMPLETE broadcast.
 */
package tj.formula55.global.updater;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import tj.formula55.global.R;
import tj.formula55.global.web.OkHttpSingleton;
import tj.formula55.global.web.OkService;

/**
 * Asks the server at update_url for {"versionCode": N, "url": "<apk>"} and, when N is newer than
 * the installed version, downloads the APK and installs it.
 */
public class UpdaterChecker {

    /**
     * Action of the broadcast the install session sends when it finishes. The broadcast is limited
     * to this package, so a receiver for it must be in this app and match this string.
     */
    public static final String INSTALL_COMPLETE = "tj.formula55.global.updater.UpdateActivity.INSTALL_COMPLETE";
    private static final String TAG = "UpdaterChecker";

    /**
     * Null until init; check and install use it for resources, directories and the package
     * manager.
     */
    private Activity activity;

    public static UpdaterChecker newInstance() {
        return new UpdaterChecker();
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    /** Runs on OkHttp's threads; an unreachable server or an old version changes nothing. */
    public void check() {
        Request request = new Request.Builder().url(activity.getString(R.string.update_url)).get().build();
        // enqueue returns at once, and both callbacks run on an OkHttp dispatcher thread, never
        // the main thread; that is why download can block there.
        OkHttpSingleton.getInstance().getClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "update check failed", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response on every path, including the early return
                // on a non-2xx status.
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        return;
                    }
                    // A body that is not JSON, or one missing versionCode or url, throws
                    // JSONException and only ends up in the log; nothing is installed.
                    JSONObject update = new JSONObject(answer.body().string());
                    // E.g. a server versionCode of 12 against an installed 11 downloads and
                    // installs; 11 or lower does nothing.
                    if (update.getInt("versionCode") > OkService.getInstance(activity).getAppVerCode()) {
                        install(download(update.getString("url")));
                    }
                } catch (IOException | JSONException e) {
                    Log.i(TAG, "update failed", e);
                }
            }
        });
    }

    /**
     * Holds the whole APK in memory. A non-2xx status is turned into an IOException, so onResponse
     * logs it the same way as a network failure.
     */
    private byte[] download(String url) throws IOException {
        Request request = new Request.Builder().url(url).get().build();
        try (Response response = OkHttpSingleton.getInstance().getClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("APK download answered " + response.code());
            }
            return response.body().bytes();
        }
    }

    private void install(byte[] apk) throws IOException {
        // Below Android 10 (API 29), the APK is written to the app's external cache and opened
        // with the package-archive MIME type, so the system installer shows it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File file = new File(activity.getExternalCacheDir(), "update.apk");
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(apk);
            }
            Intent intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return;
        }
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this app's own package, so the install fails for an APK with any
        // other package name.
        params.setAppPackageName(activity.getPackageName());
        int sessionId = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            // The declared length equals the APK size, and fsync makes sure the bytes are on disk
            // before commit.
            try (OutputStream out = session.openWrite("update.apk", 0, apk.length)) {
                out.write(apk);
                session.fsync(out);
            }
            Intent done = new Intent(INSTALL_COMPLETE).setPackage(activity.getPackageName())
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
            // From Android 12 a PendingIntent must state its mutability; making it mutable lets
            // the installer add its status extras to the broadcast.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
            // Using the session id as the request code gives each session its own PendingIntent,
            // and FLAG_UPDATE_CURRENT refreshes the extras of one that already matches.
            PendingIntent pending = PendingIntent.getBroadcast(activity, sessionId, done,
                    flags | PendingIntent.FLAG_UPDATE_CURRENT);
            // commit returns at once; the result arrives later through the INSTALL_COMPLETE
            // broadcast carrying this session id.
            session.commit(pending.getIntentSender());
        }
    }
}
