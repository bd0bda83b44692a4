/*
 * Compound row view that inflates item_product into itself and acts as a toggle. Each toggle call
 * swaps the check image between two drawables, and getSelectedText reports the title only while
 * the row is checked.
 */
package valmefen.storybaby.activity;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmefen.android.storybaby.R;

public class RadiButton extends LinearLayout {

    private Context context;

    private int[] checkImages = {R.drawable.ico_radio_check_0, R.drawable.ico_radio_check_1};

    /**
     * 0 means unchecked and 1 checked; the value also indexes checkImages.
     */
    private int selectedIndex = 0;

    private ImageView checkImage;

    private TextView titleView;

    private TextView infoView;

    private TextView discountView;

    public RadiButton(Context context) {
        this(context, null);
    }

    public RadiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        LayoutInflater mInflater = LayoutInflater.from(context);
        mInflater.inflate(R.layout.item_product, this, true);

        checkImage = (ImageView) findViewById(R.id.imageView);
        checkImage.setImageResource(checkImages[0]);

        titleView = (TextView) findViewById(R.id.title);
        discountView = (TextView) findViewById(R.id.discount);
        infoView = (TextView) findViewById(R.id.info);
    }

    private int clickCount = 0;

    public void toggle() {
        clickCount++;
        // The parity of all toggle calls decides the state: the first call gives 1 (checked), the
        // second 0, the third 1 again.
        selectedIndex = clickCount % 2;
        checkImage.setImageResource(checkImages[selectedIndex]);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getSelectedText() {
        // An unchecked row returns an empty string, so callers can test for emptiness.
        return selectedIndex==0?"":titleView.getText().toString();
    }

    public void setInfo(String info) {
        infoView.setText(info);
    }

    public void setDiscount(String discount) {
        // Only these exact texts hide the view; a value such as 0.00 would still be shown.
        if (TextUtils.isEmpty(discount) || discount.equals("0")||discount.equals("0.0")) {
            discountView.setVisibility(View.GONE);
        } else {
            discountView.setText(discount);
        }
    }
}
