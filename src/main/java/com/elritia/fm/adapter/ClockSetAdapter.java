/*
 * Binds alarm entries to rows that show the time in 12-hour form, the name and a repeat summary,
 * with either an on/off switch or, in edit mode, a selection mark. Tapping the switch flips the
 * entry's state between "1" and "0". It then cancels or schedules a broadcast to
 * NormalAlarmReceiver keyed by the entry's index, saves the entry through BaseData.cacheInfo and
 * rebinds the list. The repeat cycle is a comma-separated string of eight flags: the first means
 * once, and the next seven stand for Monday to Sunday.
 */
package com.elritia.fm.adapter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elritia.danke.R;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.receiver.NormalAlarmReceiver;
import com.elritia.fm.util.BaseData;

import java.util.Calendar;
import java.util.List;

public class ClockSetAdapter extends BaseAdapter
{

	final static String TAG = "FavAdapter";

	private LayoutInflater mInflater = null;
	/**
	 * 上下文
	 */
	private Context context ;
	/**
	 * 数据源
	 */
	public List<ClockSetData>	list;
	/**
	 * True shows the selection mark in each row, and false shows the on/off switch. setEdit does
	 * not rebind, so the change appears on the next bind.
	 */
	private boolean							isEdit	= false;
	/**
	 * 界面
	 */
	ViewHolder									mHolder	= null;
	/**
	 * May be null. Switching then still updates and stores the state, but no alarm is set or
	 * cancelled.
	 */
	private AlarmManager 	alarmManager ;
	/**
	 * Labels are loaded in the constructor and read by the static amPm helper.
	 */
	static String am;
	static String pm;


	public ClockSetAdapter(Context conx, List<ClockSetData> clockList, AlarmManager  alm )
	{
		am = conx.getString(R.string.am);
		pm = conx.getString(R.string.pm);
		context = conx ;
		alarmManager = alm;
		list = clockList;
		mInflater = LayoutInflater.from(conx);
	}

	/**
	 * Replaces the backing list without a refresh. The caller must rebind.
	 */
	public void setList(List<ClockSetData> list)
	{
		this.list = list;
	}

