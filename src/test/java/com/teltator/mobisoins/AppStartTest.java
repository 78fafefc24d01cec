/*
 * Checks the start path from end to end. It checks the application class from the manifest and the
 * login screen's fields and button. It then logs in against the web-service server the base class
 * starts, waits until the next screen is requested, and checks that it is the planning screen.
 */
package com.teltator.mobisoins;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: the launcher screen with the application from the manifest, then a login against the stand-in. */
public class AppStartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginAndLogsInAgainstStandIn() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TeltatorApplication);
        LoginActivity login = launch();
        assertNotNull(login.findViewById(R.id.user_email));
        assertNotNull(login.findViewById(R.id.user_password));
        assertNotNull(login.findViewById(R.id.connect));

        typeLogin(login, "infirmiere", "secret");
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        next(login, PlanningActivity.class);
    }
}
