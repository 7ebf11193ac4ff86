/*
 * Drives a TableView, built as the ignition screen builds it, on a fresh IgnitionFullDataModel
 * through touches and its context menu. setUp sizes cells in dp and makes the model both the value
 * filter and a validator. It then idles the looper so the table is laid out before any touch.
 * openCellMenuItem fills a context menu from the table, runs the item at the given index and
 * returns the dialog that item opened. click types into that dialog's field, presses a button and
 * idles again, so posted work finishes before the asserts.
 */
package com.obtevia.android.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.obtevia.android.widget.table.TableAdapter;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.R;
import com.obtevia.enigma.model.IgnitionFullDataModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TableViewTest {

	private Activity activity;
	private IgnitionFullDataModel model;
	private TableView tableView;

	/** The ignition screen's table, as IgnitionFullActivity sets it up. */
	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		model = new IgnitionFullDataModel(activity, (BaseApplication) activity.getApplication());
		tableView = new TableView(activity);
		activity.setContentView(tableView);
		TableView.LayoutParams layoutParams = new TableView.LayoutParams(activity);
		layoutParams.setCellHeightByDpi(30);
		layoutParams.setCellWidthByDpi(65);
		layoutParams.setColumnHeaderWidthByDp(70);
		tableView.setLayoutParams(layoutParams);
		tableView.valueFilter = model;
		TableAdapter adapter = new TableAdapter(activity, model, layoutParams.getTextSize());
		adapter.addValidator(model);
		tableView.setAdapter(adapter);
		shadowOf(activity.getMainLooper()).idle();
	}

	private AlertDialog openCellMenuItem(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		tableView.addContextMenuItem(menu);
		menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private void click(AlertDialog dialog, String text, int button) {
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(activity.getMainLooper()).idle();
	}

	@Test
	public void tappedCellEditedThroughTheMenuReachesTheModelAndOutOfRangeIsRefused() {
		float density = activity.getResources().getDisplayMetrics().density;
		// The point is 30 dp into the fourth cell column after the 70 dp header and halfway down
		// the fourth 30 dp row band, scaled to pixels. The edit below shows that it hits cell (2,
		// 3).
		float x = (70 + 65 * 3 + 30) * density;
		float y = (30 * 3 + 15) * density;
		long now = SystemClock.uptimeMillis();
		tableView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		tableView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// A down and an up 50 ms apart at one point select exactly that one cell.
		assertEquals(1, tableView.getSelectedSet().size());

		click(openCellMenuItem(0), "12.5", DialogInterface.BUTTON_POSITIVE);
		assertEquals("12.5", model.getValueAt(2, 3));
		// The neighbouring cell is untouched, so the edit reached only the selected cell.
		assertEquals("0.0", model.getValueAt(2, 4));

		AlertDialog dialog = openCellMenuItem(0);
		click(dialog, "80", DialogInterface.BUTTON_POSITIVE);
		// 80 is out of range, so the message built with 0 and 70 must show both as the field's
		// error and as a toast. The cell keeps 12.5.
		String message = activity.getString(R.string.message_alert_outof_injection, 0, 70);
		assertEquals(message, ((EditText) shadowOf(dialog).getView()).getError().toString());
		assertEquals(message, ShadowToast.getTextOfLatestToast());
		assertEquals("12.5", model.getValueAt(2, 3));
	}

	@Test
	public void incOrDecDialogChangesTheSelectedCellsWithinTheRange() {
		model.setValueAt("10.0", 0, 0);
		model.setValueAt("30.0", 1, 5);
		Set<TableView.Selected> selected = new HashSet<TableView.Selected>();
		selected.add(new TableView.Selected(0, 0));
		selected.add(new TableView.Selected(1, 5));
		tableView.setSelectedSet(selected);

		// Item 1 adds the typed step to every selected cell: 10.0 + 2.5 = 12.5 and 30.0 + 2.5 =
		// 32.5. The step is kept in tenths, 2.5 as 25, and it refills the next dialog.
		click(openCellMenuItem(1), "2.5", DialogInterface.BUTTON_POSITIVE);
		assertEquals("12.5", model.getValueAt(0, 0));
		assertEquals("32.5", model.getValueAt(1, 5));
		assertEquals(Integer.valueOf(25), tableView.getIncOrDec());

		AlertDialog dialog = openCellMenuItem(1);
		assertEquals("2.5", ((EditText) shadowOf(dialog).getView()).getText().toString());
		// The negative button subtracts instead. 12.5 - 20 would be -7.5 and the cell ends at 0.0,
		// 32.5 - 20 = 12.5, and the unselected cell (0, 1) stays 0.0.
		click(dialog, "20", DialogInterface.BUTTON_NEGATIVE);
		assertEquals("0.0", model.getValueAt(0, 0));
		assertEquals("12.5", model.getValueAt(1, 5));
		assertEquals("0.0", model.getValueAt(0, 1));

		// clearSelection reports whether a selection was there; the set the test passed in still
		// holds both entries afterwards.
		assertEquals(true, tableView.clearSelection());
		assertEquals(2, selected.size());
		assertEquals(false, tableView.clearSelection());
	}
}
