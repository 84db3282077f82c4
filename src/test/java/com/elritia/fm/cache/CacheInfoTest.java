/*
 * Exercises CacheInfo in a Robolectric application: each test opens a new cache, writes through
 * its public methods and reads the result back, covering favourites, the play history, alarms and
 * personal stations. The station helper builds the RadioInfo shape that these methods take, and
 * the assertions pin down edge behaviour callers rely on, such as lists coming back null rather
 * than empty once the last entry is removed.
 */
package com.elritia.fm.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elritia.br.data.PersonalFMData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.util.BaseData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheInfoTest {
	private CacheInfo cache;

	@Before
	public void open() {
		// Clears the static BaseData.cacheInfo, which outlives a single test in the same JVM,
		// before a new cache is made.
		BaseData.cacheInfo = null;
		cache = CacheInfo.newCacheUserInfo(RuntimeEnvironment.getApplication());
		cache.open();
	}

	/**
	 * Builds a station whose RadioData and single UrlData share the id; getN holds the name on
	 * RadioData but the stream URL on UrlData.
	 */
	static RadioInfo station(long id, String name, String url) {
		RadioData data = new RadioData();
		data.setI(id);
		data.setN(name);
		UrlData u = new UrlData();
		u.setI(id);
		u.setN(url);
		List<UrlData> urls = new ArrayList<UrlData>();
		urls.add(u);
		RadioInfo info = new RadioInfo();
		info.setRadioData(data);
		info.setList(urls);
		return info;
	}

	@Test
	public void favouritesAreAddedListedAndCancelled() {
		cache.fav(station(7, "Seven", "http://s/7"));
		// isFav takes the id as a string; an unknown id or an empty string gives false, not an
		// exception.
		assertTrue(cache.isFav("7"));
		assertFalse(cache.isFav("8"));
		assertFalse(cache.isFav(""));
		List<RadioInfo> favs = cache.FavList();
		assertEquals(1, favs.size());
		assertEquals("Seven", favs.get(0).getRadioData().getN());
		assertEquals("http://s/7", favs.get(0).getList().get(0).getN());
		cache.cancelFav("7");
		assertFalse(cache.isFav("7"));
		// Once the last favourite is cancelled, FavList gives null rather than an empty list.
		assertNull(cache.FavList());
	}

	@Test
	public void historyKeepsTheNewestFiveAndUpdatesAKnownStation() {
		// Saves stations 1 to 6 in order, one more than the history keeps, so station 1, the
		// oldest, is dropped and 2 to 6 remain.
		for (int i = 1; i <= 6; i++) {
			cache.saveHistory(station(i, "S" + i, "http://s/" + i));
		}
		// Saving station 4 again updates its entry in place: the size stays 5 and station 6, not
		// 4, stays first, so a repeat save does not move an entry to the front.
		cache.saveHistory(station(4, "Four", "http://s/four"));
		List<RadioInfo> history = cache.getHistoryData();
		List<Long> ids = new ArrayList<Long>();
		for (RadioInfo info : history) {
			ids.add(info.getRadioData().getI());
		}
		assertEquals(5, history.size());
		assertFalse(ids.contains(1L));
		assertEquals(6L, (long) ids.get(0));
		// Station 4 is found by id, since its position is not what is being checked.
		RadioInfo four = history.get(ids.indexOf(4L));
		assertEquals("Four", four.getRadioData().getN());
		assertEquals("http://s/four", four.getList().get(0).getN());
	}

	@Test
	public void alarmsAreSavedUpdatedByIndexAndDeleted() {
		ClockSetData alarm = new ClockSetData();
		alarm.setIndex(0);
		alarm.setId("7");
		alarm.setName("Seven");
		alarm.setClockTime("1000");
		alarm.setRepeateCycle("1,0,0,0,0,0,0,0");
		alarm.setState("1");
		alarm.setList(station(7, "Seven", "http://s/7").getList());
		// The same object is saved again with index 1 and id 8; a count of 2 shows each save
		// stores its own record rather than keeping the object.
		cache.saveClockTime(alarm);
		alarm.setIndex(1);
		alarm.setId("8");
		cache.saveClockTime(alarm);
		assertEquals(2, cache.getClockCount());

		alarm.setIndex(0);
		alarm.setId("7");
		alarm.setState("0");
		// The update is matched by index 0, so only alarm 7 changes to state 0 and alarm 8 keeps
		// 1.
		cache.updateClockTime(alarm);
		assertEquals("0", cache.getSetData("7").getState());
		assertEquals("1", cache.getSetData("8").getState());
		assertEquals("http://s/7", cache.getSetData("7").getList().get(0).getN());

		// Deletion takes the index, not the id: index 0 is alarm 7, which getSetData then no
		// longer finds.
		cache.deleteClockTime(0);
		assertNull(cache.getSetData("7"));
		assertEquals(1, cache.getClockSetDatas().size());
	}

	@Test
	public void personalStationsAreKeyedByName() {
		PersonalFMData fm = new PersonalFMData();
		fm.setName("Mine");
		fm.setUrllist("http://a");
		cache.savePersonalFM(fm);
		fm.setUrllist("http://b");
		// A second save under the same name replaces the URL list instead of adding an entry.
		cache.savePersonalFM(fm);
		List<PersonalFMData> list = cache.getPersonalFM();
		assertEquals(1, list.size());
		assertEquals("http://b", list.get(0).getUrllist());
		cache.delPersonalFM("Mine");
		// As with favourites, the list is null, not empty, after the last station is deleted.
		assertNull(cache.getPersonalFM());
	}
}
