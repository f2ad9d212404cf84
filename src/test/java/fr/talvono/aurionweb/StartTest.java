/*
 * Checks the first start with nothing saved: the home screen is shown at once, the login dialog
 * appears, and the navigation still switches to the calendar and results screens before any
 * sign-in.
 */
package fr.talvono.aurionweb;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.talvono.aurionweb.fragments.calendar.CalendarFragment;
import fr.talvono.aurionweb.fragments.home.HomeFragment;
import fr.talvono.aurionweb.fragments.results.ResultsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsHomeAsksForCredentialsAndSwitchesScreens() throws Exception {
        MainActivity activity = Screens.start();
        // setup() takes the activity through onCreate and resume, so the home screen committed
        // there is already in place.
        assertTrue(Screens.screen(activity) instanceof HomeFragment);
        // Nothing is saved yet: the sign-in check fails and the login dialog asks for the credentials
        Screens.waitFor(() -> Screens.dialog("Connexion") != null);

        BottomNavigationView navigation = activity.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.nav_calendar);
        // Each switch is waited for, because the fragment transaction is committed asynchronously.
        Screens.waitFor(() -> Screens.screen(activity) instanceof CalendarFragment);
        navigation.setSelectedItemId(R.id.nav_results);
        Screens.waitFor(() -> Screens.screen(activity) instanceof ResultsFragment);
    }
}
