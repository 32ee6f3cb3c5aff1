/*
 * Lists the steps of one TopicItems: each TopicSteps adds a title row with its title and loop
 * count, followed by one row per Step, under a non-selectable header holding the item title and
 * above a footer. onViewCreated finds the list, then onActivityCreated wires listeners and runs
 * init, which reads the "TopicItems" argument and builds the adapter. changeStepAction turns a
 * topic and step index into an adapter position, and the handler highlights that row and scrolls
 * to it 100 ms later.
 */
package com.belleria.workoutplus.training;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belleria.workoutplus.MainApplication;
import com.belleria.workoutplus.R;
import com.belleria.workoutplus.adapter.TrainingItemAdapter;
import com.belleria.workoutplus.data.Step;
import com.belleria.workoutplus.data.TopicItems;
import com.belleria.workoutplus.data.TopicSteps;
import com.belleria.workoutplus.data.TrainingItem;
import com.belleria.workoutplus.data.TrainingStep;
import com.belleria.workoutplus.data.TrainingTitle;

import java.util.ArrayList;
import java.util.List;

public class ItemDetailFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = ItemDetailFragment.class.getSimpleName();
	
	public static ItemDetailFragment newInstance(Bundle bundle) {  
        ItemDetailFragment fragmentNew = new ItemDetailFragment(); 
        fragmentNew.setArguments(bundle);
		return fragmentNew; 
	}  
	
	public static String tabTitle() {  
		return MainApplication.mContext.getString(R.string.tab_ItemDetail);
	}  

	
	private ListView mlvTopic;
	
	// data
    private TopicItems mTopicItems;
	private TrainingItemAdapter mTrainingItemAdapter;

	/**
	 * Handler for changeStepAction; arg1 is an adapter position, and the header count is added to
	 * turn it into a ListView position.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int selectItem = msg.arg1;

			mTrainingItemAdapter.setSelectedPosition(selectItem);
			mTrainingItemAdapter.notifyDataSetChanged();
			mlvTopic.setSelection(selectItem + mlvTopic.getHeaderViewsCount());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_itemdetail, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		findContentView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	    // Retaining the instance keeps mTopicItems and the adapter across configuration changes.
	    setRetainInstance(true);
	    
	    setViewListener();
	    
	    init();
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		uninit();
	}

	private void findContentView() {
		mlvTopic = (ListView) getView().findViewById(R.id.list);
	}
	
	private void setViewListener() {
		getView().setOnClickListener(this);
		mlvTopic.setOnItemClickListener(this);
	}

	private void init() {
		Bundle bundle = getArguments();
		// Without a "TopicItems" argument, or with an empty step list, init returns before any
		// adapter is set.
		if (bundle != null && bundle.containsKey("TopicItems")) {
			mTopicItems = (TopicItems) bundle.getSerializable("TopicItems");
		}
		if (mTopicItems == null) {
			return;
		}

		List<TopicSteps> topicStepsList = mTopicItems.getTopicStepsList();
		if (topicStepsList == null || topicStepsList.isEmpty()) {
			return;
		}

		List<TrainingItem> trainingItemList = new ArrayList<TrainingItem>();
		for (TopicSteps topicsteps : topicStepsList) {
			// The title row goes in before the topic's steps, which is the row order that
			// changeStepAction counts.
			TrainingTitle trainingTitle = new TrainingTitle(topicsteps.getTitle(), topicsteps.getLoop());
			trainingItemList.add(trainingTitle);

			List<Step> stepList = topicsteps.getTopicStepList();
			for (Step iterable_element : stepList) {
				TrainingStep trainingStep = new TrainingStep(iterable_element);
				trainingItemList.add(trainingStep);
			}
		}


		View view = getActivity().getLayoutInflater().inflate(R.layout.item_training_header, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.text);
		tvTitle.setText(mTopicItems.getTitle());
		// The header and footer are added as non-selectable before setAdapter is called.
		mlvTopic.addHeaderView(view, null, false);

		view = getActivity().getLayoutInflater().inflate(R.layout.item_training_footer, null);
		mlvTopic.addFooterView(view, null, false);

		
		mTrainingItemAdapter = new TrainingItemAdapter(getActivity(), trainingItemList);
		mlvTopic.setAdapter(mTrainingItemAdapter);
	}

	private void uninit() {

	}

	@Override
	public void onClick(View view) {

		
	}

	
	/**
	 * For example, with topics of 2 and 3 steps, (1, 0) counts 2 steps, adds 1 for the next title
	 * to reach 3, then finds the step at 4. The ListView position is 5 once the header is added.
	 * An index that is never found gives the total row count.
	 */
	public void changeStepAction(int topicIndex, int stepIndex) {
		List<TopicSteps> topicStepsList = mTopicItems.getTopicStepsList();
		if (topicStepsList == null || topicStepsList.isEmpty()) {
			return;
		}

		// list position counts one title row per topic plus its steps
		boolean find = false;
		int item = 0;
		for (int i = 0, sizei = topicStepsList.size(); i < sizei; i++) {
			TopicSteps topicsteps = topicStepsList.get(i);
			List<Step> stepList = topicsteps.getTopicStepList();
			for (int j = 0, sizej = stepList.size(); j < sizej; j++) {
				item++;

				if (topicIndex == i && stepIndex == j) {
					find = true;
					break;
				}
			}
			if (find) {
				break;
			}

			item++;
		}

		Log.d(TAG, topicIndex + "/" + stepIndex + "(" + item + ")");

		Message message = new Message();
		message.arg1 = item;
		// The message is delayed 100 ms, and arg1 carries the counted position.
		mHandler.sendMessageDelayed(message, 100);
    }
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		
	}
	

	

}
