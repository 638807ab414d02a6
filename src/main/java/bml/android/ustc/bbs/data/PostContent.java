/*
 * Holds one parsed post as produced by Post.getPostContent: title, author, the author's sex class,
 * date, popularity, the file and fn values, board and HTML content. The Parcelable methods write
 * and read all these fields in one fixed order, with content last, so the write order and the read
 * order must change together.
 */
package bml.android.ustc.bbs.data;

import android.os.Parcel;
import android.os.Parcelable;

public class PostContent implements Parcelable {
	private String title;
	private String author;
	/**
	 * Starts as "unknown" and keeps that value only until setAuthorSex stores whatever the page
	 * pattern returned.
	 */
	private String authorSex = "unknown";
	private int popularity;
	private String date;
	private String content;
	private String file;
	private String fn;
	private String board;

	public void setBoard(String board) {
		this.board = board;
	}

	public String getBoard() {
		return board;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getAuthor() {
		return author;
	}

	public void setPopularity(int popularity) {
		this.popularity = popularity;
	}

	public int getPopularity() {
		return popularity;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}

	public String getFn() {
		return fn;
	}

	public void setFn(String fn) {
		this.fn = fn;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getAuthorSex() {
		return authorSex;
	}

	public void setAuthorSex(String authorSex) {
		this.authorSex = authorSex;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Order is title, author, authorSex, date, fn, file, popularity, board, content;
		// createFromParcel reads in exactly this sequence.
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(authorSex);
		dest.writeString(date);
		dest.writeString(fn);
		dest.writeString(file);
		dest.writeInt(popularity);
		dest.writeString(board);
		dest.writeString(content);
	}

	/**
	 * Creates an empty PostContent and assigns fields directly in write order, overwriting the
	 * "unknown" authorSex default.
	 */
	public static final Parcelable.Creator<PostContent> CREATOR = new Parcelable.Creator<PostContent>() {
		@Override
		public PostContent createFromParcel(Parcel in) {
			PostContent pc = new PostContent();
			pc.title = in.readString();
			pc.author = in.readString();
			pc.authorSex = in.readString();
			pc.date = in.readString();
			pc.fn = in.readString();
			pc.file = in.readString();
			pc.popularity = in.readInt();
			pc.board = in.readString();
			pc.content = in.readString();
			return pc;
		}

		@Override
		public PostContent[] newArray(int size) {
			return new PostContent[size];
		}
	};

}
