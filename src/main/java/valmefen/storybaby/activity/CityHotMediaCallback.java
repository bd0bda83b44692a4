/*
 * Turns the raw reply for TabCityHot's story list into MediaEntity objects and stores them both in
 * the tab's stories field and in the ResultHolder's payload. An error body recognized by
 * ErrorResponse.parse is kept as the result's item instead, and malformed JSON becomes a
 * parse-failure error. Transport failures arrive in onError. Unlike the category loader it keeps
 * no version and no page index, and an empty ReturnList still replaces the stories.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class CityHotMediaCallback extends ResponseListener {
    final TabCityHot.LoadStoriesTask owner;
    private final ResultHolder result;

    CityHotMediaCallback(TabCityHot.LoadStoriesTask caller, ResultHolder result) {
        owner = caller;
        this.result = result;
    }

    @Override
    public void onRawResponse(Object source, StoryRequest request, String response) {
        result.item = ErrorResponse.parse(response);
        // item stays null for a usable body; a blank body leaves both stories and payload
        // untouched.
        if(result.item == null) {
            result.message = response;
            if (result.message.trim().length() > 0) {
                try {
                    org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
                    org.json.simple.JSONObject obj = (org.json.simple.JSONObject) parser.parse(result.message);
                    org.json.simple.JSONArray rst = (org.json.simple.JSONArray) obj.get("ReturnList");
                    List<MediaEntity> list = new ArrayList<MediaEntity>();
                    // Each ReturnList entry is mapped field by field. Numbers go through toString
                    // and Integer.parseInt, so a missing key or a non-numeric value throws a
                    // NullPointerException or a NumberFormatException, and neither is caught here.
                    for (int i = 0; i < rst.size(); i++) {
                        org.json.simple.JSONObject jo = (org.json.simple.JSONObject) rst.get(i);
                        MediaEntity item = new MediaEntity();

                        item.mediaId = (String) jo.get("MediaID");
                        item.categoryId = Integer.parseInt(jo.get("CategoryId").toString());
                        item.title = (String) jo.get("Title");
                        item.tag = (String) jo.get("Tag");
                        item.author = (String) jo.get("Author");
                        item.album = (String) jo.get("Album");

                        item.format = (String) jo.get("Format");
                        item.size = Integer.parseInt(jo.get("Size").toString());
                        item.duration = Integer.parseInt(jo.get("Duration").toString());
                        item.hits = Integer.parseInt(jo.get("Hits").toString());
                        item.errors = Integer.parseInt(jo.get("Errors").toString());

                        item.hasSubTitle = (String) jo.get("HasSubTitle");
                        item.subTitle = (String) jo.get("SubTitle");
                        item.isPay = (String) jo.get("IsPay");
                        // A single paid story sets the tab's loading flag, which
                        // CityHotItemClickListener passes to the membership check when the whole
                        // list is played; this method never resets it.
                        if (item.isPay.equals("1"))
                            owner.tabCityHot.loading = true;


                        item.growCount = Integer.parseInt(jo.get("GrowCount").toString());
                        item.playCount = Integer.parseInt(jo.get("PlayCount").toString());
                        item.goodCount = Integer.parseInt(jo.get("GoodCount").toString());
                        item.disCount = Integer.parseInt(jo.get("DisCount").toString());

                        item.info = (String) jo.get("Info");
                        item.downCount = Integer.parseInt(jo.get("DownCount").toString());
                        item.favoriteCount = Integer.parseInt(jo.get("FavoriteCount").toString());

                        item.url = (String) jo.get("Url");
                        item.bigPic = (String) jo.get("BigPic");
                        item.middlePic = (String) jo.get("MiddlePic");
                        item.smallPic = (String) jo.get("SmallPic");

                        list.add(item);
                    }
                    // The tab and the result share the same list instance, even when it is empty.
                    owner.tabCityHot.stories = list;
                    result.payload = list;
                } catch (org.json.simple.parser.ParseException e) {
                    // Only parser.parse throws ParseException, so stories is unchanged when this
                    // runs; code holds the string resource id and message holds its text.
                    AppHelper.logException(e);
                    result.item = new ErrorResponse();
                    result.item.code = R.string.error_parsejson_fail;
                    result.item.message = owner.tabCityHot.getString(R.string.error_parsejson_fail);
                }
            }
        }
    }

    @Override
    public void onError(Object sender, StoryRequest request, Exception error) {
        result.item = new ErrorResponse();
        // The class is compared exactly rather than with instanceof, so a subclass of
        // ServerException is reported as a network error.
        if(error.getClass().equals(ServerException.class)) {
            result.item.code = R.string.error_ServerErr;
            result.item.message =  owner.tabCityHot.getString(R.string.error_ServerErr);
        }
        else {
            result.item.code = R.string.error_NetWorkErr;
            result.item.message =  owner.tabCityHot.getString(R.string.error_NetWorkErr);
        }
    }
}
