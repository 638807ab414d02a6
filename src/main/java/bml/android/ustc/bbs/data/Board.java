/*
 * Loads and parses one page of a board's post list. The page comes from bbstdoc, or from bbsdoc in
 * unthreaded mode, and each table row becomes a Post. The first page also sets the post count, the
 * posts per page and the page count. Those numbers drive page navigation, which counts pages back
 * from the newest post. Rows are reversed before they are returned, while any pinned rows at the
 * head keep their order.
 */
package bml.android.ustc.bbs.data;

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Board {

	public Board() {
		currentPage = 1;
		totalPages = 1;
	}

	public Board(String board_name) {
		name = board_name;
		currentPage = 1;
		totalPages = 1;
	}

	/**
	 * The page is clamped to 1..totalPages, so totalPages must come from an earlier first-page
	 * load. Pages count back from the newest post: with 95 posts, 20 per page and page 2, the
	 * start is 95 - 40 + 1 = 56.
	 */
	public List<Post> getPostsByPage(int page) throws UstcbbsException {
		// 防止非法页
		if (page <= 1)
			currentPage = 1;
		else if (page >= totalPages)
			currentPage = totalPages;
		else
			currentPage = page;
		return getPosts(totalPosts - postsPerPage * currentPage + 1);
	}

	public List<Post> getPostsPrev() throws UstcbbsException {
		return getPostsByPage(currentPage - 1);
	}

	public List<Post> getPostsNext() throws UstcbbsException {
		return getPostsByPage(currentPage + 1);
	}

	/**
	 * Passes the value of last (1) as the start, not a start derived from the page count.
	 */
	public List<Post> getPostsLast() throws UstcbbsException {
		currentPage = totalPages;
		return getPosts(last);
	}

	public List<Post> getPostsFirst() throws UstcbbsException {
		currentPage = 1;
		return getPosts(first);
	}

	/**
	 * A start equal to first (0) is handled as the first page. Pinned rows are kept there with
	 * index -1, and the remaining rows are counted. On any other start, pinned rows are dropped.
	 */
	public List<Post> getPosts(int start) throws UstcbbsException {

		String cgi = "bbstdoc";
		if (getMode() == MODE_UNTHREAD)
			cgi = "bbsdoc";

		final String htmlBoard = Ustcbbs.getHtml("GET", cgi + "?board=" + name + "&start="
				+ String.valueOf(start));
		//收藏状态
		favor = htmlBoard.contains("bbsbrddel?");
		List<Post> postsList = new ArrayList<Post>();

		List<String> htmlPostList = HtmlUtil.getContent(htmlBoard,
				postPattern);

		if (!htmlPostList.isEmpty()) {
			int cnt = 0;
			String index = "";
			for (String hpl : htmlPostList) {	
				final Post post = new Post();
				List<String> htmlPost = HtmlUtil.getTag(hpl, "td");

				// Rows without td cells are skipped. The cells used are 0 index, 1 status, 2
				// author, 3 date, 4 attribute, 6 title and 7 reply/view counts.
				if (!htmlPost.isEmpty()) {				
					post.setType(HtmlUtil.getFirstContent(hpl, postTypePattern));
					index = HtmlUtil.fromHtml(htmlPost.get(0));
					if (start == first) {
						if (post.getType() != Post.POST_TYPE_FIXED)
							++cnt;
						else
							index = "-1";
					} else {
						if (post.getType() == Post.POST_TYPE_FIXED)
							continue;
					}
					/* 先拿最后一个的号作为整个版面的编号 */
					post.setIndex(Integer.parseInt(index));
					post.setStatus(HtmlUtil.fromHtml(htmlPost.get(1)));
					post.setAuthor(HtmlUtil.fromHtml(htmlPost.get(2)));
					post.setBoard(name);				
					post.setDate(HtmlUtil.fromHtml(htmlPost.get(3)));
					final String attrStr = HtmlUtil.fromHtml(htmlPost.get(4)).trim();
					if(attrStr.length() > 0)
						post.setAttr( attrStr.charAt(0) );
					else
						post.setAttr(' ');
					String htmlTitle = htmlPost.get(6);
					htmlTitle = htmlTitle.replaceAll("(<span class=\"word_count[\\s\\S]*?\">[\\s\\S]*?</span>)", "");
					htmlTitle = htmlTitle.replaceAll("\r\n", "");
					htmlTitle = htmlTitle.replaceAll("\t", "");
					post.setTitle(HtmlUtil.fromHtml(htmlTitle.replaceAll("  ", "")));
					// The link picked from the title cell depends on the mode (0 or 1). The thread
					// URL always comes from link 0.
					post.setUrl(HtmlUtil.fromHtml(HtmlUtil.getTag(htmlPost.get(6), "link").get(mode)));
					post.setThreadUrl(HtmlUtil.fromHtml(HtmlUtil.getTag(htmlPost.get(6), "link").get(first)));
					post.setThreadTitle(HtmlUtil.fromHtml(HtmlUtil.getTag(htmlPost.get(6), "a").get(mode)
							));
					final List<String> hot = HtmlUtil.getTag(htmlPost.get(7),
							"span");
					// With only one span, the reply count is set to -1.
					if (hot.size() == 2) { // 0:回复 1:阅读
						post.setReplyCnt(Integer.parseInt(hot.get(0)));
						post.setViewCnt(Integer.parseInt(hot.get(1)));
					} else if (hot.size() == 1) { // 0:阅读
						post.setViewCnt(Integer.parseInt(hot.get(0)
								));
						post.setReplyCnt(-1);
					}
					postsList.add(post);
				}
			}

			// Page metrics are set only from a first page that holds posts besides the pinned
			// rows; one with only pinned rows leaves the last metrics in place.
			if (start == first && cnt > 0) {
				postsPerPage = cnt;
				totalPosts = Integer.parseInt(index);
				// For example, 95 posts at 20 per page give ceil(4.75) = 5 pages.
				totalPages = (int) Math.ceil(totalPosts * 1.0 / postsPerPage);
			}
			
			//反转
			List<Post> ret = new ArrayList<Post>();
			int n = postsList.size();
			int i;
			// The last postsPerPage rows are reversed while earlier rows (the pinned ones) keep
			// their order: with n=22 and 20 per page, ind 2..21 map to 21..2. A shorter page is
			// reversed whole.
			int nfix = Math.max(0, n - postsPerPage);
			for(int ind=0;ind<n;++ind){
				if(ind>=nfix) i = n+nfix-ind-1;
				else i = ind;
				ret.add( postsList.get(i) );
			}
			postsList = ret;
		}
		return postsList;
	}

	/**
	 * The start values getPosts tests for: first (0) stands for the first page.
	 */
	static final int first = 0;
	static final int last = 1;
	
	public static final int MODE_THREAD = 0;
	public static final int MODE_UNTHREAD = 1;

	public void setName(String name){
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	public void setPopularity(int popularity){
		this.popularity = popularity;
	}
	
	public int getPopularity() {
		return popularity;
	}

	public void setChineseName(String chineseName){
		this.chineseName = chineseName;
	}
	
	public String getChineseName() {
		return chineseName;
	}
	
	public static void setPostsPerPage(int postsPerPage){
		Board.postsPerPage = postsPerPage;
	}
	
	public int getPostsPerPage() {
		return postsPerPage;
	}
	
	public void setCurrentPage(int currentPage){
		this.currentPage = currentPage;
	}
	public int getCurrentPage() {
		return currentPage;
	}
	
	public void setTotalPages(int totalPages){
		this.totalPages = totalPages;
	}
	public int getTotalPages() {
		return totalPages;
	}
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
		currentPage = 1;
	}
	/**
	 * Toggles the mode between 0 and 1 and returns to page 1.
	 */
	public void switchMode() {
		mode = 1 - mode;
		currentPage = 1;
	}

	public boolean isFavor() {
		return favor;
	}

	public void setFavor(boolean favor) {
		this.favor = favor;
	}

	private static final Pattern postPattern = Pattern
			.compile("(<tr class=\"\\S*?\"[^>]*>[\\s\\S]*?</tr>)");
	private static final Pattern postTypePattern = Pattern
			.compile("<tr class=\"(\\S*?)\"[^>]*>[\\s\\S]*?</tr>");
	private String name;
	private String chineseName;
	private int popularity;
	/**
	 * Static, so the value learned from one board's first page applies to every Board.
	 */
	private static int postsPerPage = 20;
	private int currentPage = 1;
	private int totalPages = 1;
	private int totalPosts;
	private int mode = MODE_THREAD;
	private boolean favor = false;
}
