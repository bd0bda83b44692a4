/*
 * Shows suggested search keywords nine at a time and opens TabSearch for a typed keyword. onCreate
 * wires four buttons and the grid, then loadKeywords runs a KeywordTask that posts a
 * GetKeyWordList request through HttpApi while a loading dialog is shown. When the task finishes,
 * handleResult either shows an error toast or calls showNextKeywords. That method copies the next
 * group of up to nine entries from keywords into shownKeywords, the list the KeywordAdapter
 * displays. The change button pages through the groups, and the speak button opens a recognizer
 * dialog whose results go to SearchResultCallback.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.valmefen.android.storybaby.R;
import valmefen.storybaby.net.HttpApi;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SearchView extends Activity implements View.OnClickListener{

	private Button backButton,changeButton;
	private Button speakButton,searchButton;
	EditText keywordInput;
	private GridView keywordGrid;
	private KeywordAdapter keywordAdapter;
	/**
	 * Full keyword list, read by showNextKeywords in groups of nine.
	 */
	List keywords=new ArrayList();
	/**
	 * Current page of keywords. The adapter holds this same list object, so it is cleared and
	 * refilled in place rather than replaced.
	 */
	private ArrayList shownKeywords=new ArrayList();
	/**
	 * Index of the next group of nine to show. It advances after every page and wraps to zero past
	 * the end.
	 */
	private int keywordGroup=0;
	private String appParams="";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.search);
	    ((TextView)findViewById(R.id.labTitle)).setText(R.string.btn_search);
	    // Parameter string handed to the recognizer created in onClick.
	    appParams="appid="+getString(R.string.mac_app_id);
	    keywordInput=(EditText)findViewById(R.id.txtKeyword);
	    changeButton=(Button)findViewById(R.id.button1);
	    searchButton=(Button)findViewById(R.id.btnSearch);
	    backButton=(Button)findViewById(R.id.btnBack);
	    speakButton=(Button)findViewById(R.id.btnspeak);
	    backButton.setOnClickListener(this);
	    changeButton.setOnClickListener(this);
	    searchButton.setOnClickListener(this);
	    speakButton.setOnClickListener(this);
	    keywordGrid=(GridView)findViewById(R.id.mGridView);
	    // A transparent selector means a tapped keyword shows no highlight.
	    keywordGrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
	    keywordAdapter=new KeywordAdapter(shownKeywords);
	    keywordGrid.setAdapter(keywordAdapter);
	    keywordGrid.setOnItemClickListener(new SearchItemClickListener(this));
	    // Runs last, so the adapter already exists when the task's result calls showNextKeywords.
	    loadKeywords();
	}
	
	
	@Override
	public void onClick(View v) {
		if(v==changeButton){
			showNextKeywords();
		}else if(v==searchButton){
			// Empty input does not navigate; the field shows an error message instead.
			if(keywordInput.getText().length()>0){
				Intent intent=new Intent(this,TabSearch.class);
				intent.putExtra("Keyword", keywordInput.getText().toString());
				// With CLEAR_TOP, if a TabSearch is already in the task, the activities above it
				// are cleared.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}else{
				keywordInput.setError(getString(R.string.alert_miss_input));
			}
		}else if(v==backButton){
			this.finish();
		}else if(v==speakButton){
			//调用IFLY 语音识别
			this.keywordInput.setError(null);
			com.iflytek.f.a_2 recognizer = new com.iflytek.f.a_2(this,appParams);
			recognizer.a("sms", "ptt=0",null);
			recognizer.a(recognizerListener);
			recognizer.show();
		}
	}
	
	 /**
	  * Receives the recognizer's results and is registered on each new dialog in onClick.
	  */
	 com.iflytek.f.b_2 recognizerListener=new SearchResultCallback(this);
	
	/**
	 * With 20 keywords, successive calls show indexes 0-8, then 9-17, then 18-19. On the next call
	 * 3*9=27 is at least 20, so the group resets to 0. With no keywords nothing is shown, but the
	 * group still becomes 1.
	 */
	private void showNextKeywords() {
        // move to next set
    	this.shownKeywords.clear();
    	// start over once every set has been shown
        if(keywordGroup*9>=keywords.size()){
        	keywordGroup=0;
        }
        // The loop stops after nine entries, at the end of the list, or at the first empty entry,
        // so an empty keyword hides the rest of its group.
        for(int i=0;i<9 && ((keywordGroup*9)+i)<keywords.size() && !TextUtils.isEmpty((CharSequence)keywords.get((keywordGroup*9)+i));i++){
     	   shownKeywords.add((String)keywords.get((keywordGroup*9)+i));
        }
        keywordGroup++;
        // The grid redraws from shownKeywords, which was just refilled.
        keywordAdapter.notifyDataSetChanged();
    }
	
	KeywordTask keywordTask=null;
	
	private void loadKeywords() {
		// A load that is still running is cancelled, so a cancelled task never reaches
		// onPostExecute to update the grid.
		if(keywordTask!=null && keywordTask.getStatus().equals(AsyncTask.Status.RUNNING)){
			keywordTask.cancel(true);
		}
		keywordTask=new KeywordTask();
		// The loading dialog is tied to this task and closed in handleResult.
		AppHelper.showLoadingTask(this, R.string.alert_wait,keywordTask);
		StoryRequest request=new StoryRequest();
		request.action="GetKeyWordList";
		request.addArg(1);
		request.addArg(120);
		keywordTask.execute(request);
		
	}
	
	
	
	protected class KeywordAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		private List items;
		public KeywordAdapter(List items){
			inflater=getLayoutInflater();
			this.items=items;
		}
		@Override
		public int getCount() {
			// A null list counts as empty.
			return items==null ? 0 : items.size();
		}

		@Override
		public Object getItem(int index) {
			// An index past the end yields null instead of throwing.
			return index<items.size() ? items.get(index) :null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String data=(String)items.get(position);
			KeywordViewHolder itemHolder;
			// A new row is inflated only when no recycled view is given; the holder caches its
			// label, so findViewById runs once per row.
			if (convertView == null) {
				itemHolder=new KeywordViewHolder();
				convertView = inflater.inflate(R.layout.simple_grid_item, null);
				itemHolder.label = (TextView) convertView.findViewById(R.id.itemText);
				convertView.setTag(itemHolder);
			}else{
				itemHolder=(KeywordViewHolder)convertView.getTag();
			}
			// A background is picked at random on every bind, so a keyword's color can change when
			// the grid redraws.
			int rand = new Random().nextInt(tagBackgrounds.length);  
			itemHolder.label.setBackgroundResource(tagBackgrounds[rand]);
			itemHolder.label.setText(data);
			
			return convertView;
		}
		private class KeywordViewHolder {
			TextView label;
		}
	}
	
	private static  final int[] tagBackgrounds=new int[] {
		 	R.drawable.btn_search_tag_bg,R.drawable.btn_search_tag_bg_1, R.drawable.btn_search_tag_bg_2, R.drawable.btn_search_tag_bg_3,
		 	R.drawable.btn_search_tag_bg_4, R.drawable.btn_search_tag_bg_5, R.drawable.btn_search_tag_bg_6, R.drawable.btn_search_tag_bg_7,
		 	R.drawable.btn_search_tag_bg_8, R.drawable.btn_search_tag_bg_9
	};
	
	class KeywordTask extends AsyncTask<StoryRequest, Integer,ResultHolder>{
		final SearchView searchView = SearchView.this;

		@Override
		protected ResultHolder doInBackground(StoryRequest... params) {
			return sendRequest(params);
		}
		
		@Override
		protected void onPostExecute(ResultHolder result){
			handleResult(result);
			
		}

		/**
		 * 调用request分析结果,结果会在handleResult中进行处理
		 * @param params
		 * @return ResultHolder
		 */
		protected ResultHolder sendRequest(StoryRequest... params){
			StoryRequest request=params[0];
			ResultHolder result=new ResultHolder();
			HttpApi wb=new HttpApi(StoryApplication.getInstance().getHttpServerHost());
			// The callback gets the same ResultHolder that is returned here, and handleResult then
			// inspects it.
			wb.postRequest(request,new KeywordParseCallback(this,result));
			return result;
		}
		
		protected void handleResult(ResultHolder result){
			// A set item means an error whose message is shown; otherwise a payload shows the
			// first page. The loading dialog is dismissed in every case, including when both are
			// null.
			if(result.item!=null){
				AppHelper.showToast(SearchView.this,result.item.message, Toast.LENGTH_LONG);
			}else if(result.payload!=null){
				showNextKeywords();
			}
			AppHelper.dismissLoading();
		}
		
		@Override
		protected void onCancelled(){
			super.onCancelled();
			AppHelper.logDebug("AsyncTaskRequest Canceled");
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item=menu.add(Menu.NONE, R.string.optionmenu_exit,10, R.string.optionmenu_exit);
		item.setIcon(R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.string.optionmenu_exit:
			AppHelper.exitApp(this);
			return true;
		}
		// Every item reports as handled, though only the exit item acts.
		return true;
	}
	
}
