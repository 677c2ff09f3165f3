/*
 * Tests NotificationListActivity against entries kept as a JSON array string under the "push" key
 * of the default preferences. The tests cover which buttons and images each row type shows, how
 * row actions start activities and rewrite the stored array, and how the summary notification
 * follows the number of entries left. Each test runs MainActivity first, writes the array with
 * open, builds the list, then idles the main looper and reads rows by child index. The tall screen
 * qualifier keeps all five rows laid out at once; one test overrides it with a small screen to
 * reach a row by scrolling.
 */
package com.eldeza.webpassport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

import pro.mwallet.helapay.MainActivity;
import pro.mwallet.helapay.R;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class NotificationListActivityTest {

	// 12:00 UTC on 16.12.25, so the row's date is the same in every time zone near UTC.
	static final String INFO = "{type:'info',ts:'1765886400000',msg:'Topped up',time:'12:00'}";
	/**
	 * Each entry carries only the fields its row uses: token for invoice, card and cardtype for
	 * the p2p rows, url for p2p3D and data for p2p.invoice. The times end in the entry's position,
	 * 12:00 to 12:04, which the row loop checks as "12:0" plus the index.
	 */
	static final String INVOICE = "{type:'invoice',ts:'1765886400001',msg:'Shop bill',time:'12:01',token:'INV-1'}";
	static final String P2P = "{type:'p2p',ts:'1765886400002',msg:'Got 10',time:'12:02',card:'4111****1111',cardtype:'visa'}";
	static final String P2P3D = "{type:'p2p3D',ts:'1765886400003',msg:'Confirm 50',time:'12:03',card:'5500****0004',"
			+ "cardtype:'mastercard',url:'acs.example/3ds/7'}";
	static final String P2P_INVOICE = "{type:'p2p.invoice',ts:'1765886400004',msg:'Pay 5',time:'12:04',data:'REQ-9'}";

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * The shadow lets tests read posted notifications by tag and id without a device.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	@Before
	public void startApp() {
		// MainActivity must be created first because the summary notification is built from its
		// static builder, which stays null until then.
		Robolectric.buildActivity(MainActivity.class).setup();
	}

	private NotificationListActivity open(String... entries) {
		// commit writes synchronously, so the activity finds the array when it is created;
		// org.json accepts the single quotes and bare keys of the constants.
		prefs.edit().putString("push", "[" + String.join(",", entries) + "]").commit();
		return Robolectric.buildActivity(NotificationListActivity.class).setup().get();
	}

	private static View row(NotificationListActivity activity, int index) {
		// Rows exist only after layout runs, so the looper is idled before each lookup; getChildAt
		// counts visible children, not adapter positions.
		shadowOf(Looper.getMainLooper()).idle();
		return ((ListView) activity.findViewById(R.id.listView)).getChildAt(index);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The names of the buttons and images that the row shows, in layout order. */
	private static String shown(View view) {
		// Walks the view tree depth first and appends a space and the entry name of every shown
		// ImageView or Button, so an ImageButton counts as well. A row with an icon and two
		// buttons gives, for example, " n_info_icon item_toApp_btn item_close_btn".
		String names = "";
		if (view.isShown() && (view instanceof ImageView || view instanceof Button)) {
			names += " " + view.getResources().getResourceEntryName(view.getId());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				names += shown(((ViewGroup) view).getChildAt(i));
			}
		}
		return names;
	}

	private JSONArray stored() throws Exception {
		return new JSONArray(prefs.getString("push", ""));
	}

	private String summary() {
		// The summary is posted with the app name as tag and 1 as id.
		Notification notification = notifications.getNotification(app.getString(R.string.app_name), 1);
		return notification.extras.getString(Notification.EXTRA_TEXT);
	}

	private static int logo(View row) {
		// Compares the drawable by the resource it was loaded from, since two drawables loaded
		// from the same resource are not equal objects.
		return shadowOf(((ImageView) row.findViewById(R.id.cardType_item)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listShowsEveryStoredEntry() throws Exception {
		NotificationListActivity activity = open(INFO, INVOICE, P2P, P2P3D, P2P_INVOICE);

		// The counter sits outside the list, so it is looked up from the content view; it shows
		// all five stored entries.
		assertEquals("5", text(activity.findViewById(android.R.id.content), R.id.counnt_label));
		String[] expected = { " n_info_icon item_toApp_btn item_close_btn",
				" n_invoice_icon item_pay_btn item_later_btn",
				" cardType_item n_p2p_icon item_toApp_btn item_close_btn",
				" cardType_item n_p2p_icon item_confirm_btn item_cancel_btn",
				" n_p2p_icon item_pay_p2pinvoice_btn item_cancelp2pinvoice_btn" };
		for (int i = 0; i < expected.length; i++) {
			View row = row(activity, i);
			assertEquals(expected[i], shown(row));
			assertEquals("12:0" + i, text(row, R.id.itemm_time));
			// All ts values lie within a few milliseconds of each other, so every row shows the
			// same formatted date.
			assertEquals("16.12.25", text(row, R.id.itemm_date));
		}
		assertEquals("Shop bill", text(row(activity, 1), R.id.item_msg));
		// The masked card number keeps its first and last four digits and is spread into groups,
		// so "4111****1111" becomes "4111**  ****  ****  1111".
		assertEquals("4111**  ****  ****  1111", text(row(activity, 2), R.id.cardNum_item));
		// A visa card gets the white logo variant, a mastercard card gets the plain logo.
		assertEquals(R.drawable.logo_visa_w, logo(row(activity, 2)));
		assertEquals(R.drawable.logo_mastercard, logo(row(activity, 3)));

		// The shown info and p2p entries count as read: the rest stay, under a summary with an icon.
		assertEquals(3, stored().length());
		// The remaining entries keep their stored order, so the invoice entry, stored second, is
		// now first.
		assertEquals("invoice", stored().getJSONObject(0).getString("type"));
		Notification summary = notifications.getAllNotifications().get(0);
		assertEquals("New notifications: 3", summary.extras.getString(Notification.EXTRA_TEXT));
		// The icon comes from the builder that MainActivity set up in startApp.
		assertEquals(R.drawable.icon, summary.getSmallIcon().getResId());
	}

	private static void click(NotificationListActivity activity, int index, int button) {
		row(activity, index).findViewById(button).performClick();
	}

	@Test
	public void payOnAnInvoiceRowOpensItsPaymentLink() throws Exception {
		NotificationListActivity activity = open(P2P3D, INVOICE);

		click(activity, 1, R.id.item_pay_btn);

		// Pay removes only the invoice entry; the p2p3D entry before it stays.
		assertEquals(1, stored().length());
		assertEquals("p2p3D", stored().getJSONObject(0).getString("type"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("news://pay-INV-1", started.getDataString());
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(started, 0).activityInfo.name);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void laterCancelAndCloseRemoveTheirRowsUntilNoneIsLeft() throws Exception {
		// The info entry is dropped from storage as soon as the list shows it, yet its row stays
		// in the adapter until it is closed.
		NotificationListActivity activity = open(INFO, INVOICE, P2P3D);
		ListView list = (ListView) activity.findViewById(R.id.listView);

		click(activity, 0, R.id.item_close_btn);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("New notifications: 2", summary());

		// Unlike in the dialog, later in the list removes the entry, and the list stays open while
		// rows remain.
		click(activity, 0, R.id.item_later_btn);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("p2p3D", stored().getJSONObject(0).getString("type"));
		assertEquals("New notifications: 1", summary());
		assertFalse(activity.isFinishing());

		click(activity, 0, R.id.item_cancel_btn);
		// Removing the last row writes an empty string, not an empty array, clears every
		// notification and finishes the list.
		assertEquals("", prefs.getString("push", null));
		assertTrue(notifications.getAllNotifications().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rowActionsOpenTheAppAndTheTransferLinks() throws Exception {
		NotificationListActivity activity = open(INFO, INVOICE);
		click(activity, 0, R.id.item_toApp_btn);
		assertEquals("invoice", stored().getJSONObject(0).getString("type"));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());

		activity = open(P2P3D, INVOICE);
		click(activity, 0, R.id.item_confirm_btn);
		// Confirm removes the p2p3D entry and opens a link made of the p2purl- prefix and the
		// entry's url.
		assertEquals("invoice", stored().getJSONObject(0).getString("type"));
		assertEquals("news://p2purl-acs.example/3ds/7", shadowOf(activity).getNextStartedActivity().getDataString());

		activity = open(P2P_INVOICE, INVOICE);
		click(activity, 0, R.id.item_pay_p2pinvoice_btn);
		assertEquals("invoice", stored().getJSONObject(0).getString("type"));
		assertEquals("news://p2pinvoice-REQ-9", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "w320dp-h470dp")
	public void aScrolledListRemovesTheClickedRowsEntry() throws Exception {
		NotificationListActivity activity = open(INFO, INVOICE, P2P, P2P3D, P2P_INVOICE);
		ListView list = (ListView) activity.findViewById(R.id.listView);
		list.setSelection(4);
		shadowOf(Looper.getMainLooper()).idle();

		// The child for adapter position 4 is found by subtracting the first visible position.
		list.getChildAt(4 - list.getFirstVisiblePosition()).findViewById(R.id.item_cancelp2pinvoice_btn).performClick();

		// Opening leaves three entries after the info and p2p entries are dropped; cancelling the
		// p2p.invoice row, the last one, leaves invoice and p2p3D.
		assertEquals(2, stored().length());
		assertEquals("p2p3D", stored().getJSONObject(1).getString("type"));
	}

	@Test
	public void anEmptyOrUnparseablePushShowsNoRowsAndClearsNotifications() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (String push : new String[] { "", "not json" }) {
			// A notification posted under another id shows that opening clears every notification,
			// not only the summary.
			manager.notify(7, new Notification());
			prefs.edit().putString("push", push).commit();
			NotificationListActivity activity = Robolectric.buildActivity(NotificationListActivity.class).setup().get();

			assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
			assertTrue(notifications.getAllNotifications().isEmpty());
			assertEquals("", prefs.getString("push", null));
		}
	}

	@Test
	public void entriesWithoutTypeOrTsAreDropped() throws Exception {
		// Of the four entries, the last two lack ts or type.
		NotificationListActivity activity = open(INVOICE, P2P3D, "{type:'invoice',msg:'no ts'}", "{ts:'5',msg:'no type'}");
		assertEquals(3, stored().length());

		click(activity, 0, R.id.item_later_btn);

		// After one later click only p2p3D is left, so neither malformed entry survives the
		// rewrite.
		assertEquals(1, stored().length());
		assertEquals("p2p3D", stored().getJSONObject(0).getString("type"));
	}

	@Test
	public void anUnknownCardtypeShowsTheNumberWithoutALogo() {
		// amex has no logo mapping, so the number is still formatted but the logo view holds no
		// drawable.
		View row = row(open(P2P.replace("visa", "amex")), 0);

		assertEquals("4111**  ****  ****  1111", text(row, R.id.cardNum_item));
		assertNull(((ImageView) row.findViewById(R.id.cardType_item)).getDrawable());
	}
}
