/*
 * Reports push-messaging tokens and installation ids to a server as asynchronous GET requests and
 * keeps the last failed request so it can be replayed. Each request method either builds a fresh
 * URL or, given a non-positive user id or a null token, resends the URL saved by the last failure.
 * A fresh URL comes from a string-resource template in which every occurrence of "method" is
 * replaced by an action name and query parameters are added. Callbacks save a failure type and URL
 * in SharedPref on a network error or non-2xx reply and clear them on success. retryIfFailed and
 * retryFid use the saved type to pick the method that resends.
 */
package tj.formula55.global.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import tj.formula55.global.R;
import tj.formula55.global.pref.SharedPref;

public class OkService {

    private Context context;
    /**
     * Holds the same four strings that the token callbacks write to FCM_FAILURE and that
     * retryIfFailed switches on.
     */
    public static final String[] failedTypes = new String[]{"login", "changed", "new", "logout"};

    /**
     * getInstance stores getApplicationContext(), so this static field keeps the application
     * context, not whatever context the first caller passed.
     */
    @SuppressLint("StaticFieldLeak")
    private static OkService singletonInstance;

    private OkService(Context context) {
        this.context = context;
    }

    /**
     * Created on the first call; later calls return the existing instance and ignore their context
     * argument.
     */
    public static OkService getInstance(Context context) {
        if(singletonInstance == null)
            singletonInstance = new OkService(context.getApplicationContext());

        return singletonInstance;
    }

    /**
     * Each failure overwrites the same two keys, so only the most recent failed token call is
     * remembered and replayed; an unrecognised type does nothing.
     */
    public void retryIfFailed() {
        String failureType = SharedPref.read("FCM_FAILURE", null);
        if(failureType != null) {
            // A zero user id / null token makes each call reuse the stored failed URL
            switch (failureType) {
                case "login":
                    tokenLogin(0, null);
                    break;
                case "changed":
                    tokenUpdated(null, 0);
                    break;
                case "new":
                    tokenNew(0, null);
                    break;
                case "logout":
                    tokenLogout(0);
                    break;
            }
        }
    }

