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
 * Dialog for choosing a sleep timer of 20, 50, 100, 150, 200 or 300 minutes. Picking one saves it
 * and closes the dialog.
 */
public class SleepTimerDialog extends AlertDialog {

	/**
	 * 睡眠计时器，单位分钟
	 */
	static int sleepMinutes = 0;
	/**
	 * Maps each minute value (an Integer key) to its radio button. The tag and listener code below
	 * relies on these keys.
	 */
	private Map minuteButtons = new HashMap();
	private CompoundButton.OnCheckedChangeListener checkedListener = new SleepTimerCheckListener(
			this);

	public SleepTimerDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_savemedias);
		// The saved value is kept even if no button matches it, because checkMinutes only assigns
		// on a match.
		sleepMinutes = AppHelper.getSaveNumber(StoryApplication.getInstance());
		minuteButtons.put(20, (RadioButton) findViewById(R.id.rdo20));
		minuteButtons.put(50, (RadioButton) findViewById(R.id.rdo50));
		minuteButtons.put(100, (RadioButton) findViewById(R.id.rdo100));
		minuteButtons.put(150, (RadioButton) findViewById(R.id.rdo150));
		minuteButtons.put(200, (RadioButton) findViewById(R.id.rdo200));
		minuteButtons.put(300, (RadioButton) findViewById(R.id.rdo300));
		// Restore the saved choice before listeners are attached. Otherwise checking it would fire
		// the check listener, which saves again and cancels the dialog as it opens.
		checkMinutes(sleepMinutes);
		bindButtons();

	}

	private void bindButtons() {
		for (Iterator it = minuteButtons.keySet().iterator(); it.hasNext();) {
			// The key is stored as the button's tag so the listeners can read the minutes back
			// from the view.
			Integer minute = (Integer) it.next();
			((RadioButton) minuteButtons.get(minute)).setTag(minute);
			((RadioButton) minuteButtons.get(minute))
					.setOnCheckedChangeListener(checkedListener);
			((RadioButton) minuteButtons.get(minute))
					.setOnClickListener(new SleepTimerClickListener(this));
		}

	}

	private void checkMinutes(int minutes) {
		for (Iterator it = minuteButtons.keySet().iterator(); it.hasNext();) {
			Integer minute = (Integer) it.next();
			// The int is boxed to Integer for the comparison, so a value outside the six keys
			// checks nothing.
			if (minute.equals(minutes)) {
				((RadioButton) minuteButtons.get(minute)).setChecked(true);
				sleepMinutes = minutes;
			}
		}
	}

	/**
	 * Unchecks every button except the given one. Each uncheck fires the check listener with
	 * false, which it ignores.
	 */
	final void uncheckOthers(int minutes) {
		for (Iterator it = minuteButtons.keySet().iterator(); it.hasNext();) {
			Integer minute = (Integer) it.next();
			if (!minute.equals(minutes)) {
				((RadioButton) minuteButtons.get(minute)).setChecked(false);
			}
		}

	}

	protected void applySleep() {
		AppHelper.logDebug("apply sleep after " + sleepMinutes + " minutes");
		this.cancel();

	}
}
