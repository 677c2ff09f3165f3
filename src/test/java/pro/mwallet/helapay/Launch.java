/*
 * Fills the push preference from a file, runs MainActivity as the app would, then builds either
 * the notification list or a dialog for the first stored entry. The chosen screen's view tree is
 * printed as plain text. print visits only shown views and writes one line per button label,
 * non-empty text and icon or card logo, with a separator before each list row.
 */
package pro.mwallet.helapay;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eldeza.webpassport.activity.NotificationListActivity;

import dorralio.org.webpassport.activity.GCMDialogActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part, run by README's start command: stores the -Dpush file as the "push"
 * preference, starts MainActivity, opens the list (or, with -Dopen=dialog, the dialog of the
 * first entry) and prints what the screen shows. A tall screen shows every row of the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2400dp")
public class Launch {

	@Test
	public void start() throws Exception {
		// The path comes from the push system property and defaults to push.json in the working
		// directory; the bytes are read as UTF-8.
		String push = new String(Files.readAllBytes(Paths.get(System.getProperty("push", "push.json"))),
				StandardCharsets.UTF_8);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("push", push).commit();
		Robolectric.buildActivity(MainActivity.class).setup();

		Activity screen;
		if ("dialog".equals(System.getProperty("open"))) {
			// Every field of the first entry becomes a string extra, as a push would deliver it;
			// the message is copied again as bundle_message, the extra the dialog shows.
			JSONObject first = new JSONArray(push).getJSONObject(0);
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), GCMDialogActivity.class);
			for (Iterator<String> keys = first.keys(); keys.hasNext();) {
				String key = keys.next();
				intent.putExtra(key, first.getString(key));
			}
			intent.putExtra("bundle_message", first.getString("msg"));
			screen = Robolectric.buildActivity(GCMDialogActivity.class, intent).setup().get();
		} else {
			screen = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
		}
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A hidden view is skipped together with all its children.
		if (!view.isShown()) {
			return;
		}
		// Views without an id have a negative id, which has no resource name to look up.
		String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
		if (view.getParent() instanceof ListView) {
			System.out.println("--");
		}
		// ImageButton is tested first because it has no text and would otherwise reach the
		// ImageView branch; Button comes before TextView because it extends it.
		if (view instanceof ImageButton) {
			System.out.println("[" + view.getContentDescription() + "]");
		} else if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ImageView && name.matches(".*(icon|cardType.*)")) {
			System.out.println("(" + name + ")");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
