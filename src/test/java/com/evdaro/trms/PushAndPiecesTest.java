/*
 * Feeds push payloads through PushService and checks the notifications it posts. It then covers
 * DialogUtil's two dialogs, PinyinComparator's order, NumericKeyboard built from code, a Jumper
 * detached during its wait and TimeFragment2's fling listener. Most objects are built straight
 * from the application context, and LockScreenTest's idle runs posted main-looper work before the
 * assertions.
 */
package com.evdaro.trms;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.entity.PapersInfo;
import com.evdaro.trms.fragment.TimeFragment2;
import com.evdaro.trms.utils.DialogUtil;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.Jumper;
import com.evdaro.trms.view.NumericKeyboard;
import com.evdaro.trms.view.PinyinComparator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.evdaro.trms.LockScreenTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push notifications, and the remaining public pieces. */
@RunWith(RobolectricTestRunner.class)
public class PushAndPiecesTest {

    private static void push(String id, String type) {
        // Each backslash-quote in the Java source becomes an escaped quote in the string. The body
        // is therefore a JSON object whose custom field is a string holding another object with
        // id, type, title, description and thumb.
        String custom = "{\\\"id\\\":\\\"" + id + "\\\",\\\"type\\\":\\\"" + type
                + "\\\",\\\"title\\\":\\\"新壁纸\\\",\\\"description\\\":\\\"快来看\\\",\\\"thumb\\\":\\\"t.jpg\\\"}";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushService.class)
                .putExtra("body", "{\"custom\":\"" + custom + "\"}");
        // The service is created and handed the intent directly, with no start through the system.
        Robolectric.buildIntentService(PushService.class, intent).create().handleIntent();
    }

    @Test
    public void searchPushPostsANotificationThatOpensTheWallpaper() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Five pushes leave two notifications, ids 42 and 7. The repeat of 42 shares id 42, and
        // the "other" type and the non-numeric id leave none.
        push("42", "search");
        push("42", "search");
        push("7", "search");
        push("43", "other");
        push("x", "search");
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getNotification(42);
        assertEquals("新壁纸", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("快来看", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Nothing saved: as the settings screen shows, no sound and vibration on.
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
        assertTrue(notification.vibrate.length > 0);
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ScreenDetailsActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("id"));
        assertEquals("t.jpg", open.getStringExtra("thumb"));
        assertEquals("7", shadowOf(shadowOf(manager).getNotification(7).contentIntent).getSavedIntent().getStringExtra("id"));
    }

    @Test
    public void dialogsShowTheirTextsUnderTheirTagsAndCloseOnEitherButton() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        // The dialog is added as a DialogFragment under the DIALOG_CHECK_NEW tag; idle lets that
        // commit run.
        DialogUtil.showCheckNewDialog(activity);
        idle();
        DialogFragment update = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogUtil.DIALOG_CHECK_NEW);
        assertEquals(activity.getString(R.string.getNewVersion), ((TextView) update.getView().findViewById(R.id.tv_content)).getText().toString());
        assertEquals(activity.getString(R.string.update_now), ((TextView) update.getView().findViewById(R.id.btn_right)).getText().toString());
        // The right button dismisses the dialog, so the tag then finds no fragment.
        update.getView().findViewById(R.id.btn_right).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogUtil.DIALOG_CHECK_NEW));

        DialogUtil.showDeleteFileDialog(activity);
        idle();
        DialogFragment delete = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DialogUtil.DIALOG_DELETE_FILE);
        assertEquals(activity.getString(R.string.delete_content), ((TextView) delete.getView().findViewById(R.id.tv_content)).getText().toString());
        assertEquals(activity.getString(R.string.cancel_option), ((TextView) delete.getView().findViewById(R.id.btn_left)).getText().toString());
        // The left button closes the delete dialog in the same way.
        delete.getView().findViewById(R.id.btn_left).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DialogUtil.DIALOG_DELETE_FILE));
    }

    @Test
    public void pinyinComparatorPutsAtFirstAndHashLast() {
        List<PapersInfo> papers = new ArrayList<PapersInfo>();
        // Two "#" names test a tie; the expected order puts "@" first and "#" after the letters.
        for (String name : Arrays.asList("b", "#", "a", "@", "c", "#")) {
            PapersInfo info = new PapersInfo();
            info.name = name;
            papers.add(info);
        }
        Collections.sort(papers, new PinyinComparator());
        List<String> names = new ArrayList<String>();
        for (PapersInfo info : papers) {
            names.add(info.name);
        }
        assertEquals(Arrays.asList("@", "a", "b", "c", "#", "#"), names);
        // Two equal "#" names must compare as 0.
        assertEquals(0, new PinyinComparator().compare(papers.get(4), papers.get(5)));
    }

    @Test
    public void numericKeyboardFromCodeDrawsAndClearsWithoutAListener() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Both code constructors, one with null attributes, must lay out, draw and take taps with
        // no listener set.
        for (NumericKeyboard keyboard : Arrays.asList(new NumericKeyboard(app), new NumericKeyboard(app, null, 0))) {
            // Layout gives the view a 400 by 500 size, since press draws into a bitmap of the
            // view's own size.
            keyboard.layout(0, 0, 400, 500);
            // 12 stands where the × key is: the last column of the last row.
            LockScreenTest.press(keyboard, 1, 12);
        }
    }

    @Test
    public void jumperDetachedDuringItsWaitStops() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        Jumper jumper = new Jumper(10, 30);
        jumper.attachToView(view);
        // attachToView puts an animation on the view, which the test then runs by hand.
        Animation landing = view.getAnimation();
        // Initialized with sizes, then stepped to 0 ms and to 100 ms, so the animation runs from
        // its start to its end.
        landing.initialize(10, 10, 10, 10);
        landing.getTransformation(0, new Transformation());
        // Its end starts the one-second wait before the next jump.
        landing.getTransformation(100, new Transformation());
        // Detached with null during the wait; the 1200 ms sleep passes the one-second wait, and
        // idle runs whatever was posted, which must not throw.
        jumper.attachToView(null);
        Thread.sleep(1200);
        idle();
    }

    private static void fling(View view, float fromY, float toY) {
        // A down, one move at the midpoint and an up, 10 ms apart, at x 100, sent straight to the
        // view.
        long start = SystemClock.uptimeMillis();
        float[] ys = {fromY, (fromY + toY) / 2, toY};
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, action, 100, ys[i], 0));
        }
    }

    @Test
    public void timeFragment2HearsALongUpwardFlingOnly() {
        // Set before the fragment is created.
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "isFirstLauncher", false);
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        TimeFragment2 fragment = new TimeFragment2();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        idle();
        final int[] finished = {0};
        // The listener counts its calls in a one-element array, since a lambda can only change
        // captured state through a reference.
        fragment.SetOnTimeFragmentTouch(() -> finished[0]++);
        // A 410-pixel rise in 20 ms calls the listener once; the later 150-pixel rise must not
        // call it.
        fling(fragment.getView(), 415, 5);
        assertEquals(1, finished[0]);
        idle();
        fling(fragment.getView(), 400, 250);
        assertEquals(1, finished[0]);
    }
}
