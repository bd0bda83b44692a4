/*
 * Rebuilds MediaEntity objects from a Parcel. Values are read strictly in the order they were
 * written, so the discarded reads skip fields this class does not keep; removing one would shift
 * every later field.
 */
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

	public MediaEntity readMediaEntity(Parcel parcel) {
		MediaEntity result = new MediaEntity();

		result.mediaId = parcel.readString();
		parcel.readInt();
		result.title = parcel.readString();
		result.author = parcel.readString();
		result.info = parcel.readString();
		result.bigPic = parcel.readString();
		result.url = parcel.readString();
		result.duration = parcel.readInt();
		result.size = parcel.readInt();

		result.playCount = parcel.readInt();
		result.goodCount = parcel.readInt();
		parcel.readInt();

		// categoryId travels as a string and is parsed here; non-numeric text throws
		// NumberFormatException.
		result.categoryId = Integer.parseInt(parcel.readString());
		parcel.readString();
		parcel.readString();
		// growCount is stored in the parcel as a float and truncated toward zero, e.g. 4.9 becomes
		// 4.
		result.growCount = (int) parcel.readFloat();

		parcel.readInt();
		parcel.readInt();
		parcel.readInt();
		parcel.readString();
		parcel.readInt();
		parcel.readInt();

		result.tag = parcel.readString();
		parcel.readString();
		result.smallPic = parcel.readString();
		parcel.readString();
		return result;
	}

	public MediaEntity[] createArray(int size) {
		return new MediaEntity[size];
	}

}
