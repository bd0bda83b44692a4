/*
 * Collects feedback text and a contact from the feedback screen, checks the contact, and sends
 * both to the HTTP server on a background task. onClick runs the checks and calls submitFeedback,
 * which builds a StoryRequest and runs it on a SubmitTask behind a loading dialog. The task posts
 * the request off the main thread, then onSubmitResult reads the returned holder on the main
 * thread, shows a toast, and closes the screen only when the reply's IsError field is "False".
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
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

public class FeedBackView extends Activity implements View.OnClickListener {
    private Button submitButton;
    private Button backButton;
    private EditText contentEdit;
    private EditText contactEdit;
    private String contact;
    SubmitTask submitTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback);
        ((TextView) findViewById(R.id.labTitle)).setText(R.string.feedback_title);

        submitButton = (Button) findViewById(R.id.btnSubmit);
        submitButton.setOnClickListener(this);

        backButton = (Button) findViewById(R.id.btnBack);
        backButton.setOnClickListener(this);

        contentEdit = (EditText) findViewById(R.id.feedbackContent);
        contactEdit = (EditText) findViewById(R.id.feedbackLinkMan);
    }
    @Override
    public void onClick(View v) {
        // Only the submit button is handled by id; any other clicked view, such as the back
        // button, closes the screen.
        switch (v.getId()) {
            case R.id.btnSubmit:
                // The contact is read before the rapid-click check, but the emptiness check below
                // reads the field again.
                contact = contactEdit.getText().toString();
                if (AppHelper.isRapidClick()) {
                    return;
                } else {
                    // Checks run in order and stop at the first failure: empty content, empty
                    // contact, Chinese characters. A contact that passes isNumeric must then pass
                    // startsWithZero and isAtLeastFiveChars. Any other contact must pass
                    // isValidEmail.
                    if(TextUtils.isEmpty(contentEdit.getText().toString())){
                        AppHelper.showToast(this, "请输入反馈内容", Toast.LENGTH_LONG);
                    }else if (TextUtils.isEmpty(contactEdit.getText().toString())){
                        AppHelper.showToast(this, "请输入联系方式", Toast.LENGTH_LONG);
                    }else if (AppHelper.containsChinese(contact)){
                        AppHelper.showToast(this, "联系方式有错误", Toast.LENGTH_LONG);
                    }else if (AppHelper.isNumeric(contact)){
                        if (AppHelper.startsWithZero(contact) || !AppHelper.isAtLeastFiveChars(contact)){
                            AppHelper.showToast(this, "联系方式有错误", Toast.LENGTH_LONG);
                            return;
                        }
                        submitFeedback();
                    }else if (!AppHelper.isValidEmail(contact)){
                        AppHelper.showToast(this, "联系方式有错误", Toast.LENGTH_LONG);
                        return;
                    }else{
                        submitFeedback();
                    }
                }
                break;
            default:
                finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The string resource id is also the item id, which onOptionsItemSelected matches against.
        MenuItem item = menu.add(0, R.string.optionmenu_exit, 10, R.string.optionmenu_exit);
        item.setIcon(R.drawable.btn_cancel_dl_0);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {

            case R.string.optionmenu_exit:
                AppHelper.exitApp(this);
                break;
        }
        // Returns true for every item, including ones it does not handle.
        return true;
    }

    private void submitFeedback() {
        // A task that is still running is cancelled, so a new submit does not leave two requests
        // in flight.
        if ((submitTask != null ) && (submitTask.getStatus().equals(AsyncTask.Status.RUNNING))) {
            submitTask.cancel(true);
        }
        submitTask = new SubmitTask();
        AppHelper.showLoadingTask(this, R.string.alert_wait, submitTask);

        StoryRequest request = new StoryRequest();
        request.action = "ReportFeedBack";
        // Arguments are added in order, content first and contact second.
        request.addArg(contentEdit.getText().toString());
        request.addArg(contactEdit.getText().toString());

        // 提交反馈数据
        submitTask.execute(new StoryRequest[]{request});
    }

    class SubmitTask extends AsyncTask {
        final FeedBackView view = FeedBackView.this;

        @Override
        protected Object doInBackground(Object... params) {
            return sendFeedback((StoryRequest[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            onSubmitResult((ResultHolder) o);
        }

        protected ResultHolder sendFeedback(StoryRequest... requests) {
            StoryRequest request = requests[0];
            ResultHolder result = new ResultHolder();
            // The holder given to FeedBackCallback is the one returned, so onSubmitResult reads
            // whatever the callback stored in it.
            new HttpApi(StoryApplication.getInstance().getHttpServerHost()).postRequest(request, new FeedBackCallback(this, result));
            return result;
        }

        protected void onSubmitResult(ResultHolder result) {
            // A non-null item carries an error message. Otherwise result.message is parsed as a
            // JSON object whose IsError field decides success.
            if (result.item != null) {
                AppHelper.showToast(FeedBackView.this, result.item.message, Toast.LENGTH_LONG);
            } else {
                try {
                    org.json.simple.parser.JSONParser jp = new org.json.simple.parser.JSONParser();
                    org.json.simple.JSONObject jo = (org.json.simple.JSONObject) jp.parse(result.message);
                    if (((String) jo.get("IsError")).equals("False")) {
                        Toast.makeText(
                                FeedBackView.this, "反馈成功，谢谢您的意见！",
                                Toast.LENGTH_LONG)
                                .show();
                        // The screen closes only on success, so after a failure or parse error the
                        // user can edit and submit again.
                        FeedBackView.this.finish();
                    } else {
                        Toast.makeText(FeedBackView.this, "反馈失败",
                                Toast.LENGTH_LONG).show();
                    }
                } catch (org.json.simple.parser.ParseException ex) {
                    AppHelper.logException(ex);
                    AppHelper.showToastResId(FeedBackView.this, R.string.error_parsejson_fail, Toast.LENGTH_LONG);
                }
            }
            // Runs after the success, failure and parse-error branches, so the loading dialog is
            // dismissed in each of them.
            AppHelper.dismissLoading();
        }
    }
}
