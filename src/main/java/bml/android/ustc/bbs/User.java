/*
 * Signs a user in or out of the site through the shared client in Ustcbbs. login posts the
 * credentials, then copies each cookie that the reply sets through a script tag into the client's
 * cookie store and records the user as logged in. logout clears the login flag, calls the logout
 * page and then empties the cookie store.
 */
package bml.android.ustc.bbs;

import java.util.List;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class User {
	String id;
	String pw;
	private String TAG = "User";
	
	public User(String _id, String _pw){
		id = _id;
		pw = _pw;
	}
	
	public boolean login() throws UstcbbsException{
		DefaultHttpClient httpClient = Ustcbbs.httpClient;
		String html = Ustcbbs.login(id, pw);
		final CookieStore store = httpClient.getCookieStore();
	    Pattern p = Pattern
					.compile("<script>document.cookie='(\\S*)'</script>");
		// Login succeeds only when the reply holds at least one cookie-setting script; each match
		// is split at its first '=' into name and value.
		List<String> cookies = HtmlUtil.getContent(html, p);
		
		if (cookies.size() > 0) {					
			for (String cookStr : cookies) {					
				final String[] keyVal = cookStr.split("=", 2);
				final BasicClientCookie cookie = new BasicClientCookie(keyVal[0], keyVal[1]);	
				cookie.setDomain("bbs.ustc.edu.cn");
				cookie.setPath("/");
				store.addCookie(cookie);	
			}
			Ustcbbs.setLogin(true);
			Ustcbbs.loginUser = this.id;
			return true;
		}
		else return false;
	}
	
	public static void logout(){
		DefaultHttpClient httpClient = Ustcbbs.httpClient;
		// The flag is cleared before the request; if the request throws, it is set back and the
		// cookies are left in place.
		Ustcbbs.setLogin(false);
		try {
			Ustcbbs.getHtml("GET", logoutUrl);
			//清理本地登录信息
			final CookieStore store = httpClient.getCookieStore();
			store.clear();
		} catch (UstcbbsException e) {
			Ustcbbs.setLogin(true);
			e.printStackTrace();
		}
	}
	
	private static final String logoutUrl = "bbslogout";
}
