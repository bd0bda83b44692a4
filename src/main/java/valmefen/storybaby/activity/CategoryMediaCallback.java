/*
 * Parses one page of a category's media from the raw server reply into MediaEntity objects and
 * reports the outcome through the ResultHolder given by the MediaTask. A reply that
 * ErrorResponse.parse recognizes is kept as the error. Otherwise the body's Version is saved for
 * the category, each ReturnList entry becomes a MediaEntity, and a non-empty page advances the
 * activity's pageIndex. Transport failures arrive in onError, which records either a server error
 * or a network error.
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

class CategoryMediaCallback extends ResponseListener {
    final TabCategory.MediaTask holder;
    /**
     * Filled in place: item holds an error or null, message holds the raw body, and payload holds
     * the parsed list.
     */
    private final ResultHolder result;

    CategoryMediaCallback(TabCategory.MediaTask holder, ResultHolder result1) {
        this.holder = holder;
        result = result1;
    }

    @Override
    public void onRawResponse(Object source, StoryRequest request, String response) {
        result.item = ErrorResponse.parse(response);
        // A null item means the body is not an error reply; a body of only whitespace then leaves
        // item null and payload unset.
        if(result.item == null) {
            result.message = response;
            if (result.message.trim().length() > 0) {
                try {
                    org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
                    org.json.simple.JSONObject obj = (org.json.simple.JSONObject) parser.parse(result.message);
                    // Version is saved before any entry is parsed, so it stays saved even if a
                    // later entry fails.
                    int v = Integer.parseInt(obj.get("Version").toString());
                    holder.tabCategory.app.saveCategoryVersion(holder.categoryId, v);

                    org.json.simple.JSONArray rst = (org.json.simple.JSONArray) obj.get("ReturnList");
                    List<MediaEntity> list = new ArrayList<MediaEntity>();

                    // Numeric fields go through toString and Integer.parseInt, so a JSON number
                    // and a numeric string both work; a missing key gives a NullPointerException
                    // and a non-numeric value a NumberFormatException, and neither is caught by
                    // the ParseException handler below.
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
                        // One paid item anywhere on the page sets allowAdd; nothing in this method
                        // clears it.
                        if (item.isPay.equals("1")) {
                            holder.tabCategory.allowAdd = true;
                        }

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
                    // The raw obj.toJSONString() result is saved for the category only while firstMediaLoad
                    // is set.
                    if (holder.tabCategory.firstMediaLoad)
                        holder.tabCategory.app.saveMediasInCategory(holder.categoryId, obj.toJSONString());

                    //increase pageindex
                    if (list.size() > 0) {
                        // pageIndex and payload change only for a non-empty page, so an empty page
                        // leaves payload unset and the index where it was.
                        holder.tabCategory.pageIndex++;
                        result.payload = list;
                    }
                } catch (org.json.simple.parser.ParseException e) {

                    // Only parser.parse throws ParseException, so nothing has been saved when this
                    // runs; code holds the string resource id and message holds its text.
                    AppHelper.logException(e);
                    result.item = new ErrorResponse();
                    result.item.code = R.string.error_parsejson_fail;
                    result.item.message = holder.tabCategory.getString(R.string.error_parsejson_fail);
                }
            }
        }
    }

    @Override
    public void onError(Object sender, StoryRequest request, Exception error) {
        result.item = new ErrorResponse();
        // The class is compared exactly rather than with instanceof, so only a plain
        // ServerException maps to the server error; a subclass of it, like any other exception, is
        // reported as a network error.
        if(error.getClass().equals(ServerException.class)) {
            result.item.code = R.string.error_ServerErr;
            result.item.message = holder.tabCategory.getString(R.string.error_ServerErr);
        }
        else {
            result.item.code = R.string.error_NetWorkErr;
            result.item.message = holder.tabCategory.getString(R.string.error_NetWorkErr);
        }
    }
}
