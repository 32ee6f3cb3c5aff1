/*
 * Renders a mixed list in which each element is either a String, shown as a title-only row, or a
 * Map of text properties. A Map row shows a title and up to two content blocks, each with an
 * optional sub-line. Callers build the maps with the public key constants. All rows share one
 * layout and holder, and the two content blocks are hidden or shown on each bind according to
 * which keys the map contains. A sub color, when set, is applied to the content texts last.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belleria.workoutplus.R;

import java.util.List;
import java.util.Map;

public class InfoAdapter extends BaseAdapter
{

    /**
     * Returned by getItemViewType to tell String rows from Map rows.
     */
    private static int TYPE_STRING = 1;
    private static int TYPE_MAP = 2;

    /**
     * Map key for the row title. Its value must be present and must be a String, because getView
     * casts it and calls toString on it.
     */
    public static final String PROPERTY_TITLE_TEXT = "title_text";

    /**
     * Keys for the first content block. The sub-content key is read only when the content key is
     * also present.
     */
    public static final String PROPERTY_CONTENT_TEXT1 = "content_text1";
    public static final String PROPERTY_SUBCONTENT_TEXT1 = "sub_content_text1";

    /**
     * Keys for the second content block, with the same rule as the first: its sub-line is used
     * only together with its content.
     */
    public static final String PROPERTY_CONTENT_TEXT2 = "content_text2";
    public static final String PROPERTY_SUBCONTENT_TEXT2 = "sub_content_text2";


    private LayoutInflater mInflater;

    private List mlist;

    /**
     * Black means no override, and any other value recolors all four content texts on every bind.
     */
    private int subColor = Color.BLACK;

    public void setSubColor(int color)
    {
        this.subColor = color;
    }

    public InfoAdapter(Context c, List list) {
        mInflater = LayoutInflater.from(c);
        this.mlist = list;
    }

    @Override
    public int getCount() {
        // A null list is shown as empty.
        return null != mlist ? mlist.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not a String, including null, is classed as the map type.
        if(getItem(position) instanceof String){
            return TYPE_STRING;
        }
        return TYPE_MAP;
    }

    @Override
    public Object getItem(int i) {
        return mlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup)
    {
        View rView = null;

        ViewHolder mHolder = null;
        if (view == null) {
            rView = mInflater.inflate(R.layout.item_info, viewGroup, false);
            mHolder = new ViewHolder();
            mHolder.title = (TextView) rView.findViewById(R.id.title);

            mHolder.context1 = (TextView) rView.findViewById(R.id.context1);
            mHolder.subContext1 = (TextView) rView.findViewById(R.id.subContext1);

            mHolder.context2 = (TextView) rView.findViewById(R.id.context2);
            mHolder.subContext2 = (TextView) rView.findViewById(R.id.subContext2);

            mHolder.layout1 = (LinearLayout) rView.findViewById(R.id.layout1);
            mHolder.layout2 = (LinearLayout) rView.findViewById(R.id.layout2);
            mHolder.frameLayout1 = (FrameLayout)rView.findViewById(R.id.frameLayout1);

            rView.setTag(mHolder);
        }
        else
        {
            rView = view;
            mHolder = (ViewHolder) rView.getTag();
        }

        if(getItem(position) instanceof String)
        {
            String mData = (String) getItem(position);
            mHolder.title.setText(mData);
            // String rows hide the first content block and show only the title.
            mHolder.frameLayout1.setVisibility(View.GONE);
        }
        else if(getItem(position) instanceof Map)
        {
            Map mData = (Map) getItem(position);
            mHolder.title.setText(((String) mData.get(PROPERTY_TITLE_TEXT)).toString());

            // Both blocks are hidden first and shown again only when their keys exist. For
            // example, a map with a title and CONTENT_TEXT2 only shows the title and the second
            // block.
            mHolder.frameLayout1.setVisibility(View.GONE);
            mHolder.layout2.setVisibility(View.GONE);
            if(mData.containsKey(PROPERTY_CONTENT_TEXT1))
            {
                mHolder.frameLayout1.setVisibility(View.VISIBLE);

                String text = ((String) mData.get(PROPERTY_CONTENT_TEXT1)).toString();
                mHolder.context1.setText(text);
                if(mData.containsKey(PROPERTY_SUBCONTENT_TEXT1))
                {
                    String subtext = ((String) mData.get(PROPERTY_SUBCONTENT_TEXT1)).toString();
                    mHolder.subContext1.setText(subtext);
                }
                else
                {
                    // Cleared so that a sub-line from a recycled row does not stay on screen.
                    mHolder.subContext1.setText("");
                }
            }

            if(mData.containsKey(PROPERTY_CONTENT_TEXT2))
            {
                mHolder.layout2.setVisibility(View.VISIBLE);

                String text = ((String) mData.get(PROPERTY_CONTENT_TEXT2)).toString();
                mHolder.context2.setText(text);
                if(mData.containsKey(PROPERTY_SUBCONTENT_TEXT2))
                {
                    String subtext = ((String) mData.get(PROPERTY_SUBCONTENT_TEXT2)).toString();
                    mHolder.subContext2.setText(subtext);
                }
                else
                {
                    // Cleared for the same reason as the first block's sub-line.
                    mHolder.subContext2.setText("");
                }
            }
        }


        // Runs after either branch, so String rows get the color too, even though their content
        // blocks are hidden.
        if(subColor != Color.BLACK)
        {
            mHolder.context1.setTextColor(subColor);
            mHolder.subContext1.setTextColor(subColor);
            mHolder.context2.setTextColor(subColor);
            mHolder.subContext2.setTextColor(subColor);
        }

        return rView;
    }

    private class ViewHolder {
        TextView title;
        TextView context1;
        TextView subContext1;
        TextView context2;
        TextView subContext2;
        LinearLayout layout1,layout2;
        FrameLayout frameLayout1;
    }
}
