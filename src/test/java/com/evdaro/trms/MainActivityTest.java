package com.evdaro.trms;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.evdaro.trms.activity.MainActivity;
import com.evdaro.trms.activity.ScreenDetailsActivity;
import com.evdaro.trms.activity.SearchActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static com.evdaro.trms.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: MainActivity's wallpaper lists, and search. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TestServer server;

    static String papers(int first, int count) {
        StringBuilder json = new StringBuilder("[");
        for (int id = first; id < first + count; id++) {
            json.append(id == first ? "" : ",").append("{\"id\":\"").append(id).append("\",\"name\":\"壁纸")
                    .append(id).append("\",\"thumb\":\"\",\"pic_num\":\"").append(id % 3 + 1).append("\"}");
        }
        return json.append("]").toString();
    }

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @Test
    public void firstListShowsWallpapersPagesAndOpensDetails() throws Exception {
        server.answer("/api.php/screen/screen_list", "type=hot&&page=1", papers(1, 12));
        server.answer("/api.php/screen/screen_list", "type=hot&&page=2", papers(13, 3));
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(StarLockService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        PullToRefreshGridView list = (PullToRefreshGridView) activity.findViewById(R.id.grid_papers);
        final GridView grid = list.getRefreshableView();
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 12);

        View cell = grid.getAdapter().getView(4, null, grid);
        assertEquals("壁纸5", ((TextView) cell.findViewById(R.id.tv_papername)).getText().toString());
        grid.performItemClick(cell, 4, grid.getAdapter().getItemId(4));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("5", details.getStringExtra("id"));

        Field refresh = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        refresh.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<GridView>) refresh.get(list)).onPullUpToRefresh(list);
        waitFor(() -> grid.getAdapter().getCount() == 15);
        assertEquals(1, server.requests("/api.php/screen/screen_list").stream().filter(r -> r.contains("type=hot&&page=2")).count());
    }

    @Test
    public void searchListsMatchesOrSaysNoneWasFound() {
        server.answer("/api.php/screen/search", "[]");
        server.answer("/api.php/screen/search", "keyword=刘", "[{\"id\":\"7\",\"name\":\"刘德华\",\"thumb\":\"\",\"pic_num\":\"1\"}]");
        SearchActivity activity = Robolectric.setupActivity(SearchActivity.class);
        EditText keyword = (EditText) activity.findViewById(R.id.et_searchText);
        final GridView results = (GridView) activity.findViewById(R.id.gv_search);

        keyword.requestFocus();
        shadowOf(activity).setCurrentFocus(keyword);
        keyword.setText("刘");
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> results.getAdapter() != null);
        assertEquals(1, results.getAdapter().getCount());
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(activity.getString(R.string.search_text, "刘"),
                ((TextView) activity.findViewById(R.id.tv_relatedsearch)).getText().toString());

        keyword.setText("无名");
        activity.findViewById(R.id.tv_search).performClick();
        final TextView none = (TextView) activity.findViewById(R.id.tv_nopaers);
        waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("抱歉,未找到相关明星", none.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.star_add).getVisibility());
        assertEquals(View.GONE, results.getVisibility());
    }
}
