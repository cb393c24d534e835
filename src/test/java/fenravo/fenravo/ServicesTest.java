/*
 * Runs the account services end to end against the local ProviderSite. Each test signs in through
 * the real sign-in screen, opens a service from the main menu and works its form. It then checks
 * both what the app shows, in the latest AlertDialog or a text view, and what the site recorded in
 * its accounts, payments or callbacks. next() asserts which screen a step opened, and
 * getNextStartedActivity being null shows that a refusal opened nothing.
 */
package fenravo.fenravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** Credit, block, password, online payment and callback on the site. */
public class ServicesTest extends SiteTest {

    @Test
    public void creditIsTakenOnceForAnInternetAccount() {
        MainMenuActivity menu = signIn("inet1", "1111");
        click(menu, R.id.butTakeCred);
        TakeCreditActivity credit = next(menu, TakeCreditActivity.class);
        click(credit, R.id.butConfirm);
        // inet1 starts with 450, as the sign-in test shows; a credit of 300 leaves 750 on the
        // site.
        assertEquals("Кредит на сумму 300 руб. зачислен на счёт", dialogMessage());
        assertEquals(750.0, site.accounts.get("inet1").balance, 0.001);
        clickOk(dialog());

        menu = next(credit, MainMenuActivity.class);
        // The menu shows the new balance only after refresh, formatted as " 750.00p.".
        click(menu, R.id.butRefresh);
        assertEquals(" 750.00p.", text(menu, R.id.txtBalVal));
        // A second attempt is refused by the menu itself with the not-available text, and no
        // credit screen is started.
        click(menu, R.id.butTakeCred);
        assertEquals(menu.getString(R.string.tc_ErrNotAvailable), dialogMessage());
        assertNull(shadowOf(menu).getNextStartedActivity());

        menu = signIn("tv1001", "3333");
        // A cable-TV account reaches the site and gets the site's own refusal text.
        click(menu, R.id.butTakeCred);
        assertEquals("Кредит недоступен для данного режима.", dialogMessage());
    }

    @Test
    public void blockedAccountLosesItsServices() {
        MainMenuActivity menu = signIn("inet2", "2222");
        click(menu, R.id.butBlkAcc);
        BlockAccountActivity block = next(menu, BlockAccountActivity.class);
        // The block screen reuses the credit layout, so its subclass text appears in tc_txtInfo.
        assertEquals(block.getString(R.string.ba_text), text(block, R.id.tc_txtInfo));
        click(block, R.id.butConfirm);
        assertEquals("Лицевой счёт inet2 заблокирован", dialogMessage());
        assertTrue(site.accounts.get("inet2").blocked);
        clickOk(dialog());

        menu = next(block, MainMenuActivity.class);
        // Once blocked, both tariff change and blocking are refused from the menu without opening
        // a screen.
        click(menu, R.id.butChTariff);
        assertEquals(menu.getString(R.string.tc_ErrNotAvailable), dialogMessage());
        click(menu, R.id.butBlkAcc);
        assertEquals(menu.getString(R.string.tc_ErrNotAvailable), dialogMessage());
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void passwordChangesWithTheRightOldPassword() {
        MainMenuActivity menu = signIn("inet1", "1111");
        click(menu, R.id.butChPswd);
        ChangePswdActivity screen = next(menu, ChangePswdActivity.class);
        type(screen, R.id.pswd_old, "1111");
        click(screen, R.id.butChangePswd);
        assertEquals(screen.getString(R.string.mw_authErrEmptFields), dialogMessage());

        // A wrong old password gets the site's error text, and the stored password stays 1111.
        type(screen, R.id.pswd_old, "9999");
        type(screen, R.id.pswd_new, "n3w");
        click(screen, R.id.butChangePswd);
        assertEquals("Неверный старый пароль", dialogMessage());
        assertEquals("1111", site.accounts.get("inet1").password);

        type(screen, R.id.pswd_old, "1111");
        click(screen, R.id.butChangePswd);
        assertEquals("Пароль изменён", dialogMessage());
        clickOk(dialog());
        next(screen, MainMenuActivity.class);
        // Signing in again with the new password proves the site stored it.
        assertEquals("Иванов Иван Иванович", text(signIn("inet1", "n3w"), R.id.txtFIO));
    }

    @Test
    public void paymentIsPostedAndRecordedUnpaid() {
        MainMenuActivity menu = signIn("inet1", "1111");
        click(menu, R.id.butOnlinePay);
        PaymentActivity form = next(menu, PaymentActivity.class);
        assertEquals("Иван", text(form, R.id.pay_txtName2));
        // A sum of 500 is recorded as payment 1 with status unpaid, so the balance stays at 450.
        type(form, R.id.pay_sum, "500");
        click(form, R.id.butPayment);
        PaymentPageActivity page = next(form, PaymentPageActivity.class);
        assertEquals("Платёж №1: лицевой счёт inet1, Иванов Иван Иванович, сумма 500.00 руб. Статус: не оплачен",
                text(page, R.id.pay_txtAnswer));
        assertEquals(450.0, site.accounts.get("inet1").balance, 0.001);
    }

    @Test
    public void paymentFormMistakes() {
        // With a two-word name the form finds no patronymic, leaves that field empty, and the
        // empty-fields check stops the payment.
        site.accounts.get("inet1").name = "Иванов Иван";
        MainMenuActivity menu = signIn("inet1", "1111");
        click(menu, R.id.butOnlinePay);
        PaymentActivity form = next(menu, PaymentActivity.class);
        assertEquals("Иван", text(form, R.id.pay_txtName2));
        assertEquals("", text(form, R.id.pay_txtOtch));
        click(form, R.id.butPayment);
        assertEquals(form.getString(R.string.mw_authErrEmptFields), dialogMessage());
        assertNull(shadowOf(form).getNextStartedActivity());

        type(form, R.id.pay_txtOtch, "Иванович");
        // A negative sum passes the app's checks; the site refuses it on the payment page and
        // records no payment.
        type(form, R.id.pay_sum, "-5");
        click(form, R.id.butPayment);
        PaymentPageActivity page = next(form, PaymentPageActivity.class);
        assertEquals("Неверная сумма платежа", text(page, R.id.pay_txtAnswer));
        assertTrue(site.payments.isEmpty());
    }

    @Test
    public void callbackIsRecorded() {
        MainMenuActivity menu = signIn("inet1", "1111");
        click(menu, R.id.butCallback);
        Callback screen = next(menu, Callback.class);
        // Only the name is typed, so the empty phone stops the request.
        type(screen, R.id.cb_name, "Иван");
        click(screen, R.id.butCallbackSend);
        assertEquals(screen.getString(R.string.mw_authErrEmptFields), dialogMessage());

        type(screen, R.id.cb_phone, "89001234567");
        click(screen, R.id.butCallbackSend);
        assertEquals("Заявка №1 принята: перезвоним по номеру 89001234567", dialogMessage());
        // The site stores each callback as phone;name.
        assertEquals("[89001234567;Иван]", site.callbacks.toString());
        clickOk(dialog());
        next(screen, MainMenuActivity.class);
    }
}
