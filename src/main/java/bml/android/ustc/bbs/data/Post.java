/*
 * Holds one post or thread entry from the board and fetches its pages. getPostContent and
 * getPostContentByPage both download a page through Ustcbbs.getHtml, strip quote blocks and, on
 * page 1, read the real page count from the "last" link. They then split the HTML into per-post
 * fragments and pull fields out with the static patterns. getPostContent returns PostContent
 * objects that keep the HTML and append attachments, while getPostContentByPage fills maps with
 * plain text. Both clamp the page to 1..totalPages, so page 1 must be fetched before later pages
 * can be reached.
 */
package bml.android.ustc.bbs.data;

import android.os.Parcel;
import android.os.Parcelable;

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Post implements Parcelable {
	private static final String TAG = "Post";
	
	/**
	 * setType(String) maps "fixed_row" to FIXED and "old" to OLD; any other string gives NEW.
	 */
	public static final byte POST_TYPE_NEW = 0;
	public static final byte POST_TYPE_OLD = 1;
	public static final byte POST_TYPE_FIXED = 2;
	/**
	 * setStatus(String) maps the letters g, m and b, in either case, to these values; any other
	 * value leaves status 0.
	 */
	public static final byte POST_STATUS_G = 1;
	public static final byte POST_STATUS_M = 2;
	public static final byte POST_STATUS_B = 3;
	
	private byte type = POST_TYPE_NEW;
	private byte status = 0;

	private String url;
	String title;
	private String author;
	private String board;
	
	private int popularity;
	/**
	 * Both counts start at -1, so an unset count differs from a real zero.
	 */
	private int viewCnt = -1;
	private int replyCnt = -1;
	private String date;
	Date time;
	private int index;
	
	private String threadUrl;
	private String threadTitle;
	
	/**
	 * Set from the first post whenever page 1 is fetched. It is not written to the parcel, so a
	 * Post rebuilt from one has fn null until page 1 is loaded again.
	 */
	private String fn;
	/**
	 * With totalPages starting at 1, every request made before page 1 has been fetched is clamped
	 * to page 1.
	 */
	private int currentPage = 1;
	private int totalPages = 1;
	
	/**
	 * Travels through the parcel as an int and is cast back to char on reading.
	 */
	private char attr;
	
	/**
	 * These patterns match the board's HTML literally, including "&nbsp;" entities and the Chinese
	 * field labels, so markup changes on the site break them silently.
	 */
	private static Pattern authorPattern = Pattern
			.compile("发信人:&nbsp;(\\S*?)&nbsp;\\([\\S\\s]+\\),&nbsp;");
	private static Pattern titlePattern = Pattern
			.compile("<br/>标&nbsp;&nbsp;题:&nbsp;([\\S\\s]*?)\\s<br/>");
	private static Pattern popularityPattern = Pattern
			.compile("\\[人气:(\\d*?)\\]");
	/**
	 * Captures everything after "file=" up to the next double quote.
	 */
	private static Pattern filePattern = Pattern.compile("file=([^\"]*)");
	private static Pattern fnPattern = Pattern.compile("fn=([^\"]*)");
	private static Pattern datePattern = Pattern
			.compile("发信站:&nbsp;[^\\(]*&nbsp;\\(([\\s\\S]*?)\\)");
	private static Pattern contentPattern = Pattern
			.compile("<br/>\\s*<br/>([\\s\\S]*)");
	private static Pattern postTextPattern = Pattern
			.compile("<div\\sclass=\"post_text\">([\\s\\S]*)</div>");
	private static Pattern postContentPattern = Pattern
			.compile("<div\\sid=\"\\w+\">([\\s\\S]*?)<hr\\s/>\\s</div>\\s<!---->");
	/**
	 * Group 1 is the image src and group 2 holds the remaining attributes; the replacement below
	 * drops the surrounding anchor.
	 */
	private static final Pattern imgPattern = Pattern
	.compile("<a[^>]*?><img\\ssrc=\"([\\s\\S]*?)\"\\s([\\s\\S]*?)></a>");
	private static Pattern attachmentPattern = Pattern.compile("<table\\sclass=\"attachment\">([\\s\\S]*?)</table>");
	/**
	 * Group 1 is the file name, group 2 the text between the byte size and the download link, and
	 * group 3 the download href.
	 */
	private static Pattern attachItemPattern = Pattern.compile("文件\\s([^:]*?):\\s\\(\\d+字节\\)([\\s\\S]+?)\\[<a\\shref=\\\"(\\S+)\\\">下载</a>\\]");
	/**
	 * Matches "dn?" download links that end in ".jpg"; the replacement below turns them into "sf?"
	 * links.
	 */
	private static Pattern attachImgDnPattern = Pattern.compile("href=\"dn\\?([^>]*.jpg\">)");
	/**
	 * Captures the class attribute of the user query link, which is stored as the author's sex.
	 */
	private static Pattern authorSexPattern = Pattern.compile("<a\\s+href=\\\"bbsqry\\?userid=\\S+\\\"\\s+class=\\\"(\\S+)\\\">");

	/**
	 * Fetches one page and returns one PostContent per post fragment that has a post_text div. The
	 * page is clamped first: with totalPages 3, a request for 5 loads page 3 and a request for 0
	 * loads page 1. currentPage, and on page 1 totalPages and fn, are updated as side effects.
	 */
	public List<PostContent> getPostContent(int page) throws UstcbbsException {
		List<PostContent> postContentList = new ArrayList<PostContent>();
		currentPage = page;
		if (currentPage < 1) {
			currentPage = 1;
		} else if (currentPage > totalPages) {
			currentPage = totalPages;
		}
		// url already carries a query string, so the page is appended with "&".
		String htmlPost = Ustcbbs.getHtml("GET", url + "&page=" + currentPage);
		// Removes the inline onload width-limiting script from image tags before any fragment is
		// extracted.
		htmlPost = htmlPost
				.replaceAll(
						"onload=\"javascript\\:if\\(this.width>screen.width-230\\)this.width=screen.width-230;\"",
						"");
		// For thread views (bbstcon?), quote blocks and the "【 在 … 】" quote headers are removed,
		// so each reply shows only its own text.
		if (url.contains("bbstcon?")) {
			htmlPost = htmlPost.replaceAll("<div class=\"quote\">[\\s\\S]*?</div>", "");
			htmlPost = htmlPost.replaceAll("【&nbsp;在[\\s\\S]*?】", "");
		}
		// Only page 1 reads the count, taking the digits between "page=" after the "last" link and
		// the next quote; for example, …page=7" gives totalPages 7. Without that link, totalPages
		// keeps its value.
		if(currentPage == 1){
			int pos = htmlPost.indexOf("\"last\"");
			if(pos!=-1){
				pos = htmlPost.indexOf("page=",pos)+5;
				int end = htmlPost.indexOf("\"",pos);
				totalPages = Integer.parseInt(htmlPost.substring(pos,end));
			}
		}
		List<String> htmlPostContentList = new ArrayList<String>();
		// A single-article view (bbscon?) is one fragment; any other page is split per post.
		if (url.contains("bbscon?")) {
			htmlPostContentList.add(htmlPost);
		} else {
			htmlPostContentList = HtmlUtil.getContent(htmlPost,
					postContentPattern);
		}
		for (String pcl : htmlPostContentList) {
			List<String> tmp = HtmlUtil.getContent(pcl, postTextPattern);
			if (!tmp.isEmpty()) {
				String hpcl = tmp.get(0);
				PostContent postContent = new PostContent();
				postContent.setAuthor(HtmlUtil.getFirstContent(hpcl,
						authorPattern));
				// Read from the whole fragment pcl, not the post_text part hpcl.
				postContent.setAuthorSex(HtmlUtil.getFirstContent(pcl, authorSexPattern));
				postContent.setTitle(HtmlUtil.fromHtml(HtmlUtil
						.getFirstContent(hpcl, titlePattern)));
				// Popularity is parsed only for thread views and otherwise stays 0.
				if (url.contains("bbstcon?")) {
					postContent.setPopularity(Integer.parseInt(HtmlUtil
							.getFirstContent(hpcl, popularityPattern)));
				}
				postContent.setFile(HtmlUtil.getFirstContent(hpcl, filePattern));
				postContent.setFn(HtmlUtil.getFirstContent(hpcl, fnPattern));
				postContent.setDate(HtmlUtil.fromHtml(HtmlUtil
						.getFirstContent(hpcl, datePattern)));

				// Cut off the signature block
				String content = HtmlUtil.getFirstContent(hpcl, contentPattern);
				// The last "--" followed by a line break starts the signature; everything from it on
				// is dropped.
				int pos = content.lastIndexOf("--\n<br/>");
				if (pos == -1)
					pos = content.indexOf("--\n<br/><div");
				if (pos != -1)
					content = content.substring(0, pos);
				// Turning "\r\n" into "\n" lets the six-character "\n<br/>" checks below match
				// lines that ended in CRLF.
				content = content.replaceAll("\r\n", "\n");
				// Trailing and then leading "\n<br/>" units are dropped; because the test needs
				// more than six characters, a content of exactly "\n<br/>" is kept.
				while (content.length() > 6
						&& content.substring(content.length() - 6).equals(
								"\n<br/>")) {
					content = content.substring(0, content.length() - 6);
				}
				while (content.length() > 6
						&& content.substring(0, 6).equals("\n<br/>")) {
					content = content.substring(6);
				}
				
				// When the fragment has no attachment table, the length check below skips this
				// whole step.
				String attachment = HtmlUtil.getFirstContent(pcl, attachmentPattern);
				Matcher matcher_dn = attachImgDnPattern.matcher(attachment);
				// JPEG "dn?" links become "sf?" first. Each item then becomes a link to
				// Ustcbbs.baseUrl plus its href, with the file name as text and the description
				// after it.
				attachment = matcher_dn.replaceAll("href=\"sf?$1");
				Matcher matcher = attachItemPattern.matcher(attachment);
				attachment = matcher.replaceAll("<br/><a href=\"" + Ustcbbs.baseUrl + "$3\">$1</a><br/>$2");
				// Paragraphs from the first cell are appended unless marked "已被文中引用". A single
				// "\n<br/>" separator goes before the first appended paragraph only.
				boolean add_sep = false;
				if(attachment.length()!=0){
					List<String> attach_list = HtmlUtil.getTag(HtmlUtil.getTag(attachment, "td").get(0), "p");
					for(String attach:attach_list){
						if(!attach.contains("已被文中引用")){
							if(!add_sep){
								content += "\n<br/>";
								add_sep = true;
							}
							content += attach;
						}
					}
				}
				// Content is URL-encoded in the site charset, then each image is unwrapped from
				// its anchor while keeping src and the other attributes.
				content = HtmlUtil.encodeUrl(content, Ustcbbs.charset);
				Matcher matcher_img = imgPattern.matcher(content);
				content = matcher_img.replaceAll("<img src=\"$1\" $2>");
				postContent.setContent(content);
				postContent.setBoard(this.getBoard());
				postContentList.add(postContent);
			}

		}
		// The first post on page 1 supplies fn for the whole post.
		if(currentPage==1 && !postContentList.isEmpty()){
			fn = postContentList.get(0).getFn();
		}
		return postContentList;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setBoard(String board) {
		this.board = board;
	}

	public String getBoard() {
		return board;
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

	public void setViewCnt(int viewCnt) {
		this.viewCnt = viewCnt;
	}
	public int getViewCnt() {
		return viewCnt;
	}
	public void setReplyCnt(int replyCnt) {
		this.replyCnt = replyCnt;
	}
	public int getReplyCnt() {
		return replyCnt;
	}
	public void setFn(String fn) {
		this.fn = fn;
	}

	public String getFn() {
		return fn;
	}
	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}
	public void setTotalPages(int totalPages) {
		this.totalPages = totalPages;
	}

	public int getTotalPages() {
		return totalPages;
	}
	
	/**
	 * Appends one map per post to the caller's list, keyed "author", "title", "popularity",
	 * "file", "fn", "date", "content" and "board", instead of returning objects. Page clamping and
	 * the page count work as in getPostContent. Here quotes are always stripped, fragments come
	 * from table tags, and content is turned into plain text.
	 */
	public void getPostContentByPage(Integer page, List<Map<String, Object>> postContentList) throws UstcbbsException {
		currentPage = page;
		if (currentPage < 1) {
			currentPage = 1;
		} else if (currentPage > totalPages) {
			currentPage = totalPages;
		}
		String htmlPost = Ustcbbs.getHtml("GET", url + "&page=" + currentPage);
		htmlPost = htmlPost
				.replaceAll("<div class=\"quote\">[\\s\\S]*?</div>", "");
		htmlPost = htmlPost.replaceAll("【&nbsp;在[\\s\\S]*?】", "");
		if(currentPage == 1){
			int pos = htmlPost.indexOf("\"last\"");
			if(pos!=-1){
				pos = htmlPost.indexOf("page=",pos)+5;
				int end = htmlPost.indexOf("\"",pos);
				totalPages = Integer.parseInt(htmlPost.substring(pos,end));
			}
		}
		List<String> htmlPostContentList = HtmlUtil.getTag(htmlPost, "table");
		for (String hpcl : htmlPostContentList) {
			List<String> tmp = HtmlUtil.getContent(hpcl, postTextPattern);
			if (!tmp.isEmpty()) {
				hpcl = tmp.get(0);
				Map<String, Object> postContent = new HashMap<String, Object>();
				postContent.put("author", HtmlUtil.getFirstContent(hpcl, authorPattern));
				postContent.put("title", HtmlUtil.fromHtml(HtmlUtil.getFirstContent(hpcl, titlePattern)));
				// Popularity is parsed for every post here, whatever the url type.
				postContent.put("popularity", Integer.parseInt(HtmlUtil.getFirstContent(hpcl, popularityPattern)));
				postContent.put("file", HtmlUtil.getFirstContent(hpcl, filePattern));
				postContent.put("fn", HtmlUtil.getFirstContent(hpcl, fnPattern));
				postContent.put("date", HtmlUtil.fromHtml(HtmlUtil.getFirstContent(hpcl, datePattern)));
				String content = HtmlUtil.getFirstContent(hpcl, contentPattern);
				// The signature starts at the first "--" line break followed by a span or div.
				int pos = content.indexOf("--\n<br/><span");
				if(pos==-1)
					pos = content.indexOf("--\n<br/><div");
				if(pos!=-1)
					content = content.substring(0, pos);
				content = HtmlUtil.fromHtml(content);
				// Trailing and leading \n or \r characters are trimmed after the HTML is
				// converted, always keeping at least one character.
				while(content.length() > 1 && (content.charAt(content.length()-1)=='\n' || content.charAt(content.length()-1)=='\r')) {
					content = content.substring(0,content.length()-1);
				}
				while(content.length() > 1 && (content.charAt(0)=='\n' || content.charAt(0)=='\r')) {
					content = content.substring(1);
				}
				content = content.replaceAll("\r\n", "\n");
				postContent.put("content", content);
				postContent.put("board", this.getBoard());
				postContentList.add(postContent);
			}
		}
		// Because the caller's list is appended to, get(0) is the list's first entry, which may
		// predate this fetch.
		if(currentPage == 1 && !postContentList.isEmpty()){
			fn = (String) postContentList.get(0).get("fn");
		}
	}
	
	/**
	 * Comparison ignores case; value must not be null, since toLowerCase is called on it.
	 */
	public void setStatus(String value) {
		String s = value.toLowerCase();
		if (s.equals("g"))
			status = POST_STATUS_G;
		else if (s.equals("m"))
			status = POST_STATUS_M;
		else if (s.equals("b"))
			status = POST_STATUS_B;
		else
			status = 0;
	}

	public byte getType(){
		return type;
	}
	/**
	 * Matching is exact and case-sensitive, so "Old" gives POST_TYPE_NEW.
	 */
	public void setType(String type) {
		if (type.equals("fixed_row"))
			this.type = POST_TYPE_FIXED;
		else if (type.equals("old"))
			this.type = POST_TYPE_OLD;
		else
			this.type = POST_TYPE_NEW;
	}
	public byte getStatus() {
		return status;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Stores the byte as given, with no check against the POST_TYPE constants.
	 */
	public void setType(byte type) {
		this.type = type;
	}


	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public char getAttr() {
		return attr;
	}

	public void setAttr(char attr) {
		this.attr = attr;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Field order here must match createFromParcel exactly. fn and time are not written, so
		// they come back null.
		dest.writeInt(index);
		dest.writeByte(type);
		dest.writeByte(status);
		dest.writeString(title);
		dest.writeString(author);
		dest.writeString(url);
		dest.writeString(threadUrl);
		dest.writeString(threadTitle);
		dest.writeInt(viewCnt);
		dest.writeInt(replyCnt);
		dest.writeString(date);
		dest.writeInt(currentPage);
		dest.writeInt(totalPages);
		dest.writeInt(popularity);
		dest.writeString(board);
		dest.writeInt(attr);
	}

	/**
	 * Rebuilds a Post through the no-argument constructor, reading fields in the same order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
		@Override
		public Post createFromParcel(Parcel in) {
			Post post = new Post();
			post.index = in.readInt();
			post.type = in.readByte();
			post.status = in.readByte();
			post.title = in.readString();
			post.author = in.readString();
			post.url = in.readString();
			post.threadUrl = in.readString();
			post.threadTitle = in.readString();
			post.viewCnt = in.readInt();
			post.replyCnt = in.readInt();
			post.date = in.readString();
			post.currentPage = in.readInt();
			post.totalPages = in.readInt();
			post.popularity = in.readInt();
			post.board = in.readString();
			post.attr = (char) in.readInt();
			return post;
		}

		@Override
		public Post[] newArray(int size) {
			return new Post[size];
		}
	};

	public String getThreadUrl() {
		return threadUrl;
	}

	public void setThreadUrl(String threadUrl) {
		this.threadUrl = threadUrl;
	}

	public String getThreadTitle() {
		return threadTitle;
	}

	public void setThreadTitle(String threadTitle) {
		this.threadTitle = threadTitle;
	}

}
