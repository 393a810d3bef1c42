/*
 * Checks the statistics screen and the balance screen as a logged-in user, against the stub
 * server's stored user. Statistics are compared with the counts, earnings and two badges the
 * server gives. The balance screen is driven through its payment-system spinner, the account field
 * and saving. Withdrawals are then either confirmed and recorded by the server, or turned down
 * with a message. Each balance test waits for 350 руб. to show before touching the form, and
 * afterwards reads back the server's withdrawals and balance.
 */
package com.evmedex.streetbee.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.streetbee.app.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
        // The accepted task was paid this month, whatever day the test runs.
        StubServer.state().reservations.get(5001).updated = System.currentTimeMillis();
    }

    @Test
    public void statisticsShowsTheServersCountsEarningsAndBadges() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        AppDriver.openMenu(main, Composer.MenuSection.STATISTIC);
        LinearLayout badges = (LinearLayout) main.findViewById(R.id.linear_layout_statistic_status);
        // The badges are added only once the server answers, so a count of two is the sign that
        // the screen is filled in.
        AppDriver.waitFor("the badges", 5000, () -> badges.getChildCount() == 2);
        // One task accepted and one rejected: score 2.5 of 5, shown rounded.
        assertEquals("3", text(main, R.id.text_view_statistic_score));
        assertEquals("1", text(main, R.id.text_view_statistic_accepted_tasks));
        // The completed count covers both finished tasks, the accepted one and the rejected one.
        assertEquals("2", text(main, R.id.text_view_statistic_completed_task));
        // The 350 rubles count for today as well as in total because setUp stamps the paid
        // reservation with the current time.
        assertEquals("350 руб.", text(main, R.id.text_view_statistic_got_today));
        assertEquals("350 руб.", text(main, R.id.text_view_statistic_got_all));
        assertEquals("Новичок", ((TextView) badges.getChildAt(0).findViewById(R.id.text_view_score_status)).getText().toString());
        assertEquals("Первое задание", ((TextView) badges.getChildAt(1).findViewById(R.id.text_view_score_status)).getText().toString());
        // Badge pictures arrive later than their titles, so they are given up to 10 s.
        AppDriver.waitFor("the badge pictures", 10000, () -> picture(badges, 0) && picture(badges, 1));
    }

    @Test
    public void balanceWithdrawsToTheChosenAccount() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        AppDriver.openMenu(main, Composer.MenuSection.SCORE);
        AppDriver.waitFor("the balance", 5000, () -> text(main, R.id.text_view_bill_money_count).equals("350 руб."));
        UserSteps.waitNoDialog();
        Spinner systems = (Spinner) main.findViewById(R.id.spinner_payment_system);
        EditText account = (EditText) main.findViewById(R.id.edit_text_payment_bill);

        // Spinner position 1 asks for a phone number, and the field formats what is typed, so
        // +79161234567 shows as +7(916)123-45-67.
        choose(systems, 1);
        assertEquals(main.getString(R.string.q_phone_hint), account.getHint().toString());
        account.setText("+79161234567");
        assertEquals("+7(916)123-45-67", account.getText().toString());
        // Position 3 has no account field, and the layout_wwf panel shows in its place.
        choose(systems, 3);
        assertEquals(View.GONE, account.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_wwf).getVisibility());
        // Position 2 stays chosen for the rest of the test and asks for an account number, and the
        // withdrawal below is recorded under systemId yandexmoney.
        choose(systems, 2);
        assertEquals(View.VISIBLE, account.getVisibility());
        assertEquals(main.getString(R.string.bill_number_hint), account.getHint().toString());

        account.setText("410011234567890");
        // Saving and then reopening the score screen checks that the account number is kept and
        // shown in the rebuilt form.
        main.findViewById(R.id.button_bill_save_change).performClick();
        AppDriver.openMenu(main, Composer.MenuSection.SCORE);
        AppDriver.waitFor("the balance", 5000, () -> text(main, R.id.text_view_bill_money_count).equals("350 руб."));
        UserSteps.waitNoDialog();
        // The field is fetched again because the screen has been reopened.
        EditText kept = (EditText) main.findViewById(R.id.edit_text_payment_bill);
        assertEquals("410011234567890", kept.getText().toString());

        ((EditText) main.findViewById(R.id.edit_text_bill_count)).setText("100");
        main.findViewById(R.id.button_bill_get_money).performClick();
        AppDriver.idle(100);
        // The confirm dialog names the amount before anything is withdrawn.
        AlertDialog confirm = UserSteps.shownAlert();
        assertEquals("Вывести 100 руб.?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 350 minus 100 leaves 250, both on screen and in the server's stored balance.
        AppDriver.waitFor("the new balance", 5000, () -> text(main, R.id.text_view_bill_money_count).equals("250 руб."));
        List<JsonObject> withdrawals = StubServer.state().user("1").withdrawals;
        // Exactly one withdrawal is recorded, carrying the system, amount and account that the
        // form held.
        assertEquals(1, withdrawals.size());
        assertEquals("yandexmoney", withdrawals.get(0).get("systemId").getAsString());
        assertEquals(100, withdrawals.get(0).get("amount").getAsDouble(), 0);
        assertEquals("410011234567890", withdrawals.get(0).get("account").getAsString());
        assertEquals(250, StubServer.state().user("1").balance, 0);
    }

    @Test
    public void wrongAmountOrAccountGetsTheAppsMessage() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        AppDriver.openMenu(main, Composer.MenuSection.SCORE);
        AppDriver.waitFor("the balance", 5000, () -> text(main, R.id.text_view_bill_money_count).equals("350 руб."));
        UserSteps.waitNoDialog();
        EditText amount = (EditText) main.findViewById(R.id.edit_text_bill_count);
        EditText account = (EditText) main.findViewById(R.id.edit_text_payment_bill);
        View withdraw = main.findViewById(R.id.button_bill_get_money);

        // Zero is turned down with the app's own incorrect-value message.
        amount.setText("0");
        withdraw.performClick();
        assertEquals(main.getString(R.string.bill_incorrect_value), UserSteps.answerAlert());
        amount.setText("50");
        // A three-digit account fails the account check with the app's own warning.
        account.setText("123");
        withdraw.performClick();
        assertEquals(main.getString(R.string.bill_system_yd_worning), UserSteps.answerAlert());
        // More than the balance: the server refuses and the app shows its reason.
        account.setText("410011234567890");
        // 1000 is more than the 350 balance; the app still asks for confirmation, and the refusal
        // comes only after the positive button.
        amount.setText("1000");
        withdraw.performClick();
        AppDriver.idle(100);
        UserSteps.shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("Недостаточно средств на балансе", UserSteps.answerAlert());
        // The refused withdrawal leaves no record and leaves the balance as it was.
        assertTrue(StubServer.state().user("1").withdrawals.isEmpty());
        assertEquals("350 руб.", text(main, R.id.text_view_bill_money_count));
    }

    private static void choose(Spinner spinner, int position) {
        // After setSelection, 100 ms of idling pass before the screen is read.
        spinner.setSelection(position);
        AppDriver.idle(100);
    }

    private static String text(StartMenuActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * True once the badge row's image has a drawable, that is, once its picture has been set.
     */
    private static boolean picture(LinearLayout badges, int row) {
        return ((ImageView) badges.getChildAt(row).findViewById(R.id.image_view_score_status)).getDrawable() != null;
    }
}
