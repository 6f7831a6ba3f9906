/*
 * Shows the Schedule section as a non-swipe pager whose page count lives in an int counter on
 * ScheduleMainAdapter, starting at one page. addPage and removePage change that counter, call
 * notifyDataSetChanged and move the pager's current item, so the visible step follows the count.
 * Position 0 shows the template page and position 1 shows the schedule page. The adapter and pager
 * exist only after onCreateView has run. The current template and the two scheduling flags are
 * plain fields exposed through getters and setters.
 */
package com.fenvozo.wiserair_android.main.schedule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.fenvozo.wiserair_android.global.TrackApplication;
import com.fenvozo.wiserair_android.main.MainActivity;
import com.fenvozo.wiserair_android.main.R;
import com.fenvozo.wiserair_android.models.ScheduleTemplate;
import com.fenvozo.wiserair_android.widgets.NonSwipePager;

//The fragment for the Schedule Section
public class ScheduleMainFragment extends MainActivity.WiserFragment {
	/**
	 * Assigned in onCreateView; addPage checks it for null before using it.
	 */
	private NonSwipePager pager;
	private ScheduleMainAdapter adapter;
	private ScheduleTemplate currentTemplate;
	/**
	 * Both flags start false; nothing in this class reads them except their getters.
	 */
	private boolean simpleScheduling=false;
	private boolean addFromSimplePage=false;
	
	public ScheduleTemplate getCurrentTemplate() {
		return currentTemplate;
	}
	public void setCurrentTemplate(ScheduleTemplate currentTemplate) {
		this.currentTemplate = currentTemplate;
	}
	
	public boolean isAddFromSimplePage() {
		return addFromSimplePage;
	}
	public void setAddFromSimplePage(boolean addFromSimplePage) {
		this.addFromSimplePage = addFromSimplePage;
	}
	public boolean isSimpleScheduling() {
		return simpleScheduling;
	}
	public void setSimpleScheduling(boolean simpleScheduling) {
		this.simpleScheduling = simpleScheduling;
	}
	public ScheduleMainFragment() {
		// The section number 3 goes into the argument bundle, which Fragment keeps when the
		// fragment is recreated.
		Bundle bun = new Bundle();
		bun.putInt("section_number",3);
		this.setArguments(bun);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Google Analytics Tracker
		Tracker t = ((TrackApplication) getActivity().getApplication()).getTracker(TrackApplication.TrackerName.APP_TRACKER);
		t.setScreenName("Schedule");
		t.send(new HitBuilders.ScreenViewBuilder().build());
		// Each time the view is created, a new adapter replaces the field, so earlier page counts
		// are lost.
		View rootView = inflater.inflate(R.layout.account_settings, container,
				false);
		pager = (NonSwipePager)rootView.findViewById(R.id.settings_pager);
		pager.setAdapter(buildAdapter());
		return(rootView);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	public ScheduleMainAdapter getAdapter(){
		return adapter;
	}

	private PagerAdapter buildAdapter() {
		// Keeping the adapter in a field lets getAdapter, numPages, addPage and removePage act on
		// the same instance the pager shows; the child fragment manager nests the pages inside
		// this fragment.
		adapter = new ScheduleMainAdapter(getActivity(),
		                               getChildFragmentManager());
		return(adapter);
	}
	
	/**
	 * Needs onCreateView to have run, because the adapter is null until then.
	 */
	public int numPages(){
		return adapter.getCount();
	}
	
	/**
	 * Returns the index of the new last page, e.g. a count of 1 becomes 2 and it returns 1;
	 * returns 0 if the view is not yet built.
	 */
	public int addPage(){
		if (adapter!=null && pager!=null){
			adapter.size++;
			adapter.notifyDataSetChanged();
			pager.setCurrentItem(pager.getCurrentItem()+1);
			return adapter.getCount()-1;
		}
		else return 0;
	}
	
	/**
	 * Keeps at least one page; when the last page is showing, the pager steps back first, e.g.
	 * count 2 on item 1 moves to item 0, then the count drops to 1.
	 */
	public void removePage(){
		if (adapter.getCount()>1){
			if (adapter.getCount()-1==pager.getCurrentItem()){
				if (adapter.getCount()-1 == adapter.getCount()-1)pager.setCurrentItem(adapter.getCount()-2);
				else if(adapter.getCount()-1 ==0)pager.setCurrentItem(1);
				
			}
			adapter.size--;		
			adapter.notifyDataSetChanged();
			
		}
			
	}
	public class ScheduleMainAdapter extends FragmentPagerAdapter {
		/**
		 * The enclosing fragment changes this directly, and each change must be followed by
		 * notifyDataSetChanged.
		 */
		int size=1;
		Context context;
		public ScheduleMainAdapter(Context _context, FragmentManager mgr) {
			super(mgr);
			context = _context;
		}
		@Override
		public int getCount() {
			return(size);
		}
		@Override
		public int getItemPosition(Object object)
		{
		    // POSITION_NONE makes ViewPager treat every existing page as gone on each
		    // notifyDataSetChanged, so the pages are rebuilt after a count change.
		    return POSITION_NONE;
		}
		
		@Override
		public Fragment getItem(int position) {
			if(position==0)return new ScheduleTemplateFragment();
			else if (position==1)return new ScheduleFragment();
			else return null;
		}
		        
	}
}
