/*
 * Checks sign-in from the first screen to the main menu, and the menu's own actions. It covers
 * three account kinds and the name, balance and tariff shown for each, and the refusals for wrong
 * data, empty fields and no network. It checks that a remembered login is stored encrypted and
 * reused for an automatic sign-in on the next start, the offline TV-programme mode, refresh and
 * its failure, log out with its confirmation, and the support, OTT and push handlers.
 */
package fenravo.fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Sign-in, remember me, TV-programme mode, the main menu, log out. */
public class SignInTest extends SiteTest {

    @Test
    public void signInShowsEachKindOfAccount() {
        MainMenuActivity menu = signIn("inet1", "1111");
        assertEquals("Иванов Иван Иванович", text(menu, R.id.txtFIO));
        assertEquals(" 450.00p.", text(menu, R.id.txtBalVal));
        assertEquals("Тариф: Домашний 50", text(menu, R.id.txtTariff));

        menu = signIn("tv1001", "3333");
        assertEquals("Петров Пётр Петрович", text(menu, R.id.txtFIO));
        assertEquals(" 600.00p.", text(menu, R.id.txtBalVal));
        assertEquals("Кабельное ТВ", text(menu, R.id.txtTariff));

        menu = signIn("4951234567", "5555");
        assertEquals("Сидоров Сергей Олегович", text(menu, R.id.txtFIO));
        assertEquals(" 350.00p.", text(menu, R.id.txtBalVal));
        assertEquals("Тариф: Городской", text(menu, R.id.txtTariff));
        // The phone account is the one that sets account mode 2.
        assertEquals(2, ((ApplicationData) menu.getApplicationContext()).getAccountMode());
    }

    @Test
    public void signInRefusals() {
        MainActivity main = launch();
        type(main, R.id.login, "inet1");
        type(main, R.id.pass, "wrong");
        click(main, R.id.butSignIn);
        // A wrong password is refused with the wrong-data text, and the menu isn't opened.
        assertEquals(main.getString(R.string.mw_authErrWrongData), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());

        type(main, R.id.pass, "");
        click(main, R.id.butSignIn);
        assertEquals(main.getString(R.string.mw_authErrEmptFields), dialogMessage());

        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both mobile and Wi-Fi info removed, the app sees no connection and refuses even
        // correct data.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        type(main, R.id.pass, "1111");
        click(main, R.id.butSignIn);
        assertEquals(main.getString(R.string.mw_authErrNoInt), dialogMessage());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rememberedAccountSignsInByItselfOnNextStart() {
        // start is used instead of launch so the first-run dialog stays to be checked.
        MainActivity main = start(MainActivity.class, null);
        assertEquals(main.getString(R.string.mw_firstRunText), dialogMessage());
        clickOk(dialog());
        type(main, R.id.login, "inet2");
        type(main, R.id.pass, "2222");
        main.remember.setChecked(true);
        click(main, R.id.butSignIn);
        next(main, MainMenuActivity.class);

        SharedPreferences settings = RuntimeEnvironment.getApplication()
                .getSharedPreferences("myPreferesces", Context.MODE_PRIVATE);
        // The login is kept under "login" in the preferences file "myPreferesces" as RSA
        // ciphertext; decrypting it gives back inet2.
        String stored = settings.getString("login", "");
        assertFalse(stored.contains("inet2"));
        assertEquals("inet2", new RSA().Decrypt(stored));

        MainActivity again = start(MainActivity.class, null);
        String firstRun = main.getString(R.string.mw_firstRunText);
        // Across both starts the first-run dialog was shown once in all, so the second start skips
        // it.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && firstRun.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
        // The second start opens the menu with no click, signing in with the remembered account.
        MainMenuActivity menu = next(again, MainMenuActivity.class);
        assertEquals("Смирнова Анна Петровна", text(menu, R.id.txtFIO));
    }

    @Test
    public void tvProgrammeModeNeedsNoSite() throws Exception {
        // With the site stopped, tv/tv still reaches the menu in mode 3 with an empty name, so
        // this mode makes no request.
        site.stop();
        MainMenuActivity menu = signIn("tv", "tv");
        assertEquals(3, ((ApplicationData) menu.getApplicationContext()).getAccountMode());
        assertEquals("Режим ТВ-программы", text(menu, R.id.txtTariff));
        assertEquals("", text(menu, R.id.txtFIO));
        // Started again so stopSite finds a running site.
        site.start(80);
    }

    @Test
    public void refreshReloadsTheAccountFromTheSite() throws Exception {
        MainMenuActivity menu = signIn("inet1", "1111");
        // Changes made on the site appear only after refresh: a balance of 75.5 is shown as "
        // 75.50p.".
        site.accounts.get("inet1").balance = 75.5;
        site.accounts.get("inet1").tariff = "Домашний 30";
        click(menu, R.id.butRefresh);
        assertEquals(" 75.50p.", text(menu, R.id.txtBalVal));
        assertEquals("Тариф: Домашний 30", text(menu, R.id.txtTariff));

        site.stop();
        click(menu, R.id.butRefresh);
        // When refresh fails, the not-available dialog appears and the menu keeps the values it
        // had.
        assertEquals(menu.getString(R.string.tc_ErrNotAvailable), dialogMessage());
        assertEquals("Иванов Иван Иванович", text(menu, R.id.txtFIO));
        assertEquals(" 75.50p.", text(menu, R.id.txtBalVal));
        site.start(80);
    }

    @Test
    public void logOutAsksThenReturnsToSignInWithoutAutoSignIn() {
        MainMenuActivity menu = signIn("inet1", "1111");
        menu.onBackPressed();
        // Confirming the back-key dialog finishes the menu and opens the sign-in screen. That
        // screen starts nothing by itself, even though the flag read next is true.
        clickOk(dialog());
        assertTrue(menu.isFinishing());
        MainActivity main = next(menu, MainActivity.class);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(((ApplicationData) main.getApplicationContext()).isBlAutoIn());

        menu = signIn("inet1", "1111");
        click(menu, R.id.butLogOut2);
        assertTrue(dialog().isShowing());
        // Answering no to the log-out button's dialog leaves the menu open.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(menu.isFinishing());
    }

    @Test
    public void supportCallOttAndPush() {
        MainMenuActivity menu = signIn("tv", "tv");
        click(menu, R.id.butSupport);
        Intent call = shadowOf(menu).getNextStartedActivity();
        // The support button starts a direct call intent to a fixed number, with no site involved.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:80000000000", call.getDataString());

        click(menu, R.id.butOtt);
        assertEquals("Данный раздел находится в разработке.", dialogMessage());

        // The push broadcast is limited to the app's package; idle delivers it, and the receiver
        // logs under the tag Push.
        Intent push = new Intent("com.parse.push.intent.RECEIVE").setPackage(menu.getPackageName());
        RuntimeEnvironment.getApplication().sendBroadcast(push);
        idle();
        assertEquals("Custom onReceive", ShadowLog.getLogsForTag("Push").get(0).msg);
    }
}
