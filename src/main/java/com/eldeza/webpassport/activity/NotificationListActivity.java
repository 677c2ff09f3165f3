package com.eldeza.webpassport.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.eldeza.webpassport.adapter.JSONAdapter;
import com.plugin.gcm.PushHandlerActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pro.mwallet.helapay.MainActivity;
import pro.mwallet.helapay.R;

public class NotificationListActivity extends Activity {

	private static final String TAG = "com.eldeza.webpassport";

	private Button payBtn;
	private Button laterBtn;
	private String message;
	private int notificationId;

	private TextView count;
	private ImageButton cancelBtn;

	/**
	 * Replaced with a new adapter each time updatePushHistory removes an entry.
	 */
	private JSONAdapter adapter;

	public int dialogWidth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notification_list);

		// Label that shows how many entries the list holds.
		count = (TextView) findViewById(R.id.counnt_label);
		cancelBtn = (ImageButton) findViewById(R.id.notification_list_close_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		JSONArray unreadPush = new JSONArray();
		try {
			// A missing or empty value gives an empty list; malformed JSON is swallowed, leaving
			// unreadPush empty and the count label unset.
			String pushPrefString = prefs.getString("push", "");
			if (pushPrefString.equals(""))
				unreadPush = new JSONArray();
			else
				unreadPush = new JSONArray(pushPrefString);

			count.setText(String.valueOf(unreadPush.length()));
		} catch (JSONException e) {
		}

		ListView listView = (ListView) findViewById(R.id.listView);
		// The adapter gets the full array read here, before updateUnreadedPush prunes storage, so
		// info and p2p entries stay visible until a removal rebuilds the adapter from storage.
		adapter = new JSONAdapter(this, unreadPush);
		listView.setAdapter(adapter);

		updateUnreadedPush();

	}

	@Override
	protected void onResume() {
		super.onResume();

		// After updateUnreadedPush has left no entries, storage holds "[]", which counts as zero
		// here, so the preference is reset to "" and all notifications are cleared.
		int count = getUnreadPushCount();
		if (count < 1) {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			prefs.edit().putString("push", "").commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	public void onBackPressed() {
		finish();
	}

	public void payClickHandler(View v) {
		String tag = getSelectedItemTag(v);
		updatePushHistory(tag);
		String link = "news://pay-" + v.getTag();
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(link));
		startActivity(viewIntent);
		finish();
	}

	/**
	 * Only removes the entry; the screen stays open unless it was the last one.
	 */
	public void laterClickHandler(View v) {
		String tag = getSelectedItemTag(v);
		updatePushHistory(tag);
	}

	/**
	 * Removes the entry and hands over to the main screen.
	 */
	public void toAppClickHandler(View v) {
		String tag = getSelectedItemTag(v);
		updatePushHistory(tag);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}

	public void cancelClickHandler(View v) {
		String tag = getSelectedItemTag(v);
		updatePushHistory(tag);

	}

	public void confirmClickHandler(View v) {
		String tag = getSelectedItemTag(v);
		updatePushHistory(tag);
		String link = "news://p2purl-" + v.getTag();
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(link));
		startActivity(viewIntent);
		finish();
	}

	public void payp2pinvoiceClickHandler(View v) {
		String tag = getSelectedItemTag(v);
		updatePushHistory(tag);
		// The button's tag here is the entry's "data" field.
		String link = "news://p2pinvoice-" + v.getTag();
		Intent viewIntent = new Intent("android.intent.action.VIEW", Uri.parse(link));
		startActivity(viewIntent);
		finish();
	}

	private void updateUnreadedPush() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		JSONArray jsonArray = new JSONArray();
		JSONArray newArray = new JSONArray();
		try {
			String pushPrefString = prefs.getString("push", "");
			if (pushPrefString.equals(""))
				jsonArray = new JSONArray();
			else
				jsonArray = new JSONArray(pushPrefString);
			// Entries of type info or p2p count as read once the list has shown them. They, and
			// entries that are not objects or have no "type", are left out of newArray, so they are
			// dropped from storage.
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject json = jsonArray.getJSONObject(i);
					if (!json.getString("type").equals("info")
							&& !json.getString("type").equals("p2p")) {
						newArray.put(json);
					}
				} catch (JSONException e) {
				}
			}
			Log.d(TAG, "pushhandleractivity");
			Log.d(TAG, "+++++++" + newArray);
			// When entries survive, the notification text is the new_notifications string followed
			// by their count, e.g. two left gives that text plus "2".
			if (newArray.length() > 0) {
				prefs.edit().putString("push", newArray.toString())
						.commit();
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
						getApplicationContext())
						.setSmallIcon(R.drawable.icon)
						.setContentText(getApplicationContext().getString(
								R.string.new_notifications)
								+ newArray.length());
				// Uses the notification id stored under "pushId", falling back to 1, under the app-name
				// tag that updatePushHistory posts with, so both update the same notification.
				int notId = prefs.getInt("pushId", 1);
				mNotificationManager.notify(getAppName(this), notId, mBuilder.build());

			} else {
				// No entries survive, so all notifications are cleared.
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				prefs.edit().putString("push", "").commit();
			}
			// Runs in both branches, so the empty case ends as "[]" rather than "".
			prefs.edit()
					.putString("push", newArray.toString()).commit();
		} catch (JSONException e) {
			String trace = Log.getStackTraceString(e);
			Log.d(TAG, trace);
		}
	}

	/**
	 * Returns the stored array's length; a missing, empty or malformed value gives 0.
	 */
	private int getUnreadPushCount() {
		int count = 0;
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		JSONArray jsonArray = new JSONArray();
		try {
			String pushPrefString = prefs.getString("push", "");
			if (pushPrefString.equals(""))
				jsonArray = new JSONArray();
			else
				jsonArray = new JSONArray(pushPrefString);
			count = jsonArray.length();
		} catch (JSONException e) {
		}

		return count;
	}

	private String getSelectedItemTag(View v) {

		String selectedTag = "";
		// Climbs three parents from the button to reach the row view, so it depends on how deeply
		// the buttons are nested in the row layout.
		View rowView = (View) v.getParent().getParent().getParent();

		// Calculate the view's current position in the AdapterView.
		ListView lv = (ListView) findViewById(R.id.listView);
		int position = lv.getPositionForView(rowView);

		// getChildAt indexes only visible children, so the first visible position is subtracted:
		// adapter position 5 with position 3 at the top gives child 2. The child's tag is the "ts"
		// that JSONAdapter set; "" is returned if no child is found.
		View listChild = lv.getChildAt(position - lv.getFirstVisiblePosition());
		if (listChild != null)
			selectedTag = (String) listChild.getTag();
		Log.d(TAG, "position" + position);
		Log.d(TAG, "tag" + selectedTag);

		return selectedTag;
	}

	private static String getAppName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo = context.getApplicationInfo();
		CharSequence applicationName = packageManager
				.getApplicationLabel(applicationInfo);
		// The label is used as the notification tag, so every notification this screen posts
		// shares it.
		return (String) applicationName;
	}

	/**
	 * Removes every stored entry whose "ts" equals ts, so duplicates all go. Entries that are not
	 * objects or lack "ts" throw inside the loop and are dropped as well.
	 */
	private void updatePushHistory(String ts) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		JSONArray jsonArray = new JSONArray();
		JSONArray newArray = new JSONArray();
		try {
			String pushPrefString = prefs.getString("push", "");
			if (pushPrefString.equals(""))
				jsonArray = new JSONArray();
			else
				jsonArray = new JSONArray(pushPrefString);
			for (int i = 0; i < jsonArray.length(); i++) {
				try {
					JSONObject json = jsonArray.getJSONObject(i);
					if (!json.getString("ts").equals(ts)) {
						newArray.put(json);
					}
				} catch (JSONException e) {
				}
			}

			// Binds a fresh adapter to the shortened array so that the list and count match
			// storage.
			ListView listView = (ListView) findViewById(R.id.listView);
			adapter = new JSONAdapter(this, newArray);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			count.setText(String.valueOf(newArray.length()));

			Log.d(TAG, "pushhandleractivity");
			Log.d(TAG, "+++++++" + newArray);
			if (newArray.length() > 0) {
				prefs.edit().putString("push",
						newArray.toString()).commit();
				Log.e(TAG,
						"updatedPush.length(): " + newArray.length());
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				// A builder from MainActivity is reused when available, changing only its text and
				// defaults. Otherwise an ongoing notification is built that does not auto-cancel
				// and opens PushHandlerActivity with an empty "pushBundle".
				NotificationCompat.Builder mBuilder = MainActivity.getNotification();
				String message = getApplicationContext().getString(
						R.string.new_notifications)
						+ newArray.length();

				String appName = getAppName(this);

				if (mBuilder == null) {
					Log.e(TAG, "(mBuilder == null)");
					Intent notificationIntent = new Intent(this,
							PushHandlerActivity.class);
					notificationIntent
							.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					notificationIntent.putExtra("pushBundle", new Bundle());

					// Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls update one
					// PendingIntent rather than create new ones.
					PendingIntent contentIntent = PendingIntent.getActivity(
							this, 0, notificationIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					int defaults = 0;

					mBuilder = new NotificationCompat.Builder(
							getApplicationContext())
							.setDefaults(defaults)
							.setAutoCancel(false)
							.setOngoing(true)
							.setSmallIcon(R.drawable.icon)
							.setWhen(System.currentTimeMillis())
							.setContentTitle(
									getApplicationContext().getString(R.string.app_name))
							.setContentIntent(contentIntent);

					if (message != null) {
						mBuilder.setContentText(message);
					} else {
						mBuilder.setContentText("<missing message content>");
					}
				} else {
					Log.d(TAG, message);
					mBuilder.setContentText(message);
					mBuilder.setDefaults(0);
				}

				// Posted under the app-name tag with the fixed id 1.
				mNotificationManager.notify(appName, 1, mBuilder.build());

			} else {
				// The last entry was removed: clear notifications, reset storage and close the
				// screen.
				NotificationManager notificationManager = (NotificationManager) getApplicationContext()
						.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
				prefs.edit().putString("push", "")
						.commit();
				finish();
			}
			String pref = prefs.getString("push", "");
			Log.d(TAG, pref);
		} catch (JSONException e) {
			String trace = Log.getStackTraceString(e);
			Log.d(TAG, trace);
		}
	}

}
