/*
 * Click handler that closes the given AboutView by calling its finish method on any click.
 */
package valmefen.storybaby.activity;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
	final AboutView aboutView;

	CloseClickListener(AboutView aboutView) {
		this.aboutView = aboutView;
	}

	@Override
	public void onClick(View v) {
		this.aboutView.finish();
	}

}
