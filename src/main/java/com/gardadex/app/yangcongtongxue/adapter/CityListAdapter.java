/*
 * Drives a city picker list: row 0 shows the located city, row 1 a fixed grid of hot cities, and
 * each later row one lettered group of cities in a grid. The row count comes from the list passed
 * in, while group rows read their cities at the same position from Constant.cityList. Taps in all
 * three kinds of row reach one OnCityClickListener as the city's name.
 */
package com.gardadex.app.yangcongtongxue.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gardadex.app.yangcongtongxue.R;
import com.gardadex.app.yangcongtongxue.util.Constant;
import com.gardadex.app.yangcongtongxue.util.PinYinUtil;
import com.gardadex.app.yangcongtongxue.widget.WrapHeightGridView;

import java.util.ArrayList;
import java.util.List;

public class CityListAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * This is the list given to the constructor. Only its size and items back getCount and
	 * getItem, and the constructor may insert the two marker groups into it.
	 */
	private List<List<String>> mCities;
	/**
	 * Group rows from position 2 on read their cities here, using the same position as mCities.
	 */
	private List<List<String>> cities;
	private LayoutInflater inflater;
	private OnCityClickListener onCityClickListener;

	public CityListAdapter(Context context, List<List<String>> cities) {
		mContext = context;
		this.mCities = cities;
		this.cities = Constant.cityList;
		inflater = LayoutInflater.from(context);
		// This null check and the inserts below act on the parameter, which shadows the field. A
		// null argument therefore leaves mCities null, and getCount returns 0.
		if (cities == null) {
			cities = new ArrayList<List<String>>();
		}
		// With more than one group, "定位" and "热门" are inserted at positions 0 and 1 unless already
		// there, so real groups start at 2 as getItemViewType expects; e.g. [[A..],[B..]] becomes
		// [[定位],[热门],[A..],[B..]].
		if (cities.size() > 1) {
			if (!cities.get(0).get(0).equals("定位")) {
				List<String> tmp = new ArrayList<String>();
				tmp.add("定位");
				cities.add(0, tmp);
			}
			if (!cities.get(1).get(0).equals("热门")) {
				List<String> tmp = new ArrayList<String>();
				tmp.add("热门");
				cities.add(1, tmp);
			}
		}
	}

	private static final int VIEW_TYPE_COUNT = 3;

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 gives type 0 and position 1 gives type 1. Every position from 2 up, e.g. 7,
		// collapses to type 2, which keeps the range within VIEW_TYPE_COUNT of 3.
		return position >= 2 ? 2 : position;
	}

	@Override
	public int getCount() {
		return mCities == null ? 0 : mCities.size();
	}

	@Override
	public List<String> getItem(int position) {
		return mCities == null ? null : mCities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		switch (getItemViewType(position)) {
		case 0:
			// The location and hot rows inflate a new view on every call instead of reusing
			// convertView.
			convertView = inflater.inflate(R.layout.view_locate_city, parent,
					false);
			TextView tv_located_city = (TextView) convertView
					.findViewById(R.id.tv_located_city);
			tv_located_city.setText(Constant.locationCity);
			tv_located_city.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onCityClickListener != null) {
						onCityClickListener.onCityClick(Constant.locationCity);
					}
				}
			});
			break;
		case 1:
			String[] hotCities = new String[] { "全国", "北京", "上海", "杭州", "深圳",
					"广州", "成都", "南京" };
			List<String> hots = new ArrayList<String>();
			for (String city : hotCities) {
				hots.add(city);
			}
			convertView = inflater.inflate(R.layout.view_hot_city, parent,
					false);
			final WrapHeightGridView gridView = (WrapHeightGridView) convertView
					.findViewById(R.id.gridview_hot_city);
			final HotCityGridAdapter hotCityGridAdapter = new HotCityGridAdapter(
					mContext, hots);
			gridView.setAdapter(hotCityGridAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					if (onCityClickListener != null) {
						onCityClickListener.onCityClick(hotCityGridAdapter
								.getItem(position));
					}
				}
			});
			break;
		case 2:
			final CityViewHolder cityViewHolder;
			// Only group rows reuse convertView. The view type ensures that a recycled view here
			// came from a group row, so its tag holds a CityViewHolder.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_city, parent,
						false);
				cityViewHolder = new CityViewHolder();
				cityViewHolder.letter = (TextView) convertView
						.findViewById(R.id.city_tip_tv);
				cityViewHolder.name = (WrapHeightGridView) convertView
						.findViewById(R.id.gridview_city_gv);
				convertView.setTag(cityViewHolder);
			} else {
				cityViewHolder = (CityViewHolder) convertView.getTag();
			}
			// The header letter comes from the group's first entry, uppercased and cut to one
			// character.
			if (cities.get(position).size() > 0) {
				cityViewHolder.letter.setText(PinYinUtil
						.getFirstSpell(cities.get(position).get(0))
						.toUpperCase().substring(0, 1));
				// A new grid adapter is built on each bind and the click listener captures it, so
				// a recycled row reports names from the group it now shows.
				final HotCityGridAdapter cityGridAdapter = new HotCityGridAdapter(
						mContext, cities.get(position));
				cityViewHolder.name.setAdapter(cityGridAdapter);
				cityViewHolder.name
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								if (onCityClickListener != null) {
									onCityClickListener
											.onCityClick(cityGridAdapter
													.getItem(position));
								}
							}
						});
			}

			break;
		}
		return convertView;
	}

	public void setOnCityClickListener(OnCityClickListener onCityClickListener) {
		this.onCityClickListener = onCityClickListener;
	}

	public static class CityViewHolder {
		TextView letter;
		WrapHeightGridView name;
	}

	public interface OnCityClickListener {
		public void onCityClick(String name);
	}
}
