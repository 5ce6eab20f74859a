/*
 * A clock fragment that draws the current hour, minute, month, day and weekday with image
 * drawables, shows the battery level, and closes when the user swipes up. onResume draws the time
 * once through getDate, then registers two receivers: the minute tick redraws the date and time,
 * and battery changes update mBatteryView; onPause unregisters both. The fields chr0At, chr1At and
 * chrmAt cache the hour and minute characters last drawn, so an ImageSwitcher only switches, with
 * its fade animation, when its digit changes. Touches on the root view go through a
 * GestureDetector: a long upward fling calls the registered onTimeFragmentTouch, and a shorter one
 * calls SlidingFaild.
 */
package com.evdaro.trms.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.activity.MessageListActivity;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.view.BatteryView;
import com.evdaro.trms.view.Jumper;
import com.evdaro.trms.view.Jumper2;

import java.util.Calendar;

public class TimeFragment2 extends Fragment implements View.OnTouchListener,
        GestureDetector.OnGestureListener {

    /**
     * Set through SetOnTimeFragmentTouch and null until then, so onFling checks it before calling
     * onFinish.
     */
    private onTimeFragmentTouch listener;
    private View view;
    private char chr1At, chr0At, chrmAt, chrnAt;
    /**
     * time1..time4 show HH:MM from left to right: time1 and time2 take the hour digits, time3 and
     * time4 the minute digits.
     */
    @ViewInject(R.id.t_time4)
    private ImageSwitcher time4;
    @ViewInject(R.id.t_time3)
    private ImageSwitcher time3;
    @ViewInject(R.id.t_time2)
    private ImageSwitcher time2;
    @ViewInject(R.id.t_time1)
    private ImageSwitcher time1;
    /**
     * d_time1 and d_time2 show the month, d_time3 and d_time4 the day of the month.
     */
    @ViewInject(R.id.d_time1)
    private ImageView d_time1;
    @ViewInject(R.id.d_time2)
    private ImageView d_time2;
    @ViewInject(R.id.d_time3)
    private ImageView d_time3;
    @ViewInject(R.id.d_time4)
    private ImageView d_time4;
    /**
     * Shows the weekday image chosen in getDate.
     */
    @ViewInject(R.id.r_time)
    private ImageView r_time;
    @ViewInject(R.id.view_battery)
    private BatteryView mBatteryView;
    private GestureDetector gesture;
    @ViewInject(R.id.iv_message)
    private ImageView iv_message;
    @ViewInject(R.id.iv_home)
    private ImageView iv_home;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Kept in the field so onScroll and SlidingFaild can move the whole layout.
        view = inflater.inflate(R.layout.fragment_timefragment, null);
        // The fragment itself receives the detector's callbacks (onDown, onScroll, onFling and the
        // others below).
        gesture = new GestureDetector(this);
        view.setOnTouchListener(this);
        // Fills every @ViewInject field from the inflated view; it must run before onViewCreated
        // and onResume use those fields.
        ViewUtils.inject(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each ImageSwitcher creates plain ImageViews for its digits
        time4.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(getActivity());
            }
        });
        time3.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(getActivity());
            }
        });
        time2.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(getActivity());
            }
        });
        time1.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(getActivity());
            }
        });
        // The default is true when the key is absent, so the guide appears on each start until its
        // button stores false.
        boolean isFirstLauncher = (Boolean) SharedPreferencesUtils.get(getActivity(),
                "isFirstLauncher", true);
        if (isFirstLauncher) {
            showGuidView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Access to the Clock
        getDate();
        // Load animation effects
        Animation animation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.time_fadeout);
        // The animations are attached after getDate, so on the first resume the initial digits
        // appear without them; later changes fade out the old image and fade in the new one.
        Animation aniation2 = AnimationUtils.loadAnimation(getActivity(),
                R.anim.time_fadein);
        // The same two Animation instances are shared by all four switchers.
        time4.setOutAnimation(animation);
        time4.setInAnimation(aniation2);
        time3.setOutAnimation(animation);
        time3.setInAnimation(aniation2);
        time2.setOutAnimation(animation);
        time2.setInAnimation(aniation2);
        time1.setOutAnimation(animation);
        time1.setInAnimation(aniation2);
        // Paired with unregister in onPause, so the clock and battery only update while the
        // fragment is resumed. The two calls must stay balanced, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        register();

        //新消息提示
        Boolean receiveMessage = (Boolean) SharedPreferencesUtils.get(getActivity(), "hasNewMessage", false);
        // The flag defaults to false when never stored; when it is set, the icon is replaced and a
        // Jumper built with 1000 and 30 is attached to it.
        if (receiveMessage) {
            iv_message.setImageDrawable(getResources().getDrawable(R.drawable.icon));
            Jumper jumper = new Jumper(1000, 30);
            jumper.attachToView(iv_message);
        }

        // A click clears the new-message flag and resets the icon before opening
        // MessageListActivity and finishing the host activity.
        iv_message.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtils.put(getActivity(), "hasNewMessage", false);
                iv_message.setImageDrawable(getResources().getDrawable(R.drawable.icon));
                startActivity(new Intent(getActivity(), MessageListActivity.class));
                getActivity().finish();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        unregister();
    }

    // register
    private void register() {
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current level as
        // soon as it is registered, not only on the next change.
        getActivity().registerReceiver(batteryChangedReceiver,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // ACTION_TIME_TICK is sent once a minute and only reaches receivers registered in code,
        // which is why it is registered here rather than in the manifest.
        getActivity().registerReceiver(dateReceiver,
                new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    // unregister
    private void unregister() {
        getActivity().unregisterReceiver(batteryChangedReceiver);
        getActivity().unregisterReceiver(dateReceiver);
    }

    public void showGuidView() {
        // Shown only on the first launch.
        final Dialog guidDialog = new Dialog(getActivity(),
                R.style.dialog_guide_Style);
        guidDialog.setContentView(R.layout.activity_gui_lockscreen);
        guidDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Consuming the back key means the dialog can only be closed with the iv_iknow
                // button; other keys are left unhandled.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });
        guidDialog.findViewById(R.id.iv_iknow).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored before dismissing, so later onViewCreated calls read false and
                        // skip the guide.
                        SharedPreferencesUtils.put(getActivity(),
                                "isFirstLauncher", false);
                        guidDialog.dismiss();
                    }
                });
        guidDialog.show();
    }

    /**
     * Get the date
     */
    private void getDate() {
        Calendar c = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
        int mMonth = c.get(Calendar.MONTH) + 1;// Month
        int mDay = c.get(Calendar.DAY_OF_MONTH);// Day
        int mHour = c.get(Calendar.HOUR_OF_DAY);// Hour
        int mMinute = c.get(Calendar.MINUTE);// Minute
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so the cases below cover every
        // value it returns.
        int mWay = c.get(Calendar.DAY_OF_WEEK);
        switch (mWay) {
            default:
                break;
            case 1:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.sun));
                break;
            case 2:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.monday));
                break;
            case 3:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.tuesday));
                break;
            case 4:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.wednesday));
                break;
            case 5:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.thursday));
                break;
            case 6:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.friday));
                break;
            case 7:
                r_time.setImageDrawable(getResources().getDrawable(
                        R.drawable.saturday));
                break;
        }

        // Two-digit month
        if (String.valueOf(mMonth).length() > 1) {
            char chr0 = String.valueOf(mMonth).charAt(0);
            char chr1 = String.valueOf(mMonth).charAt(1);
            char[] chrData0 = new char[]{chr0};
            char[] chrData1 = new char[]{chr1};
            int chr0Id = getImageId(1, String.valueOf(chrData0));
            d_time1.setImageResource(chr0Id);
            int chr1Id = getImageId(1, String.valueOf(chrData1));
            d_time2.setImageResource(chr1Id);
            d_time2.setVisibility(View.VISIBLE);
        } else {
            int imageId = getImageId(1, String.valueOf(mMonth));
            d_time1.setImageResource(imageId);
            d_time2.setVisibility(View.GONE);
        }
        // Two-digit day
        if (String.valueOf(mDay).length() > 1) {
            char chr0 = String.valueOf(mDay).charAt(0);
            char chr1 = String.valueOf(mDay).charAt(1);
            char[] chrData0 = new char[]{chr0};
            char[] chrData1 = new char[]{chr1};
            int chr0Id = getImageId(1, String.valueOf(chrData0));
            d_time3.setImageResource(chr0Id);
            int chr1Id = getImageId(1, String.valueOf(chrData1));
            d_time4.setImageResource(chr1Id);
            d_time4.setVisibility(View.VISIBLE);
        } else {
            int imageId = getImageId(1, String.valueOf(mDay));
            d_time3.setImageResource(imageId);
            d_time4.setVisibility(View.GONE);
        }
        // Hours, padded to two digits; a digit is only redrawn when it changes
        String hours = String.valueOf(mHour);
        if (hours.length() > 1) {
            if (chr0At != hours.charAt(0)) {
                chr0At = hours.charAt(0);
                char[] Data0 = new char[]{chr0At};
                int chr0Id = getImageId(0, String.valueOf(Data0));
                time1.setImageResource(chr0Id);
            }
            if (chr1At != hours.charAt(1)) {
                chr1At = hours.charAt(1);
                char[] Data1 = new char[]{chr1At};
                int chr1Id = getImageId(0, String.valueOf(Data1));
                time2.setImageResource(chr1Id);
            }
        } else {
            hours = "0" + hours;
            if (chr0At != hours.charAt(0)) {
                chr0At = hours.charAt(0);
                char[] Data0 = new char[]{chr0At};
                int chr0Id = getImageId(0, String.valueOf(Data0));
                time1.setImageResource(chr0Id);
            }
            if (chr1At != hours.charAt(1)) {
                chr1At = hours.charAt(1);
                char[] Data1 = new char[]{chr1At};
                int chr1Id = getImageId(0, String.valueOf(Data1));
                time2.setImageResource(chr1Id);
            }
        }
        // Minutes, padded to two digits
        String minut = String.valueOf(mMinute);
        Log.e("minut", minut);
        if (minut.length() > 1) {
            if (chrmAt != minut.charAt(0)) {
                chrmAt = minut.charAt(0);
                char[] chr0minut = new char[]{chrmAt};
                int chr0Id = getImageId(0, String.valueOf(chr0minut));
                time3.setImageResource(chr0Id);
            }
            // The minute units digit is redrawn on every call. For example, at 12:07 the cached
            // '0' leaves time3 alone and time4 switches to the "7" image.
            chrnAt = minut.charAt(1);
            char[] chr1minut = new char[]{chrnAt};
            int chr1Id = getImageId(0, String.valueOf(chr1minut));
            time4.setImageResource(chr1Id);
        } else {
            minut = "0" + minut;
            if (chrmAt != minut.charAt(0)) {
                chrmAt = minut.charAt(0);
                char[] chr0minut = new char[]{chrmAt};
                int chr0Id = getImageId(0, String.valueOf(chr0minut));
                time3.setImageResource(chr0Id);
            }
            chrnAt = minut.charAt(1);
            char[] chr1minut = new char[]{chrnAt};
            int chr1Id = getImageId(0, String.valueOf(chr1minut));
            time4.setImageResource(chr1Id);
        }
    }

    // Drawable for a digit; type 0 selects the clock style, otherwise the date style
    private int getImageId(int type, String chart) {
        // Strings other than "0" to "9" match no case and return 0; the String switch compares
        // with equals.
        int i = 0;
        switch (chart) {
            case "0":
                i = type == 0 ? R.drawable.zero : R.drawable.zzero;
                break;
            case "1":
                i = type == 0 ? R.drawable.one : R.drawable.zone;
                break;
            case "2":
                i = type == 0 ? R.drawable.two : R.drawable.ztwo;
                break;
            case "3":
                i = type == 0 ? R.drawable.three : R.drawable.zthree;
                break;
            case "4":
                i = type == 0 ? R.drawable.four : R.drawable.zfour;
                break;
            case "5":
                i = type == 0 ? R.drawable.five : R.drawable.zfive;
                break;
            case "6":
                i = type == 0 ? R.drawable.six : R.drawable.zsix;
                break;
            case "7":
                i = type == 0 ? R.drawable.seven : R.drawable.zseven;
                break;
            case "8":
                i = type == 0 ? R.drawable.eight : R.drawable.zeight;
                break;
            case "9":
                i = type == 0 ? R.drawable.nine : R.drawable.znine;
                break;
        }
        return i;
    }

    /**
     * Battery changed broadcast receiver
     */
    private BroadcastReceiver batteryChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // Current power
                int currentLevel = intent.getIntExtra("level", 0);
                // The total power
                int total = intent.getIntExtra("scale", 100);
                /**
                 * Calculate the percentage of power current power / total power * 100 = the percentage * of power
                 */
                int power = currentLevel * 100 / total;
                mBatteryView.setPower(power);
            }
        }
    };
    /**
     * Clock changed broadcast receiver
     */
    private final BroadcastReceiver dateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each minute tick redraws the weekday, date and the changed clock digits through
            // getDate.
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action)) {
                getDate();
            }
        }
    };

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true for the down event makes the gesture count as handled, so the view keeps
        // receiving its move and up events and the detector can report scrolls and flings.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d("onSingleTapUp", "onSingleTapUp");
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        Log.d("onScroll", "onScroll");
        // Distance is measured from the down event in view-local Y; a negative value means the
        // finger moved up, and only upward drags move the layout.
        int distance = (int) (e2.getY() - e1.getY());
        if (distance < 0) {
            view.offsetTopAndBottom(distance);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d("onLongPress", "onLongPress");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Log.d("onFling", e1.getX() + ";" + e1.getY());
        // Uses raw screen Y. For example, a fling from 1500 up to 1200 gives -300, which is under
        // 400 in size, so SlidingFaild runs; ending at 900 gives -600, which notifies the
        // listener. Downward flings are ignored, and the fling is always reported as consumed.
        int distance = (int) (e2.getRawY() - e1.getRawY());
        Log.d("distance", "" + distance);
        if (distance < 0) {
            if (Math.abs(distance) < 400) {
                SlidingFaild();

            } else {
                Log.d("listener", "" + listener);
                if (listener != null) {
                    listener.onFinish();
                }
            }
        }
        return true;
    }

    public void SetOnTimeFragmentTouch(onTimeFragmentTouch listener) {
        this.listener = listener;
    }

    /**
     * Callback for the host, invoked from onFinish on an upward fling of at least 400 pixels.
     */
    public interface onTimeFragmentTouch {
        void onFinish();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the root view goes to the detector, and its result decides whether the
        // view keeps receiving the rest of the gesture.
        return gesture.onTouchEvent(event);
    }

    public void SlidingFaild() {
        // Puts the view back at x 0 and y 0 in its parent, undoing the shift from onScroll, then
        // attaches a Jumper2 built with 1000 and 60.
        view.setX(0);
        view.setY(0);
        Jumper2 jumper = new Jumper2(1000, 60);
        jumper.attachToView(view);
    }
}
