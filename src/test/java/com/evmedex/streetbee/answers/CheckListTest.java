/*
 * Answers task 102 with one photo and empty text, then checks the check list's rows, its refusal
 * to send while a question is unanswered, and its ways back to the questions. The helpers read a
 * row's answer text and whether its indicator shows the check mark. They rely on AnswersFlow for
 * navigating the task, the camera and the dialogs.
 */
package com.evmedex.streetbee.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmedex.streetbee.AppDriver;
import com.evmedex.streetbee.screens.StartMenuActivity;
import com.evmedex.streetbee.screens.qustionsform.QuestionChoiceFragment;
import com.evmedex.streetbee.screens.qustionsform.QuestionPhotoFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.streetbee.app.R;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckListTest {

    @Before
    public void setUp() {
        AppDriver.startServer();
    }

    private static String answer(View row) {
        TextView answer = row.findViewById(R.id.text_view_check_q_answer);
        // A hidden answer view counts as no answer, so null means the row shows no answer text.
        return answer.getVisibility() == View.VISIBLE ? answer.getText().toString() : null;
    }

    private static boolean marked(View row) {
        // A row counts as answered when its indicator shows the check_on drawable.
        return AnswersFlow.shows((ImageView) row.findViewById(R.id.image_view_check_q_indicator), R.drawable.check_on);
    }

    @Test
    public void checkListMarksAnswersRefusesToSendGapsAndLeadsBackToQuestions() {
        StartMenuActivity main = AnswersFlow.openTask(AnswersFlow.TASK_102);
        AnswersFlow.answerTask102(main, 0, 1, "");

        View choice = AnswersFlow.checkRow(main, 0), photo = AnswersFlow.checkRow(main, 1), text = AnswersFlow.checkRow(main, 2);
        assertEquals("Молочная продукция выложена по сроку годности?",
                ((TextView) choice.findViewById(R.id.text_view_check_qustion_title)).getText().toString());
        assertEquals("Да", answer(choice));
        assertTrue(marked(choice));
        assertNull(answer(photo));
        assertFalse(marked(photo));
        assertTrue(marked(text));

        main.findViewById(R.id.button_send_answers).performClick();
        AppDriver.idle(100);
        // The refusal names the unanswered question by number: the photo row at index 1 is
        // question 2, so "2" follows the fill-in message. The assertion message shows the dialog's
        // actual text on failure.
        assertTrue(AnswersFlow.dialogMessage(), AnswersFlow.dialogSays(main.getString(R.string.qustion_check_please_fill) + "2"));
        AnswersFlow.dialogButton(DialogInterface.BUTTON_POSITIVE);
        // No request naming reserved_tasks may reach the server, so nothing was sent; the call log
        // is the failure message.
        assertFalse(StubServer.state().calls.toString(), StubServer.state().calls.toString().contains("reserved_tasks"));

        // Tapping row 1 opens its photo question again. After a new photo, two taps of next pass
        // the text question and return to the check list.
        AnswersFlow.tapRow(main, 1);
        assertTrue(AnswersFlow.page(main) instanceof QuestionPhotoFragment);
        main.findViewById(R.id.button_add).performClick();
        AnswersFlow.dialogItem(0);
        AnswersFlow.takePhotos(main, 1);
        AnswersFlow.closeReview(main, AnswersFlow.review(main));
        AnswersFlow.next(main);
        AnswersFlow.next(main);
        photo = AnswersFlow.checkRow(main, 1);
        assertEquals(main.getString(R.string.label_texts_photo), answer(photo));
        assertTrue(marked(photo));

        // Editing starts again at the first question, a choice page titled with question 1 of 3.
        main.findViewById(R.id.button_edit_answers).performClick();
        AppDriver.idle(300);
        assertTrue(AnswersFlow.page(main) instanceof QuestionChoiceFragment);
        assertTrue(AppDriver.texts(AppDriver.root(main)).contains(main.getString(R.string.q_screen_title, 1, 3)));
    }
}
