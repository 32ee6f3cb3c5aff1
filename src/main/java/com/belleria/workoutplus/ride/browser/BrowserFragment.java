/*
 * Lists the importable files in the app's external "import" folder and hands a tapped file to
 * ImportActivity. The list view is bound in onViewCreated, and the adapter and empty message are
 * set up in onActivityCreated. This ordering means refreshData, run from onResume, finds mlist and
 * mAdapter already built. refreshData rescans the folder and refills mlist in place. A tap stores
 * the file in selectedFile, which is also written to the saved-state bundle, and starts
 * ImportActivity. Certain result codes then delete that file and reload the list. The info menu
 * item shows the folder path in a dialog.
 */
package com.belleria.workoutplus.ride.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.BrowserAdapter;
import com.belleria.workoutplus.ride.ImportActivity;
import com.belleria.workoutplus.view.MyDialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class BrowserFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * BrowserActivity adds this fragment under this tag.
     */
    public static final String TAG = BrowserFragment.class.getSimpleName();


    private BrowserAdapter mAdapter;
    /**
     * Handed to the adapter in init. refreshData clears and refills it, then notifies the adapter.
     */
    private ArrayList<File> mlist;


    private ListView mlistView;




    //==============================================================================================
    // Init
    //==============================================================================================


    private String browserFolderPath = MainApplication.mContext.getExternalFilesDir("import").getPath();


    /**
     * The part of browserFolderPath from "/Android/" onward. It is set in init and shown in both
     * the empty view and the info dialog.
     */
    private String storageDirectory;
    public static BrowserFragment newInstance(Bundle params) {


        BrowserFragment fragment = new BrowserFragment();
        // The params bundle becomes the fragment's arguments. BrowserActivity uses the constructor
        // plus setArguments instead.
        fragment.setArguments(params);

        return fragment;
    }

    public static String tabTitle(){
        return MainApplication.mContext.getString(R.string.search_workout);
    }


    public BrowserFragment() {
    }
    //==============================================================================================
    // Override
    //==============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.content_list, container, false);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        findContentView();

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A retained instance keeps fields such as mlist and selectedFile across configuration
        // changes. Even so, init runs again for each new view and rebuilds the list and the
        // adapter.
        setRetainInstance(true);

        setViewListener();

        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Restores the tapped file's path, so that onActivityResult can still delete it if the
        // fragment was recreated while ImportActivity was open.
        if (savedInstanceState != null && savedInstanceState.getString("selectedFile") != null) {
            selectedFile = new File(savedInstanceState.getString("selectedFile"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (selectedFile != null) {
            outState.putString("selectedFile", selectedFile.getPath());
        }
    }


    private void findContentView() {
        // getView() is non-null only from onViewCreated on, which is why this runs there.
        mlistView = (ListView) getView().findViewById(R.id.list);
        LinearLayout mlayout= (LinearLayout) getView().findViewById(R.id.layout);
        mlayout.setBackgroundResource(R.drawable.drawableSecondaryBlack);
    }


    private void setViewListener() {
        mlistView.setOnItemClickListener(this);
    }



    @Override
    public void onResume() {
        super.onResume();

        // Rescanning on every resume picks up files added or removed in the meantime, for example
        // after returning from ImportActivity.
        refreshData();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        uninit();
    }


    private void init() {

        // Example: "/storage/emulated/0/Android/data/x/files/import" becomes
        // "/Android/data/x/files/import". If "/Android/" is absent, indexOf gives -1 and substring
        // throws StringIndexOutOfBoundsException.
        storageDirectory = browserFolderPath.substring(browserFolderPath.indexOf("/Android/"));

        mlist = new ArrayList<>();


        View mLayoutEmpty = getView().findViewById(R.id.layoutEmpty);
        TextView tvEmpty = (TextView) mLayoutEmpty.findViewById(R.id.tvMsg);
        tvEmpty.setText(getString(R.string.storage_directory) + "\n" + storageDirectory);
        tvEmpty.setVisibility(View.VISIBLE);


        tvEmpty.setTextColor(getActivity().getResources().getColor(R.color.colorTextGray));

        // The empty layout, with its storage path message, replaces the list whenever mlist is
        // empty.
        mlistView.setEmptyView(mLayoutEmpty);

        mAdapter = new BrowserAdapter(getActivity(), mlist);

        mlistView.setAdapter(mAdapter);
    }



    public void refreshData() {

        ArrayList<File> fileList = new ArrayList<>();
        // listFiles returns null when the folder cannot be listed, so an empty array stands in and
        // the list simply ends up empty.
        File[] files = getBrowserDirectory().listFiles();
        if (files == null) files = new File[0];
        for (File file : files) {
            // Keeps only plain files for which ImportActivity.getFileType returns non-null.
            // Subfolders and names of other types are skipped.
            if (!file.isDirectory() && ImportActivity.getFileType(file.getName()) != null) {
                fileList.add(file);
            }
        }

        // The list is refilled only after the scan finishes, then the adapter is told to redraw.
        mlist.clear();
        mlist.addAll(fileList);

        mAdapter.notifyDataSetChanged();
    }

    //==============================================================================================
    // Options Menu
    //==============================================================================================


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_browser, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        if (itemId == R.id.action_info) {

            // The callback's positive button does nothing, so the dialog only informs and can also
            // be cancelled.
            MyDialogFragment.MessageDialogCallback callback = new MyDialogFragment.MessageDialogCallback() {
                @Override
                public void clickPositiveButton() {

                }
            };

            HashMap params = new HashMap();
            params.put("msg_text",getString(R.string.storage_directory) + "\n" + storageDirectory);

            MyDialogFragment fragment = new MyDialogFragment(callback, params);

            fragment.setCancelable(true);

            fragment.show(getFragmentManager(), "MessageDialog");
        }
        // Every item, including action_info, still falls through to super.
        return super.onOptionsItemSelected(item);
    }

    //==============================================================================================
    // On Click
    //==============================================================================================


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Kept in a field so that onActivityResult knows which file to delete.
        this.selectedFile = mAdapter.getItem(position);
        Uri file = Uri.fromFile(selectedFile);

        Intent importIntent = new Intent(getActivity(), ImportActivity.class);
        importIntent.setData(file);
        // Request code 456 must match the check in onActivityResult.
        startActivityForResult(importIntent, 456);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 456) {

            // Result 1 and results 2, 3 and 4 take the same path: delete the selected file, log
            // whether delete succeeded, and rescan. Any other result leaves the file in place.
            if (resultCode == 1) {

                boolean isDelete = this.selectedFile.delete();

                Log.d(TAG, "delete file~" + this.selectedFile.getPath() + "(" + String.valueOf(isDelete) + ")");

                refreshData();

            } else if (resultCode == 2 || resultCode == 3 || resultCode == 4 ) {

                boolean isDelete = this.selectedFile.delete();

                Log.d(TAG, "delete file~" + this.selectedFile.getPath() + "(" + String.valueOf(isDelete) + ")");

                refreshData();
            }
        }
    }


    private File selectedFile;
    /**
     * Creates the import folder if it is missing. The mkdirs result is not checked, so a failure
     * surfaces as a null listing in refreshData.
     */
    private File getBrowserDirectory() {


        File browserDirectory = new File(browserFolderPath);
        if (!browserDirectory.exists()) {
            browserDirectory.mkdirs();
        }
        return browserDirectory;
    }

    private void uninit() {
    }

}
