/*
 * Checks under Robolectric that clicking a SettingActivity row flips both its saved preference and
 * its ToggleButton, and that a second click flips them back. The lock row in lv_screen uses the
 * key EnableScreen, and the fourth row of lv_info uses messageRinging.
 */
package com.evdaro.trms;

import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.evdaro.trms.activity.SettingActivity;
import com.evdaro.trms.utils.SharedPreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void rowsFlipTheirSavedSwitches() {
        SettingActivity activity = Robolectric.setupActivity(SettingActivity.class);
        ListView screen = (ListView) activity.findViewById(R.id.lv_screen);
        View lockRow = screen.getChildAt(0);
        screen.performItemClick(lockRow, 0, 0);
        // The default passed is the opposite of the expected value, so the check fails unless the
        // key was really written; each later preference read follows the same pattern.
        assertFalse((Boolean) SharedPreferencesUtils.get(activity, "EnableScreen", true));
        assertFalse(((ToggleButton) lockRow.findViewById(R.id.tb_setting)).isChecked());
        screen.performItemClick(lockRow, 0, 0);
        assertTrue((Boolean) SharedPreferencesUtils.get(activity, "EnableScreen", false));
        assertTrue(((ToggleButton) lockRow.findViewById(R.id.tb_setting)).isChecked());

        ListView info = (ListView) activity.findViewById(R.id.lv_info);
        // The info list must hold exactly four rows, so position 3 used below is its last one.
        assertEquals(4, info.getCount());
        View ringRow = info.getAdapter().getView(3, null, info);
        info.performItemClick(ringRow, 3, 3);
        assertTrue((Boolean) SharedPreferencesUtils.get(activity, "messageRinging", false));
        assertTrue(((ToggleButton) ringRow.findViewById(R.id.tb_setting)).isChecked());
        info.performItemClick(ringRow, 3, 3);
        assertFalse((Boolean) SharedPreferencesUtils.get(activity, "messageRinging", true));
    }
}
