/*
 * Starts the app's single activity. It loads the saved credentials into the security manager and
 * starts the update check. It then shows one of three portal screens in the container and swaps
 * them as bottom navigation items are picked. The three screen instances live as long as the
 * activity, so going back to a screen reuses it instead of building a new one. Pause and resume
 * are forwarded to the update manager.
 */
package fr.talvono.aurionweb;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import fr.talvono.aurionweb.fragments.calendar.CalendarFragment;
import fr.talvono.aurionweb.fragments.home.HomeFragment;
import fr.talvono.aurionweb.fragments.results.ResultsFragment;
import fr.talvono.aurionweb.security.SecurityManager;
import fr.talvono.aurionweb.update.UpdateManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Loads the saved credentials, checks for updates and switches between the three portal screens.
 */
public class MainActivity extends AppCompatActivity {

    // Kept so that a screen shown again reuses its WebView and session (same order as the menu)
    private final Fragment[] screens = {new HomeFragment(), new CalendarFragment(), new ResultsFragment()};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A failure here is only reported in a toast, and startup goes on.
        try {
            SecurityManager.loadSavedCreds(this);
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Impossible de charger les identifiants (" + e.getLocalizedMessage() + ")", Toast.LENGTH_LONG).show();
        }
        UpdateManager.getInstance().checkUpdates(this);

        BottomNavigationView navigation = findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(item -> {
            // The item's order is used as the index into screens, so the menu's orders must be 0,
            // 1 and 2 in the array's sequence; any other order throws
            // ArrayIndexOutOfBoundsException.
            show(screens[item.getOrder()]);
            return true;
        });
        // The home screen is shown first, before any item is picked.
        show(screens[0]);
    }

    private void show(Fragment screen) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        UpdateManager.handleOnPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UpdateManager.handleOnResume();
    }
}
