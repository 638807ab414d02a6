package bml.android.ustc.bbs;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small helpers that pull pieces out of the site's HTML pages.
 */
public class HtmlUtil {
	private static final Pattern linkPattern = Pattern
			.compile("<a\\s[^>]*?href=\"([^\"]*)\"");
	private static final Pattern urlAttrPattern = Pattern
			.compile("(href|src)=\"([^\"]*)\"");
	private static final Pattern entityPattern = Pattern
			.compile("&(#\\d+|[a-zA-Z]+);");

	/** Group 1 of every match, in order. */
	public static List<String> getContent(String html, Pattern p) {
		List<String> list = new ArrayList<String>();
		Matcher m = p.matcher(html);
		while (m.find()) {
			list.add(m.group(1));
		}
		return list;
	}

	/** Group 1 of the first match, or "" when there is none. */
	public static String getFirstContent(String html, Pattern p) {
		Matcher m = p.matcher(html);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * The inner HTML of each &lt;tag ...&gt;...&lt;/tag&gt;; "link" gives the href of each anchor
	 * instead.
	 */
	public static List<String> getTag(String html, String tag) {
		if (tag.equals("link"))
			return getContent(html, linkPattern);
		return getContent(html, Pattern.compile("<" + tag
				+ "(?:\\s[^>]*)?>([\\s\\S]*?)</" + tag + ">",
				Pattern.CASE_INSENSITIVE));
	}

	/** The text of an HTML fragment: line breaks kept, tags dropped, entities decoded. */
	public static String fromHtml(String html) {
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll(
				"<[^>]*>", "");
		Matcher m = entityPattern.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String r;
			if (e.startsWith("#"))
				r = String.valueOf((char) Integer.parseInt(e.substring(1)));
			else if (e.equals("amp"))
				r = "&";
			else if (e.equals("lt"))
				r = "<";
			else if (e.equals("gt"))
				r = ">";
			else if (e.equals("quot"))
				r = "\"";
			else if (e.equals("nbsp"))
				r = "\u00a0";
			else
				r = m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** The query parameters of a URL, values left as they are in it. */
	public static Map<String, String> getQueryMap(String url) {
		Map<String, String> map = new HashMap<String, String>();
		int q = url.indexOf('?');
		for (String param : url.substring(q + 1).split("&")) {
			int eq = param.indexOf('=');
			if (eq > 0)
				map.put(param.substring(0, eq), param.substring(eq + 1));
		}
		return map;
	}

	/**
	 * Percent-encodes, in the given charset, the characters that a URL may not carry in every
	 * href and src value of the content.
	 */
	public static String encodeUrl(String content, String charset) {
		Matcher m = urlAttrPattern.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			StringBuilder url = new StringBuilder();
			for (char c : m.group(2).toCharArray()) {
				if (c > 0x20 && c < 0x7f) {
					url.append(c);
				} else {
					try {
						url.append(URLEncoder.encode(String.valueOf(c), charset));
					} catch (UnsupportedEncodingException e) {
						url.append(c);
					}
				}
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1)
					+ "=\"" + url + "\""));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
