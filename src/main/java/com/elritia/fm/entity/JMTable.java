/*
 * Nothing here links jmId, infos and currentJmInfo. A caller finds the entry of infos whose id
 * equals jmId and stores it with setCurrentJmInfo; until then getCurrentJmInfo returns null. infos
 * is null until set.
 */
package com.elritia.fm.entity;

import com.elritia.br.data.ListViewItemData;

import java.io.Serializable;
import java.util.List;

/**
 * A station's programme schedule from br.do?m=getJm: the station (id, name, image), its programmes
 * of the day in time order and the id of the one on air when the schedule was fetched (getJmId).
 * The screens pick the current programme out of getInfos by that id and keep it with
 * setCurrentJmInfo. Travels in intents, so it is Serializable.
 */
public class JMTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String img;
	/**
	 * Holds a programme id that is compared with JMInfo.getId; it is not a position in infos.
	 */
	private String jmId;
	/**
	 * Serialization includes the whole list and the current entry, so an intent carries the full
	 * day's schedule.
	 */
	private List<JMInfo> infos;
	private JMInfo currentJmInfo;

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

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getJmId() {
		return jmId;
	}

	public void setJmId(String jmId) {
		this.jmId = jmId;
	}

	public List<JMInfo> getInfos() {
		return infos;
	}

	public void setInfos(List<JMInfo> infos) {
		this.infos = infos;
	}

	public JMInfo getCurrentJmInfo() {
		return currentJmInfo;
	}

	public void setCurrentJmInfo(JMInfo currentJmInfo) {
		this.currentJmInfo = currentJmInfo;
	}

	/**
	 * One programme: start time "HH:mm", duration in seconds (as text) and its hosts.
	 */
	public static class JMInfo extends ListViewItemData {

		private static final long serialVersionUID = 1L;

		/**
		 * JMInfo extends ListViewItemData so that ListViewAdapter can show a schedule as rows;
		 * this id is the value compared with JMTable's jmId.
		 */
		private String id;
		private String name;
		private String startTime;
		/**
		 * Example: start "08:00" with duration "3600" runs one hour, to 09:00. Both stay text, so
		 * callers parse them.
		 */
		private String duration;
		/**
		 * The hosts in order; Actor is Serializable, so the list travels with the programme.
		 */
		private List<Actor> list;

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

		public String getStartTime() {
			return startTime;
		}

		public void setStartTime(String startTime) {
			this.startTime = startTime;
		}

		public String getDuration() {
			return duration;
		}

		public void setDuration(String duration) {
			this.duration = duration;
		}

		public List<Actor> getList() {
			return list;
		}

		public void setList(List<Actor> list) {
			this.list = list;
		}
	}

	/**
	 * A host of a programme.
	 */
	public static class Actor implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
