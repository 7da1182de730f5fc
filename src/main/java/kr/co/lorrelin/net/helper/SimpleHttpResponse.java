/*
 * Makes a response body Parcelable so it can travel inside a Bundle; Parcel input comes back
 * through CREATOR.
 */
package kr.co.lorrelin.net.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/**
 * The body of one HTTP answer. A request that got no answer has an empty body.
 */
public class SimpleHttpResponse implements Parcelable {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private byte[] httpResponseBody;

	public SimpleHttpResponse(byte[] httpResponseBody) {
		// A null body becomes an empty array, so the field is never null.
		this.httpResponseBody = httpResponseBody != null ? httpResponseBody : new byte[0];
	}

	private SimpleHttpResponse(Parcel in) {
		// Must mirror writeToParcel: any field added to one needs adding to the other in the same
		// order.
		httpResponseBody = in.createByteArray();
	}

	/**
	 * The body read as UTF-8.
	 */
	public String getHttpResponseBodyAsString() {
		// Bytes that are not valid UTF-8 become replacement characters instead of throwing.
		return new String(httpResponseBody, UTF8);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(httpResponseBody);
	}

	public static final Parcelable.Creator<SimpleHttpResponse> CREATOR = new Parcelable.Creator<SimpleHttpResponse>() {
		@Override
		public SimpleHttpResponse createFromParcel(Parcel in) {
			return new SimpleHttpResponse(in);
		}

		@Override
		public SimpleHttpResponse[] newArray(int size) {
			return new SimpleHttpResponse[size];
		}
	};
}
