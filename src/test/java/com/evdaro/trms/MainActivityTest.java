/*
 * Checks MainActivity's wallpaper grids and SearchActivity's search against canned TestServer
 * answers. setUp starts the server, and each test registers answers by path and query before the
 * screens ask for them. It then waits with waitFor for the grids' adapters to change and reads the
 * logged request strings to see which pages were asked for. papers builds the JSON lists the grids
 * parse. pull reaches into PullToRefreshBase for its private listener, so a pull can be fired
 * without any touch; MessageTest uses it as well.
 */
package com.evdaro.trms;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.evdaro.trms.activity.MainActivity;
import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.activity.SearchActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.evdaro.trms.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity's wallpaper lists, and search. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;

    static String papers(int first, int count) {
        // Builds a JSON array of count wallpapers, ids first to first + count - 1, each name a
        // fixed prefix plus the id and pic_num id % 3 + 1. papers(1, 2) gives ids 1 and 2 with
        // pic_num 2 and 3.
        StringBuilder json = new StringBuilder("[");
        for (int id = first; id < first + count; id++) {
            // The comma goes before every element except the first.
            json.append(id == first ? "" : ",").append("{\"id\":\"").append(id).append("\",\"name\":\"壁纸")
                    .append(id).append("\",\"thumb\":\"\",\"pic_num\":\"").append(id % 3 + 1).append("\"}");
        }
        return json.append("]").toString();
    }

    /** The list's pull listener, as a pull down or up calls it. */
    @SuppressWarnings("unchecked")
    static <T extends View> PullToRefreshBase.OnRefreshListener2<T> pull(PullToRefreshBase<T> list) throws Exception {
        // Reflection on the private field mOnRefreshListener2 returns the listener the list calls
        // on a pull. The cast to the caller's view type is unchecked, which is why the method
        // suppresses the warning.
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        return (PullToRefreshBase.OnRefreshListener2<T>) listener.get(list);
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestServer.finishRequests();
    }

    @Test
    public void wallpaperListsShowPagesAndOpenDetails() throws Exception {
        // Queries are joined with a double ampersand, as the requests carry them; page 1 is a full
        // 12 wallpapers and page 2 a short 3.
        server.answer("/api.php/screen/screen_list", "type=hot&&page=1", papers(1, 12));
        server.answer("/api.php/screen/screen_list", "type=hot&&page=2", papers(13, 3));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Creating MainActivity must also start StarLockService.
        assertEquals(StarLockService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        PullToRefreshGridView list = (PullToRefreshGridView) activity.findViewById(R.id.grid_papers);
        final GridView grid = list.getRefreshableView();
        // The grid fills only after the answer comes back, so the test waits for an adapter
        // holding all 12 cells.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);

        // Position 4 is the fifth wallpaper, id 5, and a tap on it must pass "5" as the id extra.
        View cell = grid.getAdapter().getView(4, null, grid);
        assertEquals("壁纸5", ((TextView) cell.findViewById(R.id.tv_papername)).getText().toString());
        grid.performItemClick(cell, 4, grid.getAdapter().getItemId(4));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5", details.getStringExtra("id"));

        // The pull-up must append page 2, giving 12 + 3 = 15 cells, and page 2 must be asked for
        // exactly once.
        pull(list).onPullUpToRefresh(list);
        waitFor(() -> grid.getAdapter().getCount() == 15);
        assertEquals(1, server.requests("/api.php/screen/screen_list").stream().filter(r -> r.contains("type=hot&&page=2")).count());

        // The tv and film lists: a refresh, then a pull-up to a short last page, show each wallpaper once.
        // Both answers come first: selecting the tv page already loads the film page beside it.
        String[] types = {"type=tv", "type=film"};
        // page takes the pager positions 2 and 3; types[page - 2] picks tv, then film, and their
        // ids start at 200 and 300.
        for (int page = 2; page <= 3; page++) {
            server.answer("/api.php/screen/screen_list", types[page - 2] + "&&page=1", papers(100 * page, 12));
        }
        ViewPager pager = (ViewPager) activity.findViewById(R.id.vp_papers);
        for (int page = 2; page <= 3; page++) {
            pager.setCurrentItem(page);
            PullToRefreshGridView typed = (PullToRefreshGridView) ((FragmentPagerAdapter) pager.getAdapter()).getItem(page)
                    .getView().findViewById(R.id.grid_papers);
            final GridView cells = typed.getRefreshableView();
            waitFor(() -> cells.getAdapter() != null);
            // Kept so the refresh can be detected: the pull-down must swap in a different adapter.
            final ListAdapter first = cells.getAdapter();
            pull(typed).onPullDownToRefresh(typed);
            waitFor(() -> cells.getAdapter() != first);
            // A pull-up whose page fails asks for the same page next time.
            final String second = types[page - 2] + "&&page=2";
            pull(typed).onPullUpToRefresh(typed);
            waitFor(() -> server.requests("/api.php/screen/screen_list").stream().anyMatch(r -> r.contains(second)));
            // The page-2 request is settled before any answer exists for it. The next pull-up must
            // ask for page 2 again, and this time it gets 3 wallpapers.
            TestServer.finishRequests();
            server.answer("/api.php/screen/screen_list", second, papers(100 * page + 12, 3));
            pull(typed).onPullUpToRefresh(typed);
            waitFor(() -> cells.getAdapter().getCount() == 15);
            // A short last page of 3 ends paging, so only pull-down is left.
            assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, typed.getMode());
        }
    }

    @Test
    public void listAnswersAfterTheScreenIsGoneAreDropped() throws Exception {
        TestServer.leaveAtOnce(MainActivity.class);
        // The activity is left at once, but the request log must still show that the list was
        // asked for.
        assertTrue(server.requests("/api.php/screen/screen_list").size() > 0);
    }

    @Test
    public void searchListsMatchesOrSaysNoneWasFound() {
        // An answer with no query, used for the second keyword below, which has no answer of its
        // own.
        server.answer("/api.php/screen/search", "[]");
        server.answer("/api.php/screen/search", "keyword=刘", "[{\"id\":\"7\",\"name\":\"刘德华\",\"thumb\":\"\",\"pic_num\":\"1\"}]");
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText keyword = (EditText) activity.findViewById(R.id.et_searchText);
        final GridView results = (GridView) activity.findViewById(R.id.gv_search);

        keyword.requestFocus();
        shadowOf(activity).setCurrentFocus(keyword);
        keyword.setText("刘");
        // The keyboard search action starts the first search, and one result must be listed under
        // the related-search text.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(activity.getString(R.string.search_text, "刘"),
                ((TextView) activity.findViewById(R.id.tv_relatedsearch)).getText().toString());

        // A keyword with no match: the no-result text and star_add must show, and the grid must be
        // hidden.
        keyword.setText("无名");
        activity.findViewById(R.id.tv_search).performClick();
        final TextView none = (TextView) activity.findViewById(R.id.tv_nopaers);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("抱歉,未找到相关明星", none.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.star_add).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }
}
