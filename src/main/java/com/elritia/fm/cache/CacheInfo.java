/*
 * Stores the app's favourites, play history, alarms, personal stations and ad entries in a single
 * SQLite database, with list-like fields saved as Java-serialized blobs. A single instance is
 * shared through BaseData.cacheInfo. open() must run before any other call: it creates the tables
 * and sets the database handle that every read and write uses. Writes either insert a row or
 * update it in place, keyed by a text id, name or URL hash. Reads walk a cursor by column
 * position, so each table's column order must match the order of its name array.
 */
package com.elritia.fm.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elritia.br.data.PersonalFMData;
import com.elritia.br.data.RadioData;
import com.elritia.br.data.UrlData;
import com.elritia.fm.entity.AdsInfo;
import com.elritia.fm.entity.ClockSetData;
import com.elritia.fm.entity.RadioInfo;
import com.elritia.fm.util.BaseData;
import com.elritia.fm.util.Tools;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class CacheInfo {

	private SQLiteDatabase sqLiteDatabase = null;

	private HelpDataBase data;

	public static final int DATABASE_VERSION = 2;

	public static final String DATABASE_NAME = "info.db";

	public static final String FAV_TABLE = "fav_tables";
	public static final String HISTORY_TABLE = "history_tables";
	public static final String CLOCK_TABLE = "alarm_tables";
	public static final String PERSONAL_TABLE = "personal_tables";
	public static final String DATA_TABLE = "data_table";
	public static final String ADS_TABLE = "ads_tables";

	public static long lastTime = 0;

	/**
	 * Column name for the integer key of the alarm table; updateClockTime and deleteClockTime
	 * match rows on it rather than on the id column.
	 */
	private static String index = "inde";

	/**
	 * Readers fetch columns by position, not by name, so the order in these arrays is the table's
	 * column order; for example, fav reads id at 0, name at 1 and the url blob at 2.
	 */
	private static String[] fav_names = new String[] { "id", "name", "url" };
	private static String[] history_name = new String[] { "id", "name", "url" };

	private static String[] clock_name = new String[] { "id", "name", "time",
			"repeate", "state", "url" };
	private static String[] personal_fm_names = new String[] { "name", "url" };

	// 广告
	private static String[] ads_names = new String[] { "channel", "ac_name",
			"pkg_name", "md5url", "url" };

	/**
	 * Ids are stored as text, so a long id such as 42 is saved as "42" and must be looked up with
	 * the same string.
	 */
	private static String FAV = "create table  if not exists " + FAV_TABLE
			+ " (" + fav_names[0] + " text not null," + fav_names[1] + " text,"
			+ fav_names[2] + " BLOB)";

	private static String HISTORY = "create table  if not exists "
			+ HISTORY_TABLE + " (" + history_name[0] + " text not null,"
			+ history_name[1] + " text," + history_name[2] + " BLOB)";

	/**
	 * Column order is inde, id, name, time, repeate, state, url; getSetData and getClockSetDatas
	 * read positions 0 to 6 in exactly this order.
	 */
	private static String CLOCK_TIMES = "create table  if not exists "
			+ CLOCK_TABLE + " (" + index + " integer," + clock_name[0]
			+ " text," + clock_name[1] + " text," + clock_name[2] + " text,"
			+ clock_name[3] + " text," + clock_name[4] + " text,"
			+ clock_name[5] + " BLOB)";
	private static String PERSONAL_FM = "create table  if not exists "
			+ PERSONAL_TABLE + " (" + personal_fm_names[0] + " text not null,"
			+ personal_fm_names[1] + " BLOB)";

	private static String ADS_INFO="create table  if not exists "+ADS_TABLE
			+" ("+ads_names[0]+" text not null,"+ads_names[1]+" text,"
			+ads_names[2]+" text,"+ads_names[3]+" text,"+ads_names[4]+" BLOB)";

	/**
	 * Stays 0 when the package lookup below fails.
	 */
	int vesionCode;

	/**
	 * Only builds the helper; no database is opened until open() is called.
	 */
	private CacheInfo(Context ctx) {
		data = new HelpDataBase(ctx);

		PackageManager manager = ctx.getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
			vesionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	/**
	 * Does nothing if the handle is already open, so repeated calls are harmless.
	 */
	public void open() {
		if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {

		} else {
			// The helper's onCreate and onUpgrade are empty, so the schema comes only from the
			// statements that follow.
			sqLiteDatabase = data.getWritableDatabase();
			try {
				// drop tables left over from older schemas
				sqLiteDatabase.execSQL("drop table if  exists "
						+ "clock_tables");
				sqLiteDatabase.execSQL("drop table if  exists " + "clock_table");

				sqLiteDatabase.execSQL("drop table if  exists "
						+ "history_table");
				sqLiteDatabase.execSQL("drop table if  exists " + "fav_table");
			} catch (Exception e) {
			}

			// "if not exists" keeps existing rows when the database is reopened.
			sqLiteDatabase.execSQL(FAV);
			sqLiteDatabase.execSQL(HISTORY);
			sqLiteDatabase.execSQL(CLOCK_TIMES);
			sqLiteDatabase.execSQL(PERSONAL_FM);
			sqLiteDatabase.execSQL(ADS_INFO);
		}
	}

	/**
	 * The first Context passed in is kept for the life of the instance; later calls ignore their
	 * argument.
	 */
	public static CacheInfo newCacheUserInfo(Context ctx) {
		if (BaseData.cacheInfo == null) {
			BaseData.cacheInfo = new CacheInfo(ctx);
		}
		return BaseData.cacheInfo;
	}

	public void close() {
		if (sqLiteDatabase != null && sqLiteDatabase.isOpen()) {
			sqLiteDatabase.close();
		}
	}

	/**
	 * Returns null for a null or empty blob or on any read failure, so callers' casts receive null
	 * rather than throwing.
	 */
	private Object deserializeObject(byte[] b) {
		Object obj = null;
		if (b != null && b.length > 0) {
			try {

				ByteArrayInputStream bi = new ByteArrayInputStream(b);
				ObjectInputStream oi = new ObjectInputStream(bi);
				obj = oi.readObject();
				oi.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
		return obj;
	}

	/**
	 * Returns null only for null input; otherwise returns whatever bytes the stream holds after
	 * the write attempt.
	 */
	private byte[] serializeObject(Object obj) {
		ObjectOutputStream os = null;
		ByteArrayOutputStream bs = null;
		byte[] b = null;
		if (obj != null) {
			bs = new ByteArrayOutputStream();
			try {
				os = new ObjectOutputStream(bs);
				os.writeObject(obj);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			b = bs.toByteArray();
			try {
				if (os != null) {
					os.close();
					os = null;
				}
				if (bs != null) {
					bs.close();
					bs = null;
				}
			} catch (IOException e) {
				Log.e("CacheInfo", e.toString());
			}
		}

		return b;

	}

	/**
	 * Only reopens a handle that exists and was closed; if open() was never called the handle
	 * stays null.
	 */
	public void openDataBase() {
		if (sqLiteDatabase != null && !sqLiteDatabase.isOpen()) {
			sqLiteDatabase = data.getWritableDatabase();
		}

	}

	/**
	 * Always inserts; a second save with the same index adds another row, and updateClockTime is
	 * the method that changes an existing one.
	 */
	public void saveClockTime(ClockSetData setData) {

		String sqlstr = "insert into " + CLOCK_TABLE + " (" + index + ","
				+ clock_name[0] + "," + clock_name[1] + "," + clock_name[2]
				+ "," + clock_name[3] + "," + clock_name[4] + ","
				+ clock_name[5] + ") values (?,?,?,?,?,?,?);";

		// The list of URLs is stored as one serialized blob in the url column.
		byte[] b = serializeObject(setData.getList());

		Object[] args = { setData.getIndex(), setData.getId(),
				setData.getName(), setData.getClockTime(),
				setData.getRepeateCycle(), setData.getState(), b };

		openDataBase();
		sqLiteDatabase.execSQL(sqlstr, args);
	}

	public void saveAdsInfo(AdsInfo adsInfo) {
		String sqlstr = "insert into " + ADS_TABLE + " (" + ads_names[0] + ","
				+ ads_names[1] + "," + ads_names[2] + "," + ads_names[3] + ","
				+ ads_names[4] + ") values (?,?,?,?,?);";

		openDataBase();
		// Rows are keyed by the MD5 of the URL, so getAdsInfo must be given the same hash, not the
		// raw URL.
		String md5url = Tools.MD5(adsInfo.getUrl());
		byte[] b = serializeObject(adsInfo.getUrl());
		Cursor cursor = sqLiteDatabase.query(ADS_TABLE, null,
				ads_names[3] + "=" + "'" + md5url + "'", null, null, null, null);
		// Upsert: an existing row with this hash is overwritten in full, otherwise a new row is
		// inserted.
		if (cursor.getCount() > 0) {
			ContentValues cv = new ContentValues();
			cv.put(ads_names[0], adsInfo.getChannel());
			cv.put(ads_names[1], adsInfo.getActivityName());
			cv.put(ads_names[2], adsInfo.getPackageName());
			cv.put(ads_names[3], md5url);
			cv.put(ads_names[4], b);
			String[] args = { md5url };
			sqLiteDatabase.update(ADS_TABLE, cv, ads_names[3] + "=?", args);
		} else {
			Object[] args = { adsInfo.getChannel(), adsInfo.getActivityName(),
					adsInfo.getPackageName(), md5url, b };
			sqLiteDatabase.execSQL(sqlstr, args);
		}
		cursor.close();
	}

	public AdsInfo getAdsInfo(String md5url) {
		AdsInfo adsInfo = null;
		
		openDataBase();
		Cursor cursor = sqLiteDatabase.query(ADS_TABLE, null, ads_names[3]
				+ "=?", new String[] { md5url }, null, null, null);
		int count = cursor.getCount();
		// A result is built only when exactly one row matches; zero or several matches both return
		// null.
		if (count == 1) {
			cursor.moveToFirst();
			adsInfo = new AdsInfo();
			adsInfo.setChannel(cursor.getString(0));
			adsInfo.setActivityName(cursor.getString(1));
			adsInfo.setPackageName(cursor.getString(2));
			
			// Position 3 is the hash column, so it is skipped; the url blob at 4 is deserialized
			// back into the URL string.
			byte[] b = cursor.getBlob(4);
			adsInfo.setUrl((String) deserializeObject(b));
		}
		cursor.close();
		return adsInfo;
	}

	/**
	 * Upsert keyed on name: an existing name has its url blob replaced, otherwise a row is
	 * inserted.
	 */
	public void savePersonalFM(PersonalFMData fmData) {

		String sqlstr = "insert into " + PERSONAL_TABLE + " ("
				+ personal_fm_names[0] + "," + personal_fm_names[1]
				+ ") values (?,?);";

		openDataBase();
		Cursor cursor = sqLiteDatabase.query(PERSONAL_TABLE, null,
				personal_fm_names[0] + "=?", new String[] { fmData.getName() },
				null, null, null);

		// getPersonalFM casts this blob back to String, so getUrllist is expected to hold a
		// String.
		byte[] b = serializeObject(fmData.getUrllist());
		if (cursor.getCount() > 0) {
			ContentValues cv = new ContentValues();
			cv.put(personal_fm_names[0], fmData.getName());
			cv.put(personal_fm_names[1], b);
			sqLiteDatabase.update(PERSONAL_TABLE, cv, personal_fm_names[0] + "=?",
					new String[] { fmData.getName() });

			cursor.close();

		} else {
			cursor.close();

			Object[] args = { fmData.getName(), b };
			sqLiteDatabase.execSQL(sqlstr, args);
		}
	}

	public int getClockCount() {
		openDataBase();
		Cursor cursor = sqLiteDatabase.query(CLOCK_TABLE, null, null, null,
				null, null, null);
		int c = cursor.getCount();
		cursor.close();
		return c;
	}

	/**
	 * Matches on the index column, so the row's id can also be changed here; a missing index
	 * updates nothing.
	 */
	public void updateClockTime(ClockSetData data) {
		byte[] b = serializeObject(data.getList());
		ContentValues cv = new ContentValues();
		cv.put(index, data.getIndex());
		cv.put(clock_name[0], data.getId());

		cv.put(clock_name[1], data.getName());
		cv.put(clock_name[2], data.getClockTime());

		cv.put(clock_name[3], data.getRepeateCycle());
		cv.put(clock_name[4], data.getState());

		cv.put(clock_name[5], b);

		String[] args = { String.valueOf(data.getIndex()) };

		openDataBase();
		sqLiteDatabase.update(CLOCK_TABLE, cv, index + "=?", args);

	}

	/**
	 * Every matching row replaces setData in turn, so with duplicate ids the last row read is
	 * returned; with no match the result is null.
	 */
	public ClockSetData getSetData(String id) {
		ClockSetData setData = null;

		openDataBase();
		Cursor cursor = sqLiteDatabase.query(CLOCK_TABLE, null, clock_name[0]
				+ "=?", new String[] { id }, null, null, null);

		if (cursor.getCount() > 0) {
			setData = new ClockSetData();

			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					setData = new ClockSetData();
					setData.setIndex(cursor.getInt(0));
					setData.setId(cursor.getString(1));
					setData.setName(cursor.getString(2));
					setData.setClockTime(cursor.getString(3));
					setData.setRepeateCycle(cursor.getString(4));
					setData.setState(cursor.getString(5));

					byte[] b = cursor.getBlob(6);
					setData.setList((List<UrlData>) deserializeObject(b));
					cursor.moveToNext();
				}
			}
		}
		cursor.close();
		return setData;
	}

	/**
	 * Returns null, not an empty list, when the table has no rows.
	 */
	public List<ClockSetData> getClockSetDatas() {
		List<ClockSetData> clockSetDatas = null;

		openDataBase();
		Cursor cursor = sqLiteDatabase.query(CLOCK_TABLE, null, null, null,
				null, null, null);
		int count = cursor.getCount();
		if (count > 0) {
			clockSetDatas = new ArrayList<ClockSetData>();
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ClockSetData setData = new ClockSetData();
				setData.setIndex(cursor.getInt(0));
				setData.setId(cursor.getString(1));
				setData.setName(cursor.getString(2));
				setData.setClockTime(cursor.getString(3));
				setData.setRepeateCycle(cursor.getString(4));
				setData.setState(cursor.getString(5));

				byte[] b = cursor.getBlob(6);
				setData.setList((List<UrlData>) deserializeObject(b));
				// Inserting at 0 reverses the cursor order, so the last row read ends up first.
				clockSetDatas.add(0, setData);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return clockSetDatas;
	}

	/**
	 * Like the other readers, this returns null when the table is empty and lists rows in reverse
	 * cursor order.
	 */
	public List<PersonalFMData> getPersonalFM() {
		List<PersonalFMData> list = null;

		openDataBase();
		Cursor cursor = sqLiteDatabase.query(PERSONAL_TABLE, null, null, null,
				null, null, null);
		int count = cursor.getCount();

		if (count > 0) {
			list = new ArrayList<PersonalFMData>();
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {
				PersonalFMData fmData = new PersonalFMData();
				fmData.setName(cursor.getString(0));
				byte[] b = cursor.getBlob(1);
				// The blob is read back as a String, matching what savePersonalFM stored.
				fmData.setUrllist((String) deserializeObject(b));
				list.add(0, fmData);
				cursor.moveToNext();
			}
		}
		cursor.close();

		return list;

	}

	/**
	 * Deletes every row whose inde equals the given value.
	 */
	public void deleteClockTime(int index) {
		openDataBase();
		sqLiteDatabase.delete(CLOCK_TABLE, "inde =?",
				new String[] { new StringBuilder(String.valueOf(index))
						.toString() });
	}

	/**
	 * Any failure, including a null handle, is swallowed silently.
	 */
	public void delPersonalFM(String name) {
		try {
			openDataBase();
			sqLiteDatabase.delete(PERSONAL_TABLE, personal_fm_names[0]
					+ "=?", new String[] { name });
		} catch (Exception e) {
		}
	}

	// 删除历史记录
	public void delHistory(String name) {
		// history_name[0] is the id column, so the argument is matched against ids, not names.
		try {
			openDataBase();
			sqLiteDatabase.delete(HISTORY_TABLE, history_name[0]
					+ "=?", new String[] { name });
		} catch (Exception e) {
		}

	}

	/**
	 * Upsert keyed on the station id; when the id is new, the table is held at five rows before
	 * the insert.
	 */
	public void saveHistory(RadioInfo info) {
		RadioData data = info.getRadioData();
		List<UrlData> list = info.getList();
		String id = String.valueOf(data.getI());

		openDataBase();
		Cursor cursor = sqLiteDatabase.query(HISTORY_TABLE, null, "id=" + "'"
				+ id + "'", null, null, null, null);

		int count = cursor.getCount();
		byte[] b = serializeObject(list);
		// Existing id: the name and url list are refreshed, and the row keeps its place in the
		// table.
		if (count > 0) {

			ContentValues cv = new ContentValues();
			cv.put(history_name[0], id);

			cv.put(history_name[1], data.getN());
			cv.put(history_name[2], b);

			sqLiteDatabase.update(HISTORY_TABLE, cv, history_name[0] + "=?",
					new String[] { id });
			cursor.close();

		} else {
			cursor.close();
			cursor = sqLiteDatabase.query(HISTORY_TABLE, null, null, null,
					null, null, null);
			// keep at most five entries: drop the oldest before inserting
			if (cursor.getCount() >= 5) {
				// Column 0 is the id, and the delete removes every row that has the first row's
				// id.
				cursor.moveToFirst();
				sqLiteDatabase.delete(HISTORY_TABLE,
						history_name[0] + "=?",
						new String[] { cursor.getString(0) });
			}
			cursor.close();

			String sqlstr = "insert into " + HISTORY_TABLE + " ("
					+ history_name[0] + "," + history_name[1] + ","
					+ history_name[2] + ") values (?,?,?);";

			Object[] args = { id, data.getN(), b };
			sqLiteDatabase.execSQL(sqlstr, args);

		}
	}

	/**
	 * Unlike the other readers, this returns an empty list when nothing is stored.
	 */
	public List<RadioInfo> getHistoryData() {
		List<RadioInfo> list = new ArrayList<RadioInfo>();
		openDataBase();

		Cursor cursor = sqLiteDatabase.query(HISTORY_TABLE, null, null, null,
				null, null, null);
		int count = cursor.getCount();

		// Reads at most the last five rows: with 7 rows it starts at position 7 - 5 = 2 and reads
		// positions 2 to 6; add(0, …) then reverses them.
		if (count <= 5) {
			cursor.moveToFirst();
		} else {
			cursor.moveToPosition(count - 5);
		}

		while (!cursor.isAfterLast()) {
			RadioData data = new RadioData();
			RadioInfo info = new RadioInfo();
			try {

				// A row whose id does not parse as a long is skipped because of the catch below.
				data.setI(Long.parseLong(cursor.getString(0)));
				data.setN(cursor.getString(1));
				byte[] b = cursor.getBlob(2);

				List<UrlData> urlList = (List<UrlData>) deserializeObject(b);
				info.setRadioData(data);
				info.setList(urlList);
				list.add(0, info);

			} catch (Exception e) {
			}
			cursor.moveToNext();
		}
		cursor.close();
		return list;
	}

	/**
	 * Inserts without checking for an existing row, so favouriting twice stores two rows;
	 * cancelFav removes all rows with that id.
	 */
	public void fav(RadioInfo info) {
		String sqlstr = "insert into " + FAV_TABLE + " (" + fav_names[0] + ","
				+ fav_names[1] + "," + fav_names[2] + ") values (?,?,?);";

		byte[] b = serializeObject(info.getList());
		Object[] args = { String.valueOf(info.getRadioData().getI()),
				info.getRadioData().getN(), b };
		openDataBase();
		sqLiteDatabase.execSQL(sqlstr, args);
	}

	public void cancelFav(String id) {
		openDataBase();
		sqLiteDatabase.delete(FAV_TABLE, fav_names[0] + "=?",
				new String[] { id });
	}

	/**
	 * A null or empty id returns false without touching the database.
	 */
	public boolean isFav(String dataId) {

		boolean result = false;
		if (dataId == null) {
			return result;
		} else {
			if (dataId.equals("")) {
				return false;
			}
		}
		openDataBase();
		Cursor c = sqLiteDatabase.query(FAV_TABLE, null, "id=?",
				new String[] { dataId }, null, null, null);

		if (c != null) {
			result = c.getCount() > 0 ? true : false;
			c.close();
		}

		return result;
	}

	/**
	 * Returns null when there are no favourites; otherwise rows are listed in reverse cursor
	 * order.
	 */
	public List<RadioInfo> FavList() {
		List<RadioInfo> favList = null;
		openDataBase();
		Cursor cursor = sqLiteDatabase.query(FAV_TABLE, null, null, null, null,
				null, null);
		if (cursor != null) {
			int count = cursor.getCount();
			if (count > 0) {
				favList = new ArrayList<RadioInfo>();
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					RadioInfo info = new RadioInfo();
					RadioData data = new RadioData();
					try {
						// An id that does not parse leaves the RadioData's id unset, but the row
						// is still added.
						data.setI(Long.parseLong(cursor.getString(0)));
					} catch (Exception e) {
					}
					data.setN(cursor.getString(1));
					byte[] b = cursor.getBlob(2);
					info.setRadioData(data);
					info.setList((List<UrlData>) deserializeObject(b));
					favList.add(0, info);
					cursor.moveToNext();
				}

				cursor.close();
				return favList;

			}
			cursor.close();
		}

		return favList;
	}

	public class HelpDataBase extends SQLiteOpenHelper {

		public HelpDataBase(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Intentionally empty; open() creates the tables every time it opens the database.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

		}

		@Override
		public void onUpgrade(SQLiteDatabase sqLiteDatabase, int arg1, int arg2) {

		}

	}
}
