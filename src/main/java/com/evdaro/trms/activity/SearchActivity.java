/*
 * Searches the server for items by keyword and shows them in one grid, while a second grid lists
 * the "hot" items fetched again on every resume. A search starts either from the keyboard's search
 * action or from the tv_search view. Both paths build the same GET URL from the encoded keyword
 * and the stored client id, then show the results, a no-result message or a failure toast. Both
 * grids share PapersAdapter, which reads the screen width set in onCreate and the shared
 * BitmapUtils. Tapping any item opens ScreenDetailsActivity with that item's id.
 */
package com.evdaro.trms.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.evdaro.trms.R;
import com.evdaro.trms.TrmsApplication;
import com.evdaro.trms.entity.Constant;
import com.evdaro.trms.entity.PapersInfo;
import com.evdaro.trms.utils.Httputils;
import com.evdaro.trms.utils.SharedPreferencesUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private LayoutInflater mInflater;
    private ImageView iv_back;
    private EditText mSearch;
    private TextView mTvSearch;
    private TextView mNopapers;
    private Button addStar;
    /**
     * Screen width in pixels, taken in onCreate. getView divides it into three image columns.
     */
    private int mScreenW;
    private int mScreenH;
    private BitmapUtils mBitmapUtils;
    private GridView mSearchPapers;
    private GridView mRecommendPapers;
    /**
     * A single HttpUtils instance serves both search paths, and its callbacks update the views
     * directly.
     */
    HttpUtils mHttpUtils = new HttpUtils();
    /**
     * The last trimmed keyword, written by either search path.
     */
    private String search;
    /**
     * Client id appended to every search URL. It is read once in onCreate.
     */
    private String device_token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // Uses the saved "clientid" preference, and falls back to the Umeng registration id when
        // none is stored.
        device_token = (String) SharedPreferencesUtils.get(this, "clientid", UmengRegistrar.getRegistrationId(this));
        PushAgent.getInstance(this).onAppStart();
        // The action bar is set up first because it assigns iv_back, which both search paths make
        // visible.
        setSearchActionBar(R.layout.item_search_actionbar);
        initView();
        mBitmapUtils = new BitmapUtils(this);
        TrmsApplication.getInstance().addActivity(this);  
        // Width and the inflater are set here, before onResume creates the first adapter that
        // reads them.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mScreenW = dm.widthPixels;
        mScreenH = dm.heightPixels;
        
        // The listener below is a field initializer, so it already exists by the time it is
        // attached here.
        mSearch.setOnEditorActionListener(listener);
    }

    TextView.OnEditorActionListener listener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Only the IME search action starts a query. Other editor actions pass through
            // untouched.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                String text = SearchActivity.this.getResources().getString(R.string.search_text);
                search = mSearch.getText().toString().trim();
                // Fills the search_text string resource with the keyword to make the caption above
                // the results.
                String sFinalstr = String.format(text, search);
                if (search!=null) {
                    mTvSearch.setVisibility(View.VISIBLE);
                    iv_back.setVisibility(View.VISIBLE);
                } else {
                    mTvSearch.setVisibility(View.GONE);
                }
                mTvSearch.setText(sFinalstr);
                mTvSearch.setFocusable(true);
                // Each new search re-enables the add-star button that an earlier tap disabled.
                addStar.setEnabled(true);
                mTvSearch.setFocusableInTouchMode(true);
                mTvSearch.requestFocus();
                // The keyword is URI-encoded, so "a b" goes out as a%20b. device_token is appended
                // as read.
                String searchUrl = Constant.searchPapersHost + "?keyword=" + Uri.encode(mSearch.getText().toString().trim()) + "&client_id=" + device_token;
                mHttpUtils.send(HttpRequest.HttpMethod.GET, searchUrl, new RequestCallBack<String>() {
                    
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        Toast.makeText(SearchActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
                    }
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        List<PapersInfo> list;
                        String json = responseInfo.result;
                        // Only an empty body counts as no result before parsing. A body of []
                        // parses to an empty list and reaches the same no-result views through the
                        // else branch below.
                        if (TextUtils.isEmpty(json)) {
                            mNopapers.setVisibility(View.VISIBLE);
                            addStar.setVisibility(View.VISIBLE);
                            mSearchPapers.setVisibility(View.GONE);
                            mTvSearch.setVisibility(View.GONE);
                            mNopapers.setText("抱歉,未找到相关明星");
                        } else {
                            mTvSearch.setFocusable(true);
                            mTvSearch.setFocusableInTouchMode(true);
                            mTvSearch.requestFocus();
                            list = new ArrayList<PapersInfo>();
                            try {
                                // If parsing fails, the grid and message keep their previous state
                                // and only a toast appears.
                                list= JSON.parseArray(json, PapersInfo.class);
                                if (list.size() > 0) {
                                    PapersAdapter adapter = new PapersAdapter(list);
                                    mNopapers.setVisibility(View.GONE);
                                    mSearchPapers.setVisibility(View.VISIBLE);
                                    addStar.setVisibility(View.GONE);
                                    mTvSearch.setVisibility(View.VISIBLE);
                                    mSearchPapers.setAdapter(adapter);
                                } else {
                                    mNopapers.setVisibility(View.VISIBLE);
                                    addStar.setVisibility(View.VISIBLE);
                                    mTvSearch.setVisibility(View.GONE);
                                    mSearchPapers.setVisibility(View.GONE);
                                    mNopapers.setText("抱歉,未找到相关明星");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(SearchActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
                            }
                        }
                        // Runs after every successful response, whatever its content, to close the
                        // soft keyboard.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                });;
            }
            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
           
        }
    };

    private void initView() {
        mTvSearch= (TextView) findViewById(R.id.tv_relatedsearch);
        mSearch= (EditText) findViewById(R.id.et_searchText);
        mNopapers= (TextView) findViewById(R.id.tv_nopaers);
        mNopapers.setFocusable(true);
        mNopapers.setFocusableInTouchMode(true);
        // Focus starts on the no-result view rather than on the edit field.
        mNopapers.requestFocus();
        addStar= (Button) findViewById(R.id.star_add);
        // The add-star button starts in its blue style. The star_add and iv_cancle branches switch
        // it between this style and the gray one.
        addStar.setTextColor(getResources().getColor(R.color.bg_blue));
        addStar.setBackgroundResource(R.drawable.bg_star_add);
        addStar.setEnabled(true);
        addStar.setOnClickListener(this);
        mSearchPapers= (GridView) findViewById(R.id.gv_search);
        mSearchPapers.setOnItemClickListener(this);
        mRecommendPapers= (GridView) findViewById(R.id.gv_recomend);
        mRecommendPapers.setOnItemClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        // A missing network only triggers a warning. The hot-list request below still runs.
        if (!TrmsApplication.isNetworkConnected(this)) {
            Toast.makeText(this, "网络连接异常，请先设置网络", Toast.LENGTH_LONG).show();
        }
        // Each resume starts a new task that loads page 1 of the "hot" type. onPostExecute runs on
        // the main thread and fills the recommend grid.
        new AsyncTask<String, Void, List<PapersInfo>>() {
            
            @Override
            protected List<PapersInfo> doInBackground(String... params) {
                List<PapersInfo> list = null;
                // With the "hot" argument passed to execute, the query string becomes
                // "?type=hot&&page=1".
                String json = Httputils.doGet(Constant.papersHost , "?type=" + params[0]+"&&page=1");
                Log.d("json",json);
                // An empty body leaves list null, which onPostExecute treats the same as an empty
                // list.
                if (!TextUtils.isEmpty(json)) {
                    list = new ArrayList<PapersInfo>();
                    list = JSONObject.parseArray(json, PapersInfo.class);
                }
                return list;
            }
            
            @Override
            protected void onPostExecute(List<PapersInfo> result) {
                super.onPostExecute(result);
                // On null or empty results the grid keeps whatever adapter it already had.
                if (result == null || result.size() <= 0) {
                    return;
                }
                PapersAdapter adapter = new PapersAdapter(result);
                mRecommendPapers.setAdapter(adapter);
            }
        }.execute("hot");
    }

    /**
     * An inner class, so it can read mInflater, mScreenW and mBitmapUtils from the activity.
     */
    class PapersAdapter extends BaseAdapter {

        private List<PapersInfo> mList;

        public PapersAdapter(List<PapersInfo> list) {
            // Keeps the caller's list reference. Count and items are read from it directly.
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The item's string id is parsed into the row id that onItemClick forwards, so "42"
            // becomes 42.
            return Integer.valueOf(mList.get(position).id );
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                // A cell is inflated and sized only when no recycled view is passed in. Recycled
                // cells reuse the holder stored in their tag.
                convertView = mInflater.inflate(R.layout.item_recommend, null);
                holder = new ViewHolder();
                holder.mIv_papers = (ImageView) convertView.findViewById(R.id.iv_papers);
                holder.mIv_multi = (ImageView) convertView.findViewById(R.id.iv_multi);
                // On a 1080-pixel-wide screen, w = (1080 - 20) / 3 = 353 and h = 353 * 15 / 10 =
                // 529 in integer math, roughly a 2:3 cell.
                int w = (mScreenW - 20) / 3;
                int h = w * 15 / 10;
                
                // 按屏幕宽度分三列计算图片尺寸
                RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams)holder.mIv_papers.getLayoutParams();
                para.width = w;
                para.height = h;
                holder.mIv_papers.setLayoutParams(para);
                
                holder.mTv_papername = (TextView) convertView.findViewById(R.id.tv_papername);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            PapersInfo info = mList.get(position);
            // Null fields clear their views, so a recycled cell shows nothing of its last item.
            if (info.thumb != null) {
                // BitmapUtils loads the thumbnail from info.thumb into the image view.
                mBitmapUtils.display(holder.mIv_papers, info.thumb);
            } else {
                holder.mIv_papers.setImageDrawable(null);
            }
            if (info.name != null) {
                holder.mTv_papername.setText(info.name);
            } else {
                holder.mTv_papername.setText("");
            }
            if (info.pic_num != null) {
                // The multi-picture icon is hidden when pic_num is exactly 1 or null. Any other
                // number shows it.
                if (Integer.valueOf(info.pic_num) == 1) {
                    holder.mIv_multi.setVisibility(View.INVISIBLE);
                } else {
                    holder.mIv_multi.setVisibility(View.VISIBLE);
                    
                }
            } else {
                holder.mIv_multi.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

    }

    /**
     * Holds a cell's child views so that recycled cells skip findViewById.
     */
    public static class ViewHolder {
        ImageView mIv_papers;
        ImageView mIv_multi;
        TextView mTv_papername;
    }

    public void setSearchActionBar(int layoutId) {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(layoutId, null);
            ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(v, layout);
            // iv_back lives in the custom view, so it is found on v. The other two ids are found
            // through the activity, after setCustomView has made them part of the window.
            iv_back= (ImageView) v.findViewById(R.id.iv_cancle);
            findViewById(R.id.iv_searchback).setOnClickListener(this);
            findViewById(R.id.tv_search).setOnClickListener(this);
            iv_back.setOnClickListener(this);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.star_add:
                // Only the button's look changes and a toast appears. The button stays disabled
                // until the next search enables it again.
                addStar.setTextColor(getResources().getColor(R.color.text_v_gray));
                addStar.setBackgroundResource(R.drawable.btn_bg_cancel);
                Toast.makeText(this, "申请已提交", Toast.LENGTH_SHORT).show();
                addStar.setEnabled(false);
                break;
            case R.id.iv_searchback:
                 finish();
                break;
            case R.id.iv_cancle:
                // Clears the keyword and hides all result views. The clear icon stays hidden until
                // a new search shows it, and the add-star button returns to its blue style.
                mSearch.setText("");
                mNopapers.setVisibility(View.VISIBLE);
                mNopapers.setVisibility(View.GONE);
                mTvSearch.setVisibility(View.GONE);
                addStar.setVisibility(View.GONE);
                iv_back.setVisibility(View.INVISIBLE);
                mSearchPapers.setVisibility(View.GONE);
                addStar.setTextColor(getResources().getColor(R.color.bg_blue));
                addStar.setBackgroundResource(R.drawable.bg_star_add);
                break;
            case R.id.tv_search:
                mTvSearch.setVisibility(View.GONE);
                // Unlike the keyboard path, this path checks the network first and sends nothing
                // when offline.
                if (!TrmsApplication.isNetworkConnected(this)) {
                    mTvSearch.setVisibility(View.GONE);
                    Toast.makeText(this, "网络连接异常，请先设置网络", Toast.LENGTH_LONG).show();
                } else {
                    String text = SearchActivity.this.getResources().getString(R.string.search_text);
                    search = mSearch.getText().toString().trim();
                    String sFinalstr = String.format(text, search);
                    if (search!=null) {
                        iv_back.setVisibility(View.VISIBLE);
                        mTvSearch.setVisibility(View.VISIBLE);
                    } else {
                        mTvSearch.setVisibility(View.GONE);
                    }
                    mTvSearch.setText(sFinalstr);
                    mTvSearch.setFocusable(true);
                    addStar.setEnabled(true);
                    mTvSearch.setFocusableInTouchMode(true);
                    mTvSearch.requestFocus();
                    String searchUrl = Constant.searchPapersHost + "?keyword=" + Uri.encode(mSearch.getText().toString().trim()) + "&client_id=" + device_token;
                    mHttpUtils.send(HttpRequest.HttpMethod.GET, searchUrl, new RequestCallBack<String>() {
                        @Override
                        public void onFailure(HttpException error, String msg) {
                            Toast.makeText(SearchActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
                        }
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            List<PapersInfo> list;
                            String json = responseInfo.result;
                            // Here an empty body, the literal [] and the literal null all count as
                            // no result before parsing. Unlike the keyboard path, this branch
                            // leaves the caption visible.
                            if (TextUtils.isEmpty(json) || json.equals("[]") || json.equals("null")) {
                                mNopapers.setVisibility(View.VISIBLE);
                                addStar.setVisibility(View.VISIBLE);
                                mSearchPapers.setVisibility(View.GONE);
                                mNopapers.setText("抱歉,未找到相关明星");
                            } else {
                                mTvSearch.setFocusable(true);
                                mTvSearch.setFocusableInTouchMode(true);
                                mTvSearch.requestFocus();
                                list = new ArrayList<PapersInfo>();
                                try {
                                    Log.d("json", ""+json);
                                    list= JSON.parseArray(json, PapersInfo.class);
                                    if (list.size() > 0) {
                                        PapersAdapter adapter = new PapersAdapter(list);
                                        mNopapers.setVisibility(View.GONE);
                                        mSearchPapers.setVisibility(View.VISIBLE);
                                        addStar.setVisibility(View.GONE);
                                        mSearchPapers.setAdapter(adapter);
                                    } else {
                                        mNopapers.setVisibility(View.VISIBLE);
                                        addStar.setVisibility(View.VISIBLE);
                                        mSearchPapers.setVisibility(View.GONE);
                                        mNopapers.setText("抱歉,未找到相关明星");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Toast.makeText(SearchActivity.this, "加载数据失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                            
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE); 
                            // Runs after every successful response, whether or not it held
                            // results.
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); //隐藏键盘
                        }

                    });;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // One handler serves both grids. The id comes from PapersAdapter.getItemId and is passed
        // on as a string extra named "id".
        Intent intent = new Intent(SearchActivity.this, ScreenDetailsActivity.class);
        intent.putExtra("id", String.valueOf(id));
        startActivity(intent);
    }
    
    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }
}
