package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.List;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

/**
 * Turns the recent-media response into MediaEntity items, storing them on the page and in the
 * holder; failures go to holder.item.
 */
class LatelyListCallback extends ResponseListener {
    final PageBabyLately.StoryListTask owner;
    private final ResultHolder holder;

    LatelyListCallback(PageBabyLately.StoryListTask owner, ResultHolder holder) {
        this.owner = owner;
        this.holder = holder;
    }

    @Override
    public void onError(Object userData, StoryRequest req, Exception e) {
        this.holder.item = new ErrorResponse();
        // Exact class match: only ServerException itself gives the server-error text; anything
        // else counts as a network error.
        if (e.getClass().equals(ServerException.class)) {
            this.holder.item.code = R.string.error_ServerErr;
            this.holder.item.message = owner.lately.getString(R.string.error_ServerErr);
        } else {
            this.holder.item.code = R.string.error_NetWorkErr;
            this.holder.item.message = owner.lately.getString(R.string.error_NetWorkErr);
        }
    }

    @Override
    public void onRawResponse(Object userData, StoryRequest req, String resp) {
        // A body that parses as an ErrorResponse counts as failure; only otherwise is it parsed as
        // the media list.
        this.holder.item = ErrorResponse.parse(resp);
        if (this.holder.item == null) {
            this.holder.message = resp;
            // For a blank body, message keeps the raw text and payload and items stay
            // untouched.
            if (resp.trim().length() > 0) {
                try {
                    JSONParser parser = new JSONParser();
                    JSONObject re = (JSONObject) parser.parse(this.holder.message);
                    // ReturnList must be present. Only ParseException is caught here; a missing
                    // field or non-integer value throws out of this method.
                    JSONArray list = (JSONArray) re.get("ReturnList");

                    List<MediaEntity> l = new ArrayList<MediaEntity>();
                    for (int i = 0; i < list.size(); i++) {
                        JSONObject jo = (JSONObject) list.get(i);
                        MediaEntity ee = new MediaEntity();
                        ee.mediaId = (String) jo.get("MediaID");
                        ee.categoryId = Integer
                                .parseInt(jo.get("CategoryId").toString());
                        ee.title = (String) jo.get("Title");
                        ee.tag = (String) jo.get("Tag");
                        ee.author = (String) jo.get("Author");
                        ee.album = (String) jo.get("Album");
                        ee.format = (String) jo.get("Format");
                        ee.size = Integer.parseInt(jo.get("Size").toString());
                        ee.duration = Integer
                                .parseInt(jo.get("Duration").toString());
                        ee.hits = Integer.parseInt(jo.get("Hits").toString());
                        ee.errors = Integer.parseInt(jo.get("Errors")
                                .toString());
                        ee.hasSubTitle = (String) jo.get("HasSubTitle");
                        ee.subTitle = (String) jo.get("SubTitle");
                        ee.isPay = (String) jo.get("IsPay");

                        // This callback only ever sets loading to true, so one paid item
                        // makes the whole page need the membership check.
                        if (ee.isPay.equals("1"))
                            this.owner.lately.loading = true;

                        ee.growCount = Integer.parseInt(jo
                                .get("GrowCount").toString());
                        ee.playCount = Integer.parseInt(jo
                                .get("PlayCount").toString());
                        ee.goodCount = Integer
                                .parseInt(jo.get("GoodCount").toString());
                        ee.disCount = Integer.parseInt(jo.get("DisCount")
                                .toString());
                        ee.info = (String) jo.get("Info");
                        ee.downCount = Integer.parseInt(jo
                                .get("DownCount").toString());
                        ee.favoriteCount = Integer.parseInt(jo.get(
                                "FavoriteCount").toString());
                        ee.url = (String) jo.get("Url");
                        ee.bigPic = (String) jo.get("BigPic");
                        ee.middlePic = (String) jo.get("MiddlePic");
                        ee.smallPic = (String) jo.get("SmallPic");

                        l.add(ee);
                    }
                    // The list is published only after every item parses; a failure partway leaves
                    // the previous list in place.
                    this.owner.lately.items = l;
                    this.holder.payload = l;
                } catch (ParseException jpe) {
                    AppHelper.logException(jpe);
                    this.holder.item = new ErrorResponse();
                    this.holder.item.code = R.string.error_parsejson_fail;
                    this.holder.item.message = owner.lately.getString(R.string.error_parsejson_fail);
                }
            }
        }
        // Runs for every raw response that returns normally, error or not; onError does not
        // dismiss loading.
        AppHelper.dismissLoading();
    }
}
