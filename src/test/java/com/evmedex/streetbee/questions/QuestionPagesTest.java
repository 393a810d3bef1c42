/*
 * Walks through task 101's question pages as a user would, tapping Next, Back and answer options
 * through QuestionSteps. Each page is checked by its number, title and progress. One test follows
 * the branch chosen by a Yes or No answer and the way back along the path actually taken. Another
 * leaves through the active task list and checks that the page and its answers are restored. The
 * last moves the deadline on the stub server and waits for the app to end the task itself.
 */
package com.evmedex.streetbee.questions;

import static com.evmedex.streetbee.questions.QuestionSteps.TASK_101;
import static com.evmedex.streetbee.questions.QuestionSteps.assertPage;
import static com.evmedex.streetbee.questions.QuestionSteps.dialogSays;
import static com.evmedex.streetbee.questions.QuestionSteps.next;
import static com.evmedex.streetbee.AppDriver.openMenu;
import static com.evmedex.streetbee.questions.QuestionSteps.openRow;
import static com.evmedex.streetbee.questions.QuestionSteps.openTaskQuestions;
import static com.evmedex.streetbee.questions.QuestionSteps.option;
import static com.evmedex.streetbee.questions.QuestionSteps.page;
import static com.evmedex.streetbee.questions.QuestionSteps.prev;
import static com.evmedex.streetbee.questions.QuestionSteps.screen;
import static com.evmedex.streetbee.questions.QuestionSteps.tap;
import static com.evmedex.streetbee.questions.QuestionSteps.text;
import static com.evmedex.streetbee.questions.QuestionSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ImageView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.mainmenu.Composer;
import com.evmedex.streetbee.screens.qustionscheck.QuestionCheckListFragment;
import com.evmedex.streetbee.screens.tasks.NewTaskFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.streetbee.app.R;
import stubserver.StubServer;

/** Moving through a task's questions: Next and Back, branching, the picture, the deadline, and coming back. */
@RunWith(RobolectricTestRunner.class)
public class QuestionPagesTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    @Test
    public void pagesFollowTheirActionsAndShowTheirPictures() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        assertPage(main, 1, "Магазин открыт?");
        // Back is disabled on the first page, and the picture button opens the task's full-size
        // image.
        assertFalse(main.findViewById(R.id.q_pager_btn_prev).isEnabled());
        tap(main.findViewById(R.id.linear_layout_task_view_image_btn_open));
        ImageView picture = (ImageView) main.findViewById(R.id.image_view_view_task_img_full);
        assertTrue(picture.isShown());
        assertNotNull(picture.getDrawable());

        // With the check box ticked, Next goes to page 2.
        tap(main.findViewById(R.id.q_checkBox_1));
        next(main);
        assertPage(main, 2, "Есть ли в магазине касса самообслуживания?");
        // No skips page 3. Back from page 4 then returns to page 2, the page actually left, not to
        // page 3.
        tap(main, "Нет");
        next(main);
        assertPage(main, 4, "Опишите входную группу магазина");
        prev(main);
        assertPage(main, 2, "Есть ли в магазине касса самообслуживания?");
        // Yes leads to page 3 instead.
        tap(main, "Да");
        next(main);
        assertPage(main, 3, "Сколько касс самообслуживания работает?");
        prev(main);
        prev(main);
        assertPage(main, 1, "Магазин открыт?");
        // Unticking the check box makes Next on page 1 end at the check list instead of page 2.
        tap(main.findViewById(R.id.q_checkBox_1));
        next(main);
        assertTrue(screen(main) instanceof QuestionCheckListFragment);
    }

    @Test
    public void answersSurviveLeavingTheTaskAndComingBack() {
        // Answers three pages before leaving: the check box, Yes and the number 3.
        StartMenuActivity main = openTaskQuestions(TASK_101);
        tap(main.findViewById(R.id.q_checkBox_1));
        next(main);
        tap(main, "Да");
        next(main);
        type(main, R.id.edit_text_number, "3");
        next(main);
        assertPage(main, 4, "Опишите входную группу магазина");

        // Coming back reopens the page that was left, and each earlier page shows its stored
        // answer.
        comeBack(main);
        assertPage(main, 4, "Опишите входную группу магазина");
        prev(main);
        assertEquals("3", text(main, R.id.edit_text_number));
        prev(main);
        assertTrue(option(main, "Да").isChecked());
        assertFalse(option(main, "Нет").isChecked());
        prev(main);
        assertTrue(((CheckBox) main.findViewById(R.id.q_checkBox_1)).isChecked());
    }

    @Test
    public void deadlineOnAQuestionReturnsToTheMainScreen() {
        StartMenuActivity main = openTaskQuestions(TASK_101);
        tap(main.findViewById(R.id.q_checkBox_1));
        next(main);
        // The server holds the deadline; the app learns it anew when the task is opened again.
        StubServer.state().reservations.get(6001).deadline = System.currentTimeMillis() + 8000;
        comeBack(main);
        assertPage(main, 2, "Есть ли в магазине касса самообслуживания?");

        // The expected message is two string resources around the task title.
        String message = main.getString(R.string.notification_1) + TASK_101 + main.getString(R.string.notification_2);
        // The deadline is 8 s away, so waiting up to 20 s lets it pass. The app then shows the
        // message and returns to the new tasks screen.
        AppDriver.waitFor("the deadline's message", 20000, () -> dialogSays(message));
        assertTrue(screen(main) instanceof NewTaskFragment);
    }

    /** Leaves the questions for the active task list, opens the task there and continues it. */
    private static void comeBack(StartMenuActivity main) {
        openMenu(main, Composer.MenuSection.ACTIVE);
        openRow(main, TASK_101);
        tap(main.findViewById(R.id.viewer_btn_complete));
        AppDriver.waitFor("the questions", 5000, () -> page(main) != null);
    }
}
