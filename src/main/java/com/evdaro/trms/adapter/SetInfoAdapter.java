/*
 * Feeds the notification settings screen, where each row is a map with optional "title", "ptions"
 * and "incheck" entries shown in an item_settings layout. The row's ToggleButton gets its checked
 * state not from the map but from SharedPreferencesUtils, with the key picked by row position.
 * Because of this, the order of rows in the list decides which stored preference each switch
 * shows.
 */
package com.evdaro.trms.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evdaro.trms.R;
import com.evdaro.trms.utils.SharedPreferencesUtils;

import java.util.List;
import java.util.Map;

/**
 * 通知设置页面adapter
 */
public class SetInfoAdapter extends BaseAdapter {

    private LayoutInflater mInflater = null;
    private Context mContext;
    private List<Map<String, Object>> mList;
    public SetInfoAdapter(Context context, List<Map<String, Object>> data)
    {
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        this.mList = data;
    }
    public int getCount()
    {
        return mList.size();
    }
    public Object getItem(int position)
    {
        return mList.get(position);
    }
    /**
     * Rows carry no id of their own, so the position is used.
     */
    public long getItemId(int position)
    {
        return position;
    }
    public View getView(int position, View convertView, ViewGroup parent){
        Map<String, Object> map = mList.get(position);
        // A fresh holder is built on each call but filled only when a new row is inflated; for a
        // recycled row it is replaced by the holder in the tag.
        ListItem listItemView = new ListItem();
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.item_settings, null); //载入自定义好的布局
            listItemView.title = (TextView) convertView.findViewById(R.id.titles);
            listItemView.description = (TextView) convertView.findViewById(R.id.description);
            listItemView.check = (ToggleButton) convertView.findViewById(R.id.tb_setting);
            convertView.setTag(listItemView); //绑定ViewHolder对象
        }else {
            listItemView = (ListItem) convertView.getTag(); //取出ViewHolder对象
        }

        // Disabled so a tap cannot flip it; the switch only displays the stored value.
        listItemView.check.setEnabled(false);

        // Text is written only when the key is present, so a recycled row keeps the previous row's
        // title or description if this map lacks the key.
        if (map.get("title")!=null)
        {
            listItemView.title.setText((String) map.get("title"));
        }
        if (map.get("ptions")!=null)
        {
            listItemView.description.setText((String) map.get("ptions"));
        }

        // "incheck" holds a drawable resource id used as the toggle background; when it is absent,
        // the visibility and background are left as they were.
        if (map.get("incheck")!=null)
        {
            listItemView.check.setVisibility(View.VISIBLE);
            listItemView.check.setBackgroundResource((Integer) map.get("incheck"));
        }
        // Position picks the preference key and its default: 0 "comment" (true), 1 "Information"
        // (true), 2 "messageShake" (true), 3 "messageRinging" (false). For position 4 or more no
        // case matches and the toggle keeps its last checked state. Each cast expects the stored
        // value to be a Boolean.
        switch(position) {
         case 0:boolean commenthint = (Boolean) SharedPreferencesUtils.get(mContext, "comment", true);
             listItemView.check.setChecked(commenthint);
             break;
         case 1:boolean receiveMessage = (Boolean)SharedPreferencesUtils.get(mContext, "Information",true);
             listItemView.check.setChecked(receiveMessage);
             break;
        case 2:boolean messageShake = (Boolean) SharedPreferencesUtils.get(mContext, "messageShake", true);
            listItemView.check.setChecked(messageShake);
            break;
        case 3: boolean messageRinging = (Boolean)SharedPreferencesUtils.get(mContext, "messageRinging",false);
            listItemView.check.setChecked(messageRinging);
            break;
        }
        return convertView;
    }

    public class ListItem{
        public TextView title;     //标题
        public TextView description;     //内容
        public ToggleButton check;   //开关按钮

    }
}
