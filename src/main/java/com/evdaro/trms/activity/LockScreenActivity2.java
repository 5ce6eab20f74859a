/*
 * Runs a lock screen that shows over the keyguard: a random downloaded picture fills the
 * background, a two-page pager shows a time page and an information page, and the stored
 * "lockType" preference chooses how the user unlocks. Type 0 unlocks through the sliding layout's
 * callbacks. Types 1 and 2 wait for a long upward fling, caught by one GestureDetector fed from
 * both dispatchTouchEvent and onTouch, which slides in a gesture panel or a number panel checked
 * against the comma-separated "answer" preference. The mIsShowAnswer flag and the static
 * SlidingRelativeLayout.mIsSliding are kept in step by onCreate, onFling and onPageSelected, so
 * each showing opens at most one panel and sliding works only on the first page. Every successful
 * unlock clears isStarted, sets isUnlock, opens GohomeActivity and finishes.
 */
package com.evdaro.trms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.adapter.FragmentAdapter;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.DownloadChildInfo;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.fragment.ScreenInfomationFragment;
import com.evdaro.trms.fragment.TimeFragment;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.evdaro.trms.utils.Tools;
import com.evdaro.trms.view.GestureLockViewGroup;
import com.evdaro.trms.view.Jumper2;
import com.evdaro.trms.view.NumericKeyboard;
import com.evdaro.trms.view.PasswordTextView;
import com.evdaro.trms.view.SlidingRelativeLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own touch listener, gesture listener, slide-result listener and page listener, so
 * all unlock decisions meet in the methods below.
 */
