/*
 * Robolectric tests of the screen-lock flow. ScreenPwdActivity picks a gesture or number lock, and
 * the setting screen stores the comma-joined answer and the lockType (1 gesture, 2 number) only
 * after the same input is given twice, then starts SettingActivity. The confirm screen, opened
 * from SettingActivity's third row, resets lockType to 0 and answer to empty only for the old
 * input. The chooser's home banner appears once another package answers the home intent. Pattern
 * drawing, key presses and looper idling come from LockScreenTest's helpers.
 */
package com.evdaro.trms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdaro.trms.activity.GestureLockConfirmActivity;
import com.evdaro.trms.activity.GestureLockSettingActivity;
import com.evdaro.trms.activity.NumberLockConfirmActivity;
import com.evdaro.trms.activity.NumberLockSettingActivity;
import com.evdaro.trms.activity.ScreenPwdActivity;
import com.evdaro.trms.activity.SettingActivity;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.GestureLockViewGroup;
import com.evdaro.trms.view.NumericKeyboard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.evdaro.trms.LockScreenTest.draw;
import static com.evdaro.trms.LockScreenTest.idle;
import static com.evdaro.trms.LockScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing and setting the unlock type, and confirming the old one. */
@RunWith(RobolectricTestRunner.class)
public class UnlockTypeTest {
    /**
     * Preferences read through this context are the ones the activities under test write, so
     * assertions can inspect saved state directly.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so each call reports the
     * next activity started, in order.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gestureChosenAndDrawnTwiceIsSaved() {
        ScreenPwdActivity choose = Robolectric.setupActivity(ScreenPwdActivity.class);
        choose.findViewById(R.id.shape).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(GestureLockSettingActivity.class.getName(), next.getComponent().getClassName());

        // The setting screen is built with the chooser's own intent, so it receives whatever that
        // intent carries.
        GestureLockSettingActivity setting = Robolectric.buildActivity(GestureLockSettingActivity.class, next).setup().get();
        GestureLockViewGroup pattern = (GestureLockViewGroup) setting.findViewById(R.id.id_gestureLockViewGroup);
        draw(pattern, 1, 2, 5);
        assertEquals("再次绘制图形进行确认", text(setting, R.id.tv_description));
        // A mismatch keeps the first pattern as the reference; the next draw of 1,2,5 succeeds
        // instead of being taken as a new first draw.
        draw(pattern, 1, 2, 6);
        assertEquals("两次绘制图形不一致请重新绘制", text(setting, R.id.tv_description));
        // Nothing is saved before the pattern is confirmed.
        assertEquals("", SharedPreferencesUtils.get(app, "answer", ""));
        assertEquals(0, SharedPreferencesUtils.get(app, "lockType", 0));
        draw(pattern, 1, 2, 5);
        assertEquals("设置成功", text(setting, R.id.tv_description));
        assertEquals("1,2,5", SharedPreferencesUtils.get(app, "answer", ""));
        assertEquals(1, SharedPreferencesUtils.get(app, "lockType", 0));
        assertEquals(SettingActivity.class.getName(), started(setting));

        // lockType is 1 at this point and the default read is 1, so the check passes only if the
        // no button really writes 0; it also finishes the chooser.
        choose.findViewById(R.id.no).performClick();
        assertEquals(0, SharedPreferencesUtils.get(app, "lockType", 1));
        assertTrue(choose.isFinishing());
    }

    @Test
    public void numberEnteredTwiceIsSaved() throws Exception {
        ScreenPwdActivity choose = Robolectric.setupActivity(ScreenPwdActivity.class);
        choose.findViewById(R.id.number).performClick();
        Intent next = shadowOf(choose).getNextStartedActivity();
        NumberLockSettingActivity setting = Robolectric.buildActivity(NumberLockSettingActivity.class, next).setup().get();
        NumericKeyboard keyboard = (NumericKeyboard) setting.findViewById(R.id.view_numberLock);
        // A four-digit code; the first full entry only asks for a second one.
        press(keyboard, 2, 0, 2, 6);
        assertEquals("再次输入密码进行确认", text(setting, R.id.tv_numbertitle));
        // Nothing is saved before the code is confirmed.
        assertEquals("", SharedPreferencesUtils.get(app, "answer", ""));
        assertEquals(0, SharedPreferencesUtils.get(app, "lockType", 0));
        press(keyboard, 2, 0, 2, 6);
        assertEquals(SettingActivity.class.getName(), started(setting));
        assertEquals("2,0,2,6", SharedPreferencesUtils.get(app, "answer", ""));
        assertEquals(2, SharedPreferencesUtils.get(app, "lockType", 0));
    }

    /** SettingActivity's third row opens the confirm screen of the saved lock type. */
    private Activity confirmScreen(int lockType, String answer, Class<? extends Activity> expected) {
        // Both values are stored before SettingActivity starts, so the row click can pick the
        // confirm screen from lockType and that screen can compare against answer.
        SharedPreferencesUtils.put(app, "lockType", lockType);
        SharedPreferencesUtils.put(app, "answer", answer);
        SettingActivity settings = Robolectric.setupActivity(SettingActivity.class);
        ListView rows = (ListView) settings.findViewById(R.id.lv_screen);
        // Position 2 is the third row of the lock list; its view is built from the adapter and
        // passed to the click.
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private void assertLockCleared(Activity confirm) {
        // The defaults 1 and "x" differ from the expected values, so both keys must actually be
        // written as 0 and an empty string; removing them would fail the check.
        assertEquals(0, SharedPreferencesUtils.get(app, "lockType", 1));
        assertEquals("", SharedPreferencesUtils.get(app, "answer", "x"));
        assertEquals(ScreenPwdActivity.class.getName(), started(confirm));
    }

    @Test
    public void gestureConfirmClearsTheLockOnlyForTheOldPattern() {
        Activity confirm = confirmScreen(1, "3,5,7", GestureLockConfirmActivity.class);
        GestureLockViewGroup pattern = (GestureLockViewGroup) confirm.findViewById(R.id.id_gestureLockViewGroup);
        // The same three points drawn in reverse order count as wrong, so order is part of the
        // pattern.
        draw(pattern, 7, 5, 3);
        assertEquals("密码错误，请重新输入", text(confirm, R.id.tv_description));
        // A wrong pattern leaves the saved lock unchanged.
        assertEquals(1, SharedPreferencesUtils.get(app, "lockType", 0));
        draw(pattern, 3, 5, 7);
        assertLockCleared(confirm);
    }

    @Test
    public void numberConfirmClearsTheLockOnlyForTheOldCode() throws Exception {
        Activity confirm = confirmScreen(2, "9,8,7,6", NumberLockConfirmActivity.class);
        NumericKeyboard keyboard = (NumericKeyboard) confirm.findViewById(R.id.view_numberLock);
        press(keyboard, 9, 8, 7, 5);
        // Pending main-looper work must run before the error text is shown.
        idle();
        assertEquals("密码错误请重新输入", text(confirm, R.id.tv_numbertitle));
        // The fourth box still shows a dot after the wrong code has been rejected.
        assertEquals("●", text(confirm, R.id.et_pwd4));
        assertEquals(2, SharedPreferencesUtils.get(app, "lockType", 0));
        press(keyboard, 9, 8, 7, 6);
        assertLockCleared(confirm);
    }

    @Test
    public void homeBannerShowsUntilThisAppIsTheDefaultHome() {
        ScreenPwdActivity choose = Robolectric.setupActivity(ScreenPwdActivity.class);
        // With nothing registered for the home intent, the banner stays hidden.
        assertEquals(View.GONE, choose.findViewById(R.id.ll_markhomelayout).getVisibility());

        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "org.example.launcher";
        other.activityInfo.name = "org.example.launcher.Home";
        // Registering another package for MAIN with the HOME category makes the chooser, rebuilt
        // below, show the banner.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), other);
        choose = Robolectric.setupActivity(ScreenPwdActivity.class);
        assertEquals(View.VISIBLE, choose.findViewById(R.id.ll_markhomelayout).getVisibility());

        choose.findViewById(R.id.btn_markhome).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_confirm).performClick();
        Intent details = shadowOf(choose).getNextStartedActivity();
        // Confirming the first dialog opens the system details page of that other package, naming
        // it in the data URI.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("org.example.launcher", details.getData().getSchemeSpecificPart());
        // A second dialog is now the latest one; confirming it starts an intent with the HOME
        // category.
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        chooser.findViewById(R.id.tv_confirm).performClick();
        assertTrue(shadowOf(choose).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
