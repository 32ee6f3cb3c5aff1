/*
 * Lists rows that show a title and, when present, a second message line. Each item is either a
 * String, shown as a title alone, or a Map whose PROPERTY_TITLE_TEXT value is the title and whose
 * optional PROPERTY_MSG_TEXT value is the message. getView reuses rows through a ViewHolder kept
 * in the view's tag and sets the message line's visibility on every bind.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belleria.workoutplus.R;

import java.util.List;
import java.util.Map;

/**
 *
 *  Simple list of titles with an optional message line
 */
public class MySimpleAdapter extends BaseAdapter {
    /**
     * A raw list that mixes String and Map items; it may be null, which getCount reports as empty.
     */
    private List mlist;

    private static int TYPE_STRING = 1;
    private static int TYPE_MAP = 2;
    /**
     * Map keys that getView reads for the title text and the message text.
     */
    public static final String PROPERTY_TITLE_TEXT = "title_text";
    public static final String PROPERTY_MSG_TEXT = "msg_text";

    private LayoutInflater mInflater;


    public MySimpleAdapter(Context context, List list) {
        mInflater = LayoutInflater.from(context);
        this.mlist = list;
    }

    @Override
    public int getCount() {
        if (mlist == null)
            return 0;
        else
            return mlist.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object object = getItem(position);
        // Any item that is not a String, including a Map or null, reports TYPE_MAP.
        if (object instanceof String)
            return TYPE_STRING;
        else
            return TYPE_MAP;
    }

    @Override
    public Object getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_mysimple, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            viewHolder.tv_msg = (TextView) convertView.findViewById(R.id.tv_msg);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }


        Object obj = getItem(position);

        // tv_msg visibility is set in every branch because a recycled row may still show an
        // earlier item's message. An item that is neither a String nor a Map leaves the row as it
        // was.
        if (obj instanceof String) {
            String string = (String) obj;
            viewHolder.tv_title.setText(string);
            viewHolder.tv_msg.setVisibility(View.GONE);
        } else if (obj instanceof Map) {
            Map map = (Map) obj;
            // A Map item must hold a String under PROPERTY_TITLE_TEXT.
            viewHolder.tv_title.setText(((String) map.get(PROPERTY_TITLE_TEXT)).toString());

            // The message line shows only when the key is present and its value is non-empty. An
            // empty string hides it just as an absent key does.
            if (map.containsKey(PROPERTY_MSG_TEXT)) {
                String msg = ((String) map.get(PROPERTY_MSG_TEXT)).toString();
                if (TextUtils.isEmpty(msg)) {
                    viewHolder.tv_msg.setVisibility(View.GONE);
                }else{
                    viewHolder.tv_msg.setVisibility(View.VISIBLE);
                    viewHolder.tv_msg.setText(msg);
                }
            }else{
                viewHolder.tv_msg.setVisibility(View.GONE);
            }

        }


        return convertView;
    }

    /**
     * Caches the title and message views of one row.
     */
    private class ViewHolder {
        TextView tv_title, tv_msg;
    }

}
