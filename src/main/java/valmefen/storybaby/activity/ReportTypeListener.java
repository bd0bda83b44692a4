/*
 * Maps the checked radio button of the report form to an error type code stored on ReportError,
 * and shows the extra content layout only for the fallback choice.
 */
package valmefen.storybaby.activity;

import android.view.View;
import android.widget.RadioGroup;

import com.valmefen.android.storybaby.R;

class ReportTypeListener implements RadioGroup.OnCheckedChangeListener {
	final ReportError reportError;
	
	ReportTypeListener(ReportError reportError) {
		this.reportError = reportError;
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {

		// Reads the id from the group rather than using checkedId; any id other than the four
		// named buttons, including -1 when nothing is checked, lands in the final branch.
		int radioButtonId = group.getCheckedRadioButtonId();
		if(radioButtonId == R.id.radioButton1){
			this.reportError.errorType = "0001";
			this.reportError.errorContentLayout.setVisibility(View.GONE);
			
		}else if(radioButtonId == R.id.radioButton2){
			this.reportError.errorType = "0002";
			this.reportError.errorContentLayout.setVisibility(View.GONE);
			
		}else if(radioButtonId == R.id.radioButton3){
			this.reportError.errorType = "0003";
			this.reportError.errorContentLayout.setVisibility(View.GONE);
			
		}else if(radioButtonId == R.id.radioButton4){
			this.reportError.errorType = "0004";
			this.reportError.errorContentLayout.setVisibility(View.GONE);
			
		}else{
			this.reportError.errorType = "0005";
			this.reportError.errorContentLayout.setVisibility(View.VISIBLE);
		}
		
	}
	
}
