/*
 * Drives the lock screens under Robolectric: a screen-off broadcast acted on after StarLockService
 * is created, the time page's digit images, the slide, gesture and number unlocks, the older
 * LockScreenActivity, and GohomeActivity's handling of Home. Each test builds its activities on
 * the main looper and sends them synthetic MotionEvents through touch, flingUp, draw and press. It
 * then reads the result from isFinishing, the static flags on LockScreenActivity2 and the next
 * started activity. setUp resets those static flags and the first-launch preference before every
 * test, and tearDown lets TestServer finish its requests.
 */
package com.evdaro.trms;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdaro.trms.activity.GohomeActivity;
import com.evdaro.trms.activity.LockScreenActivity;
import com.evdaro.trms.activity.LockScreenActivity2;
import com.evdaro.trms.activity.MainActivity;
import com.evdaro.trms.activity.MessageListActivity;
import com.evdaro.trms.activity.SettingActivity;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.GestureLockViewGroup;
import com.evdaro.trms.view.NumericKeyboard;
import com.evdaro.trms.view.SlidingRelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen: screen-off starts it, three ways to unlock, the Home key. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These flags are static, so they keep their values from one test to the next in the same
        // JVM; clearing them here keeps an unlock in one test from changing the assertions of
        // another.
        LockScreenActivity2.isStarted = false;
        LockScreenActivity2.isUnlock = false;
        // Stored before any activity is built, so every lock screen made in these tests starts
        // with the first-launch flag already false.
        SharedPreferencesUtils.put(app, "isFirstLauncher", false);
    }

    @After
    public void tearDown() throws Exception {
        // Called after every test, as in the other test classes, so server work begun by an
        // activity here is settled before the next test starts.
        TestServer.finishRequests();
    }

    static void idle() {
        // Advances the paused main looper by 200 ms of fake time and runs every message and
        // delayed runnable due in that window. Broadcasts, fragment commits and other posted work
        // are delivered this way before a test asserts on them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Single-pointer event whose down time and event time are both now; it is recycled after
        // dispatch because MotionEvent objects come from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void screenOffClosesOpenScreensAndShowsTheLockScreenWhenEnabled() {
        // The service is created before the broadcasts, and the assertions below expect the
        // screen-off broadcast to be acted on.
        Robolectric.buildService(StarLockService.class).create();
        Activity settings = Robolectric.setupActivity(SettingActivity.class);
        // Drops the start records left by setting up SettingActivity, so the next started activity
        // read below is the one the broadcast caused.
        shadowOf(app).clearNextStartedActivities();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(settings.isFinishing());
        assertEquals(LockScreenActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the EnableScreen preference off, a second screen-off must start no activity at all.
        SharedPreferencesUtils.put(app, "EnableScreen", false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        // The screen-on broadcast must leave TrmsReceiver's static wake lock released.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        assertFalse(TrmsReceiver.mWakeLock.isHeld());
    }

    @Test
    public void timePageShowsTheClockAndDateDigits() {
        LockScreenActivity2 activity = Robolectric.setupActivity(LockScreenActivity2.class);
        Calendar now = Calendar.getInstance();
        // Zero-padded 24-hour value: at 7 o'clock hour is "07", so the first switcher must show
        // clock[0] and the second clock[7].
        String hour = String.format("%02d", now.get(Calendar.HOUR_OF_DAY));
        // Digit images indexed by value, so clock[d] and date[d] are the drawables expected for
        // digit d.
        int[] clock = {R.drawable.zero, R.drawable.one, R.drawable.two, R.drawable.three, R.drawable.four,
                R.drawable.five, R.drawable.six, R.drawable.seven, R.drawable.eight, R.drawable.nine};
        int[] date = {R.drawable.zzero, R.drawable.zone, R.drawable.ztwo, R.drawable.zthree, R.drawable.zfour,
                R.drawable.zfive, R.drawable.zsix, R.drawable.zseven, R.drawable.zeight, R.drawable.znine};
        int[] switchers = {R.id.t_time1, R.id.t_time2};
        // The second round is on a new view of the same time page.
        FragmentManager fragments = activity.getSupportFragmentManager();
        // FragmentPagerAdapter tags each fragment "android:switcher:<pager id>:<position>", so
        // this finds position 0 of vp_floatview, the time page.
        Fragment timePage = fragments.findFragmentByTag("android:switcher:" + R.id.vp_floatview + ":0");
        for (int round = 0; round < 2; round++) {
            if (round == 1) {
                // Detaching and then attaching the same fragment throws away its view and builds a
                // new one, so round 1 checks that the digits are set again on the fresh view.
                fragments.beginTransaction().detach(timePage).commit();
                fragments.executePendingTransactions();
                fragments.beginTransaction().attach(timePage).commit();
                fragments.executePendingTransactions();
            }
            for (int i = 0; i < 2; i++) {
                // getCurrentView is the image the switcher shows now; getCreatedFromResId reports
                // which resource its drawable was made from.
                ImageView digit = (ImageView) ((ImageSwitcher) activity.findViewById(switchers[i])).getCurrentView();
                assertEquals(clock[hour.charAt(i) - '0'], shadowOf(digit.getDrawable()).getCreatedFromResId());
            }
        }
        // Unpadded month: MONTH is zero-based, so MONTH 10 gives "11", and d_time2 must be
        // visible; MONTH 2 gives "3", and d_time2 must be gone.
        String month = String.valueOf(now.get(Calendar.MONTH) + 1);
        ImageView firstMonthDigit = (ImageView) activity.findViewById(R.id.d_time1);
        assertEquals(date[month.charAt(0) - '0'], shadowOf(firstMonthDigit.getDrawable()).getCreatedFromResId());
        assertEquals(month.length() == 2 ? View.VISIBLE : View.GONE, activity.findViewById(R.id.d_time2).getVisibility());
        // The time page shows no picture of its own over the lock screen's wallpaper.
        assertNull(((ImageView) timePage.getView().findViewById(R.id.iv_home)).getDrawable());
    }

    @Test
    public void slideUnlocksPastAThirdAndBouncesBackBelow() {
        LockScreenActivity2 activity = Robolectric.setupActivity(LockScreenActivity2.class);
        View layout = activity.findViewById(R.id.rl_slidinglayout);
        // Height of the layout after setup; touches use its own coordinates, so h - 10 lies just
        // above its bottom edge.
        int h = layout.getHeight();
        // A 10-pixel lift from near the bottom is too short a slide, so the activity must stay
        // open.
        touch(layout, MotionEvent.ACTION_DOWN, 100, h - 10);
        touch(layout, MotionEvent.ACTION_UP, 100, h - 20);
        assertFalse(activity.isFinishing());
        // This slide reaches mid-height, past a third of h, so the release must unlock.
        touch(layout, MotionEvent.ACTION_DOWN, 100, h - 10);
        touch(layout, MotionEvent.ACTION_MOVE, 100, h / 2);
        touch(layout, MotionEvent.ACTION_UP, 100, h / 2 - 10);
        assertUnlocked(activity);
    }

    private static void assertUnlocked(LockScreenActivity2 activity) {
        // An unlock finishes the activity, clears the static isStarted flag and starts
        // GohomeActivity.
        assertTrue(activity.isFinishing());
        assertFalse(LockScreenActivity2.isStarted);
        assertEquals(GohomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** A long upward fling over the lock screen opens the lock panel of lockType. */
    private LockScreenActivity2 openPanel(int lockType, String answer) {
        // Both preferences are saved before the activity is built, so they are in place when it is
        // created.
        SharedPreferencesUtils.put(app, "lockType", lockType);
        SharedPreferencesUtils.put(app, "answer", answer);
        LockScreenActivity2 activity = Robolectric.setupActivity(LockScreenActivity2.class);
        flingUp(activity);
        return activity;
    }

    private static void flingUp(Activity activity) {
        // A down, two moves and an up from y 460 to y 20 at x 160, 10 ms apart and sent to the
        // whole activity: a 440-pixel rise in 30 ms. The idle at the end lets the opened panel
        // settle.
        long start = SystemClock.uptimeMillis();
        float[] ys = {460, 300, 140, 20};
        for (int i = 0; i < ys.length; i++) {
            // The first point is the down, the last the up, and the two between are moves.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 10, action, 160, ys[i], 0);
            activity.dispatchTouchEvent(event);
        }
        idle();
    }

    /** Draws the blocks quickly, as a finger on the screen does, through the whole window. */
    static void draw(GestureLockViewGroup view, int... blocks) {
        // Side of one cell in the 3 by 3 grid centred in the view, taken from its shorter side: a
        // 300 by 450 view gives cells of 100.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        int[] at = new int[2];
        // Window offset of the view, needed because the events go to the root view and so use
        // window coordinates.
        view.getLocationInWindow(at);
        long start = SystemClock.uptimeMillis();
        // Runs blocks.length + 1 times. The extra last step repeats the final block as the up, so
        // every block gets a down or a move and the gesture ends on the last block.
        for (int i = 0; i <= blocks.length; i++) {
            int block = blocks[Math.min(i, blocks.length - 1)];
            // Blocks count 1 to 9 along the rows. Block 5 gives column 4 % 3 = 1 and row 4 / 3 =
            // 1, the centre cell; in a 300 by 450 view at window 0,0 that is x 150 and y 75 + 150
            // = 225.
            float x = at[0] + (view.getWidth() - 3 * cell) / 2 + cell * ((block - 1) % 3 + 0.5f);
            float y = at[1] + (view.getHeight() - 3 * cell) / 2 + cell * ((block - 1) / 3 + 0.5f);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == blocks.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(start, start + i * 10, action, x, y, 0);
            view.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void gesturePanelUnlocksOnlyWithTheSavedPattern() {
        // Lock type 1 with answer "1,2,3" opens the gesture panel, which expects the top row.
        LockScreenActivity2 activity = openPanel(1, "1,2,3");
        GestureLockViewGroup pattern = (GestureLockViewGroup) activity.findViewById(R.id.id_gestureLockViewGroup);
        // The middle column is a wrong pattern: the title must change to the retry text and the
        // activity must stay open.
        draw(pattern, 2, 5, 8);
        assertEquals("密码错误请重新绘制", ((TextView) activity.findViewById(R.id.tv_gesturetitle)).getText().toString());
        assertFalse(activity.isFinishing());
        draw(pattern, 1, 2, 3);
        assertUnlocked(activity);
    }

    static void press(NumericKeyboard keyboard, int... digits) throws Exception {
        // Drawn once onto a bitmap-backed canvas so that the private key-centre arrays read below
        // by reflection are filled.
        keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
        Field xs = NumericKeyboard.class.getDeclaredField("mCenterXs");
        Field ys = NumericKeyboard.class.getDeclaredField("mCenterYs");
        xs.setAccessible(true);
        ys.setAccessible(true);
        for (int digit : digits) {
            // Digits 1 to 9 map to column (d - 1) % 3 and row (d - 1) / 3, and 0 maps to column 1
            // of row 3. Digit 4 gives column 0, row 1; 12 gives column 2, row 3, the last key of
            // the last row.
            float x = ((float[]) xs.get(keyboard))[digit == 0 ? 1 : (digit - 1) % 3];
            float y = ((float[]) ys.get(keyboard))[digit == 0 ? 3 : (digit - 1) / 3];
            // A down and an up at the same point make one tap on that key.
            touch(keyboard, MotionEvent.ACTION_DOWN, x, y);
            touch(keyboard, MotionEvent.ACTION_UP, x, y);
        }
    }

    @Test
    public void numberPanelUnlocksOnlyWithTheSavedCode() throws Exception {
        // Lock type 2 with answer "1,2,3,4" opens the number panel.
        LockScreenActivity2 activity = openPanel(2, "1,2,3,4");
        // A second upward fling lays no second panel over the first.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        int panels = content.getChildCount();
        flingUp(activity);
        assertEquals(panels, content.getChildCount());
        NumericKeyboard keyboard = (NumericKeyboard) activity.findViewById(R.id.view_numberLock);
        // The reversed code is wrong. After idle the title shows the retry text, et_pwd1 shows the
        // dot character and the activity stays open.
        press(keyboard, 4, 3, 2, 1);
        idle();
        assertEquals("密码错误请重新输入", ((TextView) activity.findViewById(R.id.tv_numbertitle)).getText().toString());
        assertEquals("●", ((TextView) activity.findViewById(R.id.et_pwd1)).getText().toString());
        assertFalse(activity.isFinishing());
        // The right four digits unlock at once, with no idle needed before the check.
        press(keyboard, 1, 2, 3, 4);
        assertUnlocked(activity);
    }

    @Test
    public void olderLockScreenOpensTheAppOnAnUpwardFlingAndTheMessagesOnTheIcon() {
        // The older screen: a 300-pixel upward drag on iv_home over 20 ms must open MainActivity
        // and finish the lock screen.
        LockScreenActivity older = Robolectric.setupActivity(LockScreenActivity.class);
        View background = older.findViewById(R.id.iv_home);
        long start = SystemClock.uptimeMillis();
        background.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, 100, 400, 0));
        background.dispatchTouchEvent(MotionEvent.obtain(start, start + 10, MotionEvent.ACTION_MOVE, 100, 250, 0));
        background.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(MainActivity.class.getName(), shadowOf(older).getNextStartedActivity().getComponent().getClassName());
        assertTrue(older.isFinishing());

        older = Robolectric.setupActivity(LockScreenActivity.class);
        // Left hidden by a one-digit day, the day's second digit shows again on a two-digit day.
        View secondDayDigit = older.findViewById(R.id.d_time4);
        // Hidden by hand here, so the minute tick that follows must set this digit again from the
        // current day of the month.
        secondDayDigit.setVisibility(View.GONE);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        assertEquals(day > 9 ? View.VISIBLE : View.GONE, secondDayDigit.getVisibility());
        // A click on the message icon must open MessageListActivity.
        older.findViewById(R.id.iv_message).performClick();
        assertEquals(MessageListActivity.class.getName(), shadowOf(older).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unlockingAtOnceLeavesTheArticlePageIdle() throws Exception {
        TestServer server = TestServer.start();
        // Leaving LockScreenActivity2 straight away must leave no recorded request for the article
        // list.
        TestServer.leaveAtOnce(LockScreenActivity2.class);
        assertEquals(0, server.requests("/api.php/information/information_list").size());
    }

    @Test
    public void homeReturnsToTheLockScreenWhileItIsUp() {
        // While isStarted is set, GohomeActivity must finish and start LockScreenActivity2 again.
        LockScreenActivity2.isStarted = true;
        GohomeActivity home = Robolectric.setupActivity(GohomeActivity.class);
        assertTrue(home.isFinishing());
        assertEquals(LockScreenActivity2.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // With the lock screen down but isUnlock set, opening GohomeActivity must clear isUnlock.
        LockScreenActivity2.isStarted = false;
        LockScreenActivity2.isUnlock = true;
        Robolectric.setupActivity(GohomeActivity.class);
        assertFalse(LockScreenActivity2.isUnlock);
    }
}
