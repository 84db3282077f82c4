// Stand-in for the Umeng update SDK: the callback that receives the result of an update check.
package com.umeng.update;

public interface UmengUpdateListener {
	/** updateStatus: 0 has update, 1 no update, 2 not on wifi, 3 time out (as the callers read it). */
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
