/*
 * Exercises MessageListActivity's three article lists and MessageDetailsActivity against canned
 * TestServer answers. Tests register answers by path and query and drive the lists through the
 * pull listener reflected by MainActivityTest. Before counting rows they wait until the request
 * log and TestServer's HTTP pool agree that every expected load has been answered. openArticle
 * sets up the details screen for the last two tests, which check comments, praise and the redirect
 * to login.
 */
package com.evdaro.trms;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdaro.trms.activity.LoginActivity;
import com.evdaro.trms.activity.MessageDetailsActivity;
import com.evdaro.trms.activity.MessageListActivity;
import com.evdaro.trms.db.DataHelper;
import com.evdaro.trms.entity.ScreenCollection;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ThreadPoolExecutor;

import static com.evdaro.trms.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Information: the message lists and an article's details, comments and praise. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    /**
     * Paths on which the article lists and an article's comments are asked for; requests(path)
     * filters the log by them.
     */
    private static final String LIST = "/api.php/information/information_list";
    private static final String COMMENTS = "/api.php/comment/comment_list_by_resource";
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    /**
     * Minimal JSON array holding only information_id, with ids first to first + count - 1;
     * articles(21, 2) is the two-item short page.
     */
    static String articles(int first, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int id = first; id < first + count; id++) {
            json.append(id == first ? "" : ",").append("{\"information_id\":\"").append(id).append("\"}");
        }
        return json.append("]").toString();
    }

    /** The articles a list shows, headers and footers aside; -1 before it has an adapter. */
    private static int rows(ListView list) {
        // Header and footer views are counted by the adapter, so they are taken off: an adapter
        // count of 12 with one header and one footer gives 10 rows.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Whether the article list was asked for {@code query} {@code times} times and every answer is in. */
    private boolean answered(ThreadPoolExecutor http, String query, int times) {
        // True only when the query was asked for exactly times and no HTTP task is still running,
        // so the last answer has finished before rows are counted.
        return server.requests(LIST).stream().filter(r -> r.contains(query)).count() == times && http.getActiveCount() == 0;
    }

    @Test
    public void articleListsShowPagesAndOpenOne() throws Exception {
        // A saved and enabled wallpaper with id 16, whose id the recommended page is expected to
        // ask with at the end.
        ScreenCollection downloaded = new ScreenCollection();
        downloaded.id = "16";
        downloaded.enable = 1;
        DataHelper.getInstance(RuntimeEnvironment.getApplication()).SaveSuperInfo(downloaded);
        server.answer(LIST, "type=new", articles(1, 10));
        server.answer(LIST, "type=new&&page=2", articles(11, 10));
        server.answer(LIST, "type=new&&page=3", articles(21, 2));
        // The hot list's first article carries the name and counts its row shows. substring(1)
        // drops the opening bracket of the second array, so nine more follow in the same array,
        // ten in all.
        server.answer(LIST, "type=hot", ("[{\"information_id\":\"3\",\"name\":\"新剧开拍\",\"summary\":\"造型曝光\","
                + "\"thumb\":\"\",\"praise_num\":\"2\",\"comment_num\":\"1\"}," + articles(4, 9).substring(1)));
        server.answer(LIST, "type=hot&&page=2", articles(21, 2));
        ActivityController<MessageListActivity> controller = Robolectric.buildActivity(MessageListActivity.class).setup();
        MessageListActivity activity = controller.get();
        final PullToRefreshListView hot = (PullToRefreshListView) activity.findViewById(R.id.lv_message);
        final ListView list = hot.getRefreshableView();
        // Its three first loads (create, resume, the delayed one) are answered before the tap.
        final ThreadPoolExecutor http = TestServer.http();
        // Three page-1 requests for the hot list must be answered before the row is tapped.
        waitFor(() -> answered(http, "type=hot&&page=1", 3));
        waitFor(() -> rows(list) == 10);

        // The adapter position of the first article comes after the header views.
        int first = list.getHeaderViewsCount();
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("新剧开拍", ((TextView) row.findViewById(R.id.iv_messagename)).getText().toString());
        // The tap must open details with the article's id and name as extras.
        list.performItemClick(row, first, list.getAdapter().getItemId(first));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("3", details.getStringExtra("id"));
        assertEquals("新剧开拍", details.getStringExtra("messname"));

        // Back from the article, the hot list reloads its page and still appends the next one.
        controller.pause().resume();
        waitFor(() -> answered(http, "type=hot&&page=1", 4));
        MainActivityTest.pull(hot).onPullUpToRefresh(hot);
        waitFor(() -> rows(list) == 12);

        // The newest list: back from an article it shows the first page again and pages on from
        // there, then appends a short last page.
        ViewPager pages = (ViewPager) activity.findViewById(R.id.vp_messages);
        // The newest list is the pager's child at index 1.
        PullToRefreshListView newest = (PullToRefreshListView) pages.getChildAt(1).findViewById(R.id.lv_message);
        final ListView newestList = newest.getRefreshableView();
        // Its loads (the delayed one and one on each resume) are answered before the pull-up.
        waitFor(() -> answered(http, "type=new&&page=1", 3));
        waitFor(() -> rows(newestList) == 10);
        // Page 2 adds 10 more rows, so 10 + 10 = 20.
        MainActivityTest.pull(newest).onPullUpToRefresh(newest);
        waitFor(() -> rows(newestList) == 20);
        // The resume resets the list to page 1, 10 rows. Paging then restarts: page 2 gives 20,
        // and the short page 3 gives 22.
        controller.pause().resume();
        waitFor(() -> answered(http, "type=new&&page=1", 4));
        waitFor(() -> rows(newestList) == 10);
        MainActivityTest.pull(newest).onPullUpToRefresh(newest);
        waitFor(() -> rows(newestList) == 20);
        MainActivityTest.pull(newest).onPullUpToRefresh(newest);
        waitFor(() -> rows(newestList) == 22);
        // The short page turned pull-up off; a pull-down that brings a full page turns it on again.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, newest.getMode());
        // A fifth page-1 load brings a full page of 10, and the mode must be back to BOTH.
        MainActivityTest.pull(newest).onPullDownToRefresh(newest);
        waitFor(() -> answered(http, "type=new&&page=1", 5));
        assertEquals(PullToRefreshBase.Mode.BOTH, newest.getMode());

        // Recommended articles are asked for by the downloaded wallpaper's id.
        pages.setCurrentItem(2);
        // The recommended list's query must carry screen_id=16 followed by further parameters.
        waitFor(() -> server.requests(LIST).stream().anyMatch(r -> r.contains("screen_id=16&&")));
    }

    @Test
    public void listAnswersAfterTheScreenIsGoneAreDropped() throws Exception {
        TestServer.leaveAtOnce(MessageListActivity.class);
        assertTrue(server.requests(LIST).size() > 0);
    }

    /**
     * Registers the detail and comment answers for article 3 and opens MessageDetailsActivity with
     * id 3. It returns once the comment list has an adapter and the body text is set.
     */
    private MessageDetailsActivity openArticle() throws Exception {
        server.answer("/api.php/information/information_detail", "information_id=3", ("{\"information_id\":\"3\",\"name\":\"新剧开拍\","
                + "\"content\":\"正文内容\",\"article_source\":\"娱乐日报\",\"datetime\":\"2026-12-04\",\"praise_num\":\"2\",\"comment_num\":\"1\"}"));
        server.answer(COMMENTS, "resource_id=3&&resource_type=1", ("[{\"comment_id\":\"8\",\"uid\":\"1\",\"uname\":\"小明\","
                + "\"content\":\"好文章\",\"datetime\":\"2026-12-05\"}]"));
        // The id extra is the article the details screen asks the server for.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MessageDetailsActivity.class).putExtra("id", "3");
        final MessageDetailsActivity activity = Robolectric.buildActivity(MessageDetailsActivity.class, open).setup().get();
        final ListView comments = (ListView) activity.findViewById(R.id.lv_comments);
        waitFor(() -> comments.getAdapter() != null
                && ((TextView) activity.findViewById(R.id.tv_content)).getText().toString().equals("正文内容"));
        return activity;
    }

    @Test
    public void detailsShowTheArticleAndSendCommentAndPraiseWithTheToken() throws Exception {
        MessageDetailsActivity activity = openArticle();
        final ListView comments = (ListView) activity.findViewById(R.id.lv_comments);
        assertEquals("新剧开拍", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("娱乐日报", ((TextView) activity.findViewById(R.id.tv_source)).getText().toString());
        // Each comment row is a string that starts with the user name, a full-width colon and the
        // content.
        assertTrue(((String) comments.getAdapter().getItem(0)).startsWith("小明：好文章"));

        // A saved token makes the comment button post instead of opening login.
        SharedPreferencesUtils.put(activity, "token", "tok");
        server.answer("/api.php/comment/comment_add", "{\"code\":4001}");
        // The later answer for resource_id=3 is the list after posting, now two comments.
        server.answer(COMMENTS, "resource_id=3", ("[{\"uname\":\"我\",\"content\":\"很好 看\"},{\"uname\":\"小明\","
                + "\"content\":\"好文章\"}]"));
        ((EditText) activity.findViewById(R.id.et_comment)).setText("很好 看+1");
        activity.findViewById(R.id.btn_comment).performClick();
        // After code 4001 the comments are asked for again: 2 requests in all and 2 rows.
        waitFor(() -> comments.getAdapter().getCount() == 2);
        // The token, ids and content are all placed in the query, and the content is kept as
        // typed, with its space and plus.
        assertEquals("/api.php/comment/comment_add?token=tok&&resource_id=3&&resource_type=1&&content=很好 看+1",
                server.requests("/api.php/comment/comment_add").get(0));
        assertEquals(2, server.requests(COMMENTS).size());

        ((EditText) activity.findViewById(R.id.et_comment)).setText(" ");
        activity.findViewById(R.id.btn_comment).performClick();
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());

        server.answer("/api.php/praise/praise_add", "{\"code\":4001}");
        activity.findViewById(R.id.btn_praise).performClick();
        final DataHelper helper = DataHelper.getInstance(activity);
        // The praise is stored locally under the article id and "1". The second tap finds it,
        // shows a toast and sends no second praise_add request.
        waitFor(() -> helper.getPraiseByid("3", "1"));
        activity.findViewById(R.id.btn_praise).performClick();
        assertEquals("已经赞过了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.requests("/api.php/praise/praise_add").size());
        assertEquals(1, server.requests("/api.php/comment/comment_add").size());
    }

    @Test
    public void withoutATokenCommentingOpensLogin() throws Exception {
        MessageDetailsActivity activity = openArticle();
        ((EditText) activity.findViewById(R.id.et_comment)).setText("好");
        activity.findViewById(R.id.btn_comment).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.requests("/api.php/comment/comment_add").size());
    }
}
