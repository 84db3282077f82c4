/*
 * Plain serializable holder for one alarm row. AddAlarmFragment fills every field except selected
 * and writes the alarm through BaseData.cacheInfo.
 */
package com.elritia.fm.entity;

import com.elritia.br.data.UrlData;

import java.io.Serializable;
import java.util.List;

/**
 * One alarm. index is its row key and the request code of its PendingIntent; id and name are the
 * station's; clockTime is the time in milliseconds as text; repeateCycle holds eight "0"/"1"
 * flags joined by commas (once, Monday ... Sunday); state is "1" when on; list holds the
 * station's play URLs. Travels in intents, so it is Serializable.
 */
public class ClockSetData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Two alarms with the same index would share one PendingIntent, so AddAlarmFragment gives a
	 * new alarm the highest stored index plus one.
	 */
	private int index;
	private String id;
	private String name;
	/**
	 * Read back with Long.parseLong; text that does not parse leaves the alarm form at the current
	 * time.
	 */
	private String clockTime;
	/**
	 * Example: Monday and Sunday only is "0,1,0,0,0,0,0,1"; once is "1,0,0,0,0,0,0,0".
	 */
	private String repeateCycle;
	private String state;
	private List<UrlData> list;
	/**
	 * Starts false and is not set by AddAlarmFragment.
	 */
	private boolean selected = false;

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClockTime() {
		return clockTime;
	}

	public void setClockTime(String clockTime) {
		this.clockTime = clockTime;
	}

	public String getRepeateCycle() {
		return repeateCycle;
	}

	public void setRepeateCycle(String repeateCycle) {
		this.repeateCycle = repeateCycle;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public List<UrlData> getList() {
		return list;
	}

	public void setList(List<UrlData> list) {
		this.list = list;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
