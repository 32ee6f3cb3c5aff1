/*
 * Hosts a single CalendarFragment under a toolbar whose title appears in a scrolling marquee text
 * view instead of the toolbar itself. onCreate sets up the toolbar and marquee, then adds the
 * fragment on first creation and passes the launching intent's extras to it as arguments. Both
 * setTitle overloads write to the marquee view, which is how the fragment's date titles reach the
 * screen.
 */
package com.belleria.workoutplus;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.TextView;

import com.belleria.workoutplus.view.MyAppActivity;

public class CalendarActivity extends MyAppActivity
{
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);

		//----- set Marquee
		TextView txtMarquee = (TextView)findViewById(R.id.tvToolbarTitle);
		// A marquee scrolls only while the view is single-line and focused or selected, hence the
		// focus, single-line and selected calls; a repeat limit of -1 scrolls without end.
		txtMarquee.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		txtMarquee.setFocusable(true);
		txtMarquee.setFocusableInTouchMode(true);
		txtMarquee.requestFocus();
		txtMarquee.setSingleLine(true);
		txtMarquee.setSelected(true);
		txtMarquee.setMarqueeRepeatLimit(-1);

		findContentView();
		setViewListener();
		init(savedInstanceState);
	}

	protected void onDestroy()
	{
		super.onDestroy();
		uninit();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		TextView txtMarquee = (TextView)findViewById(R.id.tvToolbarTitle);
		txtMarquee.setText(titleId);

	}

	@Override
	public void setTitle(CharSequence title) {
		TextView txtMarquee = (TextView)findViewById(R.id.tvToolbarTitle);
		txtMarquee.setText(title);
	}

	private void init(Bundle savedInstanceState)
	{
		// On recreation the fragment manager restores the existing fragment, so adding one only
		// when there is no saved state avoids a second copy.
		if(savedInstanceState == null)
		{
			Bundle bundle = getIntent().getExtras();
			Fragment fragment = CalendarFragment.newInstance();
			fragment.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, CalendarFragment.TAG).commit();
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) //back 上一頁
		{
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	private void findContentView(){}

	private void setViewListener(){}

	private void uninit(){}
}
