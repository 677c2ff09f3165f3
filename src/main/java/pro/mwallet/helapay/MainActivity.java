package pro.mwallet.helapay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.eldeza.webpassport.activity.NotificationListActivity;

/**
 * The app's start. It keeps the builder of the summary notification that the push screens
 * update with the number of stored entries; the notification opens NotificationListActivity.
 */
public class MainActivity extends Activity {

	private static NotificationCompat.Builder notification;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent listIntent = new Intent(this, NotificationListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, listIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification = new NotificationCompat.Builder(getApplicationContext())
				.setSmallIcon(R.drawable.icon)
				.setContentTitle(getString(R.string.app_name))
				.setContentIntent(contentIntent);
	}

	/** Returns the summary notification's builder, or null before MainActivity has started. */
	public static NotificationCompat.Builder getNotification() {
		return notification;
	}
}
