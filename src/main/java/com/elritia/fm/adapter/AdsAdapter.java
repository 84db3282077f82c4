/*
 * Shows a list of prebuilt views as ViewPager pages and reports a tap on a page to an adsClick
 * callback with that page's index. The pager adds a page's view to the container when it creates
 * the page and removes it when it destroys the page. The view itself is returned as the page key,
 * so isViewFromObject matches by identity.
 */
package com.elritia.fm.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class AdsAdapter extends PagerAdapter
{
	private List<View> mViews;
	private adsClick clickListener ;

	public AdsAdapter( adsClick listener , List<View> views)
	{
		mViews= views;
		clickListener = listener ;
	}

	/**
	 * getCount reads the new list directly, so the caller must tell the pager the data changed.
	 */
	public void setList(List<View> list)
	{
		mViews = list;
	}
	@Override
	public int getCount()
	{
		return mViews.size();
	}

	@Override
	public void destroyItem(View container, int position, Object object)
	{
		((ViewPager) container).removeView(mViews.get(position));
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object instantiateItem(View container,final int pos)
	{
		((ViewPager) container).addView(mViews.get(pos));
		final View view = mViews.get(pos);
		// The listener captures this page's index, so a tap reports the same index for as long as
		// the page exists.
		view.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				clickListener.adsOnclick(pos);
			}
			
		});
		return view;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	
	public interface adsClick{
		public void adsOnclick( int pos );
	}
}
