/*
 * Hosts the web front end in a full-screen WebView and connects it to device services: push
 * messaging, installation IDs, location, file upload from camera or gallery, app updates and
 * passcode screens. Page scripts call a JavaScript bridge, and its callbacks for passcode, login,
 * logout, sign-up and the refresh toggle arrive in the BridgeListener methods here. Login state,
 * the detected country and retry markers live in SharedPref, which onCreate initialises before
 * anything reads it. On every page start, sendLocation turns the stored country into cookies.
 * onResume and onPause register and unregister the GPS receiver and start and stop tracking as a
 * pair; the first resume only runs the update check, and later resumes refresh the location.
 */
package tj.formula55.global;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tj.formula55.global.bridges.BridgeListener;
import tj.formula55.global.bridges.WebAppBridge;
import tj.formula55.global.gps.GPSTrack;
import tj.formula55.global.passcodelock.LayoutHelper;
import tj.formula55.global.passcodelock.PasscodeManagePasswordActivity;
import tj.formula55.global.pref.SharedPref;
import tj.formula55.global.updater.UpdaterChecker;
import tj.formula55.global.web.OkService;

/**
 * Implements the bridge callbacks that page scripts trigger and the location callbacks that keep
 * the stored country up to date.
 */
public class MainActivity extends AppCompatActivity implements BridgeListener, LocationListener {

    /**
     * Intent extra key whose value is a path that onNewIntent splices into the base web URL; it is
     * public static and not final.
     */
    public static String REDIRECT_URL = "redUrl";
    /**
     * Request code for the fine-location prompt, and also the value check_permission maps to that
     * permission.
     */
    private static final int loc_perm = 1;
    /**
     * Request code that get_file uses for the storage and camera prompts.
     */
    private static final int file_perm = 2232;
    /**
     * Marks file-chooser results so onActivityResult can tell them apart from passcode screen
     * results.
     */
    private static final int asw_file_req = 11111;
    /**
     * Shared by registerUserId and signUpSuccess; each call replaces it with a new Handler on the
     * calling thread's looper, and posts made earlier still run.
     */
    private static Handler handler;
    /**
     * "file:" URI of the temp photo given to the camera; onActivityResult returns it when the
     * result intent carries no data URI.
     */
    private String asw_cam_message;
    /**
     * Pending WebView file-chooser callback; it is answered once with the picked URIs or null and
     * then cleared, so a later chooser starts fresh.
     */
    private ValueCallback<Uri[]> asw_file_path;
    private ValueCallback<Uri> asw_file_message;
    private WebView webView;
    private SwipeRefreshLayout layoutRefresh;
    private UpdaterChecker updater;
    /**
     * False until the first onResume has run the update check; after that, resumes do location
     * work instead.
     */
    private boolean isUpdaterUp = false;
    /**
     * Dialogs are built once and reused; they are shown non-cancelable, so onPause and
     * onProviderEnabled first make them cancelable and then cancel them.
     */
    AlertDialog alert, alertSettings;
    GPSTrack gps;
    private String TAG = "test";

    /**
     * Opens the passcode screen in mode 0, with request code 0. The three passcode methods keep
     * type and request code equal (0 on, 1 off, 2 change). These results reach
     * super.onActivityResult, because only asw_file_req is handled here.
     */
    @Override
    public boolean handlePasscodeOn() {
        Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", 0);
        startActivityForResult(intent, 0);
        return true;
    }

