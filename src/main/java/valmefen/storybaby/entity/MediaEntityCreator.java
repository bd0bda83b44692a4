package valmefen.storybaby.entity;

import android.os.Parcel;
import android.os.Parcelable;

class MediaEntityCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel parcel) {
		return readMediaEntity(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}

	/**
	 * Reads a fixed sequence of strings, ints and one float. The writer must emit exactly this
	 * order, since any mismatch shifts every later field.
	 */
	public MediaEntity readMediaEntity(Parcel parcel) {
		MediaEntity result = new MediaEntity();

		result.id = parcel.readString();
		result.type = parcel.readInt();
		result.name = parcel.readString();
		result.author = parcel.readString();
		result.description = parcel.readString();
		result.coverUrl = parcel.readString();
		result.mediaUrl = parcel.readString();
		result.duration = parcel.readInt();
		result.fileSize = parcel.readInt();

		result.playCount = parcel.readInt();
		result.likeCount = parcel.readInt();
		result.commentCount = parcel.readInt();

		result.categoryId = parcel.readString();
		result.categoryName = parcel.readString();
		result.createTime = parcel.readString();
		// rating is the only float here; reading it as an int would misalign what follows.
		result.rating = parcel.readFloat();

		result.favorite = parcel.readInt();
		result.downloadState = parcel.readInt();
		result.progress = parcel.readInt();
		result.localPath = parcel.readString();
		result.position = parcel.readInt();
		result.sortOrder = parcel.readInt();

		result.tags = parcel.readString();
		result.shareUrl = parcel.readString();
		result.thumbnailUrl = parcel.readString();
		result.updateTime = parcel.readString();
		return result;
	}

	public MediaEntity[] createArray(int size) {
		return new MediaEntity[size];
	}

}
