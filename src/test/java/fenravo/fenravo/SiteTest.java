/*
 * Base for the Robolectric tests that drive the app as a user would. Before each test a fresh
 * ProviderSite is started, and AsyncTasks are made to run their background part on the calling
 * thread. A click followed by idle() has therefore already run the whole request and its
 * onPostExecute. start and next build activities and drain the main looper, launch clears a
 * first-run dialog, and signIn goes from MainActivity to the main menu. dialog() and
 * dialogMessage() read the latest AlertDialog.
 */
package fenravo.fenravo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import site.ProviderSite;

/**
 * Drives the app as a user does, from MainActivity, against the provider's stand-in site, which
 * each test starts fresh on port 80 (stubs/hosts points the site's names there).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTest {
    protected ProviderSite site;

    @Before
    public void startSite() throws Exception {
        site = new ProviderSite();
        site.start(80);
        // AsyncTasks run their background part in place; idle() then runs onPostExecute
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopSite() {
        // Each test gets its own site, so data changed in one test doesn't reach the next.
        site.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() takes the activity through its start-up lifecycle, and idle() then runs whatever
        // it queued on the main looper, such as request results.
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        idle();
        return started;
    }

    /** The activity that from started last, which must be of the given class, started. */
    static <T extends Activity> T next(Activity from, Class<T> activity) {
        // Robolectric removes the intent it returns, so each started screen is taken once. When
        // nothing was started, intent is null and the next line throws.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return start(activity, intent);
    }

    static MainActivity launch() {
        MainActivity main = start(MainActivity.class, null);
        // The first-run dialog appears only on a first start, so it's clicked only when it is
        // showing.
        AlertDialog firstRun = ShadowAlertDialog.getLatestAlertDialog();
        if (firstRun != null && firstRun.isShowing())
            clickOk(firstRun);
        return main;
    }

    static MainMenuActivity signIn(String login, String pass) {
        MainActivity main = launch();
        // Sets the public fields of MainActivity directly instead of looking the views up by id.
        main.login.setText(login);
        main.pass.setText(pass);
        click(main, R.id.butSignIn);
        return next(main, MainMenuActivity.class);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Without idle(), dialogs or screens that the click's task posts wouldn't exist yet when
        // the test checks them.
        idle();
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String dialogMessage() {
        // Reads the most recent AlertDialog even if it has been dismissed, so tests check it right
        // after the step that should show it.
        return shadowOf(dialog()).getMessage().toString();
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static View view(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
