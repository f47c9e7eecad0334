/*
 * Shows the TrafficCounter's byte totals as an expandable list, with one group per category
 * subtotal and detail rows under it, and lets the user start, stop, refresh or clear counting.
 * Each button acts on the shared counter and then calls refresh. refresh matches the Start and
 * Stop enabled states to the counter and asks the adapter to redraw. The adapter reads the
 * counter's subTotals list and details map directly, so each redraw shows whatever those
 * collections hold at that moment. Start and stop also save the on/off choice under
 * enable_traffic_counter in nanopage_config.
 */
package com.i9i8.nanopage;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorterix.nanopage.common.TrafficCounter;

import java.util.HashMap;
import java.util.List;

public class NanopageTrafficCounterActivity extends CustomActivity {
    /**
     * The activity and its adapter share this singleton counter.
     */
    private TrafficCounter trafficCounter = TrafficCounter.getInstance();
    private CounterExpandableListAdapter mAdapter = null;
    private ExpandableListView mListView = null;
    private Button mStartButton = null;
    private Button mStopButton = null;
    private Button mRefreshButton = null;
    private Button mClearButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // setTheme runs before setContentView so that the chosen theme applies to the inflated
        // views; the black theme takes precedence over any skin, and an unknown skin falls back to
        // the default light title-bar theme.
        if (PreferencesStore.currentThemeBlack) {
        	setTheme(R.style.Theme_Black_Custom);
        } else {
        	if (PreferencesStore.currentSkin.equals("pink"))
        		setTheme(R.style.Theme_Light_PINK);
        	else if (PreferencesStore.currentSkin.equals("black"))
        		setTheme(R.style.Theme_Light_BLACK);
        	else if (PreferencesStore.currentSkin.equals("red"))
        		setTheme(R.style.Theme_Light_RED);
        	else
        		setTheme(R.style.Theme_Light_CustomeTitleBar);
        }

		setContentView(R.layout.nanopage_traffic_counter);
		
		mListView = (ExpandableListView)findViewById(R.id.traffic_counter);
		mAdapter = new CounterExpandableListAdapter(this);
		mListView.setAdapter(mAdapter);
		
		mStartButton = (Button)findViewById(R.id.start);
		mRefreshButton = (Button)findViewById(R.id.refresh);
		mClearButton = (Button)findViewById(R.id.clear);
		mStopButton = (Button)findViewById(R.id.stop);
		
		mStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The counter and the stored flag change first, so refresh sees the new state.
				turnOn();				
				refresh();
			}
		});
		
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});
		
		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				turnOff();
				refresh();
			}
		});
		
		mClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				trafficCounter.clear();
				refresh();
			}
		});
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Refreshing on every start keeps the buttons and totals current when the user returns to
		// the screen.
		refresh();
	}
	
	/**
	 * Turns counting on, then stores true in preferences; if saving fails, the error is printed
	 * and the counter stays on regardless.
	 */
	public void turnOn() {
		trafficCounter.turnOn(2);
		try{
    		SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("enable_traffic_counter", true);
			editor.commit();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	/**
	 * Mirrors turnOn: stops counting, then stores false; a save failure is only printed.
	 */
	public void turnOff() {
		trafficCounter.turnOff();
		try{
    		SharedPreferences settings = getSharedPreferences("nanopage_config", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("enable_traffic_counter", false);
			editor.commit();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	
	public void refresh() {
		// Exactly one of Start and Stop is enabled, matching the counter's current state.
		if (trafficCounter.isEnabled()) {
			mStartButton.setEnabled(false);
			mStopButton.setEnabled(true);
		} else {
			mStartButton.setEnabled(true);
			mStopButton.setEnabled(false);
		}
		mAdapter.notifyDataSetChanged();
	}
	
    private class CounterExpandableListAdapter extends BaseExpandableListAdapter {
        private Context mContext = null;

        private HashMap<String, List<TrafficCounter.CountRecord>> details;
        private List<TrafficCounter.CountRecord> subTotals;
    	
    	public CounterExpandableListAdapter(Context context) {
            mContext = context;
            // Keeps the references read at construction; notifyDataSetChanged redraws from these
            // same objects.
            details = trafficCounter.details;
            subTotals = trafficCounter.subTotals;
    	}
    	
    	@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getChild(int groupPosition,
				int childPosition) {
			// Children are looked up in the details map by the group's category name; a missing
			// category or an out-of-range position gives null.
			TrafficCounter.CountRecord parent = (TrafficCounter.CountRecord) getGroup(groupPosition);
			List<TrafficCounter.CountRecord> child = details.get(parent.name);
			
			if (child != null) {
				if (childPosition >= 0 && childPosition < child.size()) {
					return child.get(childPosition);
				}
			}
			
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions and hasStableIds returns false, so the list does not rely on
			// them across data changes.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
            TrafficCounter.CountRecord child = (TrafficCounter.CountRecord) getChild(groupPosition,
                    childPosition);

            View view;
            // Recycled rows are reused; only a fresh row is inflated, using the same item layout
            // as the group rows.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.nanopage_traffic_counter_item,
                        null);
            } else {
                view = convertView;
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(child.name);
            TextView download = (TextView) view.findViewById(R.id.download);
            download.setText(Utils.prettyBytes(child.download));
            TextView upload = (TextView) view.findViewById(R.id.upload);
            upload.setText(Utils.prettyBytes(child.upload));
            return view;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String category = ((TrafficCounter.CountRecord) getGroup(groupPosition)).name;
			List<TrafficCounter.CountRecord> list = details.get(category);
			// A category with no detail list has no children.
			return list == null ? 0 : list.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return subTotals.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return subTotals.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
            TrafficCounter.CountRecord group = (TrafficCounter.CountRecord) getGroup(groupPosition);

            View view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                view = inflater.inflate(R.layout.nanopage_traffic_counter_item, null);
            } else {
                view = convertView;
            }

            TextView name = (TextView) view.findViewById(R.id.name);
            name.setText(group.name);

            TextView download = (TextView) view.findViewById(R.id.download);
            download.setText(Utils.prettyBytes(group.download));

            TextView upload = (TextView) view.findViewById(R.id.upload);
            upload.setText(Utils.prettyBytes(group.upload));
            return view;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Detail rows are selectable, while areAllItemsEnabled returning false tells the list not
		 * to assume that every item is enabled.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
    }
}
