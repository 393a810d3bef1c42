/*
 * Drives the question pages of a task through the app under Robolectric against a stub server, one
 * test per answer type: text, whole number, date and time, multiple choice, phone, address,
 * location and decimal number. Most tests open task 101's questions, jump to one page, enter a
 * value that is refused, then one that is kept. They step on with next and back with prev, and
 * read the field again to prove the answer was stored. Tests that change the stub's data do so
 * before opening the app. Private helpers fake a device position, tap the map at a geographic
 * point, wait for the geocoder's spinner to clear and read a row of the check list.
 */
package com.evmedex.streetbee.questions;

import static com.evmedex.streetbee.questions.QuestionSteps.TASK_101;
import static com.evmedex.streetbee.questions.QuestionSteps.assertRefused;
import static com.evmedex.streetbee.questions.QuestionSteps.goToQuestion;
import static com.evmedex.streetbee.questions.QuestionSteps.next;
import static com.evmedex.streetbee.questions.QuestionSteps.openTaskQuestions;
import static com.evmedex.streetbee.questions.QuestionSteps.option;
import static com.evmedex.streetbee.questions.QuestionSteps.prev;
import static com.evmedex.streetbee.questions.QuestionSteps.tap;
import static com.evmedex.streetbee.questions.QuestionSteps.text;
import static com.evmedex.streetbee.questions.QuestionSteps.title;
import static com.evmedex.streetbee.questions.QuestionSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.customviews.SwitchButton;
import com.evmedex.streetbee.data.Storage;
import com.evmedex.streetbee.screens.base.BaseQuestionFragment;
import com.evmedex.streetbee.dialogs.MapAddressDialog;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ru.streetbee.app.R;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;
import stubserver.StubServer;

/** Each type of question keeps a valid answer and refuses a wrong one. */
@RunWith(RobolectricTestRunner.class)
public class QuestionTypesTest {

    @Before
    public void setUp() {
        // Each test needs the stub server running before the app is opened, because the task and
        // its questions come from it.
        AppDriver.startServer();
    }

