package com.obtevia.enigma;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the app's tests do as a user: put a model file in the files folder, pick an item of the
 * action bar's option menu, wait for the unit's answers.
 */
public class AppTesting {

	/** A model file with its settings and a template list, which setModel needs. */
	public static void modelFile(BaseApplication app, String name, String modelJson) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), name)))) {
			// Two entries: the model's JSON and the template list.
			zip.putNextEntry(new ZipEntry("model.json"));
			zip.write(modelJson.getBytes(StandardCharsets.UTF_8));
			zip.putNextEntry(new ZipEntry("template/templateList.json"));
			zip.write("{\"PRO\":[{\"Id\":\"1\",\"Title\":\"Street\"}]}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Picks the item, wherever it is in the option menu's submenus; false if disabled. */
	public static boolean clickMenu(Activity activity, int id) {
		// Idling first runs any posted menu rebuild, so the item's enabled state is current.
		ShadowLooper.idleMainLooper();
		Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
		boolean done = bar.getMenu().performIdentifierAction(id, 0);
		// Idling afterwards runs the work the item posted before the caller checks its result.
		ShadowLooper.idleMainLooper();
		return done;
	}

	/** Runs the main looper until done, for at most 10 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// At most 10000 passes, each idling and sleeping 1 ms, so at least 10 s pass before giving
		// up.
		for (int i = 0; i < 10000 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(1);
		}
		// Fails the test if the condition still does not hold when the passes run out.
		assertTrue(done.getAsBoolean());
	}

	/** The message of the dialog shown last, a progress or a notice. */
	public static String latestMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// ProgressDialog is an AlertDialog, so progress messages come back too. Any other dialog,
		// or none, gives null.
		CharSequence message = dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getMessage() : null;
		return message != null ? message.toString() : null;
	}
}
