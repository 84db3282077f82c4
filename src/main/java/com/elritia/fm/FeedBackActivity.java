/*
 * Shows a feedback conversation as a list and lets the user add messages to it. onCreate pushes
 * the activity onto the shared FmApp.activities stack, and onDestroy pops it. initView loads the
 * default conversation from FeedbackAgent, wires the send button and back view, and starts a first
 * sync. On send, the typed text is added as a user reply, the agent's user info gets a device
 * report from onSubmitFB, and both agent.sync and the local sync run. The sync listener refreshes
 * the adapter, which rereads the conversation's reply list on every call, so the list tracks the
 * conversation after each notifyDataSetChanged.
 */
package com.elritia.fm;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.networkbench.agent.impl.background.NBSApplicationStateMonitor;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.elritia.danke.R;
import com.elritia.fm.entity.Parmas;
import com.elritia.fm.net.HttpCon;
import com.elritia.fm.net.Parser;
import com.elritia.fm.util.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.DevReply;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 意见反馈
 */
@NBSInstrumented
public class FeedBackActivity extends FragmentActivity {
	static final String TAG = "FeedBackActivity";
	FeedbackAgent agent;
	/**
	 * Shared by initView, sync and the adapter, which all read the reply list from this one
	 * conversation.
	 */
	private Conversation defaultConversation;
	/**
	 * Reassigned by the adapter's getCount, so it holds whatever the conversation returned on the
	 * last count.
	 */
	List<Reply> replyList;
	private ReplyListAdapter adapter;
	ListView listView;
	/**
	 * Created in SendAsyn.onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog dialog;
	private View backView;
	private Button sendButton;
	private EditText contentEditText;
    private InputMethodManager inputMethodManager;
    private TextView tipView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering here lets FmApp.exitApp finish this screen along with all others on the
		// stack.
		FmApp.activities.push(this);
		setContentView(R.layout.ac_feedback);
		initView();
	}

	@Override
	protected void onDestroy() {
		// exitApp may already have drained the stack, and the check keeps pop from throwing
		// EmptyStackException in that case.
		if (!FmApp.activities.isEmpty()) {
			FmApp.activities.pop();
		}
		super.onDestroy();
	}

	private void initView() {
		tipView=(TextView) findViewById(R.id.acf_tip);
		agent = new FeedbackAgent(this);
		defaultConversation = agent.getDefaultConversation();
		replyList = defaultConversation.getReplyList();
		// The hint is visible only while the conversation has no replies yet.
		if(replyList!=null&&replyList.size()>0){
			tipView.setVisibility(View.GONE);
		}else{
			tipView.setVisibility(View.VISIBLE);
		}
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		listView = (ListView) findViewById(R.id.acf_content);
		contentEditText = (EditText) findViewById(R.id.acf_relate);
		backView = findViewById(R.id.ac_back_view);
		backView.setOnTouchListener(touchListener);
		((ImageView) findViewById(R.id.title_icon)).setImageResource(R.drawable.s_fm_default_img);
		sendButton = (Button) findViewById(R.id.title_menu);
		// Sending happens on ACTION_UP, and returning false leaves the touch unconsumed so the
		// button still gets its normal press handling.
		sendButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					content = contentEditText.getText().toString();
					// Empty input only shows a toast, and nothing is added or synced.
					if(content.length()==0){
						Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.ac_fb_input_fbcontent), Toast.LENGTH_SHORT).show();
					}else{
						if (null != content && 0 != content.length()) {
							// 执行联系方式的更新。
							UserInfo info = agent.getUserInfo();
							if (null == info) {
								info = new UserInfo();
							}
							Map<String, String> contact = info.getContact();
							if (null == contact) {
								contact = new HashMap<String, String>();
							}
							String contact_info = contentEditText.getEditableText().toString();
							contact.put("info", contact_info);
							// The contact stored on the user info is the device report built by
							// onSubmitFB, and it is saved on the agent before the reply is synced.
							info.setContact(onSubmitFB());
							agent.setUserInfo(info);
						}
						// Clearing is safe here because the text was already copied into content,
						// which is what gets added as the reply.
						contentEditText.getEditableText().clear();
						// The reply is added locally before syncing, so the following sync calls
						// send it and the listener can refresh the list to show it.
						defaultConversation.addUserReply(content);
						agent.sync();
						sync();
					}
				}
				return false;
			}
		});

		adapter = new ReplyListAdapter(this);
		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		sync();
	}

	/**
	 * Only onSendUserReply updates the UI: it hides the hint once replies exist and refreshes the
	 * list. Developer replies still appear on the next refresh because the adapter reads the whole
	 * list.
	 */
	void sync() {
		Conversation.SyncListener listener = new Conversation.SyncListener() {

			@Override
			public void onSendUserReply(List<Reply> replyList) {
				if(replyList!=null&&replyList.size()>0){
					tipView.setVisibility(View.GONE);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onReceiveDevReply(List<DevReply> replyList) {
			}
		};
		defaultConversation.sync(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * Holds no copy of the data, and every method asks defaultConversation for the current reply
	 * list.
	 */
	class ReplyListAdapter extends BaseAdapter {

		Context mContext;
		
		public ReplyListAdapter(Context context) {
			super();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// A null list counts as 0 rows.
			replyList = defaultConversation.getReplyList();
			return replyList==null?0:replyList.size();
		}

		@Override
		public Object getItem(int position) {
			return defaultConversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		class ViewHolder {
			TextView replyDate;
			TextView replyContent;
		}

		LayoutInflater mInflater;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Rows are inflated only when no recycled view is given, and the content TextView is
			// cached in the tag so recycled rows skip findViewById.
			if(convertView == null) {
				convertView =mInflater.inflate(R.layout.fb_item, null);
				viewHolder = new ViewHolder();
				viewHolder.replyContent =(TextView) convertView.findViewById(R.id.fb_item_content);
				convertView.setTag(viewHolder);
			}else {
				viewHolder =(ViewHolder) convertView.getTag();
			}
			Reply reply = defaultConversation.getReplyList().get(position);
			// Developer replies get the reply label prefix, and every other reply gets the user's
			// "me say" prefix.
			if(reply instanceof DevReply){
				viewHolder.replyContent.setText(getResources().getString(R.string.ac_fb_replay)+reply.getContent());
			} else {
				viewHolder.replyContent.setText(getResources().getString(R.string.ac_fb_me_say)+reply.getContent());
			} 
			return convertView;
		}
	}
	@Override
	public void onBackPressed() {
		// finish runs before overridePendingTransition so the slide-right animation applies to
		// this exit.
		finish();
		overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
		super.onBackPressed();
	}
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// On release over the back view, the soft keyboard is hidden before finishing so it
			// does not stay up over the previous screen.
			if(event.getAction() == MotionEvent.ACTION_UP){
				if(v == backView){
					inputMethodManager.hideSoftInputFromWindow(backView
							.getWindowToken(), 0);
					finish();
					overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
			return false;
		}
	};

	/**
	 * Set when the send button is released and read by SendAsyn as the posted content.
	 */
	private String content;

	
	/**
	 * Builds a key-to-value device report. Every /proc/cpuinfo line containing ':' is split into a
	 * key and a value without trimming, so "processor\t: 0" gives key "processor\t" and value "
	 * 0". Then boot count, memory, CPU frequencies, network type and install channel are added
	 * under localized keys. If reading cpuinfo fails, the exception is printed and the partial map
	 * is returned, and none of the later entries are added because they sit inside the same try.
	 */
	private Map<String, String> onSubmitFB() {
		Map<String, String> contactMap = new HashMap<String, String>();
		FileInputStream cpuStream = null;
		try {
			cpuStream = new FileInputStream("/proc/cpuinfo");
			BufferedReader br = new BufferedReader(new InputStreamReader(cpuStream));
			String line;
			while (null != (line = br.readLine())) {
				if (line.contains(":")) {
					// keep trailing empty values so array[1] always exists
					String[] array = line.split(":", -1);
					// Only the second piece is kept, so "a:b:c" stores "b" under "a", and a later
					// line with the same key overwrites an earlier one.
					contactMap.put(array[0], array[1]);
				}
			}
			br.close();
			// The boot count is followed by the localized count suffix, for example 3 becomes "3"
			// plus that suffix.
			contactMap.put(getResources().getString(R.string.ac_fb_reboot_count),new StringBuilder().append(Tools.getBootCount(this)).append(getResources().getString(R.string.ac_fb_count)).toString());
			contactMap.put(getResources().getString(R.string.ac_fb_total_memory),Tools.getTotalMemory(this));
			contactMap.put(getResources().getString(R.string.ac_fb_avi_memory),Tools.getAvailMemory(this));
			contactMap.put(getResources().getString(R.string.ac_fb_cpu_max_feq),Tools.getMaxCpuFreq());
			contactMap.put(getResources().getString(R.string.ac_fb_cpu_min_feq),Tools.getMinCpuFreq());
			contactMap.put(getResources().getString(R.string.ac_fb_cpu_cur_feq),Tools.getCurCpuFreq());
			contactMap.put(getResources().getString(R.string.ac_fb_net_connect),judgeNetwork());
			contactMap.put(getResources().getString(R.string.ac_fb_install_channel),getMetaDataValue("UMENG_CHANNEL","wradio"));
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(NumberFormatException e){
			e.printStackTrace();
		}
		return contactMap;
	}
	/**
	 * Falls back to defaultValue when the lookup yields null.
	 */
	private String getMetaDataValue(String key, String defaultValue) {
		String value = getMetaDataValue(key);
		return (value == null) ? defaultValue : value;
	}

	
	/**
	 * Reads the value from this package's manifest meta-data and returns its toString, so a
	 * numeric entry comes back as decimal text. It throws RuntimeException when the package cannot
	 * be found or the key is absent.
	 */
	private String getMetaDataValue(String key) {
		Object value = null;
		PackageManager packageManager = getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (null != applicationInfo) {
				if (null != applicationInfo.metaData) {
					value = applicationInfo.metaData.get(key);
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Could not read the name in the manifest file.", e);
		}
		if (null == value) {
			throw new RuntimeException("The name '" + key	+ "' is not defined in the manifest file's meta data.");
		}
		return value.toString();
	}
	/**
	 * Returns "N/A" when there is no active or available network and "WIFI" for Wi-Fi. On mobile
	 * it returns a name only for the listed subtypes. Other connection types and unlisted mobile
	 * subtypes, such as LTE, leave the empty string.
	 */
	private String judgeNetwork() {
		String network = "";
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (activeNetInfo == null || !activeNetInfo.isAvailable()) {
            network = "N/A";
        } else {
	        switch(activeNetInfo.getType()){
	        case ConnectivityManager.TYPE_MOBILE:
	        	switch (tm.getNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_EDGE:
					network = "NETWORK_TYPE_EDGE";
					break;
				case TelephonyManager.NETWORK_TYPE_CDMA:
					network = "NETWORK_TYPE_CDMA";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					network = "NETWORK_TYPE_EVDO_0";
					break;
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					network = "NETWORK_TYPE_EVDO_A";
					break;
				case TelephonyManager.NETWORK_TYPE_GPRS:
					network = "NETWORK_TYPE_GPRS";
					break;
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					network = "NETWORK_TYPE_HSDPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSPA:
					network = "NETWORK_TYPE_HSPA";
					break;
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					network = "NETWORK_TYPE_HSUPA";
					break;
				case TelephonyManager.NETWORK_TYPE_UMTS:
					network = "NETWORK_TYPE_UMTS";
					break;
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					network = "NETWORK_TYPE_1xRTT";
					break;
				case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					network = "UNKNOW";
				}
	        	break;
	        case ConnectivityManager.TYPE_WIFI:
	        	network = "WIFI";
	        }
	    }
		return network;
	}
	
	/**
	 * Posts the feedback text, a device description and a hashed key by HTTP while a progress
	 * dialog shows. If Parser.getResult returns 0, it shows a success toast and finishes the
	 * activity.
	 */
	class SendAsyn extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FeedBackActivity.this);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setMessage(getResources().getString(R.string.ac_fb_sending));
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String brand = android.os.Build.MANUFACTURER;
			String model = android.os.Build.MODEL;
			// The brand is prefixed, and the version label plus OS release appended, only when the
			// model string does not already contain the brand. For example, brand "X" and model
			// "Y1" give "X Y1" followed by the label and release, while model "X Y1" stays
			// unchanged.
			if(!model.contains(brand)){
				model = brand+" "+model+getResources().getString(R.string.ac_fb_version_code)+android.os.Build.VERSION.RELEASE;
			}
     		return new HttpCon().getHttpPostReponse("http://feedback.example/br.do?m=advice",
					new Parmas("content", content==null?"":content),
					new Parmas("device", model),
					new Parmas("v", Tools.MD5("API_KEY_PLACEHOLDER")));
		}

		@Override
		protected void onPostExecute(String result) {
			// Dismisses only while the activity is alive and the dialog is showing, so no dismiss
			// is attempted on a finishing window.
			if (!FeedBackActivity.this.isFinishing() && null != dialog && dialog.isShowing()) {
				dialog.dismiss();
			}
			int state = Parser.getResult(FeedBackActivity.this, result);
			// A state of 0 is treated as success, and any other state leaves the screen open.
			if (0 == state) {
				Toast.makeText(FeedBackActivity.this, getResources().getString(R.string.ac_fb_send_suc), Toast.LENGTH_SHORT).show();
				finish();
			}
			super.onPostExecute(result);
		}
	}
	/**
	 * ACTIVITY start stop 统计
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// Start and stop are reported to NBSApplicationStateMonitor so it can follow the
		// activity's visibility.
		NBSApplicationStateMonitor.getInstance().activityStarted();
	}
	@Override
	protected void onStop() {
		super.onStop();
		NBSApplicationStateMonitor.getInstance().activityStopped();
	}
}