    @Test
    public void textKeepsALengthWithinItsLimits() {
        // The title strings count pages from 1, so the fourth question's page reads as question 4
        // of 12.
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 4);
        // A single short word is expected to be refused, so the lower bound on length is checked
        // first.
        type(main, R.id.edit_text_qustion_text, "Двери");
        next(main);
        assertRefused(main);
        // Fills a char array of 501 zero chars and swaps each for one Cyrillic letter, giving a
        // 501-character answer that the test expects to be refused as too long.
        type(main, R.id.edit_text_qustion_text, new String(new char[501]).replace('\0', 'а'));
        next(main);
        assertRefused(main);
        // Both refusals must leave the pager on the same page; only the title shows that next did
        // not advance.
        assertEquals("Вопрос 4 из 12", title(main));
        type(main, R.id.edit_text_qustion_text, "Стеклянные двери и вывеска");
        next(main);
        assertEquals("Вопрос 5 из 12", title(main));
        prev(main);
        // Going back and reading the field again proves the kept answer was stored, not just left
        // in the edit text.
        assertEquals("Стеклянные двери и вывеска", text(main, R.id.edit_text_qustion_text));
    }

    @Test
    public void numberKeepsAWholeNumberWithinItsRange() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 3);
        type(main, R.id.edit_text_number, "2.5");
        // A fraction typed into the whole-number field leaves it empty, so the field drops input
        // that is not a whole number rather than refusing it later.
        assertEquals("", text(main, R.id.edit_text_number));
        // 11 is a whole number, so it passes the field's filter and is refused only by the range
        // check when next is pressed.
        type(main, R.id.edit_text_number, "11");
        next(main);
        assertRefused(main);
        assertEquals("Вопрос 3 из 12", title(main));
        type(main, R.id.edit_text_number, "3");
        next(main);
        assertEquals("Вопрос 4 из 12", title(main));
        prev(main);
        assertEquals("3", text(main, R.id.edit_text_number));
    }

    @Test
    public void dateAndTimeComeFromThePickersWithinTheRange() throws Exception {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 5);
        // Leaving by back with the fields empty keeps no answer.
        ((BaseQuestionFragment) QuestionSteps.page(main)).onBackPressed();
        // The storage list is zero-based, so index 4 is the fifth question opened above; an empty
        // date and a false isAnswered show that back kept nothing.
        assertEquals("", Storage.getInstance(main).getQustions().get(4).getUserResponse().date);
        assertFalse(Storage.getInstance(main).getQustions().get(4).getUserResponse().isAnswered);
        tap(main.findViewById(R.id.edit_text_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 5 here is the sixth month; the picked day
        // lies before the question's minimum.
        date.updateDate(2019, 5, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait gives the picker's click time to write the date into the field before it is
        // read.
        AppDriver.idle(150);
        // The question's earliest date is 2020-01-01 00:00 +0300: the picker goes no earlier.
        String min = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).parse("2020-01-01 00:00:00 +0300"));
        assertEquals(min, text(main, R.id.edit_text_date));
        next(main);
        // With only the date set, next does not advance, so the page stays on question 5.
        assertEquals("Вопрос 5 из 12", title(main));

        tap(main.findViewById(R.id.edit_text_date));
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 4 is zero-based, which is why the stored date checked below shows month 05.
        date.updateDate(2024, 4, 17);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        tap(main.findViewById(R.id.edit_text_time));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(10, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(150);
        next(main);
        assertEquals("Вопрос 6 из 12", title(main));
        prev(main);
        // Both fields read back from storage after leaving and returning, in the formats the page
        // writes: year-month-day and 24-hour time.
        assertEquals("2024-05-17", text(main, R.id.edit_text_date));
        assertEquals("10:30", text(main, R.id.edit_text_time));
    }

    @Test
    public void datePickerOpensOnTheDayOfAMinimumLaterInItsDayThanTheClock() {
        // The question's earliest moment is today at 23:59:59: the picker opens on today.
        Calendar min = Calendar.getInstance();
        // In a SimpleDateFormat pattern, digits and colons are not pattern letters and are copied
        // as they stand, so the minimum is today's date with the time fixed at 23:59:59 and the
        // local zone offset.
        StubServer.state().question(101, 10105).addProperty("min",
                new SimpleDateFormat("yyyy-MM-dd 23:59:59 Z", Locale.US).format(min.getTime()));
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 5);
        tap(main.findViewById(R.id.edit_text_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(date.isShowing());
        // Only the day of month is compared, which is enough to tell today from the next day.
        assertEquals(min.get(Calendar.DAY_OF_MONTH), date.getDatePicker().getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(150);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(min.getTime()), text(main, R.id.edit_text_date));
    }

    @Test
    public void multipleChoiceKeepsUpToItsMaximumOrNoneOfThese() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 6);
        // Taps four options in turn; the refusal that follows shows that four is over the
        // question's maximum.
        for (String item : new String[] {"Молоко", "Хлеб", "Сыр", "Яйца"}) tap(main, item);
        next(main);
        assertRefused(main);
        // Tapping an option again unchecks it, leaving three, which next accepts.
        tap(main, "Яйца");
        next(main);
        assertEquals("Вопрос 7 из 12", title(main));
        prev(main);
        assertTrue(option(main, "Молоко").isChecked() && option(main, "Хлеб").isChecked() && option(main, "Сыр").isChecked());
        assertFalse(option(main, "Яйца").isChecked());

        // Choosing the none-of-these option must uncheck and disable the other options, so the two
        // kinds of answer can never be stored together.
        tap(main, "Ничего из перечисленного");
        assertFalse(option(main, "Молоко").isChecked() || option(main, "Молоко").isEnabled());
        next(main);
        assertEquals("Вопрос 7 из 12", title(main));
        prev(main);
        // After the round trip only the none-of-these option is checked, so storage kept the
        // exclusive answer and none of the earlier picks.
        assertTrue(option(main, "Ничего из перечисленного").isChecked());
        assertFalse(option(main, "Молоко").isChecked() || option(main, "Хлеб").isChecked() || option(main, "Сыр").isChecked());
    }

    @Test
    public void phoneKeepsAWholeNumber() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 7);
        // Five digits fill the mask only up to the area code and two more digits; the incomplete
        // number is then refused by next.
        type(main, R.id.edit_text_phone, "91234");
        assertEquals("+7(912)34", text(main, R.id.edit_text_phone));
        next(main);
        assertRefused(main);
        // Eleven digits starting with 8: the field drops the leading 8 behind its fixed prefix,
        // and the other ten digits fill the mask.
        type(main, R.id.edit_text_phone, "89123456789");
        assertEquals("+7(912)345-67-89", text(main, R.id.edit_text_phone));
        next(main);
        assertEquals("Вопрос 8 из 12", title(main));
        prev(main);
        assertEquals("+7(912)345-67-89", text(main, R.id.edit_text_phone));
    }

    @Test
    public void addressIsFoundOnTheMapByTextAndByPointAndApproved() {
        // The helper leaves the map dialog open on the point the geocoder found for the typed
        // address.
        StartMenuActivity main = findTverskaya7OnTheMap();
        MapView map = (MapView) main.findViewById(R.id.map);
        assertAt(55.7577, 37.6125, map.getMapController().getMapCenter());

        // A tap on the map picks another building; the centre checked next is the geocoder's
        // answer, within the tolerance of assertAt, not exactly the tapped point.
        tapMap(map, new GeoPoint(55.7612, 37.6093));
        waitForGeocoder(main);
        assertAt(55.7614, 37.6091, map.getMapController().getMapCenter());
        tap(main.findViewById(R.id.addres_map_btn_ok));
        AppDriver.idle(300);
        assertEquals("Тверская улица", text(main, R.id.q_address_street));
        assertEquals("13", text(main, R.id.q_address_home));
        // The country field is trimmed because only its words are compared, not any spacing around
        // them.
        assertEquals("Россия", text(main, R.id.q_address_country).trim());
        // The approved label appears only after the map's OK, once the fields hold the geocoded
        // address.
        assertEquals(main.getString(R.string.q_address_approoved), text(main, R.id.text_view_q_address_approved));
        next(main);
        assertEquals("Вопрос 9 из 12", title(main));
        prev(main);
        assertEquals("13", text(main, R.id.q_address_home));
        assertEquals("Россия", text(main, R.id.q_address_country).trim());
        assertEquals(main.getString(R.string.q_address_approoved), text(main, R.id.text_view_q_address_approved));

        type(main, R.id.q_address_home, "22");
        // Editing the house number after approval switches the label back to not approved, so an
        // edited address must be found on the map again.
        assertEquals(main.getString(R.string.q_address_not_approoved), text(main, R.id.text_view_q_address_approved));
    }

    @Test
    public void offlineAnotherAddressIsNotGivenTheLastOnesPlace() {
        StartMenuActivity main = findTverskaya7OnTheMap();
        // Closing the map without OK leaves the fields as the user typed them.
        tap(main.findViewById(R.id.addres_map_btn_close));

        // With no active network info the app sees itself offline before the second address is
        // sent to the map.
        shadowOf(main.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        type(main, R.id.q_address_street, "улица Арбат");
        type(main, R.id.q_address_home, "25");
        tap(main.findViewById(R.id.q_address_btn_next));
        waitForGeocoder(main);
        tap(main.findViewById(R.id.addres_map_btn_ok));
        AppDriver.idle(300);
        // Offline, OK on the map must keep the newly typed street and house rather than put back
        // the address found earlier.
        assertEquals("улица Арбат", text(main, R.id.q_address_street));
        assertEquals("25", text(main, R.id.q_address_home));
    }

    @Test
    public void locationIsAPinOnTheMapStartingAtTheDevicePosition() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        // The position is faked before the page opens, so the map can start centred on it.
        devicePosition(55.7580, 37.6130);
        goToQuestion(main, 9);
        tap(main.findViewById(R.id.switch_button_location));
        assertTrue(main.findViewById(R.id.q_location_map).isShown());
        next(main);
        assertEquals("Вопрос 10 из 12", title(main));
        prev(main);
        MapView map = (MapView) main.findViewById(R.id.q_location_map);
        // The map is looked up again after prev, since the page is shown anew and an old reference
        // may be to a view no longer on screen.
        assertAt(55.7580, 37.6130, map.getMapController().getMapCenter());

        tapMap(map, new GeoPoint(55.7600, 37.6100));
        next(main);
        prev(main);
        map = (MapView) main.findViewById(R.id.q_location_map);
        // The tapped point, not the device position, is kept as the answer and restored on return.
        assertAt(55.7600, 37.6100, map.getMapController().getMapCenter());

        // Deleting the pin clears it; the page does not wait for the device position instead.
        tap(main.findViewById(R.id.button_del_location));
        // The lookup is scoped to the current page's view, so a view with the same id on a
        // neighbouring page cannot answer it.
        View page = QuestionSteps.page(main).getView();
        assertFalse(page.findViewById(R.id.progress_bar).isShown());
        assertFalse(((SwitchButton) main.findViewById(R.id.switch_button_location)).isChecked());
    }

    @Test
    public void decimalNumberAndLocationFromTheDevice() {
        // This task is opened by its title and has three questions; the first is skipped with
        // next.
        StartMenuActivity main = openTaskQuestions("Фото ценника на хлеб в любом магазине");
        devicePosition(55.7580, 37.6130);
        next(main);
        assertEquals("Вопрос 2 из 3", title(main));
        // A comma is used as the decimal separator; 5,5 is refused as out of range and 45,5 is
        // kept.
        type(main, R.id.edit_text_number, "5,5");
        next(main);
        assertRefused(main);
        type(main, R.id.edit_text_number, "45,5");
        next(main);
        assertEquals("Вопрос 3 из 3", title(main));
        // Polls for up to 10000 ms until the position fix checks the location switch by itself,
        // without a tap.
        AppDriver.waitFor("the device position", 10000,
                () -> ((SwitchButton) main.findViewById(R.id.switch_button_location)).isChecked());
        assertTrue(main.findViewById(R.id.q_location_map).isShown());
        next(main);

        ListView rows = (ListView) main.findViewById(R.id.check_q_list);
        // The check list rows are zero-based: row 1 is the number question, row 2 the location
        // question.
        assertEquals(Utils.floatFmt(45.5), answer(rows, 1));
        // Latitude and longitude are each expected to four decimals, formatted with the default
        // locale as String.format does; the row text is the failure message.
        assertTrue(answer(rows, 2), answer(rows, 2).startsWith(String.format("%.4f", 55.7580)));
        assertTrue(answer(rows, 2), answer(rows, 2).contains(String.format("%.4f", 37.6130)));
    }

    /** The device reports its position. */
    @Test
    public void theMapDialogReportsThePointTheMapWasMovedTo() {
        // Starts the app without logging in, since the dialog needs only a fragment manager to be
        // shown.
        StartMenuActivity main = AppDriver.startApp();
        MapPick pick = new MapPick();
        MapAddressDialog dialog = new MapAddressDialog();
        // Empty arguments give the dialog no starting point from the caller.
        dialog.setArguments(new Bundle());
        // The target fragment is where the dialog sends its result, through the listener that
        // MapPick implements.
        dialog.setTargetFragment(pick, 0);
        dialog.show(main.getSupportFragmentManager(), "map");
        // The wait lets the fragment transaction show the dialog before its window is looked up.
        AppDriver.idle(100);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        ((MapView) shown.findViewById(R.id.map)).getMapController().setPositionNoAnimationTo(new GeoPoint(55.7574, 37.624));
        // The positive button makes the dialog report the map's current centre, moved there just
        // above without animation.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        // Floats carry about seven significant digits, so a tolerance of 0.0001 degrees is allowed
        // on each coordinate.
        assertEquals(37.624f, pick.longitude, 0.0001f);
        assertEquals(55.7574f, pick.latitude, 0.0001f);
    }

    /** A screen that asks for a point on the map. */
    public static class MapPick extends Fragment implements MapAddressDialog.MapAddressDialogListener {
        /**
         * Hold the last point the dialog reported; they stay zero until onPositiveClick is called.
         */
        float longitude, latitude;

        @Override
        public void onPositiveClick(float longitude, float latitude) {
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        public void onNegativeClick() {
        }
    }

    private static void devicePosition(double lat, double lon) {
        // Gets the location service from the test application, so the fix reaches any listener
        // registered in the app.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // The fix is stamped with the current time so it is not stale when the app reads it.
        location.setTime(System.currentTimeMillis());
        // The shadow hands the fix to the app's registered location listeners.
        shadowOf(manager).simulateLocation(location);
        AppDriver.idle(100);
    }

    /** The answer that the check list's row shows. */
    private static String answer(ListView rows, int index) {
        // A null convertView makes the adapter build a new row for that position, so rows off
        // screen can be read too.
        View row = rows.getAdapter().getView(index, null, rows);
        return ((TextView) row.findViewById(R.id.text_view_check_q_answer)).getText().toString();
    }

    /** Opens the address question, fills in Moscow, Tverskaya 7 and waits for the map to find it. */
    private static StartMenuActivity findTverskaya7OnTheMap() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        goToQuestion(main, 8);
        type(main, R.id.q_address_city, "Москва");
        type(main, R.id.q_address_street, "Тверская улица");
        type(main, R.id.q_address_home, "7");
        tap(main.findViewById(R.id.q_address_btn_next));
        waitForGeocoder(main);
        return main;
    }

    private static void waitForGeocoder(StartMenuActivity main) {
        // The first wait lets the geocoding spinner appear; checking at once could find it not yet
        // shown and return before the lookup.
        AppDriver.idle(200);
        // Polls for up to 10000 ms until the spinner is no longer visible.
        AppDriver.waitFor("the geocoder", 10000,
                () -> main.findViewById(R.id.progress_bar_geocoding).getVisibility() != View.VISIBLE);
        // The last wait lets the geocoder's result reach the fields and the map.
        AppDriver.idle(200);
    }

    /** Taps the map where it shows the point. */
    static void tapMap(MapView map, GeoPoint point) {
        // Converts the geographic point to pixels on the map's current view, so the tap lands
        // where that point is drawn.
        ScreenPoint p = map.getMapController().getScreenPoint(point);
        // MotionEvent.obtain takes down time, event time, action, x, y and meta state; a down at 0
        // ms and an up at 10 ms on the same pixel make a short tap, not a long press or a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p.getX(), p.getY(), 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, p.getX(), p.getY(), 0));
        AppDriver.idle(200);
    }

    static void assertAt(double lat, double lon, GeoPoint point) {
        // The 0.0002-degree tolerance is about 22 m of latitude, enough to absorb rounding in the
        // map's pixel conversions.
        assertEquals(lat, point.getLat(), 0.0002);
        assertEquals(lon, point.getLon(), 0.0002);
    }
}
