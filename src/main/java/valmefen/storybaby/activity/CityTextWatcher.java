/*
 * Puts SelectCity back from search mode to the full city list once the search box is emptied. Only
 * afterTextChanged does anything.
 */
package valmefen.storybaby.activity;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Clearing the search box after a search brings back the whole city list with its header rows.
 */
class CityTextWatcher implements TextWatcher {
	final SelectCity selectCity;

	CityTextWatcher(SelectCity selectCity) {
		this.selectCity = selectCity;
	}

	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() == 0 && selectCity.searching) {
			// The flag is cleared first. Later edits that leave the box empty, or an empty box
			// before any search, then reload nothing.
			selectCity.searching = false;
			selectCity.addHeaders();
			selectCity.setCityAdapter(selectCity.loadCities());
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
