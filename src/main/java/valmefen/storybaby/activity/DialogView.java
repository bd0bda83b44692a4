package valmefen.storybaby.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;

import com.valmefen.android.storybaby.R;

import valmefen.storybaby.entity.MediaEntity;
import valmefen.storybaby.entity.MediaWrapper;
import valmefen.storybaby.entity.Playlist;
import valmefen.storybaby.player.PlaybackManager;

public class DialogView extends Activity implements View.OnClickListener {
	/**
	 * Looked up on each call from the application singleton, so every use sees the current player
	 * proxy.
	 */
	private PlaybackManager getPlaybackManager() {
		return StoryApplication.getInstance().getPlayerProxy();
	}

	private MediaWrapper adData;
	private ImageButton exitButton;
	AutoImageView imageView;
	private StoryApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog);
		application = StoryApplication.getInstance();
		adData = (MediaWrapper) getIntent().getSerializableExtra(
				"adByPosition");
		initViews();
	}

	private void initViews() {
		exitButton = (ImageButton) findViewById(R.id.exit);
		exitButton.setOnClickListener(this);
		imageView = (AutoImageView) findViewById(R.id.image);
		int sw = getWindowManager().getDefaultDisplay().getWidth();// 获取屏幕的宽度
		int sh = getWindowManager().getDefaultDisplay().getHeight();
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		lp.height = sh;
		lp.width = sw;
		imageView.setLayoutParams(lp);
		// 17 px of padding on each side, inside the screen-sized bounds set above.
		imageView.setPadding(17, 17, 17, 17);
		imageView.setOnClickListener(this);
		// A DialogViewListener tied to this activity is set only when the view has no listener
		// yet.
		if (imageView.getListener() == null) {
			imageView.setListener(new DialogViewListener(this));
		}
		String imagePath = "http://"
				+ StoryApplication.getInstance().getHttpServerHost()
				+ adData.description;
		if (imagePath != null && imagePath.startsWith("http://")) {
			imageView.setImageUrl(imagePath);
			imageView.loadImage();
		} else {
			imageView.setImageResource(R.drawable.bg_welcome);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == exitButton) {
			finish();
		} else if (v == imageView) {
			// count selects the action here; any value other than 0, 1 or 2 does nothing.
			switch (adData.count) {
			case 0:
				Intent intent = new Intent(this, WebBrower.class);
				intent.putExtra("Url", adData.cover);
				startActivity(intent);
				break;
			case 1:
				Intent intent2 = new Intent();
				intent2.setData(Uri.parse(adData.cover));
				intent2.setAction("android.intent.action.VIEW");
				startActivity(intent2);
				break;
			case 2:
				MediaEntity selectEntity = adData.media;
				// With no playlist or an empty one, a new Playlist is installed first so addTrack
				// has a list to add to.
				if (getPlaybackManager().getPlayList() == null
						|| getPlaybackManager().getPlayList().size() < 1) {
					Playlist playlist = new Playlist();
					application.getPlayerProxy().setPlayList(playlist);
				}
				application.getPlayerProxy().setPlayList(getPlaybackManager().getPlayList());
				// The entity is added, then selected in the playlist and skipped to, before
				// playback starts and the playing tab opens.
				getPlaybackManager().addTrack(selectEntity);
				getPlaybackManager().getPlayList().selectEntity(selectEntity);
				getPlaybackManager().skipTo(selectEntity);
				application.getPlayerProxy().play();
				Intent intent3 = new Intent(this, TabPlaying.class);
				startActivity(intent3);
				break;
			default:
				break;
			}
		}
	}
}
