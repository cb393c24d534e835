/*
 * Drives the tariff screens end to end under Robolectric. Each test signs in to a test account,
 * opens the change screen from the main menu, works its spinner, buttons and dialogs, and then
 * checks both the screen and the account record on the site the tests run against. Internet and
 * phone accounts reach ChangeTariffActivity from the menu's tariff button, and cable-TV accounts
 * reach ChangeSubscribesActivity from the same button. The static helpers are the shared steps,
 * and spinner choices go through select so that the screen has reacted before the next assertion.
 */
package fenravo.fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Internet tariff, phone tariff and cable-TV packages, changed on the site. */
public class TariffTest extends SiteTest {

    /**
     * Returns the activity that the menu's tariff button started. A cable-TV account gets
     * ChangeSubscribesActivity there instead, so those tests open that screen themselves.
     */
    static ChangeTariffActivity openTariffs(MainMenuActivity menu) {
        click(menu, R.id.butChTariff);
        return next(menu, ChangeTariffActivity.class);
    }

    /**
     * A Spinner reports its selection through a queued callback, so the idle() call is what lets
     * the screen's listener run before anything is asserted.
     */
    static void select(ChangeTariffActivity screen, int position) {
        ((Spinner) view(screen, R.id.cht_spinner)).setSelection(position);
        idle();
    }

    /**
     * Tests read offers from row 1 onward. getChildAt gives null for a row out of range, so a
     * missing row fails here instead of returning text, and trim drops the padding around the cell
     * text.
     */
    static String cell(TableLayout table, int row, int column) {
        return ((TextView) ((TableRow) table.getChildAt(row)).getChildAt(column)).getText().toString().trim();
    }

    @Test
    public void internetTariffChangesNowAndFromNextMonth() {
        // inet1 starts on a 450 tariff, and row 1 holds the first offer open to it.
        ChangeTariffActivity screen = openTariffs(signIn("inet1", "1111"));
        assertEquals("Абонентская плата: 450 руб.", text(screen, R.id.tar_txtCurCoast));
        TableLayout table = (TableLayout) view(screen, R.id.tableTariff);
        assertEquals("Домашний 30", cell(table, 1, 0));
        assertEquals("300р.", cell(table, 1, 1));
        assertEquals("30 Мбит/с", cell(table, 1, 2));

        // Spinner position 0 means that no tariff is chosen (see lowFundsAndNothingChosenWarn), so
        // 1 is the first real offer.
        select(screen, 1);
        click(screen, R.id.butChTar);
        // Without the next-month radio button chosen, the confirmation is the immediate-change
        // text cht_chConf1.
        assertEquals(screen.getString(R.string.cht_chConf1), dialogMessage());
        clickOk(dialog());
        assertEquals(screen.getString(R.string.cht_chSuccess), dialogMessage());
        // This is checked while the success dialog is still open, which shows that the site
        // already holds the new tariff before OK is pressed.
        assertEquals("Домашний 30", site.accounts.get("inet1").tariff);
        clickOk(dialog());

        // OK on the success dialog returns to the main menu, and Refresh makes the menu reload the
        // account before its tariff line is read.
        MainMenuActivity menu = next(screen, MainMenuActivity.class);
        click(menu, R.id.butRefresh);
        assertEquals("Тариф: Домашний 30", text(menu, R.id.txtTariff));

        screen = openTariffs(menu);
        // Домашний 30 is now current and is no longer offered, so row 1 moves on to Домашний 50.
        assertEquals("Домашний 50", cell((TableLayout) view(screen, R.id.tableTariff), 1, 0));
        select(screen, 1);
        // radioButton2 defers the change to next month, which switches the confirmation to
        // cht_chConf2.
        click(screen, R.id.radioButton2);
        click(screen, R.id.butChTar);
        assertEquals(screen.getString(R.string.cht_chConf2), dialogMessage());
        clickOk(dialog());
        assertEquals(screen.getString(R.string.cht_chSuccess), dialogMessage());
        clickOk(dialog());

        screen = openTariffs(next(screen, MainMenuActivity.class));
        // A deferred choice shows up only as the new-tariff line, while the site's current tariff
        // stays Домашний 30 (next line).
        assertEquals("Новый тариф с начала след. месяца: Домашний 50 450 р.", text(screen, R.id.txtNewTariff));
        assertEquals("Домашний 30", site.accounts.get("inet1").tariff);
    }

    @Test
    public void subscriptionsAfterTheSwitchButton() {
        ChangeTariffActivity screen = openTariffs(signIn("inet1", "1111"));
        // butSwitch replaces the tariff table with the period subscriptions.
        click(screen, R.id.butSwitch);
        TableLayout table = (TableLayout) view(screen, R.id.tableTariff);
        assertEquals("1 месяц", cell(table, 1, 0));
        assertEquals("420р.", cell(table, 1, 1));
        // Red marks an offer that the balance can't cover, the same colour rule that
        // lowFundsAndNothingChosenWarn checks on tariffs.
        assertEquals(Color.RED, ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(0)).getCurrentTextColor());

