/*
 * Keeps one pay option selected at a time. A click toggles off the previously selected RadiButton,
 * records the clicked button and its LocationEntity on the pay screen, toggles the clicked button
 * on, and shows the pay button.
 */
package valmefen.storybaby.activity;

import android.view.View;

import valmefen.storybaby.entity.LocationEntity;

class PayOptionClickListener implements View.OnClickListener {
	final TabBabyPayMonth.PayOptionHolder owner;
	private final RadiButton button;
	private final LocationEntity item;

	PayOptionClickListener(TabBabyPayMonth.PayOptionHolder payOptionHolder,
			RadiButton radiButton, LocationEntity item) {
		owner = payOptionHolder;
		button = radiButton;
		this.item = item;
	}

	@Override
	public void onClick(View view) {
		// Clicking the button that is already selected toggles it off and back on, so it stays
		// selected.
		if (owner.payMonth.selectedButton != null) {
			owner.payMonth.selectedButton.toggle();
		}

		owner.payMonth.selectedButton = button;
		owner.payMonth.selectedOption = item;
		button.toggle();
		owner.payMonth.payButton.setVisibility(View.VISIBLE);
	}
}
