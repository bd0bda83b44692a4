/*
 * Fills the ResultHolder of a media page request. A transport failure or a server error body
 * becomes an ErrorResponse; otherwise the raw JSON is parsed and, when the task has a tag id, each
 * entry of its "ReturnList" array is copied into a MediaEntity. A non-empty page becomes the
 * holder's payload and advances the owning TabMain's mediaPageIndex; page 1 is also cached for the
 * tag through the application. A paid item on the page sets the tab's loginRequired flag.
 */
package valmefen.storybaby.activity;

import android.text.TextUtils;

import com.valmefen.android.storybaby.R;

import java.util.ArrayList;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class MediaLoadResponseListener
  extends ResponseListener
{
  private final ResultHolder holder;
  final TabMain.MediaLoadTask owner;
  
  MediaLoadResponseListener(TabMain.MediaLoadTask mediaLoadTask, ResultHolder resultHolder)
  {
    this.owner = mediaLoadTask;
    this.holder = resultHolder;
  }
  
  @Override
  public void onError(Object source, StoryRequest request, Exception e)
  {
    this.holder.item = new ErrorResponse();
    // Only the exact ServerException class maps to the server error; any other exception,
    // subclasses included, is reported as a network error.
    if (e.getClass().equals(ServerException.class))
    {
      this.holder.item.code = R.string.error_ServerErr;
      this.holder.item.message = this.owner.tab.getString(R.string.error_ServerErr);
    }
    else
    {
      this.holder.item.code = R.string.error_NetWorkErr;
      this.holder.item.message = this.owner.tab.getString(R.string.error_NetWorkErr);
    }
  }
  
  @Override
  public void onRawResponse(Object source, StoryRequest req, String response)
  {
    this.holder.item = ErrorResponse.parse(response);
    if (this.holder.item == null)
    {
      this.holder.message = response;
      // A blank body leaves item null and payload unset, so the task gets neither an error nor
      // data.
      if (response.trim().length() > 0) {
        try
        {
          org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
          Object result = parser.parse(this.holder.message);
          // Without a tag id the text is still parsed, so malformed JSON still produces the parse
          // error, but no entities are built.
          if (!TextUtils.isEmpty(this.owner.tagId))
          {
            org.json.simple.JSONObject json = (org.json.simple.JSONObject)result;
            org.json.simple.JSONArray returnList = (org.json.simple.JSONArray)json.get("ReturnList");
            ArrayList<MediaEntity> list = new ArrayList<MediaEntity>();
            for (int i = 0; i < returnList.size(); i++)
            {
              org.json.simple.JSONObject item = (org.json.simple.JSONObject)returnList.get(i);
              MediaEntity entity = new MediaEntity();
              entity.mediaId = ((String)item.get("MediaID"));
              // Numeric fields go through toString and parseInt, so they read the same whether the
              // JSON holds a number or a numeric string. A non-numeric value throws
              // NumberFormatException, which the catch below does not cover.
              entity.categoryId = Integer.parseInt(item.get("CategoryId").toString());
              entity.title = ((String)item.get("Title"));
              entity.tag = ((String)item.get("Tag"));
              entity.author = ((String)item.get("Author"));
              entity.album = ((String)item.get("Album"));
              entity.format = ((String)item.get("Format"));
              entity.size = Integer.parseInt(item.get("Size").toString());
              entity.duration = Integer.parseInt(item.get("Duration").toString());
              entity.hits = Integer.parseInt(item.get("Hits").toString());
              entity.errors = Integer.parseInt(item.get("Errors").toString());
              entity.hasSubTitle = ((String)item.get("HasSubTitle"));
              entity.subTitle = ((String)item.get("SubTitle"));
              entity.isPay = ((String)item.get("IsPay"));
              // The flag is only ever raised here: one paid entry is enough, and it stays set
              // until a tag change clears it.
              if (entity.isPay.equals("1")) {
                this.owner.tab.loginRequired = true;
              }
              entity.growCount = Integer.parseInt(item.get("GrowCount").toString());
              entity.playCount = Integer.parseInt(item.get("PlayCount").toString());
              entity.goodCount = Integer.parseInt(item.get("GoodCount").toString());
              entity.disCount = Integer.parseInt(item.get("DisCount").toString());
              entity.info = ((String)item.get("Info"));
              entity.downCount = Integer.parseInt(item.get("DownCount").toString());
              entity.favoriteCount = Integer.parseInt(item.get("FavoriteCount").toString());
              entity.url = ((String)item.get("Url"));
              entity.bigPic = ((String)item.get("BigPic"));
              entity.middlePic = ((String)item.get("MiddlePic"));
              entity.smallPic = ((String)item.get("SmallPic"));
              
              list.add(entity);
            }
            // An empty page changes nothing; for example, if page 2 returns no entries,
            // mediaPageIndex stays at 2 and payload stays unset.
            if (list.size() > 0)
            {
              this.holder.payload = list;
              if (this.owner.tab.mediaPageIndex == 1) {
                // Only the first page is cached, as the full response text keyed by tag id; later
                // pages just advance the index.
                this.owner.tab.app.saveMediasInTag(this.owner.tagId, json.toJSONString());
              }
              this.owner.tab.mediaPageIndex += 1;
            }
          }
        }
        catch (org.json.simple.parser.ParseException exception)
        {
          AppHelper.logException(exception);
          // 此分支中 item 尚为 null，需先创建错误对象
          this.holder.item = new ErrorResponse();
          this.holder.item.code = R.string.error_parsejson_fail;
          this.holder.item.message = this.owner.tab.getString(R.string.error_parsejson_fail);
        }
      }
    }
  }
}
