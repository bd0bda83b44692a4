/*
 * AlertDialog built from dlg_savemedias that checks the radio button matching the stored save
 * number. It then wires every button to a shared check listener and its own click listener. The
 * selection lives in the static saveNumber, which SaveNumberCheckListener updates and saves.
 * uncheckOthers keeps a single button checked, and applySaveNumber closes the dialog.
 */
package valmefen.storybaby.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.valmefen.android.storybaby.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import valmefen.storybaby.util.AppHelper;

/**
 * Dialog for choosing how many recent stories are kept: 20, 50, 100, 150, 200 or 300. Picking one
 * saves it and closes the dialog.
 */
public class SaveNumberDialog extends AlertDialog {

	/**
	 * Number of recent stories kept
	 */
	static int saveNumber = 0;
	/**
	 * Maps each number (an Integer key) to its radio button. The tag and listener code below
	 * relies on these keys.
	 */
	private Map minuteButtons = new HashMap();
	/**
	 * One listener instance serves all six buttons and finds the chosen number through each
	 * button's tag.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener = new SaveNumberCheckListener(
			this);

	public SaveNumberDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_savemedias);
		// The saved value is kept even if no button matches it, because checkNumber only assigns
		// on a match.
		saveNumber = AppHelper.getSaveNumber(StoryApplication.getInstance());
		// findViewById must run after setContentView, or these buttons would be null.
		minuteButtons.put(20, (RadioButton) findViewById(R.id.rdo20));
		minuteButtons.put(50, (RadioButton) findViewById(R.id.rdo50));
		minuteButtons.put(100, (RadioButton) findViewById(R.id.rdo100));
		minuteButtons.put(150, (RadioButton) findViewById(R.id.rdo150));
		minuteButtons.put(200, (RadioButton) findViewById(R.id.rdo200));
		minuteButtons.put(300, (RadioButton) findViewById(R.id.rdo300));
		// Restore the saved choice before listeners are attached. Otherwise checking it would fire
		// the check listener, which saves again and cancels the dialog as it opens.
		checkNumber(saveNumber);
		bindButtons();

	}

	private void bindButtons() {
		// HashMap key order is unspecified, which does no harm here because every button gets the
		// same treatment.
		for (Iterator it = minuteButtons.keySet().iterator(); it.hasNext();) {
			// The key is stored as the button's tag so the listeners can read the number back
			// from the view.
			Integer key = (Integer) it.next();
			((RadioButton) minuteButtons.get(key)).setTag(key);
			((RadioButton) minuteButtons.get(key))
					.setOnCheckedChangeListener(checkedListener);
			((RadioButton) minuteButtons.get(key))
					.setOnClickListener(new SaveNumberClickListener(this));
		}

	}

	private void checkNumber(int number) {
		for (Iterator it = minuteButtons.keySet().iterator(); it.hasNext();) {
			Integer key = (Integer) it.next();
			// The int is boxed to Integer for the comparison, so a value outside the six keys
			// checks nothing.
			if (key.equals(number)) {
				((RadioButton) minuteButtons.get(key)).setChecked(true);
				// Example: a stored 50 checks rdo50 and rewrites saveNumber with the same 50. A
				// stored 70 matches no key, so no button is checked and the field is not touched
				// here.
				saveNumber = number;
			}
		}
	}

	/**
	 * Unchecks every button except the given one. Each uncheck fires the check listener with
	 * false, which it ignores.
	 */
	final void uncheckOthers(int number) {
		for (Iterator it = minuteButtons.keySet().iterator(); it.hasNext();) {
			Integer key = (Integer) it.next();
			if (!key.equals(number)) {
				((RadioButton) minuteButtons.get(key)).setChecked(false);
			}
		}

	}

	/**
	 * Called by the check listener after the new value is stored and saved. It only logs and
	 * cancels.
	 */
	protected void applySaveNumber() {
		AppHelper.logDebug("apply sleep after " + saveNumber + " minutes");
		this.cancel();

	}
}