    @Override
    public boolean handlePasscodeOff() {
        Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 1);
        return true;
    }

    /**
     * Mode 2 also passes a prompt asking for the old passcode first.
     */
    @Override
    public boolean handleChangePasscode() {
        Intent intent = new Intent(this, PasscodeManagePasswordActivity.class);
        intent.putExtra("type", 2);
        intent.putExtra("message", getString(R.string.passcode_enter_old_passcode));
        startActivityForResult(intent, 2);
        return true;
    }

    /**
     * May be called from the bridge off the UI thread, so the toggle is posted to it; 0 disables
     * pull-to-refresh and any other value enables it. The scroll listener also toggles the same
     * flag, so whichever event comes last wins.
     */
    @Override
    public void callback(int available) {
        runOnUiThread(()->{
            if (available == 0) {
                layoutRefresh.setEnabled(false);
            } else {
                layoutRefresh.setEnabled(true);
            }
        });
    }

    @Override
    public String appVersion() {
        return OkService.getInstance(getApplicationContext()).getAppVerName();
    }

    /**
     * Marks the user as logged in and reports the push token, picking the call from stored state.
     * Same token and same user call tokenLogin. A changed token for the same user calls
     * tokenUpdated. A different user or no stored token calls tokenNew. A different user also
     * resets GPS_SENT_COUNT to 1, so the next three page starts resend the country cookies. Five
     * seconds later the installation ID is reported as a sign-in.
     */
    @Override
    public void registerUserId(long userId) {
        Log.d(TAG, "Fetching FCM registration token!");
        SharedPref.write("USER_LOGGED", 1);
        // Read before the asynchronous token callback, so the comparisons inside it use the user
        // ID that was stored when this method was called.
        long savedUserId = SharedPref.read("UID", 0l);
        if (savedUserId != userId) {
            SharedPref.write("GPS_SENT_COUNT", 1);
            Log.d(TAG, "registerUserId GPS_SENT_COUNT 1");
        }
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener((task) -> {
            if (!task.isSuccessful()) {
                Log.w(TAG, "Fetching FCM registration token failed", task.getException());
            } else { // Get new FCM registration token
                String token = task.getResult();
                // A null token skips the server call but still logs and resubscribes to the
                // topics.
                if (token != null) {
                    String savedToken = SharedPref.read("TOKEN", null);
                    if (savedToken != null) {
                        if (savedToken.equals(token)) {
                            if (savedUserId == userId) {
                                OkService.getInstance(getApplicationContext()).tokenLogin(userId, savedToken);
                            } else {
                                OkService.getInstance(getApplicationContext()).tokenNew(userId, token);
                            }
                        } else {
                            if (savedUserId == userId) {
                                OkService.getInstance(getApplicationContext()).tokenUpdated(token, userId);
                            } else {
                                OkService.getInstance(getApplicationContext()).tokenNew(userId, token);
                            }
                        }
                    } else {
                        OkService.getInstance(getApplicationContext()).tokenNew(userId, token);
                    }
                }
                String msg = getString(R.string.msg_token_fmt, token);
                Log.d(TAG, msg);
                subscribeToFcmTopics();
            }
        });

        // The five-second delay gives the token request time to start before the installation ID
        // is sent; a failure there is stored for retryOnFidErrors.
        handler = new Handler();
        handler.postDelayed(() -> {
            Log.d(TAG, "FID_TYPE_SIGN_IN userId " + userId);
            getFcmInstallationId(userId, "FID_TYPE_SIGN_IN");
        }, 5000);
    }

    /**
     * Clears the logged-in flag so sendLocation stops writing cookies, deletes the device's push
     * token and tells the server the user logged out.
     */
    @Override
    public void unregisterUserId(long userId) {
        Log.d(TAG, "Unregistering registration token!");
        SharedPref.write("USER_LOGGED", 0);

        FirebaseMessaging.getInstance().deleteToken();
        OkService.getInstance(getApplicationContext()).tokenLogout(userId);
    }

    /**
     * Reports the installation ID as a sign-up after five seconds; if the ID cannot be fetched,
     * the user ID and type are stored and retried on the next resume.
     */
    @Override
    public void signUpSuccess(long userId) {
        handler = new Handler();
        handler.postDelayed(() -> {
            Log.d(TAG, "signUpSuccess userId " + userId);
            getFcmInstallationId(userId, "FID_TYPE_SIGN_UP");
        }, 5000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == asw_file_req && asw_file_path != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(getResources().getColor(R.color.colorPrimary));

                // Stays null when the user cancels, which tells the page that nothing was picked.
                // For example, a camera capture returns RESULT_OK with no data, so the stored
                // "file:" photo path becomes the single result; a gallery pick returns its data
                // string instead.
                Uri[] results = null;
                if (resultCode == Activity.RESULT_OK && requestCode == asw_file_req) {
                    if (null == asw_file_path) return;
                    if (data == null || data.getData() == null) {
                        if (null != asw_cam_message) {
                            results = new Uri[]{Uri.parse(asw_cam_message)};
                        }
                    } else {
                        String newFile = data.getDataString();
                        if (null != newFile) {
                            results = new Uri[]{Uri.parse(newFile)};
                        }
                    }
                }
                // Clearing the callback after delivery means the next onShowFileChooser does not
                // send null to an answered request.
                asw_file_path.onReceiveValue(results);
                asw_file_path = null;
            } else {
                // Before Lollipop the single-Uri callback is used, and a cancelled or empty result
                // delivers null.
                if (requestCode == asw_file_req) {
                    if (null == asw_file_message) return;
                    Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
                    asw_file_message.onReceiveValue(result);
                    asw_file_message = null;
                }
            }
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        // The install receiver is only registered on Android Q and later, so unregistering is
        // limited to the same versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            unregisterReceiver(mIntentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perm, int[] results) {
        super.onRequestPermissionsResult(code, perm, results);
        if (code == loc_perm) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) getLocation();
        }
    }

    /**
     * Asks for location permission if it is missing and creates the tracker on first use; onPause
     * and onProviderEnabled null it, so the next call builds a new one.
     */
    public GPSTrack getGps() {
        askLocationPermission();
        if (gps == null)
            gps = new GPSTrack(this, MainActivity.this);
        return gps;
    }

    /**
     * Returns "lat,lng" text, or "0,0" when location is disabled in ConstWebView, permission is
     * missing, the tracker cannot get a location or both coordinates are zero. For example, 38.5
     * and 68.75 give "38.5,68.75". Along the way a new country is stored.
     */
    public String getLocation() {
        askLocationPermission();

        // Below Marshmallow the runtime permission check is skipped, because permissions are
        // granted at install there.
        if (ConstWebView.ASWP_LOCATION && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || check_permission(loc_perm))) {


            gps = getGps();
            double latitude = gps.getLatitude();
            double longitude = gps.getLongitude();
            String latit = latitude + "";
            String longt = longitude + "";

            // check if GPS enabled
            if (gps.canGetLocation()) {
                // A fix of exactly 0,0 counts as no fix and falls through to "0,0".
                if (latitude != 0 || longitude != 0) {
                    Address addr = gps.getAddress();
                    if (addr != null) {
                        String prefCountry = SharedPref.read("GPS_COUNTRY", "");
                        // A country change stores the new name and code and resets GPS_SENT_COUNT
                        // to 1, so the next three page starts carry the new country cookies.
                        if (!addr.getCountryName().equals(prefCountry)) {
                            SharedPref.write("GPS_COUNTRY", addr.getCountryName());
                            SharedPref.write("GPS_COUNTRY_CODE", addr.getCountryCode());
                            SharedPref.write("GPS_SENT_COUNT", 1);
                        }
                        Log.i("getLocation()  locat:", addr.getCountryName() + " k " + addr.getCountryCode());
                    }
                    Log.i("New Updated Location:", latit + "," + longt);
                    return latit + "," + longt;
                }
                Log.i("New Updated Location:", "NULL");
            } else {
                Log.i("New Updated Location:", "FAIL");
            }
        }
        return "0,0";
    }

    /**
     * Writes country and code cookies for the base web URL; with null arguments, string
     * concatenation makes the values the text "null".
     */
    private void setCookie(String country, String code) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(getString(R.string.web_url), "country="+country);
        cookieManager.setCookie(getString(R.string.web_url), "code="+code);
        Log.i("TERMIN:", "setCookie successful country "+country+" code "+code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_main);
        LayoutHelper.checkDisplaySize(this, getResources().getConfiguration());
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        updater = UpdaterChecker.newInstance();
        updater.init(this);

        SharedPref.init(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        // Listens for the install-status broadcast of the update flow; it is not exported, so only
        // this app can deliver it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("tj.formula55.global.updater.UpdateActivity.INSTALL_COMPLETE");
            ContextCompat.registerReceiver(this, mIntentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        // Notification channels exist only from Oreo on; this one uses high importance under the
        // id and name from resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId  = getString(R.string.default_notification_channel_id);
            String channelName = getString(R.string.default_notification_channel_name);
            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH));
        }

        subscribeToFcmTopics();

        webView = findViewById(R.id.webview);

        webView.setWebViewClient(new MyWebClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.setInitialScale(0);
        WebView.setWebContentsDebuggingEnabled(true);
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);

        // Mixed content is allowed only where the setting exists, from Lollipop on; KitKat and
        // later use hardware layers and older versions use software layers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        webSetting.setSupportMultipleWindows(false);
        webSetting.setBuiltInZoomControls(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setLoadWithOverviewMode(true);
        webSetting.setUseWideViewPort(true);
        webSetting.setSupportZoom(false);
        webSetting.setGeolocationEnabled(ConstWebView.ASWP_LOCATION);
        // The first page load starts here, before the refresh layout and bridge are wired; the
        // page callbacks that use them run later.
        loadLink();

        layoutRefresh = findViewById(R.id.swipeLayout);
        // "about:blank" is what the error handler leaves behind, so a pull then loads the start
        // page, or the redirect target, instead of reloading the blank page.
        layoutRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (webView.getUrl() != null) {
                    if (webView.getUrl().equals("about:blank")) {
                        loadLink();
                    } else {
                        webView.reload();
                    }
                } else {
                    loadLink();
                }
            }
        });

        // Pull-to-refresh is allowed only while the page is scrolled to the top, so swiping down
        // inside a scrolled page scrolls it instead of refreshing.
        layoutRefresh.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (webView.getScrollY() == 0)
                    layoutRefresh.setEnabled(true);
                else
                    layoutRefresh.setEnabled(false);
            }
        });

        // Page scripts reach the bridge as AndroidBridge; WebAppBridge reports back through this
        // activity's BridgeListener methods.
        webView.addJavascriptInterface(new WebAppBridge(this, this), "AndroidBridge");


        // This client rejects bad certificates, sends the country cookies when each page starts,
        // hides the splash screen when a page finishes and handles load errors.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // Reject connections with invalid certificates
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                sendLocation(url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Stops the refresh spinner and swaps the splash screen for the WebView; on later
                // pages these calls change nothing further.
                layoutRefresh.setRefreshing(false);

                findViewById(R.id.splashscreen).setVisibility(View.GONE);
                findViewById(R.id.webview).setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                try {
                    webView.stopLoading();
                } catch (Exception e) {
                }

                if (webView.canGoBack()) {
                    webView.goBack();
                }

                webView.loadUrl("about:blank");
                androidx.appcompat.app.AlertDialog alertDialog = new androidx.appcompat.app.AlertDialog.Builder(MainActivity.this).create();
                alertDialog.setTitle("Ошибка соединения");
                alertDialog.setMessage("Проверьте подключение к интернету и попробуйте снова.");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Попробуйте еще раз", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        startActivity(getIntent());
                    }
                });
                alertDialog.show();
                super.onReceivedError(webView, errorCode, description, failingUrl);
            }
        });
    }

    /**
     * Loads the base URL unless the current intent carries the redirect extra; in that case
     * onNewIntent builds the redirected URL and loads it.
     */
    private void loadLink() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if(extras.containsKey(REDIRECT_URL)) {
                onNewIntent(getIntent());
            }else{
                webView.loadUrl(getString(R.string.web_url));
            }
        }else{
            webView.loadUrl(getString(R.string.web_url));
        }
    }

    /**
     * Works only for logged-in users. Each page start first overwrites both cookies with "null".
     * While GPS_SENT_COUNT is between 1 and 3, the count goes up by one and the stored country is
     * written back as cookies. For example, after a login the count is 1, and three page starts
     * move it to 2, 3 and 4, setting the cookies each time; at 0 or 4 and above the method returns
     * with the cookies left as "null".
     */
    private void sendLocation(String url) {
        int userLogged = SharedPref.read("USER_LOGGED", 0);
        if (userLogged > 0) {
            CookieSyncManager.getInstance().sync();
            setCookie(null,null);
            int sentCount = SharedPref.read("GPS_SENT_COUNT", 0);
            Log.d(TAG, "onPageFinished GPS_SENT_COUNT " + sentCount);

            if (sentCount > 0 && sentCount < 4) {
                sentCount++;
                SharedPref.write("GPS_SENT_COUNT", sentCount);
                Log.i("New sentCount Location:", sentCount + "");
            } else {
                return;
            }
            String prefCountry = SharedPref.read("GPS_COUNTRY", null);
            String prefCode = SharedPref.read("GPS_COUNTRY_CODE", null);
            if(prefCountry!=null) {
                setCookie(prefCountry,prefCode);
            }
        }
    }
    /**
     * Handles installer status for the update flow. On pending user action it launches the
     * confirmation intent carried in EXTRA_INTENT; success and failure each show a toast, and the
     * failure toast includes the status code and message.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final Bundle extras = intent.getExtras();
            if ("tj.formula55.global.updater.UpdateActivity.INSTALL_COMPLETE".equals(intent.getAction())) {
                int status = extras.getInt(PackageInstaller.EXTRA_STATUS);
                String message = extras.getString(PackageInstaller.EXTRA_STATUS_MESSAGE);
                if (message == null) {
                    message = "";
                }
                Log.i("tag", "PackageInstallerCallback: status= " + status + ", message = " + message);
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        Intent callBackIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                        startActivity(callBackIntent);
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        Toast.makeText(getApplicationContext(), "Приложение успешно обновлено.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), "Автоматически невозможно обновить, код " + status + " сообщение " + message, Toast.LENGTH_LONG).show();
                        Log.i("tag", "Install failed.");
                        break;
                }
            }
        }
    };

    /**
     * Subscribes to every topic in R.array.topics; it runs in onCreate, on every resume and after
     * each successful token fetch.
     */
    private void subscribeToFcmTopics() {
        String[] topics = getResources().getStringArray(R.array.topics);
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * Fetches the installation ID and reports it as a login or a sign-up according to fidType; any
     * other fidType value is ignored. On failure, the user ID and type are stored so
     * retryOnFidErrors can repeat the call.
     */
    private void getFcmInstallationId(long userId, String fidType) {
        FirebaseInstallations.getInstance().getId()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            Log.i("Installations", "Installation ID: " + task.getResult());

                            switch (fidType) {
                                case "FID_TYPE_SIGN_IN":
                                    OkService.getInstance(getApplicationContext()).fidOnLogin(userId, task.getResult());
                                    break;
                                case "FID_TYPE_SIGN_UP":
                                    OkService.getInstance(getApplicationContext()).installationId(userId, task.getResult());
                                    break;
                            }


                        } else {
                            Log.i("Installations", "Unable to get Installation ID");
                            SharedPref.write("FID_USER_ID", userId);
                            SharedPref.write("FID_FAILURE", fidType);
                        }
                    }
                });
    }

    /**
     * Runs on every resume. A stored user ID above 0 replays the installation-ID report with the
     * stored type, defaulting to sign-up; otherwise the service's own retryFid is asked to retry.
     */
    private void retryOnFidErrors() {
        if (SharedPref.read("FID_USER_ID", 0l) > 0) {
            String fidfailure = SharedPref.read("FID_FAILURE", null);
            if(fidfailure!=null) {
                getFcmInstallationId(SharedPref.read("FID_USER_ID", 0l), fidfailure);
            }else{
                getFcmInstallationId(SharedPref.read("FID_USER_ID", 0l), "FID_TYPE_SIGN_UP");
            }
        } else {
            OkService.getInstance(getApplicationContext()).retryFid();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        System.out.println("checksssss ");
        setIntent(intent);
        Bundle extras = intent.getExtras();
        if(extras!=null) {
            if(extras.containsKey(REDIRECT_URL)) {
                String url = extras.getString(REDIRECT_URL, "");
                url = getString(R.string.web_url).replace("?", url.concat("?"));
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Requests fine location only when ConstWebView enables location and the permission is not yet
     * granted; the answer arrives in onRequestPermissionsResult.
     */
    private void askLocationPermission() {

        if (ConstWebView.ASWP_LOCATION && !check_permission(loc_perm)) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, loc_perm);
        }
    }

    /**
     * Maps the codes 1 to fine location, 2 to storage write and 3 to camera; any other code,
     * including file_perm, returns false.
     */
    public boolean check_permission(int permission) {
        switch (permission) {
            case loc_perm:
                return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            case 2:
                return ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            case 3:
                return ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    /**
     * Asks only for what is missing: storage and camera together, storage alone (write and read)
     * or camera alone; it does nothing when both are granted.
     */
    public void get_file() {
        String[] perms = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        if (!check_permission(2) && !check_permission(3))
            ActivityCompat.requestPermissions(MainActivity.this, perms, file_perm);
        else if (!check_permission(2))
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, file_perm);
        else if (!check_permission(3))
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, file_perm);
    }

    /**
     * Rejects invalid certificates, turns pull-to-refresh off at page start, loads every navigated
     * URL in this same WebView and shows a retry toast on errors.
     */
    public class MyWebClient extends WebViewClient {
        public MyWebClient() {

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel(); // Reject connections with invalid certificates
        }

        @Override
        public void onPageStarted(WebView wView, String url, Bitmap fav) {
            super.onPageStarted(wView, url, fav);

            layoutRefresh.setEnabled(false);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println("url overrided " + url);
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errCode, String desc, String failUrl) {
            Toast.makeText(getApplicationContext(), getString(R.string.try_again), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles page permission requests, the file chooser and full-screen video, which is shown in
     * customViewContainer.
     */
    class MyWebChromeClient extends WebChromeClient {
        private View mCustomView;
        private CustomViewCallback customViewCallback;
        private FrameLayout customViewContainer;
        private View mVideoProgressView;

        public MyWebChromeClient() {
            customViewContainer = findViewById(R.id.customViewContainer);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Log.v("kfkkfkfk", "onPermissionRequest");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Grants all requested resources only when the requesting origin's host equals the
                // base web URL's host; requests from any other host are denied.
                if (Uri.parse(getString(R.string.web_url)).getHost().equals(request.getOrigin().getHost()))
                    request.grant(request.getResources());
                else
                    request.deny();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView wView, ValueCallback<Uri[]> filePath, FileChooserParams fileChooserParams) {
            Log.v("onShowFileChooser", "onShowFileChooser");
            if (check_permission(2) && check_permission(3)) {
                Log.v("onShowFileChooser", "all good proceed to intent");

                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }
                asw_file_path = filePath;
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    File photoFile = null;
                    try {
                        photoFile = create_image();
                        takePictureIntent.putExtra("PhotoPath", asw_cam_message);
                    } catch (IOException ex) {
                        Log.e(TAG, "Image file creation failed", ex);
                    }
                    // Without a temp file the camera option is dropped, so the chooser offers only
                    // the gallery.
                    if (photoFile != null) {
                        asw_cam_message = "file:" + photoFile.getAbsolutePath();
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    } else {
                        takePictureIntent = null;
                    }
                }
                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType("image/*");

                Intent[] intentArray;
                if (takePictureIntent != null) {
                    intentArray = new Intent[]{takePictureIntent};
                } else {
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.fl_chooser));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                startActivityForResult(chooserIntent, asw_file_req);
            } else {
                get_file();
                if (asw_file_path != null) {
                    asw_file_path.onReceiveValue(null);
                }
                return false;
            }
            return true;
        }

        /**
         * Passes on to the two-argument form and ignores the requested orientation, because that
         * form always locks landscape.
         */
        @Override
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            // if a view already exists then immediately terminate the new one
            onShowCustomView(view, callback);

        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second custom view that arrives while one is already shown is dismissed at once.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            // Hides the page, shows the view full screen and locks landscape; onHideCustomView
            // undoes each of these steps.
            mCustomView = view;
            webView.setVisibility(View.GONE);
            customViewContainer.setVisibility(View.VISIBLE);
            customViewContainer.addView(mCustomView);
            customViewCallback = callback;
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public View getVideoLoadingProgressView() {
            if (mVideoProgressView == null) {
                LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null);
            }
            return mVideoProgressView;
        }

        @Override
        public void onHideCustomView() {
            super.onHideCustomView();
            if (mCustomView == null) {
                return;
            }
            webView.setVisibility(View.VISIBLE);
            customViewContainer.setVisibility(View.GONE);
            mCustomView.setVisibility(View.GONE);
            customViewContainer.removeView(mCustomView);
            customViewCallback.onCustomViewHidden();
            mCustomView = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        OkService.getInstance(getApplicationContext()).retryIfFailed();
        retryOnFidErrors();
        subscribeToFcmTopics();
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_PROVIDER_CHANGED);
        registerReceiver(gpsSwitchStateReceiver, filter);
        if (isUpdaterUp) {
            Log.i("termin:", "onResume");
            if (!check_permission(loc_perm)) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    askLocationPermission();
                }
            } else {
                getGps();
                getLocation();
            }
        }
        if (!isUpdaterUp) {
            updater.check();
            isUpdaterUp = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (check_permission(loc_perm)) getGps().stopUsingGPS();
        gps = null;
        unregisterReceiver(gpsSwitchStateReceiver);
        if (alert != null) {
            alert.setCancelable(true);
            alert.cancel();
        }
        if (alertSettings != null) {
            alertSettings.setCancelable(true);
            alertSettings.cancel();
        }
    }

    /**
     * Creates an empty .jpg in the public Pictures directory; createTempFile adds a random part to
     * the prefix, so equal prefixes do not clash.
     */
    private File create_image() throws IOException {
        @SuppressLint("SimpleDateFormat")
        String file_name = "file_" + new SimpleDateFormat("yyyy_mm_ss").format(new Date()) + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(file_name, ".jpg", storageDir);
    }


    @Override
    public void onLocationChanged(Location location) {
        Log.i("termin:", "onLocationChanged");

        Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);

            if (addresses.size() > 0) {
                for (Address adrs : addresses) {
                    Log.d("GGGGGG-TP", adrs.getCountryName());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        getGps().setLocation(location);
        getLocation();
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i("termin:", "onProviderDisabled");
        showSettingsAlert();
    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i("termin:", "onProviderEnabled");
        if (alert != null) {
            alert.setCancelable(true);
            alert.cancel();
        }
        if (alertSettings != null) {
            alertSettings.setCancelable(true);
            alertSettings.cancel();
        }
        gps = null;
        getLocation();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Built once and reused; shown non-cancelable, so only code can close it.
     */
    public void showEnableLocation() {
        AlertDialog.Builder builder;

        if (alert == null) {
            builder = new AlertDialog.Builder(this, R.style.settingDialog);
            builder.setTitle("Локация отключена");
            builder.setMessage("Для дальнейшего использования рекомендуется включить локацию.");
            alert = builder.create();
        }
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * The positive button opens the system location settings and the negative button just
     * dismisses; the dialog is built once and shown non-cancelable.
     */
    public void showSettingsAlert() {
        AlertDialog.Builder builder;

        if (alertSettings == null) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Локация отключена");
            builder.setMessage("Вы разрешили доступ к локации, пожалуйста включите ее в настройках.");

            builder.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Позже", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertSettings = builder.create();
        }
        alertSettings.setCancelable(false);
        alertSettings.show();
    }
    /**
     * On provider changes, and only while location permission is granted, passes the GPS provider
     * state to onProviderEnabled or onProviderDisabled; it is registered only between resume and
     * pause.
     */
    private BroadcastReceiver gpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean locationEnabled = false;
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (check_permission(loc_perm)) {
                    if (locationEnabled) {
                        onProviderEnabled("");
                    } else {
                        onProviderDisabled("");
                        Log.i(this.getClass().getName(), "gpsSwitchStateReceiver.onReceive() location disabled ");
                    }
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
