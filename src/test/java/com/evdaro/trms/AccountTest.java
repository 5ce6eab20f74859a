/*
 * Robolectric tests that drive the login, registration, profile, comment list and feedback screens
 * against a local TestServer. They fill fields, click views and wait for background work to reach
 * the UI. Each test registers the replies it needs. It then checks toasts, started activities, the
 * settings written through SharedPreferencesUtils, and the request lines the server recorded.
 */
package com.evdaro.trms;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdaro.trms.activity.CommentListReceiveActivity;
import com.evdaro.trms.activity.CommentListSendActivity;
import com.evdaro.trms.activity.FeedBackActivity;
import com.evdaro.trms.activity.LoginActivity;
import com.evdaro.trms.activity.RegisterActivity;
import com.evdaro.trms.activity.SettingUserInfoActivity;
import com.evdaro.trms.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import static com.evdaro.trms.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Account, message box and feedback. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * LOGIN is the login endpoint; BY_USER is the comment list endpoint, which both list tests and
     * the delete reload use.
     */
    private static final String LOGIN = "/api.php/user/login_by_email";
    private static final String BY_USER = "/api.php/comment/comment_list_by_user";
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // The server is started before each test runs.
        server = TestServer.start();
    }

    /**
     * This is the shared login step: it fills a fixed email and the given password, then clicks
     * login. The result arrives later, so callers wait afterwards.
     */
    private LoginActivity logIn(String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.et_email)).setText("a@b.com");
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void firstLoginSavesTheTokenAndOpensTheProfile() {
        // The general login reply is a failure code.
        server.answer(LOGIN, "{\"code\":4002}");
        // The success reply, with token, face and login_num, is registered for a request carrying
        // this md5password value. So the test passes only if the app sends the value the test
        // expects.
        server.answer(LOGIN, "md5password=e5e86212b9af265ceaa0d65f329d0f32",
                "{\"code\":4001,\"token\":\"t1\",\"login_num\":\"1\",\"name\":\"\",\"face\":\"f.jpg\"}");
        final LoginActivity activity = logIn("secret1");
        // Once the screen finishes, the next started activity must be the profile setup, and the
        // token, login flag and face from the reply must be stored.
        waitFor(activity::isFinishing);
        assertEquals(SettingUserInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("t1", SharedPreferencesUtils.get(activity, "token", ""));
        assertEquals(true, SharedPreferencesUtils.get(activity, "isLogIn", false));
        assertEquals("f.jpg", SharedPreferencesUtils.get(activity, "face", ""));
    }

    @Test
    public void wrongPasswordSavesNothing() {
        server.answer(LOGIN, "{\"code\":4002}");
        LoginActivity activity = logIn("wrong1");
        // After the expected toast appears, the token read falls back to its default, which shows
        // no token was stored.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", SharedPreferencesUtils.get(activity, "token", ""));
        // The register link is checked from the same screen.
        activity.findViewById(R.id.tv_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationWithABadEmailNeverCallsTheServer() {
        RegisterActivity activity = Robolectric.setupActivity(RegisterActivity.class);
        ((EditText) activity.findViewById(R.id.et_email)).setText("not-an-email");
        ((EditText) activity.findViewById(R.id.set_password)).setText("secret1");
        ((EditText) activity.findViewById(R.id.et_passwordrepeat)).setText("secret1");
        // The email format is checked before any request. The toast is already there without
        // waiting, and the server must have recorded no register request.
        activity.findViewById(R.id.btn_regist).performClick();
        assertEquals("邮箱格式错误", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.requests("/api.php/user/register").size());
    }

    @Test
    public void profileSaveStoresTheName() throws Exception {
        server.answer("/api.php/user/set_user_information", "{\"code\":4001}");
        // A token is stored first because the profile request must carry it.
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "token", "t1");
        final SettingUserInfoActivity activity = Robolectric.setupActivity(SettingUserInfoActivity.class);
        ((EditText) activity.findViewById(R.id.ed_username)).setText("小明 & Li");
        activity.findViewById(R.id.rb_girl).performClick();
        activity.findViewById(R.id.btn_ok).performClick();
        waitFor(() -> "小明 & Li".equals(SharedPreferencesUtils.get(activity, "name", "")));
        // The recorded line shows token, name and gender as typed, joined with '&&', while
        // server.param still reads back the whole name. Both forms are asserted.
        assertEquals("/api.php/user/set_user_information?token=t1&&name=小明 & Li&&gender=女",
                server.requests("/api.php/user/set_user_information").get(0));
        assertEquals("小明 & Li", server.param("/api.php/user/set_user_information", "name"));
    }

    /**
     * THREAD holds two resources. The first has a reply comment, carrying p_uid and p_uname, then
     * a plain comment; the second has one comment. Comment 12 is the first comment of the first
     * row, and the reply and delete tests target it.
     */
    private static final String THREAD = "[{\"resource\":{\"resource_id\":\"3\",\"resource_type\":\"1\",\"name\":\"新剧开拍\",\"thumb\":\"\"},"
            + "\"list\":[{\"comment_id\":\"12\",\"uid\":\"2\",\"uname\":\"小红\",\"content\":\"同意\",\"p_uid\":\"1\",\"p_uname\":\"小明\"},"
            + "{\"comment_id\":\"11\",\"uid\":\"1\",\"uname\":\"小明\",\"content\":\"好文章\"}]},{\"resource\":{\"resource_id\":\"4\","
            + "\"resource_type\":\"1\",\"name\":\"电影定档\",\"thumb\":\"\"},\"list\":[{\"comment_id\":\"13\",\"uid\":\"1\",\"uname\":\"小明\",\"content\":\"期待\"}]}]";

    /** A logged-in user's comment list (type receive or send) with THREAD in it. */
    private ListView commentList(Class<? extends Activity> screen, int listId, String type) {
        // Stores a token and a user name, registers THREAD for the given type, opens the screen
        // and waits until it has set an adapter.
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "token", "t1");
        SharedPreferencesUtils.put(RuntimeEnvironment.getApplication(), "name", "小明");
        server.answer(BY_USER, "type=" + type, THREAD);
        final ListView list = (ListView) Robolectric.setupActivity(screen).findViewById(listId);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    @Test
    public void receivedListShowsTheThreadAndSendsAReply() throws Exception {
        server.answer("/api.php/comment/comment_add", "{\"code\":4001}");
        ListView list = commentList(CommentListReceiveActivity.class, R.id.lv_commentlist, "receive");
        View row = list.getAdapter().getView(0, null, list);
        // The row joins its comments with a newline. The reply comment shows the replier, the
        // replied-to user, a colon and a space; the plain comment shows only its author and a
        // colon with no space.
        assertEquals("小红 回复 小明: 同意\n小明:好文章", ((TextView) row.findViewById(R.id.tv_commentlayout)).getText().toString());

        // Reply on the first row opens a dialog whose send button must post to comment 12.
        row.findViewById(R.id.tv_reply).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_content)).setText("谢谢 & 你+1");
        dialog.findViewById(R.id.right).performClick();
        waitFor(() -> "评论成功".equals(ShadowToast.getTextOfLatestToast()));
        // Content with '&' and '+' must appear as typed in the recorded line and come back whole
        // through server.param.
        assertEquals("/api.php/comment/comment_add?token=t1&&comment_id=12&&content=谢谢 & 你+1",
                server.requests("/api.php/comment/comment_add").get(0));
        assertEquals("谢谢 & 你+1", server.param("/api.php/comment/comment_add", "content"));
    }

    @Test
    public void sentListDeletesACommentAndReloads() {
        server.answer("/api.php/comment/comment_delete", "{\"code\":4001}");
        final ListView list = commentList(CommentListSendActivity.class, R.id.comment_send, "send");
        // Two children are expected, one per resource in THREAD.
        waitFor(() -> list.getChildCount() == 2);
        View row = list.getAdapter().getView(0, null, list);

        // An empty answer to the reload keeps the list as it is.
        server.answer(BY_USER, "type=send", "");
        // Confirming in the delete dialog sends the delete and then requests the list again.
        row.findViewById(R.id.tv_reply).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        // The test waits until the reload has been recorded and every task on the shared AsyncTask
        // pool has finished. It then runs pending main-thread work so the reload's result is
        // applied before counting.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> server.requests(BY_USER).size() == 2 && tasks.getCompletedTaskCount() == tasks.getTaskCount());
        shadowOf(Looper.getMainLooper()).idle();
        // The empty reply left both rows in place.
        assertEquals(2, list.getAdapter().getCount());

        // This time the reload answers an empty array, which must clear the list.
        server.answer(BY_USER, "type=send", "[]");
        row.findViewById(R.id.tv_reply).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        // The first delete targeted comment 12, taken from the row clicked.
        assertEquals("/api.php/comment/comment_delete?token=t1&&comment_id=12", server.requests("/api.php/comment/comment_delete").get(0));
        // The list was requested three times: the first load plus one reload per delete.
        assertEquals(3, server.requests(BY_USER).size());
    }

    @Test
    public void feedbackClosesTheScreenOnSuccess() {
        server.answer("/api.php/setting/feedback", "{\"code\":4001}");
        final FeedBackActivity activity = Robolectric.setupActivity(FeedBackActivity.class);
        ((EditText) activity.findViewById(R.id.et_feedbackcontext)).setText("很好 用");
        ((EditText) activity.findViewById(R.id.et_feedcontact)).setText("QQ+10086");
        // Success must finish the screen without starting another one. The recorded request must
        // end with content and contact as typed, joined with '&&'.
        activity.findViewById(R.id.tv_commit).performClick();
        waitFor(activity::isFinishing);
        assertTrue(server.requests("/api.php/setting/feedback").get(0).endsWith("&&content=很好 用&&contact=QQ+10086"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
