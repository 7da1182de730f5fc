package kr.co.lorrelin.net.helper;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/**
 * The status code and body of one HTTP answer. A request that got no answer has status 0 and an
 * empty body.
 */
public class SimpleHttpResponse implements Parcelable {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private int httpStatusCode;
	private byte[] httpResponseBody;

	public SimpleHttpResponse(int httpStatusCode, byte[] httpResponseBody) {
		this.httpStatusCode = httpStatusCode;
		this.httpResponseBody = httpResponseBody != null ? httpResponseBody : new byte[0];
	}

	private SimpleHttpResponse(Parcel in) {
		httpStatusCode = in.readInt();
		httpResponseBody = in.createByteArray();
	}

	/**
	 * The body read as UTF-8.
	 */
	public String getHttpResponseBodyAsString() {
		return new String(httpResponseBody, UTF8);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(httpStatusCode);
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
