/*
 * Robolectric tests of the main flows from a fresh start against the test portal: signing in after
 * a rejected password, reaching the timetable and results pages, and falling back to the home page
 * when the timetable path is not found. Each test starts through Screens, which sets up the
 * portal, the update server and the keystore before building the activity.
 */
package fr.talvono.aurionweb;

import android.os.Looper;
import android.webkit.CookieManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.talvono.aurionweb.fragments.calendar.CalendarFragment;
import fr.talvono.aurionweb.fragments.home.HomeFragment;
import fr.talvono.aurionweb.fragments.results.ResultsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in, timetable and results against the stand-in portal, from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @Test
    public void wrongPasswordAsksAgainThenSignsIn() throws Exception {
        MainActivity activity = Screens.start();
        // A rejected password makes the login dialog show again; the second signIn waits for it
        // before typing the right pair.
        Screens.signIn(Screens.USERNAME, "mauvais");
        Screens.signIn(Screens.USERNAME, Screens.PASSWORD);
        Screens.waitFor(() -> HomeFragment.AURIONURL.equals(Screens.loadedUrl(activity)));

        // The portal's session id, set in the session and handed to the WebView
        assertTrue(CookieManager.getInstance().getCookie(HomeFragment.AURIONURL).matches("JSESSIONID=\\w+"));
    }

    @Test
    public void timetableAndResultsReachTheirPages() throws Exception {
        MainActivity activity = Screens.startSignedIn();
        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.nav_calendar);
        Screens.waitFor(() -> Screens.screen(activity) instanceof CalendarFragment && CalendarFragment.AURION_CAL_URL.equals(Screens.loadedUrl(activity)));
        navigation.setSelectedItemId(R.id.nav_results);
        Screens.waitFor(() -> Screens.screen(activity) instanceof ResultsFragment && ResultsFragment.AURION_RES_URL.equals(Screens.loadedUrl(activity)));
        // No toast means neither section reported an error while reaching its page.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timetableWithoutMyPlanningShowsToastAndHome() throws Exception {
        MainActivity activity = Screens.startSignedIn();
        // The portal is changed only after sign-in, so the sign-in itself runs against the
        // unchanged portal.
        Screens.portal.planningMenu = false;
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.nav_calendar);
        // One task at a time, so that the home page's load is seen before the sign-in check's callback
        long end = System.currentTimeMillis() + 15_000;
        // If no toast comes within 15 seconds, the loop ends and the assertion below fails.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossible de charger le chemin vers l'emploi du temps"));
        // The home page is loaded with the session's cookie
        assertTrue(String.valueOf(CookieManager.getInstance().getCookie(HomeFragment.AURIONURL)).matches("JSESSIONID=\\w+"));
        Screens.waitFor(() -> Screens.screen(activity) instanceof CalendarFragment);
        // The calendar screen stays selected, but its WebView shows the home page instead of the
        // timetable.
        assertEquals(HomeFragment.AURIONURL, Screens.loadedUrl(activity));
    }
}