    /**
     * Sends the login action with the user id and previous token; a user id of 0 or less skips
     * both arguments and replays FCM_FAILED_URL instead.
     */
    public void tokenLogin(long userId, String oldToken) {

        String finalURL;

        if(userId > 0) {

            // For a template ending in "/method", userId 42 and oldToken "abc" give
            // ".../login?userId=42&oldToken=abc".
            finalURL = HttpUrl.parse(context.getString(R.string.fcm_url)
                    .replace("method", "login"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("oldToken", oldToken)
                    .build().toString();

        } else
                finalURL = SharedPref.read("FCM_FAILED_URL", null);

        Request okRequest = new Request.Builder().url(finalURL).get().build();

        OkHttpSingleton.getInstance().getClient().newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SharedPref.write("FCM_FAILURE", "login");
                // The full URL, query included, is saved so that a replay sends exactly the same
                // parameters.
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                // Closing first is fine because the status code is read from the response line and
                // the body is never used.
                response.close();

                // A non-2xx status is passed to onFailure, so it is recorded for retry exactly
                // like a network error.
                if (response.isSuccessful()) {
                    SharedPref.write("FCM_FAILURE", null);
                    SharedPref.write("FCM_FAILED_URL", null);
                } else
                    this.onFailure(call, new IOException());

            }
        });
    }

    /**
     * Sends only when the stored TOKEN differs from newToken and a positive UID is stored; an
     * unchanged token sends nothing. On a replay newToken is null, which never equals the stored
     * string, so the saved URL is resent whenever UID is positive.
     */
    public void tokenUpdated(String newToken, long newUserId) {

        String tokenHolder = SharedPref.read("TOKEN", "null");
        long userIdHolder = SharedPref.read("UID", 0L);

        if (!tokenHolder.equals(newToken) && userIdHolder > 0) {

            String finalURL;

            if(newToken != null) {

                // With stored TOKEN "abc", UID 7 and a call tokenUpdated("xyz", 9), the query
                // becomes userId=9, oldUserId=7, token=xyz, oldToken=abc. With no TOKEN stored,
                // the default string "null" is sent as oldToken.
                finalURL = HttpUrl.parse(context.getString(R.string.fcm_url)
                        .replace("method", "changed"))
                        .newBuilder()
                        .addQueryParameter("userId", String.valueOf(newUserId))
                        .addQueryParameter("oldUserId", String.valueOf(userIdHolder))
                        .addQueryParameter("token", newToken)
                        .addQueryParameter("oldToken", tokenHolder)
                        .build().toString();

            } else
                finalURL = SharedPref.read("FCM_FAILED_URL", null);

            Request okRequest = new Request.Builder().url(finalURL).get().build();

            OkHttpSingleton.getInstance().getClient().newCall(okRequest)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            SharedPref.write("FCM_FAILURE", "changed");
                            SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, final Response response) {
                            response.close();

                            if (response.isSuccessful()) {
                                // The token is read back from the sent URL rather than from
                                // newToken, so a replay, where newToken is null, still stores the
                                // value the server accepted.
                                SharedPref.write("TOKEN", call.request().url().queryParameter("token"));
                                SharedPref.write("FCM_FAILURE", null);
                                SharedPref.write("FCM_FAILED_URL", null);
                            } else
                                this.onFailure(call, new IOException());
                        }
                    });
        }
    }

    /**
     * A null newToken triggers the replay path, and userId is then ignored. Fresh requests carry a
     * fixed platform value of 3 and the installed version code.
     */
    public void tokenNew(long userId, String newToken) {

        String finalURL;

        if(newToken != null) {

            finalURL = HttpUrl.parse(context.getString(R.string.fcm_url)
                    .replace("method", "new"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("platform", String.valueOf(3))
                    .addQueryParameter("version", String.valueOf(getAppVerCode()))
                    .addQueryParameter("token", newToken)
                    .build().toString();

        } else
            finalURL = SharedPref.read("FCM_FAILED_URL", null);

        Request okRequest = new Request.Builder().url(finalURL).get().build();

        OkHttpSingleton.getInstance().getClient().newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SharedPref.write("FCM_FAILURE", "new");
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();

                // Success stores TOKEN and UID, the values tokenUpdated later compares against, as
                // the URL sent them, so a replay stores them too.
                if (response.isSuccessful()) {
                    SharedPref.write("TOKEN", call.request().url().queryParameter("token"));
                    // FCM_FAILURE and FCM_FAILED_URL are always written together, so a "new"
                    // replay resends a URL built here, and its userId parameter is present for
                    // parseLong.
                    SharedPref.write("UID", Long.parseLong(call.request().url().queryParameter("userId")));
                    SharedPref.write("FCM_FAILURE", null);
                    SharedPref.write("FCM_FAILED_URL", null);
                } else
                    this.onFailure(call, new IOException());

            }
        });
    }

    /**
     * The old token comes from the stored TOKEN, or an empty string if none is stored. A user id
     * of 0 or less replays the saved URL.
     */
    public void tokenLogout(long userId) {

        String finalURL;

        if(userId > 0) {

            finalURL = HttpUrl.parse(context.getString(R.string.fcm_url)
                    .replace("method", "logout"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("oldToken", SharedPref.read("TOKEN", ""))
                    .build().toString();
        } else
            finalURL = SharedPref.read("FCM_FAILED_URL", null);

        Request okRequest = new Request.Builder().url(finalURL).get().build();

        OkHttpSingleton.getInstance().getClient().newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                SharedPref.write("FCM_FAILURE", "logout");
                SharedPref.write("FCM_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();

                if (response.isSuccessful()) {
                    SharedPref.write("FCM_FAILURE", null);
                    SharedPref.write("FCM_FAILED_URL", null);
                } else
                    this.onFailure(call, new IOException());
            }
        });

    }

    /**
     * Looks up this app's own package info; if the lookup fails, 0 is returned and sent as the
     * version parameter.
     */
    public int getAppVerCode() {

        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo != null ? pInfo.versionCode : 0;
    }

	/**
	 * Same lookup as getAppVerCode, returning an empty string instead of a version name when the
	 * package is not found.
	 */
	public String getAppVerName() {

        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pInfo != null ? pInfo.versionName : "";
    }

	/**
	 * Registers an installation id through the fid_url template with the action "register". It
	 * uses its own FID_ keys, so its failures are tracked separately from token failures.
	 */
	public void installationId(long userId, String installationId) {

        String finalURL;

        if(userId > 0) {

            finalURL = HttpUrl.parse(context.getString(R.string.fid_url)
                    .replace("method", "register"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("fId", installationId)
                    .build().toString();
        } else
            finalURL = SharedPref.read("FID_FAILED_URL", null);

        Request okRequest = new Request.Builder().url(finalURL).get().build();

        OkHttpSingleton.getInstance().getClient().newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("OkHttpSingleton ", "onFailure installationId" );
                // The type string must match a case label in retryFid for this request to be
                // replayed.
                SharedPref.write("FID_FAILURE", "FID_TYPE_SIGN_UP");
                SharedPref.write("FID_FAILED_URL", call.request().url().toString());

                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();
                Log.i("OkHttpSingleton ", "onResponse installationId" );
                if (response.isSuccessful()) {
                    Log.i("OkHttpSingleton ", "onResponse OK installationId" );
                    SharedPref.write("FID_FAILURE", null);
                    SharedPref.write("FID_FAILED_URL", null);
                    // A successful registration also resets FID_USER_ID to 0.
                    SharedPref.write("FID_USER_ID", 0L);
                } else
                    this.onFailure(call, new IOException());

            }
        });

    }

    /**
     * Maps FID_TYPE_SIGN_UP back to installationId and FID_TYPE_SIGN_IN to fidOnLogin. The
     * placeholder arguments make each method resend FID_FAILED_URL.
     */
    public void retryFid() {
        String failureType = SharedPref.read("FID_FAILURE", null);
        if(failureType != null) {
            switch (failureType) {
                case "FID_TYPE_SIGN_UP":
                    installationId(0, null);
                    break;
                case "FID_TYPE_SIGN_IN":
                    fidOnLogin(0, null);
                    break;
            }
        }
    }

	/**
	 * Same flow as installationId with the action "login" and failure type FID_TYPE_SIGN_IN. A
	 * user id of 0 or less resends the saved URL.
	 */
	public void fidOnLogin(long userId, String userFid) {

        String finalURL;

        if(userId > 0) {
            finalURL = HttpUrl.parse(context.getString(R.string.fid_url)
                    .replace("method", "login"))
                    .newBuilder()
                    .addQueryParameter("userId", String.valueOf(userId))
                    .addQueryParameter("fId", userFid)
                    .build().toString();
        } else
            finalURL = SharedPref.read("FID_FAILED_URL", null);

        Request okRequest = new Request.Builder().url(finalURL).get().build();

        OkHttpSingleton.getInstance().getClient().newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Writing FID_TYPE_SIGN_IN lets retryFid route the replay back here rather than to
                // installationId.
                SharedPref.write("FID_FAILURE", "FID_TYPE_SIGN_IN");
                SharedPref.write("FID_FAILED_URL", call.request().url().toString());
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, final Response response) {
                response.close();

                if (response.isSuccessful()) {
                    SharedPref.write("FID_FAILURE", null);
                    SharedPref.write("FID_FAILED_URL", null);
                    // On success the failure record and FID_USER_ID are cleared the same way as
                    // after a successful registration.
                    SharedPref.write("FID_USER_ID", 0L);
                } else
                    this.onFailure(call, new IOException());

            }
        });

    }

}
