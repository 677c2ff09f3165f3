/*
 * Checks that after MainActivity starts, its summary notification builder opens
 * NotificationListActivity and carries the app name as title.
 */
package pro.mwallet.helapay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.eldeza.webpassport.activity.NotificationListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void theSummaryNotificationOpensTheList() {
		Robolectric.buildActivity(MainActivity.class).setup();

		Notification notification = MainActivity.getNotification().build();

		assertEquals(NotificationListActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		// The title is the app_name string resource, whose value here is "Wallet".
		assertEquals("Wallet", notification.extras.getString(Notification.EXTRA_TITLE));
	}
}
