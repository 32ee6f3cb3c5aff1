/*
 * Shows challengeable ride records in a ListView backed by one list that onCreate hands to the
 * adapter. onResume refills that list from the database, capped at MAX_RECORDS, then notifies the
 * adapter. A tap passes the tapped RecordData to the detail screen as a serialized extra.
 */
package com.belleria.workoutplus.record;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.sportmanager.datamanager.database.DatabaseHelper;
import com.belleria.sportmanager.datamanager.datamodel.RecordData;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.CalendarItemAdapter;
import com.belleria.workoutplus.view.MyAppActivity;

import java.util.ArrayList;

/**
 * Lists the finished rides that can be challenged (training rides and routes ridden to the end),
 * newest first. A row opens RecordDetailActivity, whose challenge menu starts the ride.
 */
public class ChallengeRecordActivity extends MyAppActivity implements AdapterView.OnItemClickListener {
    public static final String TAG = ChallengeRecordActivity.class.getSimpleName();

    /**
     * Upper bound passed to the database query, so at most 100 rows are listed.
     */
    private static final int MAX_RECORDS = 100;

    private ListView mlistView;
    /**
     * refreshData clears and refills this same instance rather than replacing it, then notifies
     * the adapter it was given to.
     */
    private ArrayList<Object> mlist = new ArrayList<>();
    private CalendarItemAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_record);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        setTitle(R.string.challenge);

        mlistView = (ListView) findViewById(R.id.list);
        // When the query returns nothing, the ListView hides itself and shows tvEmpty instead.
        mlistView.setEmptyView(findViewById(R.id.tvEmpty));
        mAdapter = new CalendarItemAdapter(this, mlist);
        mlistView.setAdapter(mAdapter);
        mlistView.setOnItemClickListener(this);
    }

    /**
     * Reloaded on every return, so a new challenge ride shows up.
     */
    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void setTitle(int titleId) {
        // Shows the title in the toolbar's own TextView; the toolbar's built-in title was blanked
        // in onCreate.
        TextView tvTitle = (TextView) findViewById(R.id.tvToolbarTitle);
        tvTitle.setText(titleId);
    }

    private void refreshData() {
        DatabaseHelper databaseHelper = new DatabaseHelper(this);
        mlist.clear();
        // Clearing first means each resume shows only the current query result, with no rows left
        // over from earlier loads.
        mlist.addAll(databaseHelper.readSummaryChallengeRecordData(MAX_RECORDS));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object data = mAdapter.getItem(position);
        // Rows whose item is not a RecordData do nothing on tap.
        if (data instanceof RecordData) {
            Intent intent = new Intent(this, RecordDetailActivity.class);
            Bundle bundle = new Bundle();
            // Sent under the key "MyData"; the receiving screen has to read the same key.
            bundle.putSerializable("MyData", (RecordData) data);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }
}
