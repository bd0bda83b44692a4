/*
 * Rebuilds Download objects from a Parcel for Android's Parcelable mechanism. Values are read in a
 * fixed order that must match the order they were written in, and the first string is read and
 * discarded.
 */
package valmefen.storybaby.entity;

import android.os.Parcel;
import android.os.Parcelable;

class DownloadCreator implements Parcelable.Creator {
	@Override
	public Object createFromParcel(Parcel parcel) {
		return readDownload(parcel);
	}

	@Override
	public Object[] newArray(int size) {
		return createArray(size);
	}

	public Download readDownload(Parcel parcel) {
		Download result = new Download();
		parcel.readString();
		result.url = parcel.readString();
		result.filePath = parcel.readString();
		result.status = parcel.readInt();
		result.downloadedSize = parcel.readInt();
		result.totalSize = parcel.readInt();
		return result;
	}

	public Download[] createArray(int size) {
		return new Download[size];
	}
}
