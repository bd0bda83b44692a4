/*
 * Puts the outcome of an ad request into a ResultHolder that the owning ad load task reads. A
 * failed request becomes an ErrorResponse with a localized message, and a received body becomes
 * either a parsed server error or raw text.
 */
package valmefen.storybaby.activity;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ResultHolder;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;

class AdLoadResponseListener extends ResponseListener
{
  private final ResultHolder holder;
  final TabMain.AdLoadTask owner;
  
  AdLoadResponseListener(TabMain.AdLoadTask adLoadTask, ResultHolder resultHolder)
  {
    this.owner = adLoadTask;
    this.holder = resultHolder;
  }
  
  @Override
  public void onError(Object source, StoryRequest request, Exception e)
  {
    this.holder.item = new ErrorResponse();
    // Only the exact ServerException class counts as a server error; any other exception,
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
  public void onRawResponse(Object source, StoryRequest request, String response)
  {
    this.holder.item = ErrorResponse.parse(response);
    if (this.holder.item == null) {
      this.holder.message = response;
    }
  }
}
