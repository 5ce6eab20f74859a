/*
 * Binds a list of MessageInfo records to rows of the item_message_list layout for an Android list
 * view. The constructor keeps the caller's list by reference, so any change to mList appears once
 * the list view refreshes. getView looks up each record by position and reuses recycled row views
 * through the ViewHolder stored in each view's tag. It loads thumbnails through xUtils
 * BitmapUtils, which fetches the image asynchronously.
 */
package com.evdaro.trms.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.evdaro.trms.R;
import com.evdaro.trms.entity.MessageInfo;

import java.util.List;

public class ListAdapter extends BaseAdapter {

    private Handler handler = new Handler()

    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };

    private Context mContext;
    /**
     * Public and shared with the caller; getCount, getItem and getView all read it at call time,
     * so it must not be null.
     */
    public List<MessageInfo> mList;
    /**
     * Holds the five child views of one row so findViewById runs only when a row is first
     * inflated, not each time a recycled row is rebound.
     */
    public class ViewHolder
    {
        ImageView mIvMessageThumb;
        TextView mTvMessageName;
        TextView mTvMessageGood;
        TextView mTvMessageComm;
        TextView mTvMessageContent;
    }

    private LayoutInflater mInflater;
    private BitmapUtils mBitmapUtils;
    /**
     * One BitmapUtils is built here and reused for every thumbnail load in the list.
     */
    public ListAdapter(Context context, List<MessageInfo> list)
    {
        mContext = context;
        mList = list;
        mBitmapUtils = new BitmapUtils(mContext);
        mInflater = LayoutInflater.from(context);
    }
    public int getCount()
    {
        return mList.size();
    }
    public Object getItem(int position)
    {
        return mList.get(position);
    }
    public long getItemId(int position)
    {
        // The row id is the record's information_id converted with Integer.valueOf, not the row
        // position.
        return Integer.valueOf(mList.get(position).information_id);
    }
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so a new one is inflated with
        // attachToRoot false, leaving the list view to attach it, and its holder is stored as the
        // tag.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.item_message_list, parent, false);
            // 封装ViewHolder
            holder = new ViewHolder();
            holder.mIvMessageThumb = (ImageView)convertView.findViewById(R.id.iv_messagethumb);
            holder.mTvMessageName = (TextView)convertView.findViewById(R.id.iv_messagename);
            holder.mTvMessageGood = (TextView)convertView.findViewById(R.id.iv_good);
            holder.mTvMessageComm = (TextView)convertView.findViewById(R.id.mess_comment);
            holder.mTvMessageContent = (TextView)convertView.findViewById(R.id.message_content);
            convertView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)convertView.getTag();
        }

        MessageInfo messgaeinfo = mList.get(position);
        // Rows are recycled, so every view is set on every pass. An empty or null thumb hides the
        // image view rather than leaving the previous row's picture showing, and null text fields
        // are cleared to "".
        if(!TextUtils.isEmpty(messgaeinfo.thumb)){
            holder.mIvMessageThumb.setVisibility(View.VISIBLE);
            mBitmapUtils.display(holder.mIvMessageThumb, messgaeinfo.thumb);
        }else{
            holder.mIvMessageThumb.setVisibility(View.GONE);
        }
        if (messgaeinfo.name!=null) {
            holder.mTvMessageName.setText(messgaeinfo.name);
        }else{
            holder.mTvMessageName.setText("");
        }
        if (messgaeinfo.praise_num!=null) {
            holder.mTvMessageGood.setText(messgaeinfo.praise_num);
        }else{
            holder.mTvMessageGood.setText("");
        }
        if (messgaeinfo.comment_num!=null) {
            holder.mTvMessageComm.setText(messgaeinfo.comment_num);
        }else{
            holder.mTvMessageComm.setText("");
        }
        if (messgaeinfo.summary!=null) {
            holder.mTvMessageContent.setText(messgaeinfo.summary);
        }else{
            holder.mTvMessageContent.setText("");
        }
        return convertView;
    }
}
