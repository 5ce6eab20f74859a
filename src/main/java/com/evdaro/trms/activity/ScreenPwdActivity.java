/*
 * Shows the unlock-type choices and, under them, a prompt to make this app the home launcher.
 * onCreate inflates the layout, installs the custom action bar and binds the annotated views.
 * onResume then asks Tools for the current launcher package each time the screen comes back, and
 * hides the prompt when that package is this app. The prompt's button goes through one or two
 * dialogs. The first opens the system details page of the current launcher. The second fires a
 * HOME intent so the user can pick a new one.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.utils.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * Lets the user pick the unlock type, saved under "lockType" as 0 for none, 1 for gesture and 2
 * for number; the setup screens save 1 and 2 once the new password is confirmed. It also offers a
 * way to make this app the home launcher.
 */
public class ScreenPwdActivity extends Activity implements View.OnClickListener{
    /**
     * These fields are bound by ViewUtils.inject in initView from the ids in the annotations. They
     * stay null until that call, so no listener can be set on them before it.
     */
    @ViewInject(R.id.no) private TextView text;
    @ViewInject(R.id.shape) private TextView shape;
    @ViewInject(R.id.number) private TextView number;
    @ViewInject(R.id.ll_markhomelayout) private LinearLayout mMarkHomeLayout;
    @ViewInject(R.id.btn_markhome) private Button mBtnMarkHome;
    
    /**
     * Package name of the current home launcher, refreshed in every onResume. It may be null or
     * empty, and onClick picks the dialog by whether it is null.
     */
    private String mLauncherName;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pwd_screen);
        setActionBarLayout(R.layout.send_title);
        // initView must come after setContentView, because injection looks the views up in the
        // inflated layout.
        initView();
        PushAgent.getInstance(this).onAppStart();
    }

    private void initView() {
        ViewUtils.inject(this);
        text.setOnClickListener(this);
        shape.setOnClickListener(this);
        number.setOnClickListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the MobclickAgent.onPause call in onPause.
        MobclickAgent.onResume(this);
        // This runs on every resume. So after the user changes the launcher through the dialogs
        // and comes back, the prompt hides itself.
        try {
            mLauncherName = Tools.getLauncherPackageName(this);
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(),0);
            mBtnMarkHome.setOnClickListener(this);
            Log.e("mLauncherName", "" + mLauncherName);
            Log.e("PackageName", "" + info.packageName);
            // A null or empty launcher name falls through to the line that keeps the prompt
            // visible.
            if (!TextUtils.isEmpty(mLauncherName)) {
                if (TextUtils.equals(info.packageName, mLauncherName)) {
                    mMarkHomeLayout.setVisibility(View.GONE);
                    return;
                }
            }
            mMarkHomeLayout.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup throws, the button listener is never set and the layout keeps
            // its previous visibility.
            e.printStackTrace();
        }
            
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    public void setActionBarLayout(int layoutId) {
        ActionBar actionBar = getActionBar();
        // Without an action bar nothing here is set up, including the back listener.
        if (null != actionBar) {
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setTitle("");
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(layoutId, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            // The custom view must be installed before send_back is looked up, because the
            // activity's findViewById only finds it once it is part of the window.
            actionBar.setCustomView(v, layout);
            TextView title = (TextView) v.findViewById(R.id.title);
            title.setText("解锁密码");
            findViewById(R.id.send_back).setOnClickListener(this);

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no:
                // Choosing no lock is stored at once and closes the screen. Gesture and number
                // only start their setup screens and leave this one open to return to.
                SharedPreferencesUtils.put(this, "lockType", 0);
                finish();
                break;
            case R.id.shape:
                Intent intent0 = new Intent(this, GestureLockSettingActivity.class);
                startActivity(intent0);
                break;
            case R.id.number:
                startActivity( new Intent(this, NumberLockSettingActivity.class));
                break;
            case R.id.btn_markhome:
                // A null name goes straight to the HOME dialog. An empty name still opens the
                // first dialog, whose confirm then only dismisses it.
                if (mLauncherName != null) {
                    showMarkHomeDialog(mLauncherName);
                } else {
                    showMarkHomeDialog2();
                }
                break;
            case R.id.send_back:
                finish();
                break;
            default:
                break;
        }
    }
    
    private void showMarkHomeDialog(String launcherName) {
        AlertDialog dlg = new AlertDialog.Builder(ScreenPwdActivity.this).create();
        // The dialog is shown before its window content is replaced. Its buttons can only be found
        // after setContentView puts dialog_markhome in place.
        dlg.show();
        dlg.getWindow().setContentView(R.layout.dialog_markhome);
        dlg.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                if (!TextUtils.isEmpty(launcherName)) {
                    // Opens the system details page for the current launcher, then stacks the
                    // second dialog so the HOME prompt follows.
                    Tools.showInstalledAppDetails(ScreenPwdActivity.this, launcherName);
                    showMarkHomeDialog2();
                }
            }
        });
        dlg.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }
    
    private void showMarkHomeDialog2() {
        AlertDialog dlg = new AlertDialog.Builder(ScreenPwdActivity.this).create();
        dlg.show();
        dlg.getWindow().setContentView(R.layout.dialog_markhome2);
        dlg.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_MAIN);
                i.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK starts the home activity in its own task rather than on this activity's
                // stack.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                dlg.dismiss();
            }
        });
        dlg.findViewById(R.id.tv_cancle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }
}
