/*
 * Lets the user report a problem with one media item, whose id comes from the MediaId extra. The
 * submit button checks that a report type is set, and that content is given where the type
 * requires it, before submitReport sends a ReportError request through ReportSubmitTask. The
 * task's result either closes the screen on success or keeps it open with a failure message. The
 * options menu adds an exit item.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class ReportError extends Activity implements View.OnClickListener {

    private RadioGroup radioGroup;
    
    LinearLayout errorContentLayout;
    
    private EditText errorContentEdit;
    
    private Button backButton;
    
    private Button submitButton;
    
    /**
     * Starts empty and is package-visible, so code outside this class can set it; onClick refuses
     * to submit while it is empty.
     */
    String errorType = "";
    
    private String mediaId;
    
    private String errorContent = "";
    
    ReportSubmitTask reportTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reporterror);

        Bundle b = getIntent().getExtras();
        mediaId = b.getString("MediaId");
        
        initViews();
    }

    /**
     * 初始化布局样式以及各种控件，及其其它对象的定义。
     */
    private void initViews() {
        TextView titleView = (TextView) findViewById(R.id.labTitle);
        titleView.setText(R.string.report_text_error);
        errorContentLayout = (LinearLayout) findViewById(R.id.errorContent_lin);
        errorContentEdit = (EditText) findViewById(R.id.errorContent);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new ReportTypeListener(this));
        
        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);
        
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_submit:
            // Fast repeated taps are ignored, so only one request is sent.
            if (AppHelper.isRapidClick()) {
                return;
            }
            
            if(TextUtils.isEmpty(errorType)) {
                AppHelper.showToastResId(this, R.string.alert_error_btn, Toast.LENGTH_LONG);
                return;
            }
            
            errorContent = errorContentEdit.getText().toString();
            // Type 0005 is the only type that requires written content; other types may send an
            // empty string.
            if(errorType.equals("0005") && TextUtils.isEmpty(errorContent)) {
                AppHelper.showToastResId(this, R.string.alert_error_info, Toast.LENGTH_LONG);
                return;
            }
            submitReport();
            
            break;
            
        case R.id.btnBack:
            finish();
            break;
        }
        
    }
    
    private void submitReport() {
        // An earlier request that is still running is cancelled before the new one starts.
        if (reportTask != null && reportTask.getStatus() == AsyncTask.Status.RUNNING) {
            reportTask.cancel(true);
        }
        
        reportTask = new ReportSubmitTask();
        AppHelper.showLoadingTask(this, R.string.alert_wait, reportTask);
        
        StoryRequest request = new StoryRequest();
        request.action="ReportError";
        // The arguments are sent in the order type, content, media id.
        request.addArg(errorType);
        request.addArg(errorContent);
        request.addArg(mediaId);
        
        reportTask.execute(request);
    }

    class ReportSubmitTask extends AsyncTask<StoryRequest, Integer, ResultHolder> {
        final ReportError owner = ReportError.this;

        @Override
        protected ResultHolder doInBackground(StoryRequest... request) {
            return sendReport(request);
        }

        @Override
        protected void onPostExecute(ResultHolder result) {
            showReportResult(result);
        }

        /**
         * Posts only request[0] and returns the holder that ReportResponseCallback was given to
         * fill.
         */
        protected ResultHolder sendReport(StoryRequest... request) {
            StoryRequest req = request[0];

            ResultHolder result = new ResultHolder();
            StoryApplication app = StoryApplication.getInstance();
            HttpApi api = new HttpApi(app.getHttpServerHost());

            api.postRequest(req, new ReportResponseCallback(this, result));
            return result;
        }

        protected void showReportResult(ResultHolder result) {
            // The loading dialog is dismissed first, so it closes whatever the outcome.
            AppHelper.dismissLoading();

            // A non-null item carries a message to show; otherwise message holds the JSON reply.
            if(result.item != null){
                AppHelper.showToast(ReportError.this, result.item.message, Toast.LENGTH_LONG);
                
            } else {
                try {
                    org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
                    org.json.simple.JSONObject data = (org.json.simple.JSONObject) parser.parse(result.message);
                    
                    String isError = (String) data.get("IsError");
                    // Only the exact text False counts as success and closes the screen; any other
                    // IsError value shows the failure toast and keeps the form open for another
                    // try.
                    if(isError.equals("False")){
                        Toast.makeText(ReportError.this, "报错成功", Toast.LENGTH_LONG).show();
                        finish();
                    }else {
                        Toast.makeText(ReportError.this, "报错失败", Toast.LENGTH_LONG).show();
                    }
                } catch (org.json.simple.parser.ParseException e) {
                    AppHelper.logException(e);
                }
            }
        }
    }

    /**
     *  创建options菜单的函数。
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id doubles as the menu item id, which onOptionsItemSelected matches;
        // 10 is the item's order.
        MenuItem exitItem = menu.add(Menu.NONE, R.string.optionmenu_exit, 10, R.string.optionmenu_exit);
        exitItem.setIcon(R.drawable.btn_cancel_dl_0);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 单击options菜单中某一项之后进行的处理。
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.string.optionmenu_exit:
            AppHelper.exitApp(this);
            break;
        }
        // Returns true for every item, marking every selection as handled.
        return true;
    }
}
