/*
 * Grants fine location before each launch so MainActivity can build its GPSTrack. It then checks
 * that a GPS fix is reverse-geocoded into country preferences and site cookies, and that with both
 * providers off the app shows its enable-location dialog.
 */
package tj.formula55.global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import tj.formula55.global.pref.SharedPref;

/** The device's country reaches the site as cookies. */
public class LocationTest extends AppTest {

    private ShadowLocationManager locationManager;

    @Before
    public void grantLocation() {
        // Granted in @Before, so every launch in this class can use location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    @Test
    public void countryOfTheFixBecomesCookies() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(38.5);
        fix.setLongitude(68.75);
        // The simulated fix becomes the GPS provider's last known location, which GPSTrack picks
        // up in its constructor.
        locationManager.simulateLocation(fix);
        launch(null);
        // A pause and resume cycle, followed by idle, lets whatever the activity posts on resume
        // run before the asserts.
        controller.pause().resume();
        idle();

        Address address = new Address(Locale.ENGLISH);
        address.setCountryName("Tajikistan");
        address.setCountryCode("TJ");
        // The geocoder is private to GPSTrack, so it is reached by reflection; its shadow is
        // primed before getLocation() is read.
        Geocoder geocoder = ReflectionHelpers.getField(activity.getGps(), "geocoder");
        shadowOf(geocoder).setFromLocation(List.of(address));
        // The fix reads back as "latitude,longitude".
        assertEquals("38.5,68.75", activity.getLocation());
        assertEquals("Tajikistan", SharedPref.read("GPS_COUNTRY", ""));
        assertEquals("TJ", SharedPref.read("GPS_COUNTRY_CODE", ""));
        // Exactly one send is counted for this fix.
        assertEquals(1, SharedPref.read("GPS_SENT_COUNT", 0));

        bridge().registerUserId(5);
        CookieSyncManager.createInstance(activity); // a real WebView allows it when it is made
        String url = activity.getString(R.string.web_url);
        // Robolectric's WebView loads nothing, so the client's onPageStarted is called by hand;
        // the country cookies are then expected on the site URL.
        shadowOf(webView()).getWebViewClient().onPageStarted(webView(), url, null);
        String cookies = CookieManager.getInstance().getCookie(url);
        assertTrue(cookies, cookies.contains("country=Tajikistan"));
        assertTrue(cookies, cookies.contains("code=TJ"));
    }

    @Test
    public void locationOffAsksToEnableIt() {
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        launch(null);

        // With no provider enabled there is no fix, so GPSTrack's getters give their 0 defaults.
        assertEquals("0,0", activity.getLocation());
        // The dialog comes from GPSTrack calling showEnableLocation when neither provider is on.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