        select(screen, 1);
        click(screen, R.id.butChTar);
        // The confirmation is accepted here without its text being checked.
        clickOk(dialog());
        assertEquals(screen.getString(R.string.cht_chSuccess), dialogMessage());
        assertEquals("1 месяц", site.accounts.get("inet1").tariff);
        // The balance is a double, so the 0.001 delta absorbs rounding.
        assertEquals(30.0, site.accounts.get("inet1").balance, 0.001);
    }

    @Test
    public void lowFundsAndNothingChosenWarn() {
        ChangeTariffActivity screen = openTariffs(signIn("inet1", "1111"));
        TableLayout table = (TableLayout) view(screen, R.id.tableTariff);
        assertEquals("Домашний 100", cell(table, 2, 0));
        // Row 2 (Домашний 100) is red as unaffordable, and row 1 stays black.
        assertEquals(Color.RED, ((TextView) ((TableRow) table.getChildAt(2)).getChildAt(0)).getCurrentTextColor());
        assertEquals(Color.BLACK, ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getCurrentTextColor());

        // Going through position 1 makes the move to 2 a real change of selection, which is what
        // fires the spinner's listener wherever it stood before.
        select(screen, 1);
        select(screen, 2);
        // The warning comes as soon as the unaffordable row is selected, before the change button
        // is pressed.
        assertEquals("Недостаточно средств для подключения данного тарифа.", dialogMessage());
        // Cancelling the warning still leaves no tariff chosen, so the change button only reports
        // that nothing is selected.
        dialog().cancel();
        click(screen, R.id.butChTar);
        assertEquals("Не выбран тариф для подключения!", dialogMessage());

        select(screen, 1);
        select(screen, 2);
        // Pressing OK on the warning sends the spinner back to position 0.
        clickOk(dialog());
        assertEquals(0, ((Spinner) view(screen, R.id.cht_spinner)).getSelectedItemPosition());

        click(screen, R.id.butChTar);
        assertEquals("Не выбран тариф для подключения!", dialogMessage());
        // Neither path changed inet1's tariff.
        assertEquals("Домашний 50", site.accounts.get("inet1").tariff);
    }

    @Test
    public void phoneTariffChanges() {
        // This is a phone account, so the offers come from the phone tariff list.
        ChangeTariffActivity screen = openTariffs(signIn("4951234567", "5555"));
        assertEquals("Абонентская плата: 200 руб.", text(screen, R.id.tar_txtCurCoast));
        assertEquals("Безлимит", cell((TableLayout) view(screen, R.id.tableTariff), 1, 0));
        select(screen, 1);
        click(screen, R.id.butChTar);
        // A phone change shows the success message straight away, with no confirmation dialog in
        // between.
        assertEquals(screen.getString(R.string.cht_chSuccess), dialogMessage());
        // The site keeps the full name with the «Телефония» prefix, while the table and menu show
        // it without.
        assertEquals("Телефония Безлимит", site.accounts.get("4951234567").tariff);
        clickOk(dialog());

        MainMenuActivity menu = next(screen, MainMenuActivity.class);
        click(menu, R.id.butRefresh);
        assertEquals("Тариф: Безлимит", text(menu, R.id.txtTariff));
    }

    @Test
    public void cableTvPackagesChange() {
        MainMenuActivity menu = signIn("tv1001", "3333");
        click(menu, R.id.butChTariff);
        ChangeSubscribesActivity screen = next(menu, ChangeSubscribesActivity.class);
        assertEquals("Подписки: Базовый, Спорт", text(screen, R.id.sub_txtSubscribes));
        assertEquals("Абонентская плата: 400 руб.", text(screen, R.id.sub_txtCoast));
        // The second spinner lists the account's access cards by number.
        assertEquals("100200300", ((Spinner) view(screen, R.id.sub_spinner2)).getSelectedItem());
        // The checkboxes carry the package ids as view ids: unchecking 2 and checking 3 leaves
        // packages [1, 3], with 1 (Базовый) untouched.
        CheckBox sport = (CheckBox) view(screen, 2), cinema = (CheckBox) view(screen, 3);
        assertTrue(sport.isChecked());
        assertFalse(cinema.isChecked());

        sport.setChecked(false);
        cinema.setChecked(true);
        click(screen, R.id.butChSub);
        clickOk(dialog());
        assertEquals(screen.getString(R.string.cht_chSuccess), dialogMessage());
        assertEquals("[1, 3]", site.accounts.get("tv1001").packages.toString());
        clickOk(dialog());

        menu = next(screen, MainMenuActivity.class);
        click(menu, R.id.butChTariff);
        screen = next(menu, ChangeSubscribesActivity.class);
        // Reopening the screen reads the packages back from the site, so the change is shown from
        // the server's state.
        assertEquals("Подписки: Базовый, Кино", text(screen, R.id.sub_txtSubscribes));
        assertTrue(((CheckBox) view(screen, 3)).isChecked());
    }

    @Test
    public void packagesTheBalanceCannotPayAreRefused() throws Exception {
        MainMenuActivity menu = signIn("tv1002", "4444");
        click(menu, R.id.butChTariff);
        ChangeSubscribesActivity screen = next(menu, ChangeSubscribesActivity.class);
        ((CheckBox) view(screen, 3)).setChecked(true);
        click(screen, R.id.butChSub);
        clickOk(dialog());
        assertEquals(screen.getString(R.string.cht_chtErr), dialogMessage());
        assertEquals("[1]", site.accounts.get("tv1002").packages.toString());
        // A refused change starts no activity, so the user stays on this screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The site is stopped first so that port 80 is free; otherwise HttpServer.create would
        // fail to bind.
        site.stop();
        HttpServer maintenance = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        maintenance.createContext("/", exchange -> {
            byte[] page = "<html><body>Сайт на обслуживании</body></html>".getBytes(StandardCharsets.UTF_8);
            // A 503 answer with an HTML body stands in for a site under maintenance, and the app
            // must show the same error as for a refusal.
            exchange.sendResponseHeaders(503, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        maintenance.start();
        click(screen, R.id.butChSub);
        clickOk(dialog());
        // The site is restarted before the assertion, so later tests find it on port 80 even if
        // this check fails.
        maintenance.stop(0);
        site.start(80);
        assertEquals(screen.getString(R.string.cht_chtErr), dialogMessage());
    }
}
