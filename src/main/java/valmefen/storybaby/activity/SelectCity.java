/*
 * Lets the user pick a city and returns it to the caller in the extra "city" with result code
 * 1001. onCreate requests location updates and builds the list. Cities come from a local SQLite
 * file ordered by NameSort, with six header rows above them: the current location or a retry
 * prompt, then five fixed cities. An autocomplete field is fed with every city name.
 * onLocationChanged stores coordinates and the city in AppHelper, and the location header's retry
 * reads that value. The search button swaps in LIKE query results, removes the headers and sets
 * searching, which changes how clicks map to positions. Each CityAdapter rebuilds letterIndex and
 * letters so the SideBar can jump to a group.
 */
package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.valmefen.android.storybaby.R;
import valmefen.storybaby.db.CityDatabase;
import valmefen.storybaby.entity.StringPair;
import valmefen.storybaby.util.AppHelper;
import valmefen.storybaby.widget.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectCity extends Activity implements View.OnClickListener ,AMapLocationListener{
	
	private Button backButton,searchCityButton;
	AutoCompleteTextView searchAuto;
	//global variable
	//UI views
	private TextView locationText;
	ListView cityList;//listview
	private SideBar sideBar;//sidebar
	private BaseAdapter adapter;//adpater
	private TextView letterHint;//letter show when scroll the cities
	
	/**
	 * Maps each NameSort value to the adapter index of the first city in that group. It is
	 * replaced each time a CityAdapter is built.
	 */
	private HashMap letterIndex;
	/**
	 * Parallel to the adapter's items, holding the NameSort value only at the first index of each
	 * group and null elsewhere.
	 */
	private String[] letters;

	private Handler handler;
	private HideLetterTask task;
	private ArrayList cityNames;
	
	private LinearLayout locationHeader;//定位头部
	private LinearLayout hotHeader;//热门城市
	private LinearLayout beijingHeader;//北京，上海，哈尔滨，杭州
	private LinearLayout shanghaiHeader;
	private LinearLayout harbinHeader;
	private LinearLayout hangzhouHeader;
	LocationManagerProxy locationManager=null;
	/**
	 * Set by addHeaders. Both of its branches add a location row, so after setup this is true.
	 */
	private boolean hasLocationHeader=false;
	/**
	 * False when no current city was known at setup; a click on the location row then retries
	 * instead of returning.
	 */
	private boolean locationValid=true;
	
	private ArrayList cities; 


	/**
	 * Once true, no headers are shown and list positions map directly to query results.
	 */
	boolean searching=false;
	private TextWatcher  textWatcher = new CityTextWatcher(this);
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.selectcity);
		
		// The manager must exist before startLocation, and onDestroy releases it.
		locationManager= LocationManagerProxy.getInstance(this);
		
		startLocation();	
		initViews();
	}
	private void startLocation(){
		try{
			// Updates come through the "lbs" provider with a 5000 ms interval and a 10 m minimum
			// distance. Any failure only shows a toast, so the screen still opens.
			locationManager.requestLocationUpdates("lbs", 5000, 10, this);
		}catch(Exception e){
			AppHelper.showToast(this, "无法定位", Toast.LENGTH_LONG);
		}
		
	}

	
	private SQLiteDatabase cityDb;
	private void initViews() {
		
		((TextView)findViewById(R.id.labTitle)).setText(R.string.selectcity_title);
		letterHint = (TextView) findViewById(R.id.cityLetter);
		letterHint.setVisibility(View.INVISIBLE);
		
		backButton=(Button)findViewById(R.id.btnBack);
		backButton.setOnClickListener(this);
		
		cityList=(ListView)findViewById(R.id.cityList);
		searchCityButton=(Button)findViewById(R.id.seachCity);
		searchCityButton.setOnClickListener(this);
		sideBar = (SideBar) findViewById(R.id.cityView);
		
		// The helper is opened and closed before the database file under CityDatabase.dataPath is
		// opened directly.
		CityDatabase cityDatabase=new CityDatabase(this);
		cityDatabase.open();
		cityDatabase.close();
		
		cityDb = SQLiteDatabase.openOrCreateDatabase(
				CityDatabase.dataPath + "/"+ "china_city_name.db", null); 
		// Both lists run the same query, so the autocomplete names and the list rows share the
		// NameSort order.
		cities = loadCities(); 
		cityNames = loadCityNames();
		
		searchAuto=(AutoCompleteTextView)findViewById(R.id.seachAuto);
		// Suggestions appear after the first typed character.
		searchAuto.setThreshold(1);
		ArrayAdapter<String>adapter=new ArrayAdapter<String>(SelectCity.this,android.R.layout.simple_dropdown_item_1line, cityNames);
		searchAuto.setAdapter(adapter);
		searchAuto.addTextChangedListener(textWatcher); 
		sideBar.setOnLetterListener(new SideBarListener());
		letterIndex = new HashMap();
		
		handler = new Handler();
		task = new HideLetterTask();
		cityList.setOnItemClickListener(new CityItemClickListener());
		
		// Headers are added before the adapter is set.
		addHeaders();
		setCityAdapter(cities);
		
		backButton.setOnClickListener(this);
	}
	
	/**
	 * 添加头部信息
	 */
	final void addHeaders(){
		
		Log.e("当前城市",AppHelper.getCurrentCity()+"");
		// Null and empty both count as no known city and lead to the retry prompt.
		if(AppHelper.getCurrentCity()!=null && !AppHelper.getCurrentCity().equals("")){
			locationHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city,null);
			locationText=(TextView)locationHeader.findViewById(R.id.city_name);
			locationText.setText(AppHelper.getCurrentCity());
			cityList.addHeaderView(locationHeader);
			hasLocationHeader=true;
			
		}else{
			locationHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city,null);
			locationText=(TextView)locationHeader.findViewById(R.id.city_name);
			locationText.setText("无法获取当前城市，请点击重试");
			cityList.addHeaderView(locationHeader);
			hasLocationHeader=true;
			locationValid=false;//定位地址无效
		}
		// The header order fixes list positions 0-5, which CityItemClickListener depends on.
		hotHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city, null);
		((TextView)hotHeader.findViewById(R.id.city_catalog)).setText("热门城市");
		((TextView)hotHeader.findViewById(R.id.city_name)).setText("云南");
		cityList.addHeaderView(hotHeader);
		
		beijingHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city, null);
		((TextView)beijingHeader.findViewById(R.id.city_catalog)).setVisibility(View.GONE);
		((TextView)beijingHeader.findViewById(R.id.city_name)).setText("北京");
		cityList.addHeaderView(beijingHeader);
		
		shanghaiHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city, null);
		((TextView)shanghaiHeader.findViewById(R.id.city_catalog)).setVisibility(View.GONE);
		((TextView)shanghaiHeader.findViewById(R.id.city_name)).setText("上海");
		cityList.addHeaderView(shanghaiHeader);
		harbinHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city, null);
		((TextView)harbinHeader.findViewById(R.id.city_catalog)).setVisibility(View.GONE);
		((TextView)harbinHeader.findViewById(R.id.city_name)).setText("哈尔滨");
		cityList.addHeaderView(harbinHeader);
		hangzhouHeader=(LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_city, null);
		((TextView)hangzhouHeader.findViewById(R.id.city_catalog)).setVisibility(View.GONE);
		((TextView)hangzhouHeader.findViewById(R.id.city_name)).setText("杭州");
		cityList.addHeaderView(hangzhouHeader);
		
	}
	
	/**
	 * Removes all six headers, leaving getHeaderViewsCount at zero for the side bar and for
	 * clicks.
	 */
	private void removeHeaders(){
		
		cityList.removeHeaderView(locationHeader);
		cityList.removeHeaderView(hotHeader);
		cityList.removeHeaderView(beijingHeader);
		cityList.removeHeaderView(shanghaiHeader);
		cityList.removeHeaderView(harbinHeader);
		cityList.removeHeaderView(hangzhouHeader);
	}
	/**
	 * 设置城市列表项
	 */

	void setCityAdapter(List cities){
		// A null list leaves the current adapter in place.
		if(cities!=null){
			adapter = new CityAdapter(this, cities);
			cityList.setAdapter(adapter);
		}
	}
	private ArrayList loadCityNames(){
		ArrayList cn=new ArrayList();
		String sql = ("SELECT * FROM T_City ORDER BY NameSort");
		Cursor cursor = cityDb.rawQuery(sql, null); 
		for (int i = 0; i < cursor.getCount(); i++) { 
			cursor.moveToPosition(i); 
			StringPair item = new StringPair(); 							
			// Only CityName is kept here; the StringPair serves just to carry the key.
			item.setKey(cursor.getString(cursor.getColumnIndex("CityName"))); 
			cn.add(item.getKey());
		} 
		cursor.close();
		return cn;
	}
	
	/**
	 * 从数据库读取的城市
	 * @return
	 */
	final ArrayList loadCities(){
		ArrayList cities=new ArrayList();
		String sql = ("SELECT * FROM T_City ORDER BY NameSort");
		Cursor cursor = cityDb.rawQuery(sql, null); 
		for (int i = 0; i < cursor.getCount(); i++) { 
			cursor.moveToPosition(i); 
			StringPair item = new StringPair(); 							
			item.setKey(cursor.getString(cursor.getColumnIndex("CityName"))); 
			// The NameSort value becomes the group label and the side bar key.
			item.setValue(cursor.getString(cursor.getColumnIndex("NameSort"))); 
			cities.add(item);
		} 
		cursor.close();
		return cities;
	}
	
	private ArrayList queryCities(String keywords) { 
		ArrayList cities=new ArrayList();
		String sql = "SELECT * FROM T_City WHERE CityName like ? ORDER BY NameSort"; 
		// The input is bound as a parameter and wrapped in %, so it matches anywhere in the name.
		// An empty string gives "%%", which matches every non-null name, and % or _ typed by the
		// user act as wildcards.
		Cursor cursor = cityDb.rawQuery(sql, new String[]{"%"+keywords+"%"}); 
		for (int i = 0; i < cursor.getCount(); i++) { 
			cursor.moveToPosition(i); 
			StringPair item = new StringPair(); 							
			item.setKey(cursor.getString(cursor.getColumnIndex("CityName"))); 
			item.setValue(cursor.getString(cursor.getColumnIndex("NameSort"))); 
			cities.add(item);
		} 
		cursor.close();
		return cities;
	}
	/**
	 * 选择城市
	 * @param cityName  城市名
	 */
	private void returnCity(String cityName){
		
		Intent intent = new Intent();
		intent.putExtra("city",cityName);
		// The caller reads the city from the "city" extra under result code 1001; finish follows
		// so the result is delivered at once.
		setResult(1001, intent);
		finish();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnBack:
			cityDb.close();
			finish();
			break;
		case R.id.seachCity:
			ArrayList rc = queryCities(searchAuto.getText().toString().trim());
			// Headers are removed before the new adapter is set, so result rows start at position
			// 0.
			removeHeaders();
			setCityAdapter(rc);
			searching=true;
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item=menu.add(Menu.NONE, R.string.optionmenu_exit,10, R.string.optionmenu_exit);
		item.setIcon(R.drawable.btn_cancel_dl_0);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onDestroy() {
		cityDb.close();
		if(locationManager!=null){
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager=null;
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.string.optionmenu_exit:
			cityDb.close();
			AppHelper.exitApp(this);
			return true;
		}
		return true;
	}
	
	class CityItemClickListener implements ListView.OnItemClickListener {
		
		@Override
		public void onItemClick(AdapterView list, View view, int position, long id) {
			// Positions 0-5 are header rows only while not searching. While searching, every
			// position falls through to the adapter lookup.
			if(hasLocationHeader && position==0 && !searching){//有定位数据且仅在非搜索状态时
				if(!locationValid){//选择了重试
					// The retry does not wait for a new fix; it only rechecks the city already
					// stored in AppHelper by onLocationChanged and then closes the progress
					// dialog.
					AppHelper.showProgress(SelectCity.this, "正在定位");
					if(AppHelper.getCurrentCity()!=null && !AppHelper.getCurrentCity().equals("")){
						locationText.setText(AppHelper.getCurrentCity());
						locationValid=true;
						AppHelper.dismissProgress(SelectCity.this);
					}else{
						AppHelper.dismissProgress(SelectCity.this);
						AppHelper.showToast(SelectCity.this, "无法获取当前定位城市", Toast.LENGTH_LONG);
					}
				}else{//选择了结果
					returnCity(AppHelper.getCurrentCity());
				}
			}else if(!searching && position==1){
				returnCity("云南");
			}else if(!searching && position==2){
				returnCity("北京");
			}else if(!searching && position==3){
				returnCity("上海");
			}else if(!searching && position==4){
				returnCity("哈尔滨");
			}else if(!searching && position==5){
				returnCity("杭州");
			}else{
				// While headers are present, the list's adapter is the header-aware wrapper, so
				// the raw position resolves to the right StringPair.
				StringPair sp=(StringPair)cityList.getAdapter().getItem(position);
				returnCity(sp.getKey());
			}
		}
	}
	
	private class HideLetterTask implements Runnable {
		@Override
		public void run() {
			// Posted by SideBarListener to hide the letter hint after a delay.
			letterHint.setVisibility(View.GONE);
		}
	}

	/**
	 * City List Adapter
	 *
	 */
	private class CityAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List items;
		public CityAdapter(Context context, List list) {
			inflater = LayoutInflater.from(context);
			this.items = list;
			letterIndex = new HashMap();
			// Example: values A, A, B give letterIndex {A:0, B:2} and letters [A, null, B]. The
			// first item is compared with " ", so it starts a group unless its value is a single
			// space.
			letters=new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				String currentStr = ((StringPair)list.get(i)).getValue();
				String previousStr = (i - 1) >= 0 ? ((StringPair)list.get(i - 1)).getValue() : " ";
				if (!previousStr.equals(currentStr)) {
					String name = ((StringPair)list.get(i)).getValue();
					letterIndex.put(name, i);
					letters[i]=name;
				}
			}
			
		}
		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CityViewHolder itemHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_city, null);
				itemHolder=new CityViewHolder();
				itemHolder.catalog = (TextView) convertView.findViewById(R.id.city_catalog);
				itemHolder.name = (TextView) convertView.findViewById(R.id.city_name);
				convertView.setTag(itemHolder);
			}
			else{
				itemHolder=(CityViewHolder)convertView.getTag();
			}
			
			itemHolder.name.setText(((StringPair)items.get(position)).getKey());
			String currentStr = ((StringPair)items.get(position)).getValue();
			// The same rule as in the constructor: a row shows its group label only when its value
			// differs from the previous row's.
			String previousStr = (position - 1) >= 0 ? ((StringPair)items.get(position - 1)).getValue(): " ";
			if (!previousStr.equals(currentStr)) {
				itemHolder.catalog.setVisibility(View.VISIBLE);
				itemHolder.catalog.setText(currentStr);
			} else {
				itemHolder.catalog.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private class CityViewHolder{
			TextView catalog;
			TextView name;
		}
	}

	private class SideBarListener implements SideBar.LetterListener {
		@Override
		public void onLetterSelected(String name) {
			if(letterIndex.get(name)!=null){
				// The header rows are skipped (six, none while searching). With six, a group starting
				// at adapter index 12 is scrolled to list position 18.
				int position = (Integer) letterIndex.get(name)+cityList.getHeaderViewsCount();
				cityList.setSelection(position);
				// Subtracting the header count gives back the group's first index, where letters
				// holds the label.
				letterHint.setText(letters[position-cityList.getHeaderViewsCount()]);
				letterHint.setVisibility(View.VISIBLE);
				// Removing the pending hide first restarts the timer, so the hint stays visible
				// 1500 ms after the last selection.
				handler.removeCallbacks(task);
				handler.postDelayed(task, 1500);
			}
		}
	}
	@Override 
	public void onLocationChanged(Location arg0) { 
	} 
	@Override 
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) { 

	} 

	@Override 
	public void onProviderEnabled(String arg0) { 

	} 

	@Override 
	public void onProviderDisabled(String arg0) { 

	}
	
	/**
	 * Receives the description text built in onLocationChanged.
	 */
	private Handler locationHandler=new SelectCityHandler(SelectCity.this);

	@SuppressWarnings("deprecation")
	@Override
	public void onLocationChanged(com.amap.api.location.AMapLocation location) {
		// A null location is ignored, leaving AppHelper's stored values unchanged.
		if (location != null) { 
			Double geoLat = location.getLatitude(); 
			Double geoLng = location.getLongitude(); 
			String cityCode = ""; 
			String desc = ""; 
			Bundle locBundle = location.getExtras(); 
			// Extras may be absent, in which case the city code and description stay empty
			// strings.
			if (locBundle != null) {
				cityCode = locBundle.getString("citycode"); 
				desc = locBundle.getString("desc"); 
			} 
			AppHelper.setLatitude(geoLat.toString());
			AppHelper.setLongitude(geoLng.toString());
			Log.d("市", location.getCity());
			// This is the value that addHeaders and the location row's retry read.
			AppHelper.setCurrentCity(location.getCity());
			String str = ("定位成功:(" + geoLng + "," + geoLat + ")" +   "\n精    度    :" + location.getAccuracy() +   "米" + "\n定位方式:" + location.getProvider() + "\n城市编码:" + cityCode + "\n位置描述:" + desc+ "\n省:" + location.getProvince() +   "\n市：" + location.getCity() + "\n区(县)："+ location.getDistrict()+ "\n城市编码："+ location.getCityCode()+ "\n区域编码："+ location.getAdCode());
			Message msg = new Message();
			msg.obj = str;			
			// The message carries only the formatted description string in obj.
			if(locationHandler!=null){
				locationHandler.sendMessage(msg);
			}
		}
	}
}
