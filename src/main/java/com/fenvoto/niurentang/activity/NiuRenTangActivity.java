/*
 * Hosts a tab strip over a ViewPager, with one NiurentangFragment page per tab. getCategery reads
 * tab names and category ids from two comma-separated config values; the defaults give two tabs,
 * each with id 0. getCategery2 builds the same arrays from a category-list request, always putting
 * the same two fixed tabs first. Page fragments are built from their position alone, and
 * categeryIds holds the id for each position.
 */
package com.fenvoto.niurentang.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.fenvoto.niurentang.Const;
import com.fenvoto.niurentang.R;
import com.fenvoto.niurentang.fragment.NiurentangFragment;
import com.fenvoto.niurentang.model.CategoryList;
import com.fenvoto.niurentang.utils.DefaultCallback;
import com.fenvoto.niurentang.utils.HttpUtil;
import com.fenvoto.niurentang.widget.PagerSlidingTabStrip;
import com.my.androidutils.CommonUtils;
import com.my.androidutils.ConfigUtil;
import com.squareup.okhttp.FormEncodingBuilder;

import java.util.ArrayList;
import java.util.List;

public class NiuRenTangActivity extends FragmentActivity {
 
    private PagerSlidingTabStrip tabs;
    private ViewPager pager;
    private MyPagerAdapter adapter;
    /**
     * Category id for each tab, at the same index as its title.
     */
    public Integer[] categeryIds;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_niurentang);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);
         
        // Initiate PagerSlidingTabStrip
        tabs.setTextSize(CommonUtils.sp2px(this, 15));
        // Converts 4dp into pixels for the gap between pages.
        int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        pager.setPageMargin(pageMargin);
        pager.setOffscreenPageLimit(0);
        getCategery();
    }
     
    /**
     * Selects a page by index; ViewPager clamps an out-of-range index to the valid range.
     */
    public void switchTab(int index) {
    	pager.setCurrentItem(index);
    }
    
    private void getCategery() {
    	// A config string such as "最热,最新" splits into one title per comma-separated entry.
    	String[] tabNames = ConfigUtil.get(Const.KEY_TAB_NAME, "最热,最新").split(",");
    	String[] tabId = ConfigUtil.get(Const.KEY_TAB_ID, "0,0").split(",");
    	categeryIds = new Integer[tabId.length];
    	for (int i = 0; i < tabId.length; i++) {
    		// Integer.valueOf throws NumberFormatException on any entry that is not an integer.
    		categeryIds[i] = Integer.valueOf(tabId[i]);
    	}
         
        // Initiate Adapter
        adapter = new MyPagerAdapter(getSupportFragmentManager(), tabNames);
         
        // Assign adapter to ViewPager
        pager.setAdapter(adapter);
         
        // The strip is bound after the adapter has been set on the pager.
        tabs.setViewPager(pager);
    }
    
    /**
     * Fetches root categories (depth 0) and builds tabs from them, after the two fixed tabs that
     * use id 0.
     */
    private void getCategery2() {
    	FormEncodingBuilder form = new FormEncodingBuilder();
    	form.add("filter:objectType", "KalturaCategoryFilter");
    	form.add("filter:depthEqual", "0");
    	HttpUtil.postFormUrl(Const.HOST + "service=category&action=list", form, new DefaultCallback(){
			@Override
			public void onSuccess(String str) {
				CategoryList categoryList = new Gson().fromJson(str, CategoryList.class);
				
				List<String> tabNameList = new ArrayList<String>();
				List<Integer> cateIdList = new ArrayList<Integer>();
				tabNameList.add("最热");
				tabNameList.add("最新");
				cateIdList.add(0);
				cateIdList.add(0);
				// Each category adds its name and its id together, so titles and ids stay aligned
				// by index.
				for (CategoryList.CategoryInfo info : categoryList.objects) {
					tabNameList.add(info.name);
					cateIdList.add(info.id);
				}
				String[] tabNames = new String[tabNameList.size()];
				tabNameList.toArray(tabNames);
				categeryIds = new Integer[cateIdList.size()];
				cateIdList.toArray(categeryIds);
		        // Initiate Adapter
		        adapter = new MyPagerAdapter(getSupportFragmentManager(), tabNames);
		         
		        // Assign adapter to ViewPager
		        pager.setAdapter(adapter);
		         
		        tabs.setViewPager(pager);
			}
			@Override
			public void onFailed(String code, String msg) {
				// On failure, only the two fixed tabs are built.
				List<String> tabNameList = new ArrayList<String>();
				List<Integer> cateIdList = new ArrayList<Integer>();
				tabNameList.add("最热");
				tabNameList.add("最新");
				cateIdList.add(0);
				cateIdList.add(0);
				String[] tabNames = new String[tabNameList.size()];
				tabNameList.toArray(tabNames);
				categeryIds = new Integer[cateIdList.size()];
				cateIdList.toArray(categeryIds);
		        // Initiate Adapter
		        adapter = new MyPagerAdapter(getSupportFragmentManager(), tabNames);
		         
		        // Assign adapter to ViewPager
		        pager.setAdapter(adapter);
		         
		        tabs.setViewPager(pager);
			}
			@Override
			public void onException(String code, String msg) {
				// An exception gets the same two-tab fallback as onFailed.
				List<String> tabNameList = new ArrayList<String>();
				List<Integer> cateIdList = new ArrayList<Integer>();
				tabNameList.add("最热");
				tabNameList.add("最新");
				cateIdList.add(0);
				cateIdList.add(0);
				String[] tabNames = new String[tabNameList.size()];
				tabNameList.toArray(tabNames);
				categeryIds = new Integer[cateIdList.size()];
				cateIdList.toArray(categeryIds);
		        // Initiate Adapter
		        adapter = new MyPagerAdapter(getSupportFragmentManager(), tabNames);
		         
		        // Assign adapter to ViewPager
		        pager.setAdapter(adapter);
		         
		        tabs.setViewPager(pager);
			}
    	});
    }
     
     
    public class MyPagerAdapter extends FragmentPagerAdapter {
 
        /**
         * These initial titles are always replaced by the constructor argument.
         */
        private String TITLES[] = { "最热","最新","美食控","乐生活","幽默家" };
 
        public MyPagerAdapter(FragmentManager fm, String[] TITLES) {
            super(fm);
            this.TITLES = TITLES;
        }
 
        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }
 
        @Override
        public int getCount() {
            return TITLES.length;
        }
 
        @Override
        public Fragment getItem(final int position) {
            // FragmentPagerAdapter calls this only when its manager has no fragment for that
            // position yet.
            return NiurentangFragment.newInstance(position);
        }
 
    }
     
}
