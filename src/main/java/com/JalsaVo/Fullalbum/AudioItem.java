package com.JalsaVo.Fullalbum;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;


/**
 * One track of a playlist: a packaged asset (a plain file name, under the playlist's asset folder)
 * or a URL.
 */
public class AudioItem implements Parcelable {

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	public String uri;
	public TrackType trackType;

	public AudioItem(String title, String description, String uri, TrackType trackType) {
		this.title = title;
		this.description = description;
		this.uri = uri;
		this.trackType = trackType;
	}

	/** The item that stands for "no track". */
	public static AudioItem empty() {
		return new AudioItem("", "", "", TrackType.FILE);
	}

	/** True when both are null or both are the same track. */
	public static boolean areEqual(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && (uri == null ? other.uri == null : uri.equals(other.uri))
				&& (title == null ? other.title == null : title.equals(other.title)) && trackType == other.trackType;
	}

	/** The entry carries a URL scheme (http, https ...). */
	public boolean includesUrl() {
		return uri != null && Uri.parse(uri).getScheme() != null;
	}

	/** A URL that is not a live stream: a file that can be fetched into the cache. */
	public boolean isDownloadable() {
		return includesUrl() && !trackType.isLiveStream();
	}

	/** A packaged track: a file name in the playlist's asset folder. */
	public boolean isAsset() {
		return !includesUrl();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(description);
		out.writeString(uri);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString(), artist = in.readString(), album = in.readString();
			String year = in.readString(), description = in.readString(), uri = in.readString();
			AudioItem item = new AudioItem(title, description, uri, TrackType.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
