/*
 * Builds list rows for a list of files, one row per file, showing the file name, its last-modified
 * time and an icon picked from the file type. getView inflates the row layout only when no view is
 * offered for reuse, and caches the row's child views in a ViewHolder kept as the view's tag so
 * that later calls only rebind text and images. getItem and getItemId read straight from the list
 * that the constructor received.
 */
package com.belleria.workoutplus.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belleria.workoutplus.R;
import com.belleria.workoutplus.common.Utils;
import com.belleria.workoutplus.ride.ImportActivity;

import java.io.File;
import java.util.List;

public class BrowserAdapter extends BaseAdapter {
    private LayoutInflater myInflater;

    private Context mContext;
    /**
     * The list passed to the constructor is stored as given, not copied, and getCount and getItem
     * read it on every call.
     */
    private List<File> mList;

    public BrowserAdapter(Context context, List<File> list) {
        mContext = context;
        myInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public File getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is only the position, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // With no view to reuse, the layout is inflated with attachToRoot false so that the parent
        // list attaches it itself.
        if (convertView == null) {
            convertView = myInflater.inflate(R.layout.listview_item_file, parent, false);

            holder = new ViewHolder();
            holder.iv_img = convertView.findViewById(R.id.iv_img);
            holder.iv_mark = convertView.findViewById(R.id.iv_mark);
            holder.tv_context1 = convertView.findViewById(R.id.tv_context1);
            holder.tv_context2 = convertView.findViewById(R.id.tv_context2);
            holder.tv_title = convertView.findViewById(R.id.tv_title);

            convertView.setTag(holder);
        }
        else {
            // A reused view always carries the holder that was set when it was inflated above.
            holder = (ViewHolder) convertView.getTag();
        }

        File file = getItem(position);

        holder.tv_title.setText(file.getName());

        // File.lastModified gives milliseconds since the epoch, and 0 when the file does not exist
        // or cannot be read.
        holder.tv_context1.setText(Utils.getDateTime("yyyy/MM/dd HH:mm", file.lastModified()));

        // The type is judged from the file name alone, and each known type maps to its own
        // selector drawable.
        ImportActivity.FileType ft = ImportActivity.getFileType(getItem(position).getName());
        if (ft == ImportActivity.FileType.GPX) {
            holder.iv_img.setImageResource(R.drawable.file_gpx_selector);
        }
        else if (ft == ImportActivity.FileType.XPR) {
            holder.iv_img.setImageResource(R.drawable.file_route_selector);
        }
        else if (ft == ImportActivity.FileType.XPW) {
            holder.iv_img.setImageResource(R.drawable.file_userwork_selector);
        }
        else if (ft == ImportActivity.FileType.FIT) {
        holder.iv_img.setImageResource(R.drawable.file_fit_selector);
    }

        return convertView;
    }

    /**
     * Holds the row's child views so that findViewById runs once per inflated row.
     */
    public static class ViewHolder {
        ImageView iv_img;
        ImageView iv_mark;
        TextView tv_context1;
        TextView tv_context2;
        TextView tv_title;
    }

}
