/*
 * Records the outcome of a tag list request in a ResultHolder for the owning tag load task. A
 * failed request yields an ErrorResponse with a localized server or network message, and a
 * received body is stored either as a parsed error or as raw text.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class TagLoadResponseListener extends ResponseListener
{
  private final ResultHolder holder;
  final TabMain.TagLoadTask owner;
  
  TagLoadResponseListener(TabMain.TagLoadTask tagLoadTask, ResultHolder resultHolder)
  {
    this.owner = tagLoadTask;
    this.holder = resultHolder;
  }
  
  @Override
  public void onError(Object source, StoryRequest request, Exception e)
  {
    this.holder.item = new ErrorResponse();
    // The match is on the exact class, so a subclass of ServerException is reported as a network
    // error.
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
  public void onRawResponse(Object source, StoryRequest request, String response)
  {
    // A null parse means no error was found; only then is the raw body kept in message.
    this.holder.item = ErrorResponse.parse(response);
    if (this.holder.item == null) {
      this.holder.message = response;
    }
  }
}