	public boolean isEdit()
	{
		return isEdit;
	}

	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			mHolder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.clock_item, null);

			mHolder.mTitle = (TextView) convertView.findViewById(R.id.ci_name);
			mHolder.mCheck = (ImageButton) convertView.findViewById(R.id.ci_check);
			mHolder.mSwitch = (Button) convertView.findViewById(R.id.ci_switch);
			mHolder.mRepeat = (TextView) convertView.findViewById(R.id.ci_repeat);
			mHolder.mRe = (TextView) convertView.findViewById(R.id.ci_re);
			mHolder.mSwitch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The position comes from the tag, which is reset on every bind.
						// The listener is made once per inflated row, so a captured position would
						// go stale.
						int pos = Integer.parseInt(v.getTag().toString());
						if (list.get(pos).getState().equals("1"))
						{
							// 为开, 点击后关闭
							mHolder.mSwitch.setBackgroundResource(R.drawable.switch_off);
							try
							{
								Intent intent = new Intent(context, NormalAlarmReceiver.class);
								// The request code is the entry's index, so this PendingIntent
								// matches the one made when the same entry was switched on.
								PendingIntent sender = PendingIntent.getBroadcast(context, list.get(pos).getIndex(), intent, 0);
								if (alarmManager != null)
								{
									alarmManager.cancel(sender);
								}
								list.get(pos).setState("0");
								BaseData.cacheInfo.updateClockTime(list.get(pos));
								

							}
							catch (Exception e)
							{
							}

						}
						else
						{
							// 为关， 点击后开启
							mHolder.mSwitch.setBackgroundResource(R.drawable.switch_on);

							try
							{
								Intent intent = new Intent(context, NormalAlarmReceiver.class);
								PendingIntent sender = PendingIntent.getBroadcast(context, list.get(pos).getIndex(), intent, 0);
								// One day in milliseconds: 24*60*60*1000 = 86,400,000, which fits
								// in int before widening to long.
								long interval = 1 * 24 * 60 * 60 * 1000;
								// clockTime is epoch milliseconds held as text. A non-number
								// throws, the catch skips setState, and the rebind then redraws
								// the switch from the unchanged state.
								long time = Long.parseLong(list.get(pos).getClockTime());
								// A stored time already past is moved on by whole days to its next occurrence.
								while (time < System.currentTimeMillis())
								{
									// Example: a stored time of yesterday 07:00 becomes today
									// 07:00, or tomorrow 07:00 if today's has passed.
									time += interval;
								}
								if (alarmManager != null)
								{
									// A cycle whose first flag (once) is set gets a one-shot alarm.
									// Anything else repeats every 24 hours from the first time.
									if (list.get(pos).getRepeateCycle().split(",")[0].equals("1"))
									{
										// 设置一次性定时
										alarmManager.set(AlarmManager.RTC_WAKEUP, time, sender);
									}
									else
									{
										// The interval is one day whichever weekday flags are set.
										// The weekday flags only feed the summary text.
										alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, sender);
									}
								
								}
								// Reached only if nothing above threw, so a failure leaves the
								// state at "0".
								list.get(pos).setState("1");
								BaseData.cacheInfo.updateClockTime(list.get(pos));
							}
							catch (Exception e)
							{
							}

						}

						// Rebinding redraws every switch from the saved states.
						ClockSetAdapter.this.notifyDataSetChanged();
					}
					catch (Exception e)
					{
					}

				}
			});
			convertView.setTag(mHolder);
		}
		else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}
		// Visibility follows the current mode on every bind, so a recycled row shows it too.
		if (isEdit)
		{
			mHolder.mCheck.setVisibility(View.VISIBLE);
			mHolder.mSwitch.setVisibility(View.GONE);
		}
		else
		{
			mHolder.mCheck.setVisibility(View.GONE);
			mHolder.mSwitch.setVisibility(View.VISIBLE);
		}
		mHolder.mSwitch.setTag(position);

		// Picks the mark image from the selected flag. The setSelected calls write back the value
		// just read.
		if (!list.get(position).isSelected())
		{
			mHolder.mCheck.setImageResource(R.drawable.select_1);
			list.get(position).setSelected(false);
		}
		else
		{
			mHolder.mCheck.setImageResource(R.drawable.select_2);
			list.get(position).setSelected(true);
		}

		mHolder.mTitle.setText(list.get(position).getName());
		mHolder.mSwitch.setBackgroundResource(list.get(position).getState().equals("1") ? R.drawable.switch_on : R.drawable.switch_off);
		String mStrDate = "";
		String time = list.get(position).getClockTime();
		try
		{
			// If parsing fails, mStrDate stays empty and the title shows blank.
			long lDate = Long.parseLong(time);
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(lDate);
			int hour = mCalendar.get(Calendar.HOUR_OF_DAY);
			int minute = mCalendar.get(Calendar.MINUTE);
			// Example: 13:05 gives pm + "1" + ":" + "05"; 0:30 gives am + "12" + ":" + "30", with
			// no space after the label.
			String hourText = amPm(hour);
			hourText += to12Hour(hour);

			mStrDate = hourText + ":" + pad(minute);

		}
		catch (Exception e)
		{
		}

		// This replaces the name set above; the name goes to mRe instead.
		mHolder.mTitle.setText(mStrDate);
		mHolder.mRepeat.setText(getRepeatString(context, list.get(position).getRepeateCycle()));
		mHolder.mRe.setText(list.get(position).getName());

		return convertView;
	}

	/**
	 * Two-digit minutes: 5 becomes "05", and 10 to 59 are unchanged.
	 */
	private static String pad(int c)
	{
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	/**
	 * Maps 0 to 12 and 13–23 to 1–11, and leaves 1–12 as they are.
	 */
	private static String to12Hour(int c)
	{
		if (c == 12)
			return String.valueOf(c);
		else if (c == 0)
			return String.valueOf(c + 12);
		else if (c > 12)
			return String.valueOf(c - 12);
		else
			return String.valueOf(c);
	}

	/**
	 * Hours 0–11 get am and 12–23 get pm, matching to12Hour.
	 */
	private static String amPm(int c)
	{
		if (c == 12)
			return pm;
		else if (c == 0)
			return am;
		else if (c > 12)
			return pm;
		else
			return am;
	}

	/**
	 * Returns "" for null or for any cycle that does not split into exactly eight fields. A set
	 * first field gives the once label. Otherwise each set field 1–7 appends a space and its day
	 * name in Monday-to-Sunday order, and all seven set gives the everyday label instead. Example:
	 * "0,1,0,1,0,0,0,0" gives " Mon Wed" with a leading space, and all zeros gives "".
	 */
	private String getRepeatString(Context context, String repeatCycle)
	{
		String rtStr = "";
		int dayCount = 0;
		if (repeatCycle == null)
		{
			return "";
		}
		else
		{
			String[] dates = repeatCycle.split(",");
			if (dates == null || dates.length != 8)
			{
				return rtStr;
			}
			else
			{
				if (dates[0].equals("1"))
				{
					rtStr = context.getString(R.string.only_once);

				}
				else
				{
					for (int i = 1; i < dates.length; i++)
					{
						if (dates[i].equals("1"))
						{
							dayCount++;
							if (i == 1)
								rtStr += " " + context.getString(R.string.mon);
							if (i == 2)
								rtStr += " " + context.getString(R.string.tue);
							if (i == 3)
								rtStr += " " + context.getString(R.string.wen);
							if (i == 4)
								rtStr += " " + context.getString(R.string.thu);
							if (i == 5)
								rtStr += " " + context.getString(R.string.fri);
							if (i == 6)
								rtStr += " " + context.getString(R.string.sat);
							if (i == 7)
								rtStr += " " + context.getString(R.string.sun);
						}
					}
					if (dayCount == 7)
					{
						rtStr = context.getString(R.string.everyday);
					}
				}

			}
		}

		return rtStr;
	}

	/**
	 * Holds the views of one row. They are looked up once when the row is inflated and kept as the
	 * row's tag.
	 */
	static class ViewHolder
	{
		public TextView		mRe;
		public TextView		mRepeat;
		public TextView		mTitle;
		public ImageButton	mCheck;
		public Button		mSwitch;
	}

}
