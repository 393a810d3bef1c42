/*
 * Robolectric tests run the profile screen against the stub server. The main test waits for the
 * server's personal info to fill the form and checks the first-visit hint. It then edits every
 * field, including a date from a DatePickerDialog, saves, and reads the stored JSON back from the
 * stub state. It goes on to check that a second visit shows no hint and that an offline save
 * leaves the server's value unchanged. The other test leaves the profile before it loads and
 * checks that no setPersonalInfo call was made.
 */
package com.evmedex.streetbee.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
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
import org.robolectric.shadows.ShadowDialog;

import ru.streetbee.app.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void profileShowsServerInfoAndSavesChanges() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        AppDriver.openMenu(main, Composer.MenuSection.PROFILE);
        EditText name = (EditText) main.findViewById(R.id.edit_text_profile_name);
        // The form fills after a server call, so the test waits for the name before checking
        // anything.
        AppDriver.waitFor("the personal info", 5000, () -> name.getText().toString().equals("Иван Петров"));
        // The first visit shows the hint.
        assertEquals(main.getString(R.string.dialog_profile_info_text), UserSteps.answerAlert());
        // The hint's close must finish before the fields are read and edited.
        UserSteps.waitNoDialog();
        EditText phone = (EditText) main.findViewById(R.id.edit_text_profile_phone);
        TextView birthday = (TextView) main.findViewById(R.id.text_view_profile_age);
        EditText job = (EditText) main.findViewById(R.id.edit_text_profile_proffesion);
        Spinner income = (Spinner) main.findViewById(R.id.spinner_profile_salary);
        Spinner know = (Spinner) main.findViewById(R.id.spinner_profile_where_to_know);
        assertEquals("+79161234567", phone.getText().toString());
        assertEquals("1990-05-15", birthday.getText().toString());
        assertEquals("Менеджер", job.getText().toString());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_profile_man)).isChecked());
        assertTrue(((RadioButton) main.findViewById(R.id.radio_profile_car_yes)).isChecked());
        // Spinner positions equal the stored codes: positions 3 and 2 chosen below are saved as
        // income 3 and know 2.
        assertEquals(2, income.getSelectedItemPosition());
        assertEquals(1, know.getSelectedItemPosition());

        name.setText("Пётр Сидоров");
        phone.setText("+7(926)555-12-34");
        birthday.performClick();
        AppDriver.idle(200);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so (1985, 2, 7) is shown and saved as 1985-03-07.
        picker.updateDate(1985, 2, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("1985-03-07", birthday.getText().toString());
        job.setText("Инженер");
        ((RadioButton) main.findViewById(R.id.radio_profile_woman)).setChecked(true);
        ((RadioButton) main.findViewById(R.id.radio_profile_childrens_yes)).setChecked(true);
        ((RadioButton) main.findViewById(R.id.radio_profile_car_no)).setChecked(true);
        // The radio picks map to saved codes: woman to gender 2, children yes to 1, car no to 2.
        income.setSelection(3);
        know.setSelection(2);
        main.findViewById(R.id.button_profile_save).performClick();
        // The save is asynchronous, so the test polls the stub user until the new name arrives.
        AppDriver.waitFor("the server to save the profile", 5000,
                () -> StubServer.state().user("1").personal.get("name").getAsString().equals("Пётр Сидоров"));

        JsonObject saved = StubServer.state().user("1").personal;
        assertEquals("+7(926)555-12-34", saved.get("phone").getAsString());
        assertEquals("1985-03-07", saved.get("birthday").getAsString());
        assertEquals("Инженер", saved.get("jobtitle").getAsString());
        assertEquals(2, saved.get("gender").getAsInt());
        assertEquals(1, saved.get("children").getAsInt());
        assertEquals(2, saved.get("car").getAsInt());
        assertEquals(3, saved.get("income").getAsInt());
        assertEquals(2, saved.get("know").getAsInt());
        // Fields the form never edited, the two addresses with their coordinates, come back
        // unchanged in the saved object.
        assertEquals("Тверская улица", saved.getAsJsonObject("address1").get("street").getAsString());
        assertEquals("13", saved.getAsJsonObject("address1").get("house").getAsString());
        assertEquals("улица Арбат", saved.getAsJsonObject("address2").get("street").getAsString());
        assertEquals(55.7496, saved.getAsJsonObject("address2").get("lat").getAsDouble(), 1e-6);

        // A second visit shows the saved info and no hint.
        UserSteps.waitNoDialog();
        AppDriver.openMenu(main, Composer.MenuSection.PROFILE);
        EditText nameAgain = (EditText) main.findViewById(R.id.edit_text_profile_name);
        AppDriver.waitFor("the saved info", 5000, () -> nameAgain.getText().toString().equals("Пётр Сидоров"));
        UserSteps.waitNoDialog();
        // No alert is showing, so the hint appears only on the first visit.
        assertNull(UserSteps.shownAlert());

        // Offline a change is not reported saved: nothing reaches the server.
        UserSteps.online(main, false);
        nameAgain.setText("Анна Смирнова");
        main.findViewById(R.id.button_profile_save).performClick();
        UserSteps.answerNoConnection(main);
        // The server still holds the last saved name after the offline attempt.
        assertEquals("Пётр Сидоров", StubServer.state().user("1").personal.get("name").getAsString());
    }

    @Test
    public void profileLeftBeforeItsInfoLoadsSendsNothing() {
        StartMenuActivity main = AppDriver.startLoggedIn();
        // tapMenuRow leaves the profile at once, before its personal info has arrived.
        UserSteps.tapMenuRow(main, Composer.MenuSection.PROFILE);
        AppDriver.openMenu(main, Composer.MenuSection.SCORE);
        // Waiting for the balance gives the profile's load time to finish after the screen was
        // left.
        AppDriver.waitFor("the balance", 5000, () -> "350 руб.".equals(
                ((TextView) main.findViewById(R.id.text_view_bill_money_count)).getText().toString()));
        assertEquals("Иван Петров", StubServer.state().user("1").personal.get("name").getAsString());
        // The stub server logs every call, so the absence of this entry shows no save was sent.
        assertFalse(StubServer.state().calls.contains("POST /api/v1/setPersonalInfo"));
    }
}
