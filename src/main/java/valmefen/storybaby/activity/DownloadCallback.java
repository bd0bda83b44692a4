/*
 * Links a streaming download to its owning task. Each arriving slice is appended to the task's
 * output stream, the task's size counters are updated, and every client handler registered with
 * the download service is told about it. A failed request leaves a localized error response on the
 * task's result field.
 */
package valmefen.storybaby.activity;

import android.os.Handler;
import android.os.Message;

import com.valmefen.android.storybaby.R;

import java.io.IOException;
import java.util.Collection;

import valmefen.storybaby.entity.ErrorResponse;
import valmefen.storybaby.net.ResponseListener;
import valmefen.storybaby.net.ServerException;
import valmefen.storybaby.net.StoryRequest;
import valmefen.storybaby.util.AppHelper;

class DownloadCallback extends ResponseListener {
    final DownloadService.DownloadTask owner;

    DownloadCallback(DownloadService.DownloadTask owner) {
        this.owner = owner;
    }

    @Override
    public void onProgress(Object tag, int totalSize, int packageCount, int downloadedSize, byte[] buffer, int len)
            throws IOException {
        // The counters are updated before the write, so handlers always see this slice's totals;
        // an IOException from the write is passed on to the caller.
        owner.download.totalSize = totalSize;
        owner.download.downloadedSize = downloadedSize;
        owner.outputStream.write(buffer, 0, len);
        AppHelper.logDebug("onArriveSlice:" + totalSize);

        // A fresh Message is obtained for each handler because a Message can be queued only once;
        // arg1 4 marks a progress update that carries the download object.
        for (Handler h : (Collection<Handler>) DownloadService.clientHandlers.values()) {
            Message msg = Message.obtain();
            msg.arg1 = 4;
            msg.obj = owner.download;
            h.sendMessage(msg);
        }
    }

    @Override
    public void onError(Object tag, StoryRequest req, Exception e) {
        owner.result = new ErrorResponse();
        // Only the exact ServerException class maps to the server error, so a subclass of it, like
        // any other exception, is reported as a network error.
        if (e.getClass().equals(ServerException.class)) {
            owner.result.code = R.string.error_ServerErr;
            owner.result.message = this.owner.service.getString(R.string.error_ServerErr);
        } else {
            owner.result.code = R.string.error_NetWorkErr;
            owner.result.message = this.owner.service.getString(R.string.error_NetWorkErr);
        }
    }
}