public class LockScreenActivity2 extends FragmentActivity implements View.OnTouchListener,
        GestureDetector.OnGestureListener, SlidingRelativeLayout.OnTouchActivitySlidingListener,
        ViewPager.OnPageChangeListener
{
    /**
     * Set true at the end of onCreate and back to false on each unlock path; being static, it
     * outlives this instance.
     */
    public static boolean isStarted = false;

    /**
     * Set true by each of the three unlock paths just before GohomeActivity is started; nothing in
     * this class sets it back to false.
     */
    public static boolean isUnlock = false;

    /**
     * 定义home键
     */
    private static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;

    /**
     * Filled by ViewUtils.inject in onCreate, so these views are null until setContentView and
     * inject have both run.
     */
    @ViewInject(R.id.rl_slidinglayout)
    private SlidingRelativeLayout mSlidingLayout;

    @ViewInject(R.id.vp_floatview)
    private ViewPager mFloatPager;

    @ViewInject(R.id.iv_home)
    private ImageView iv_home;

    /**
     * Page list handed to FragmentAdapter; index 0 is TimeFragment and index 1
     * ScreenInfomationFragment, which is why onPageSelected treats page 0 as the lock page.
     */
    private List<Fragment> mPapersFragments = new ArrayList<Fragment>();

    private FragmentAdapter mAdapter;

    private BitmapUtils bitmapUtils;

    /**
     * The gesture or number panel created by the last upward fling, or null when none; the
     * downward fling removes it from its parent and resets it to null.
     */
    private View mFloatView;

    // 手势
    private GestureDetector gesture;

    // 锁屏样式
    private int lockType = 0;

    /**
     * Gate for the upward fling: a panel opens only while this is true, and opening one clears it
     * so repeated flings do not stack panels. A downward fling, a gesture match and a return to
     * page 0 set it true again.
     */
    private boolean mIsShowAnswer = false;

    private DataHelper mHelper = null;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Lets the window appear over the keyguard and dismiss it; FLAG_HOMEKEY_DISPATCHED is
        // passed as both value and mask, so only that bit changes.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(FLAG_HOMEKEY_DISPATCHED, FLAG_HOMEKEY_DISPATCHED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

        bitmapUtils = new BitmapUtils(this);

        setContentView(R.layout.activity_lockscreen2);
        ViewUtils.inject(this);

        // The detector calls back into this activity's OnGestureListener methods; the pager
        // forwards its touches to it through onTouch.
        gesture = new GestureDetector(this);
        mFloatPager.setOnTouchListener(this);

        mHelper = DataHelper.getInstance(this);

        // 随机选取一张已下载的锁屏图片作为背景
        List<ScreenCollection> list = mHelper.GetDownloadInfoList(1);
        // With no downloaded collections, or below with no child pictures, nothing is displayed
        // into iv_home and the layout's own image stays.
        if (list.size() > 0)
        {
            // Math.random() lies in [0, 1), so the cast gives an index from 0 to size - 1; for 3
            // entries a draw of 0.7 gives 2.1, truncated to 2.
            int sCount = (int) (Math.random() * list.size());
            ScreenCollection collection = list.get(sCount);
            List<DownloadChildInfo> lists = mHelper.getDownloadChildInfoByscreenId(collection.id);
            if (lists.size() > 0)
            {
                int orCount = (int) (Math.random() * lists.size());
                DownloadChildInfo info = lists.get(orCount);
                bitmapUtils.display(iv_home, info.pic);
            }
        }

        TimeFragment timeFragment = new TimeFragment();
        ScreenInfomationFragment infoFragment = new ScreenInfomationFragment();
        mPapersFragments.add(timeFragment);
        mPapersFragments.add(infoFragment);
        // The raw cast succeeds because mPapersFragments, though declared as a List, is created as
        // an ArrayList.
        mAdapter = new FragmentAdapter(getSupportFragmentManager(), (ArrayList) mPapersFragments);
        mFloatPager.setAdapter(mAdapter);

        isStarted = true;

        TrmsApplication.getInstance().addActivity(this);

        mSlidingLayout.SetOnTouchActivitySlidingListener(this);

        // Read here and again whenever page 0 is selected; onFling treats 1 as the gesture panel
        // and 2 as the number panel, while 0 enables sliding. Any other value leaves sliding off
        // and opens no panel.
        lockType = (Integer) SharedPreferencesUtils.get(this, "lockType", 0);

        mFloatPager.setOnPageChangeListener(this);

        // Type 0 turns on the sliding layout and keeps the fling panels closed; every other type
        // does the reverse.
        if (lockType == 0)
        {
            SlidingRelativeLayout.mIsSliding = true;
            mIsShowAnswer = false;
        }
        else
        {
            mIsShowAnswer = true;
            SlidingRelativeLayout.mIsSliding = false;
        }
        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every event reaches the detector before normal dispatch, so flings are seen wherever
        // they start, and the detector's result never stops the event reaching child views.
        gesture.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Left empty so the back key cannot close the lock screen.
     */
    @Override
    public void onBackPressed()
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Analytics session timing, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        // Returning true keeps the detector tracking the gesture; onTouch passes this result back
        // for down events, so the touched view keeps receiving the sequence that onFling needs.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {

    }

    /**
     * Makes two checks in order: a downward fling starting near the top closes any open panel,
     * then a long upward fling may open one for the current lock type. The result is false in
     * every case.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        // velocityY  向下滑为正值，向上为负值
        float y2 = e2.getY();
        float y1 = e1.getY();

        float x2 = e2.getX();
        float x1 = e1.getX();
        // Only a fling starting above Tools.dip2px(this, 120) can close the panel, and it needs
        // more than 100 px of downward travel; with a 360 px limit, a fling from y1 = 150 to y2 =
        // 300 drops 150 px and qualifies.
        if (y1 < Tools.dip2px(this, 120.0F))
        {
            if (y2 > y1 && Math.abs(y2 - y1) > 100)
            {
                // Re-arms the upward fling and shows the pager again whether or not a panel is
                // open.
                mIsShowAnswer = true;
                mFloatPager.setVisibility(View.VISIBLE);
                if (mFloatView != null)
                {
                    // The panel was attached by addContentView, so its parent is looked up when it
                    // is removed instead of being kept in a field.
                    ViewGroup view = (ViewGroup) mFloatView.getParent();
                    TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                            R.anim.slide_out_to_bottom);
                    mFloatView.startAnimation(animation);
                    view.removeView(mFloatView);
                    mFloatView = null;
                }
            }
        }
        // The upward fling must cover over 400 px and be more vertical than horizontal: from (100,
        // 1200) to (150, 700) moves 500 up and 50 across and passes, while 500 up with 600 across
        // fails.
        if (y2 < y1 && Math.abs(y2 - y1) > 400 && Math.abs(y2 - y1) > Math.abs(x2 - x1))
        {
            // Types 1 and 2 build their panel only while mIsShowAnswer is set; type 0 and unknown
            // types fall through with nothing shown.
            switch (lockType)
            {
                case 1:
                    if (mIsShowAnswer)
                    {
                        mFloatPager.setVisibility(View.INVISIBLE);
                        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        mFloatView = null;
                        // Inflated without a parent, then laid over the whole content by
                        // addContentView with MATCH_PARENT params.
                        mFloatView = inflater.inflate(R.layout.view_gesturelock, null);
                        mFloatView.setOnTouchListener(this);
                        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                                R.anim.slide_in_from_bottom);
                        mFloatView.startAnimation(animation);
                        addContentView(mFloatView, lParams);
                        // Cleared once the panel is added, so another upward fling cannot add a
                        // second gesture panel.
                        mIsShowAnswer = false;
                        final GestureLockViewGroup gestureLockViewGroup = (GestureLockViewGroup) mFloatView.findViewById(R.id.id_gestureLockViewGroup);
                        final TextView title = (TextView) mFloatView.findViewById(R.id.tv_gesturetitle);
                        String answer = (String) SharedPreferencesUtils.get(this, "answer", "");
                        // With no stored answer the panel is still shown, but no answer or
                        // listener is set here, so nothing in this activity reacts to a drawing.
                        if (!TextUtils.isEmpty(answer))
                        {
                            // The stored answer is one comma-separated string; each element
                            // becomes one entry of the expected sequence.
                            String[] mAnswers = answer.split(",");
                            gestureLockViewGroup.setAnswer(mAnswers);
                            gestureLockViewGroup.setOnGestureLockViewListener(new GestureLockViewGroup.OnGestureLockViewListener()
                            {
                                @Override
                                public void onUnmatchedExceedBoundary()
                                {
                                    gestureLockViewGroup.setUnMatchExceedBoundary(5);
                                }

                                @Override
                                public void onGestureEvent(boolean matched)
                                {
                                    // A match restores mIsShowAnswer and unlocks; a mismatch turns
                                    // the title to the error colour and resets the view for
                                    // another try, leaving the panel open.
                                    if (matched)
                                    {
                                        title.setText("解锁成功");

                                        isStarted = false;
                                        isUnlock = true;
                                        mIsShowAnswer = true;
                                        startActivity(new Intent(LockScreenActivity2.this, GohomeActivity.class));
                                        finish();
                                    }
                                    else
                                    {
                                        title.setText("密码错误请重新绘制");
                                        title.setTextColor(getResources().getColor(R.color.text_wrong));
                                        gestureLockViewGroup.reset();
                                    }
                                }

                                @Override
                                public void onBlockSelected(int cId)
                                {

                                }
                            });
                        }
                    }
                    break;
                case 2:
                    if (mIsShowAnswer)
                    {
                        mFloatPager.setVisibility(View.INVISIBLE);
                        RelativeLayout.LayoutParams numberlParams = new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        mFloatView = null;
                        mFloatView = inflater.inflate(R.layout.view_numberlock, null);
                        mFloatView.setOnTouchListener(this);
                        TranslateAnimation animation = (TranslateAnimation) AnimationUtils.loadAnimation(this,
                                R.anim.slide_in_from_bottom);
                        mFloatView.startAnimation(animation);

                        // Cleared so a further upward fling does not stack a second number panel
                        // over this one.
                        mIsShowAnswer = false;
                        // The number panel is attached only while sliding is off, which onCreate
                        // and onPageSelected arrange for any lock type other than 0 on page 0.
                        if (!SlidingRelativeLayout.mIsSliding)
                        {
                            addContentView(mFloatView, numberlParams);
                        }
                        final NumericKeyboard mNumericKeyboard = (NumericKeyboard) mFloatView.findViewById(R.id.view_numberLock);
                        final TextView mTitle = (TextView) mFloatView.findViewById(R.id.tv_numbertitle);
                        final PasswordTextView mText1 = (PasswordTextView) mFloatView.findViewById(R.id.et_pwd1);
                        final PasswordTextView mText2 = (PasswordTextView) mFloatView.findViewById(R.id.et_pwd2);
                        final PasswordTextView mText3 = (PasswordTextView) mFloatView.findViewById(R.id.et_pwd3);
                        final PasswordTextView mText4 = (PasswordTextView) mFloatView.findViewById(R.id.et_pwd4);
                        String answer = (String) SharedPreferencesUtils.get(this, "answer", "");
                        if (!TextUtils.isEmpty(answer))
                        {
                            // Same comma-separated format and preference key as the gesture
                            // answer, so both lock types share one stored answer.
                            String[] mAnswers = answer.split(",");
                            mNumericKeyboard.setAnswer(mAnswers);
                            mNumericKeyboard.setmIsFirst(false);
                            mNumericKeyboard.setOnNumberClick(new NumericKeyboard.OnNumberClick()
                            {

                                /**
                                 * 点击数字键盘接口一
                                 */
                                @Override
                                public void onNumberReturn(int index, int number)
                                {
                                    // index is the 1-based position of the entered number; each of
                                    // the four boxes shows its own value, and any other index is
                                    // ignored.
                                    switch (index)
                                    {
                                        case 1:
                                            mText1.setTextContent(String.valueOf(number));
                                            break;
                                        case 2:
                                            mText2.setTextContent(String.valueOf(number));
                                            break;
                                        case 3:
                                            mText3.setTextContent(String.valueOf(number));
                                            break;
                                        case 4:
                                            mText4.setText(String.valueOf(number));
                                            break;
                                    }
                                }

                                /**
                                 * 点击数字键盘接口二
                                 */
                                @Override
                                public void onNumberClear()
                                {
                                    // Resets the prompt and puts the placeholder dot back in all
                                    // four boxes.
                                    mTitle.setText("请输入密码");
                                    mText1.setText("●");
                                    mText2.setText("●");
                                    mText3.setText("●");
                                    mText4.setText("●");
                                }

                                @Override
                                public void getAnswerList(ArrayList<Integer> data)
                                {

                                }

                                /**
                                 * 点击数字键盘接口三，返回密码是否正确
                                 * @param isAnswer
                                 */
                                @Override
                                public void onAnswerCheck(boolean isAnswer)
                                {
                                    // A correct entry unlocks the same way as the sliding and
                                    // gesture paths; a wrong one resets the prompt and boxes but
                                    // keeps the panel open.
                                    if (isAnswer)
                                    {
                                        isStarted = false;
                                        isUnlock = true;
                                        mIsShowAnswer = false;
                                        startActivity(new Intent(LockScreenActivity2.this, GohomeActivity.class));
                                        finish();
                                    }
                                    else
                                    {
                                        mTitle.setText("密码错误请重新输入");
                                        mText1.setText("●");
                                        mText2.setText("●");
                                        mText3.setText("●");
                                        mText4.setText("●");
                                    }
                                }
                            });
                        }
                    }
                    break;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Shared by the pager and each panel, so swipes over them also reach onFling; the
        // detector's result decides whether the view consumes the event.
        return gesture.onTouchEvent(event);
    }

    /**
     * The sliding layout calls this when a slide completes; it is the unlock path for type 0 and
     * takes the same steps as the panel unlocks.
     */
    @Override
    public void SlidingFinish()
    {
        isStarted = false;
        isUnlock = true;

        startActivity(new Intent(this, GohomeActivity.class));
        finish();
    }

    @Override
    public void SlidingFaild()
    {
        // The lock stays up; only mSlidingLayout is handed to a new Jumper2.
        Jumper2 jumper = new Jumper2(1000, 60);
        jumper.attachToView(mSlidingLayout);
    }

    @Override
    public void onPageScrollStateChanged(int arg0)
    {

    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2)
    {

    }

    @Override
    public void onPageSelected(int arg0)
    {
        Log.d("onPageSelected", "" + arg0);
        if (arg0 == 0)
        {
            mIsShowAnswer = true;
            lockType = (Integer) SharedPreferencesUtils.get(this, "lockType", 0);
            if (lockType == 0)
            {
                SlidingRelativeLayout.mIsSliding = true;
            }
            else
            {
                SlidingRelativeLayout.mIsSliding = false;
            }
        }
        else
        {
            mIsShowAnswer = false;
            SlidingRelativeLayout.mIsSliding = false;
        }
    }

    /**
     * Message code 1 moves the pager to page 1, which, when the page changes, runs onPageSelected
     * and turns off sliding and the panel; other codes do nothing. Returning false lets the
     * Handler's own handleMessage run as well.
     */
    public Handler mHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 1:
                    if (mFloatPager != null)
                    {
                        mFloatPager.setCurrentItem(1);
                    }
                    break;
            }
            return false;
        }

    });
}
