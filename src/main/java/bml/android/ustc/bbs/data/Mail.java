/*
 * Holds one mail of a mail box and can be passed between screens as a Parcelable. fetchContent
 * downloads the mail's page at url, then matches header lines and body with the pattern fields and
 * turns them into plain text for title, author, date and content. writeToParcel and CREATOR carry
 * every field, content included, in one fixed order.
 */
package bml.android.ustc.bbs.data;

import android.os.Parcel;
import android.os.Parcelable;

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import java.util.regex.Pattern;

/**
 * One mail of a mail box; fetchContent reads its page from the server.
 */
public class Mail implements Parcelable {
	private int index;
	private String status;
	private String author;
	private String date;
	private String title;
	private String url;
	private String file;
	private String mbox;
	private String content;

	/**
	 * Each pattern captures its value in group 1 for HtmlUtil.getFirstContent. A page without a
	 * match yields an empty string, not an error.
	 */
	private static Pattern authorPattern = Pattern
			.compile("发信人:&nbsp;(\\S*?)&nbsp;");
	private static Pattern titlePattern = Pattern
			.compile("标&nbsp;&nbsp;题:&nbsp;([\\S\\s]*?)\\s<br/>");
	private static Pattern datePattern = Pattern
			.compile("发信站:&nbsp;[^\\(]*&nbsp;\\(([\\s\\S]*?)\\)");
	private static Pattern contentPattern = Pattern
			.compile("<br/>\\s*<br/>([\\s\\S]*?)</div>");

	/**
	 * Fills title, author, date and content (plain text) from the mail's page.
	 */
	public void fetchContent() throws UstcbbsException {
		// url must be set first. If getHtml throws, the exception reaches the caller before any
		// field is assigned, so the old values stay.
		String html = Ustcbbs.getHtml("GET", url);
		title = HtmlUtil.fromHtml(HtmlUtil.getFirstContent(html, titlePattern));
		// The author is not passed through fromHtml, so it stays as matched: the text up to the
		// first &nbsp;.
		author = HtmlUtil.getFirstContent(html, authorPattern);
		date = HtmlUtil.fromHtml(HtmlUtil.getFirstContent(html, datePattern));
		// The body runs from the blank line after the header to the first </div>. Line ends are
		// normalised and a <br/> that follows a newline is dropped, so fromHtml does not double
		// each line; for example "a\r\n<br/>b" becomes "a\nb".
		String text = HtmlUtil.getFirstContent(html, contentPattern)
				.replace("\r\n", "\n").replace("\n<br/>", "\n");
		// Strips trailing whitespace and blank lines from the end of the body.
		content = HtmlUtil.fromHtml(text).replaceAll("\\s+$", "");
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getMbox() {
		return mbox;
	}

	public void setMbox(String mbox) {
		this.mbox = mbox;
	}

	public String getContent() {
		return content;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(index);
		dest.writeString(status);
		dest.writeString(author);
		dest.writeString(date);
		dest.writeString(title);
		dest.writeString(url);
		dest.writeString(file);
		dest.writeString(mbox);
		dest.writeString(content);
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Changing only one side
	 * shifts every later field.
	 */
	public static final Parcelable.Creator<Mail> CREATOR = new Parcelable.Creator<Mail>() {
		@Override
		public Mail createFromParcel(Parcel in) {
			Mail mail = new Mail();
			mail.index = in.readInt();
			mail.status = in.readString();
			mail.author = in.readString();
			mail.date = in.readString();
			mail.title = in.readString();
			mail.url = in.readString();
			mail.file = in.readString();
			mail.mbox = in.readString();
			mail.content = in.readString();
			return mail;
		}

		@Override
		public Mail[] newArray(int size) {
			return new Mail[size];
		}
	};
}
