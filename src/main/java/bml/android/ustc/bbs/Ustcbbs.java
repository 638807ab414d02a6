/*
 * Serves as the app-wide Application object and as a static toolkit that screens call to talk to
 * the BBS over HTTP, keep a local board history and open the post, board, mail and compose
 * activities. Each network method builds a request against baseUrl and sends it through getHtml,
 * which runs it on the one shared httpClient, so the cookies from a login travel with later
 * requests. getHtml also turns empty replies, a 414 status and the site's error page into
 * UstcbbsException, and the scraping methods then read fields out of the page with the precompiled
 * patterns. Login goes through showLoginDialog, which stores the dialog's views in static fields
 * and starts LoginTask; the task reads those fields and the static progress dialog when it
 * finishes. Compose, reply, mail and favorite actions check the static login flag first and show
 * the login dialog instead when it is false.
 */
package bml.android.ustc.bbs;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Mail;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.data.PostContent;
import bml.android.ustc.bbs.ui.BoardActivity;
import bml.android.ustc.bbs.ui.BoardProvider;
import bml.android.ustc.bbs.ui.MailActivity;
import bml.android.ustc.bbs.ui.MainView;
import bml.android.ustc.bbs.ui.PostActivity;
import bml.android.ustc.bbs.ui.SendMailActivity;
import bml.android.ustc.bbs.ui.SendPostActivity;
import bml.android.ustc.bbs.util.ImageManager;
import bml.android.ustc.bbs.util.ToastUtil;

import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.AbstractHttpMessage;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Ustcbbs extends Application {

    private static final String TAG = "Ustcbbs";
    /** The history.db table of visited boards, made before any use of it. */
    public static final String CREATE_HISTORY = "CREATE TABLE IF NOT EXISTS board (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, chinese_name NVARCHAR, visit_counter SMALLINT, last_visit timestamp)";

    /**
     * Views of the login dialog most recently built by showLoginDialog; LoginTask.onPostExecute
     * moves focus into them after a failed login, so they must belong to the dialog the task was
     * started from.
     */
    static AutoCompleteTextView acUsername;
    static EditText etPasswd;
    ThreadSafeClientConnManager tsccm;
    /**
     * Progress dialog shown while a login runs; created in the login button handler and dismissed
     * by LoginTask.onPostExecute.
     */
    static ProgressDialog pd;
    /**
     * Prefix of every request URL built here; getHtml(String, String) and each form post append a
     * script name such as bbstop10 or bbssnd to it.
     */
    public static String baseUrl = "http://bbs.ustc.edu.cn/cgi/";// main url
    /**
     * Link appended as the source line to shared text and to outgoing mail.
     */
    public static String homePage = "http://home.example/ustcbbs.htm";

    /**
     * One client for the whole process, so the session cookies received on login are sent with
     * every later request made through getHtml.
     */
    public static DefaultHttpClient httpClient = createHttpClient();
    /**
     * Matches one row of the top-ten page: group 1 is the board, 2 the post link, 3 the title
     * HTML, 4 the author and 5 the popularity count.
     */
    private static Pattern hotPostsPattern = Pattern
            .compile("<tr><td>第\\s\\d{1,2}\\s名<td><a[^>]*>(\\w*)</a><td><a href=\"([^\"]*)\">([^<>]*)</a><td><a[^>]*>\\s*(\\w*)</a><td>(\\d*)");
    /**
     * Captures the message paragraph of the site's error page, the text before the back link,
     * which getHtml uses as the exception message.
     */
    private static Pattern errPattern = Pattern
            .compile("<p>([\\S\\s]*?)\\s<br\\s/><a\\shref=\"javascript:history\\.go\\(-1\\)\">快速返回</a></p>");
    /**
     * Matches one row of the hot boards page: group 1 is the board name, 2 its Chinese name and 3
     * its count; UNICODE_CHARACTER_CLASS lets \w match the Chinese characters in group 2.
     */
    private static Pattern hotBoardsPattern = Pattern
            .compile("<tr><td>\\d{1,2}<td><a[^>]*>(\\w*)</a><td[^>]*><a[^>]*>(\\w*)\\s*</a><td>(\\d*)", Pattern.UNICODE_CHARACTER_CLASS);
    /**
     * Captures everything between the opening and closing favorites comment markers of the left
     * menu page.
     */
    private static Pattern favoritePattern = Pattern
            .compile("<!--\\s收藏夹具体内容\\s-->([\\s\\S]*)<!--\\s收藏夹，结束\\s-->");
    /**
     * Charset used to encode every form body sent to the site.
     */
    private static String enc = "GBK";
    public static String charset = "gb2312";
    /**
     * signature 
     */
    public static String signature = "\n\n--" +
            "\n[0;32;40m※ 来源:·瀚海星云 Android客户端·[0;30;40m[0m[ http://short.example/app ]";

    /**
     * Read by isLogin to gate compose, reply, mail and favorite actions; in this class only
     * setLogin changes it.
     */
    private static boolean login = false;
    public static ImageManager im = new ImageManager();
    public static String loginUser = "";

    /**
     * Builds the shared client with HTTP/1.1 and Expect: 100-continue, registering plain sockets
     * on port 80 and the default SSL factory on 443. The thread-safe connection manager lets the
     * one client serve the login AsyncTask, worker threads and other callers at the same time.
     */
    private static DefaultHttpClient createHttpClient() {
        HttpParams params = new BasicHttpParams();

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        // Default charset for request content; form bodies set their own by passing enc to
        // UrlEncodedFormEntity.
        HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
        HttpProtocolParams.setUseExpectContinue(params, true);

        SchemeRegistry schReg = new SchemeRegistry();
        schReg.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        schReg.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager conMgr = new ThreadSafeClientConnManager(
                params, schReg);

        return new DefaultHttpClient(conMgr, params);
    }

    /**
     * Fetches an online parameter through MobclickAgent and caches it in the site preferences only
     * when it is neither empty nor the text null, then returns the cached value. So the last good
     * online value outlives later empty fetches, and defValue is used only when nothing was ever
     * stored. Example: the fetch returns an empty string and the cache holds 5, the result is 5.
     */
    public static String getOnlineParams(Context c, String key, String defValue) {
        SharedPreferences settings = c.getSharedPreferences("site", 0);
        String value = MobclickAgent.getConfigParams(c, key);
        if (!value.equals("") && !value.equals("null")) {
            settings.edit().putString(key, value).commit();
        }
        Log.d("Online", key + ":" + value);
        return settings.getString(key, defValue);
    }

    /**
     * Builds a GET or POST for baseUrl plus url and runs it through getHtml(AbstractHttpMessage).
     * Any other method, or any failure while building the request such as a malformed URL, ends in
     * the same bad-request UstcbbsException, because the inner throw is caught and rethrown by the
     * catch below.
     */
    public static String getHtml(String method, String url)
            throws UstcbbsException {
        HttpUriRequest request;
        try {
            if (method.equals("POST")) {
                request = new HttpPost(baseUrl + url);
            } else if (method.equals("GET")) {
                request = new HttpGet(baseUrl + url);
            } else
                throw (new UstcbbsException("错误的请求！"));
        } catch (Exception e1) {
            e1.printStackTrace();
            throw (new UstcbbsException("错误的请求！"));
        }
        return getHtml((AbstractHttpMessage) request);

    }

    /**
     * Executes the request on httpClient and returns the body decoded with the charset the
     * response declares. Only a 200 reply yields a body; any other status, or an I/O or protocol
     * error, leaves it empty, which is reported as a network failure, except status 414, reported
     * as the text being too long. A 200 page whose title marks an error also becomes an exception
     * carrying the plain text of the errPattern paragraph.
     */
    public static String getHtml(AbstractHttpMessage hm)
            throws UstcbbsException {
        String response = "";
        int hs = 0;
        try {
            HttpResponse httpResponse = httpClient
                    .execute((HttpUriRequest) hm);
            hs = httpResponse.getStatusLine().getStatusCode();
            if (hs == HttpStatus.SC_OK) {
                HttpEntity entity = httpResponse.getEntity();
                response = EntityUtils.toString(entity,
                        EntityUtils.getContentCharSet(entity));
            } else {
                Log.v(TAG, String.valueOf(hs));
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Tested before the empty check because a 414 reply also leaves response empty and would
        // otherwise be reported as a network failure.
        if (hs == 414) {
            throw (new UstcbbsException("正文内容太长！"));
        }
        if (response.equals(""))
            throw (new UstcbbsException("网络连接失败!"));
        // Reached only with a 200 body, so the error page is recognised by its title; its
        // paragraph becomes the message that LoginTask and the worker threads show in a toast.
        if (response.contains("<title>错误</title>")) {
            String str = HtmlUtil.getFirstContent(response, errPattern);
            throw (new UstcbbsException(HtmlUtil.fromHtml(str)));
        }
        return response;
    }

    public static void updateBoardsList() {

    }

    /**
     * Scrapes the top-ten page into Post objects in page order, one per row matched by
     * hotPostsPattern, with the title converted from HTML to text and the link stored as it
     * appears in the page. A page with no matching rows yields an empty list rather than an
     * exception.
     */
    public static List<Post> getHotPosts() throws UstcbbsException {
        String htmlBoard = getHtml("GET", "bbstop10");
        List<Post> postsList = new ArrayList<Post>();
        Matcher m = hotPostsPattern.matcher(htmlBoard);
        while (m.find()) {
            Post post = new Post();
            post.setAuthor(m.group(4));
            post.setBoard(m.group(1));
            post.setTitle(HtmlUtil.fromHtml(m.group(3)));
            post.setUrl(m.group(2));
            post.setPopularity(Integer.parseInt(m.group(5)));
            postsList.add(post);
        }
        return postsList;
    }

    /**
     * delete the exist post
     */
    public static void delPost(String board, String title, String file)
            throws UstcbbsException {
        // Deletes a post with a form post to bbsdel, the post named by board and file; the reply
        // page is discarded, so success only means getHtml raised nothing.
        HttpPost hp = new HttpPost(baseUrl + "bbsdel");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("board", board));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("file", file));
        try {
            hp.setEntity(new UrlEncodedFormEntity(params, enc));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw (new UstcbbsException(e.getLocalizedMessage()));
        }
        getHtml(hp);
    }

    /**
     * Replaces the text of an existing post named by board and file, with type fixed at 1; the
     * signature is appended to the new content just as for new posts.
     */
    public static void editPost(String board, String title, String content,
            String file) throws UstcbbsException {
        content += signature;
        HttpPost hp = new HttpPost(baseUrl + "bbsedit");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("board", board));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("text", content));
        params.add(new BasicNameValuePair("type", "1"));
        params.add(new BasicNameValuePair("file", file));
        try {
            hp.setEntity(new UrlEncodedFormEntity(params, enc));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw (new UstcbbsException(e.getLocalizedMessage()));
        }
        getHtml(hp);
    }

    /**
     * Post a new article
     * 
     * @param board
     * @param title
     * @param content
     * @throws UstcbbsException
     */
    public static void sendPost(String board, String title, String content)
            throws UstcbbsException {
        content += signature;
        
        // Unlike replyPost, which sends og 0 and the id of the thread being answered, a new post
        // sends og 1 and threadid 0; both allow replies.
        HttpPost hp = new HttpPost(baseUrl + "bbssnd");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("board", board));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("og", "1"));
        params.add(new BasicNameValuePair("text", content));
        params.add(new BasicNameValuePair("threadid", "0"));
        params.add(new BasicNameValuePair("allowre", "1"));
        try {
            hp.setEntity(new UrlEncodedFormEntity(params, enc));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw (new UstcbbsException(e.getLocalizedMessage()));
        }
        getHtml(hp);
    }

    /**
     * Posts the id and password to bbslogin and returns the page; any error page becomes a
     * UstcbbsException through getHtml. This method does not change the login flag.
     */
    public static String login(String id, String pw) throws UstcbbsException {
        HttpPost hp = new HttpPost(baseUrl + "bbslogin");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        params.add(new BasicNameValuePair("pw", pw));
        try {
            hp.setEntity(new UrlEncodedFormEntity(params, enc));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw (new UstcbbsException(e.getLocalizedMessage()));
        }
        return getHtml(hp);
    }

    /**
     * Same form as sendPost but with og 0 and the caller's threadid; the title is sent as given,
     * so a Re: prefix must already be on it, as replyPost(Fragment, PostContent) arranges.
     */
    public static void replyPost(String board, String threadid, String title,
            String content) throws UstcbbsException {
        content += signature;
        HttpPost hp = new HttpPost(baseUrl + "bbssnd");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("board", board));
        params.add(new BasicNameValuePair("og", "0"));
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("text", content));
        params.add(new BasicNameValuePair("threadid", threadid));
        params.add(new BasicNameValuePair("allowre", "1"));
        try {
            hp.setEntity(new UrlEncodedFormEntity(params, enc));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw (new UstcbbsException(e.getLocalizedMessage()));
        }
        getHtml(hp);
    }

    public static List<Mail> getMails() throws UstcbbsException {
        String htmlBoardList = getHtml("GET", "bbstopb10");
        List<Mail> mailList = new ArrayList<Mail>();
        Matcher m = hotBoardsPattern.matcher(htmlBoardList);
        while (m.find()) {
            Mail mail = new Mail();
            mailList.add(mail);
        }
        return mailList;
    }

    /**
     * Scrapes the hot boards page into Board objects, one per hotBoardsPattern row, setting name,
     * Chinese name and popularity; a page with no match yields an empty list.
     */
    public static List<Board> getHotBoards() throws UstcbbsException {
        String htmlBoardList = getHtml("GET", "bbstopb10");
        List<Board> boardsList = new ArrayList<Board>();
        Matcher m = hotBoardsPattern.matcher(htmlBoardList);
        while (m.find()) {
            Board board = new Board();
            board.setName(m.group(1));
            board.setChineseName(m.group(2));
            board.setPopularity(Integer.parseInt(m.group(3)));
            boardsList.add(board);
        }
        return boardsList;
    }

    /**
     * Returns the text of each paragraph inside the favorites block of the left menu page,
     * dropping the last paragraph. An empty list is treated as an expired session or no login, and
     * raises an exception asking for a new login. Example: a block with four paragraphs gives the
     * first three.
     */
    public static List<String> getFavorite() throws UstcbbsException {

        String htmlFavoriteList = getHtml("GET", "bbsleft");
        List<String> ls = HtmlUtil.getTag(
                HtmlUtil.getFirstContent(htmlFavoriteList, favoritePattern), "p");
        List<String> ret = new ArrayList<String>();
        for (String str : ls) {
            ret.add(HtmlUtil.fromHtml(str));
        }
        if (ret.size() < 1)
            throw new UstcbbsException("超时或未登录，请重新login! ");
        ret.remove(ret.size() - 1);
        return ret;
    }

    /**
     * Opens PostActivity with the post as a Parcelable under the key post; request code -1 makes
     * this behave like startActivity, so no result comes back to the fragment.
     */
    public static void viewPost(Fragment fragment, Post post) {
        Intent intent = new Intent(fragment.getActivity(), PostActivity.class);
        Bundle bData = new Bundle();
        bData.putParcelable("post", post);
        intent.putExtras(bData);
        fragment.startActivityForResult(intent, -1);
    }

    /**
     * Logs a viewBoard event, records the visit in history.db and opens BoardActivity with the
     * board name under the key bn. The history write runs on the calling thread before the
     * activity starts and includes a board provider query for the Chinese name.
     */
    public static void viewBoard(Activity activity, String bn) {
        MobclickAgent.onEvent(activity, "viewBoard", bn);
        Intent intent = new Intent(activity, BoardActivity.class);
        Bundle bData = new Bundle();
        bData.putCharSequence("bn", bn);
        intent.putExtras(bData);
        addToHistory(activity,bn);
        activity.startActivity(intent);
    }

    /**
     * Queries the board provider at section/ plus sec and collects the suggest_text_2 column of
     * each row, the same column getBoardChineseName reads. A null cursor or no rows gives an empty
     * list; a non-null cursor is closed after reading.
     */
    public static List<String> getBoardsBySection(Context context, String sec) {
        Uri uri = Uri.withAppendedPath(BoardProvider.CONTENT_URI, "section/"
                + sec);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        List<String> boards = new ArrayList<String>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int wIndex = cursor.getColumnIndexOrThrow("suggest_text_2");
                String cn = cursor.getString(wIndex);
                boards.add(cn);
            } while (cursor.moveToNext());
        }
        if (cursor != null)
            cursor.close();
        return boards;
    }

    /**
     * Maps a Chinese board name to its board name through the provider's chinese_name path,
     * reading suggest_text_1 of the first row. When there is no cursor, no row or a null value,
     * the input comes back unchanged, so callers may pass either form; an unknown name X returns
     * X.
     */
    public static String getBoardName(Context context, String cn) {
        Uri uri = Uri.withAppendedPath(BoardProvider.CONTENT_URI,
                "chinese_name/" + cn);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int wIndex = cursor.getColumnIndexOrThrow("suggest_text_1");
            String bn = cursor.getString(wIndex);
            cursor.close();
            if (bn != null)
                return bn;
        } else if (cursor != null)
            cursor.close();
        return cn;
    }

    /**
     * Inverse of getBoardName: looks up the board path and returns suggest_text_2 of the first
     * row, or bn itself when nothing is found.
     */
    public static String getBoardChineseName(Context context, String bn) {
        Uri uri = Uri.withAppendedPath(BoardProvider.CONTENT_URI, "board/" + bn);
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null && cursor.moveToFirst()) {
            int wIndex = cursor.getColumnIndexOrThrow("suggest_text_2");
            String cn = cursor.getString(wIndex);
            cursor.close();
            if (cn != null)
                return cn;
        } else if (cursor != null)
            cursor.close();
        return bn;
    }

    /**
     * Before Honeycomb only the older android.text.ClipboardManager exists, so the text is set
     * there; newer versions put a plain-text ClipData labelled Copied Text on the primary clip.
     */
    public static void copy(Context context, String content) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clipboard = (ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(content);
        } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                    .getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", content);
            clipboard.setPrimaryClip(clip);

        }
    }

    /**
     * Removes the history row for one board and returns how many rows went, 0 when the board was
     * never recorded. The table is created first so a fresh database does not fail on a missing
     * table.
     */
    public static int deleteFromHistory(Context context, String bn) {
        SQLiteDatabase db = context.openOrCreateDatabase("history.db",
                Context.MODE_PRIVATE, null);
        db.execSQL(CREATE_HISTORY);
        int c = db.delete("board", "name = ?", new String[] { bn });
        db.close();
        return c;
    }

    /**
     * Inserts or updates the history row for a board. name, chinese_name and last_visit in Unix
     * seconds are set on every call; visit_counter becomes the stored count plus one for a known
     * board and 1 for a new one. Example: a board already visited three times is updated to 4 with
     * a new last_visit.
     */
    public static void addToHistory(Context context, String bn) {
        SQLiteDatabase db = context.openOrCreateDatabase("history.db",
                Context.MODE_PRIVATE, null);
        db.execSQL(CREATE_HISTORY);
        ContentValues cv = new ContentValues();
        cv.put("name", bn);
        cv.put("chinese_name", getBoardChineseName(context, bn));
        cv.put("last_visit", Calendar.getInstance().getTimeInMillis() / 1000);
        Cursor c = db.rawQuery("SELECT * FROM board WHERE name = ?",
                new String[] { bn });
        // A cursor with no rows is closed and cleared here, so below c is non-null only when the
        // board already has a row, and that row is positioned for reading.
        if (c != null && !c.moveToFirst()) {
            c.close();
            c = null;
        }
        if (c != null) {
            int vc = c.getInt(c.getColumnIndex("visit_counter"));
            c.close();
            cv.put("visit_counter", vc + 1);
            // Updating by name rather than inserting again keeps one row per board for visits
            // recorded here.
            db.update("board", cv, "name = ?", new String[] { bn });
        } else {
            cv.put("visit_counter", 1);
            db.insert("board", null, cv);
        }
        db.close();
    }

    /**
     * Empties the board table but keeps the table itself.
     */
    public static void clearHistory(Context context) {
        SQLiteDatabase db = context.openOrCreateDatabase("history.db",
                Context.MODE_PRIVATE, null);
        db.execSQL(CREATE_HISTORY);
        db.execSQL("DELETE FROM board");
        db.close();
    }

    /**
     * Without a login, shows a toast and the login dialog instead of the compose screen; the user
     * has to start again after logging in. Otherwise opens SendPostActivity in send mode for board
     * bn with request code 1, while replies use 2, so onActivityResult can tell them apart.
     */
    public static void sendPost(Fragment fragment, String bn) {
        if (!isLogin()) {
            Toast.makeText(fragment.getActivity(), "请先登录", Toast.LENGTH_SHORT)
                    .show();
            showLoginDialog(fragment.getActivity());
        } else {
            Intent intent = new Intent(fragment.getActivity(),
                    SendPostActivity.class);
            Bundle bData = new Bundle();
            bData.putCharSequence("board", bn);
            bData.putCharSequence("mode", "send");
            intent.putExtras(bData);
            fragment.startActivityForResult(intent, 1);
        }
    }

    /**
     * Same login gate as sendPost(Fragment, String); opens SendPostActivity in reply mode with the
     * board, the file name under fn and the title prefixed with Re:. Example: a post titled Hello
     * opens the editor with Re: Hello.
     */
    public static void replyPost(Fragment fragment, PostContent postContent) {
        if (!isLogin()) {
            Toast.makeText(fragment.getActivity(), "请先登录", Toast.LENGTH_SHORT)
                    .show();
            showLoginDialog(fragment.getActivity());
        } else {
            Intent intent = new Intent(fragment.getActivity(),
                    SendPostActivity.class);
            Bundle bData = new Bundle();
            bData.putCharSequence("board", postContent.getBoard());
            bData.putCharSequence("title", "Re: " + postContent.getTitle());
            bData.putCharSequence("fn", postContent.getFn());
            bData.putCharSequence("mode", "reply");
            intent.putExtras(bData);
            fragment.startActivityForResult(intent, 2);
        }
    }

    /**
     * Appends a source line with homePage to the text and offers it through the system chooser as
     * a plain-text ACTION_SEND.
     */
    public static void share(Context context, String content) {
        content += "\n来源：瀚海星云Android客户端[ " + homePage + " ]";
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(share, "瀚海星云For Android"));
    }

    /**
     * Shares the image at uri with the source line as both the sms_body extra and EXTRA_TEXT, so
     * apps reading either one get it; the text holds only that line.
     */
    public static void shareImage(Context context, Uri uri) {
        String content = "";
        content += "\n来源：瀚海星云Android客户端[ " + homePage + " ]";
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.setType("image/*");
        shareIntent.putExtra("sms_body", content);

        shareIntent.putExtra(Intent.EXTRA_TEXT, content);
        context.startActivity(Intent.createChooser(shareIntent, "请选择"));
    }

    /**
     * Builds and shows the login dialog, prefilled from the app preferences: the saved name, both
     * checkbox states and, when saving is on, the stored password, decrypted when EncodePasswd
     * says it was stored encrypted. It stores the name and password fields in the static fields
     * LoginTask uses, so a newer dialog takes over the task's focus changes. The positive button
     * validates input, saves the choices and starts a LoginTask; the dialog stays open until the
     * task succeeds or the user cancels.
     */
    public static void showLoginDialog(final Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View loginView = inflater.inflate(R.layout.login, null);
        acUsername = (AutoCompleteTextView) loginView
                .findViewById(R.id.username);
        etPasswd = (EditText) loginView.findViewById(R.id.passwd);
        final CheckBox cbAutoLogin = (CheckBox) loginView
                .findViewById(R.id.autoLogin);
        final CheckBox cbSavePasswd = (CheckBox) loginView
                .findViewById(R.id.savePasswd);

        final SharedPreferences settings = context.getSharedPreferences(
                "bml.android.ustc.bbs_preferences", Context.MODE_PRIVATE);
        acUsername.setText(settings.getString("Name", ""));
        // 读取是否保存设置
        cbSavePasswd.setChecked(settings.getBoolean("iscbSavePasswd", true));
        cbAutoLogin.setChecked(settings.getBoolean("isAutoLogIn", false));

        // Auto login needs a saved password, so turning it on forces the save box on and locks it;
        // the listener below applies the same rule whenever the box changes.
        if (cbAutoLogin.isChecked()) {
            cbSavePasswd.setChecked(true);
            cbSavePasswd.setEnabled(false);
        } else {
            cbSavePasswd.setEnabled(true);
        }

        if (cbSavePasswd.isChecked()) {
            if (settings.getBoolean("EncodePasswd", false)) {
                etPasswd.setText(Decoder(settings.getString("Password", "")));
            } else {
                etPasswd.setText(settings.getString("Password", ""));
            }

        }

        cbAutoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                if (cbAutoLogin.isChecked()) {
                    cbSavePasswd.setChecked(true);
                    cbSavePasswd.setEnabled(false);
                } else {
                    cbSavePasswd.setEnabled(true);
                }
            }

        });
        // Puts the cursor after the prefilled name.
        acUsername.setSelection(acUsername.getText().length());
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("登录到瀚海星云BBS站").setInverseBackgroundForced(true)
                .setView(loginView)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // Reached from the cancel button, the back key and LoginTask after a
                        // successful login; each must really close the dialog even though the
                        // positive button cleared mShowing.
                        try {
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为true，使dismiss能真正关闭对话框
                            field.set(dialog, true);
                            dialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).setPositiveButton("登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing mShowing turns the dismiss that follows this button handler
                        // into a no-op, so the dialog stays up after a validation error and while
                        // the login runs.
                        try {
                            Field field = dialog.getClass().getSuperclass()
                                    .getDeclaredField("mShowing");
                            field.setAccessible(true);
                            // 将mShowing变量设为false，表示对话框已关闭
                            field.set(dialog, false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        String id = acUsername.getText().toString();
                        String pw = etPasswd.getText().toString();
                        id = id.trim();
                        if (id.equals("")) {
                            Toast.makeText(context, "用户名不能为空！",
                                    Toast.LENGTH_SHORT).show();
                            acUsername.requestFocus();
                        } else {
                            // The trimmed id must be 2 to 12 word characters: ab passes, while a
                            // single letter, thirteen letters or any space or punctuation inside
                            // is rejected.
                            Pattern p = Pattern.compile("\\A(\\w{2,12})\\Z");
                            Matcher m = p.matcher(id);
                            if (m.matches()) {
                                if (pw.equals("")) {
                                    Toast.makeText(context, "密码不能为空！",
                                            Toast.LENGTH_SHORT).show();
                                    etPasswd.requestFocus();
                                } else {
                                    // 保存用户名是否保存密码
                                    settings.edit()
                                            .putBoolean("isAutoLogIn",
                                                    cbAutoLogin.isChecked())
                                            .putBoolean("iscbSavePasswd",
                                                    cbSavePasswd.isChecked())
                                            .putString("Name",
                                                    acUsername.getText()
                                                            .toString())
                                            .commit();

                                    // Whenever the password is to be kept it is stored encrypted
                                    // through Encoder, with EncodePasswd set so showLoginDialog
                                    // knows to decrypt it on the next opening.
                                    if (cbAutoLogin.isChecked()
                                            || cbSavePasswd.isChecked()) {
                                        settings.edit()
                                                .putBoolean("EncodePasswd", true)
                                                .commit();
                                        settings.edit()
                                                .putString(
                                                        "Password",
                                                        Encoder(etPasswd
                                                                .getText()
                                                                .toString()))
                                                .commit();

                                    }
                                    MobclickAgent.onEvent(context, "logoin",
                                            context.getClass().getName());
                                    // pd is static so LoginTask can dismiss it when the login
                                    // finishes.
                                    pd = new ProgressDialog(context);
                                    pd.setCancelable(true);
                                    pd.setMessage("正在登录中...");
                                    // show it
                                    final LoginTask lt = new LoginTask();
                                    // Cancelling the progress dialog cancels the task with
                                    // interruption; a cancelled task skips onPostExecute, so the
                                    // login dialog stays open.
                                    pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(
                                                DialogInterface dialog) {
                                            lt.cancel(true);
                                        }
                                    });
                                    pd.show();
                                    // Arguments are read by position in doInBackground: context,
                                    // login dialog, id, password.
                                    lt.execute(context, dialog, id, pw);
                                }
                            } else {
                                Toast.makeText(context,
                                        "用户名不合法！\n用户名必须是长度为2-12的英文字母",
                                        Toast.LENGTH_LONG).show();
                                acUsername.requestFocus();
                                acUsername
                                        .setSelection(acUsername.getText()
                                                .length());
                            }
                        }
                    }

                }).create();

        dialog.show();
    }

    /**
     * Logs in in the background and reports the result on the login dialog.
     */
    static class LoginTask extends AsyncTask<Object, Integer, String> {
        /**
         * Set in doInBackground and read in onPostExecute on the UI thread, which AsyncTask orders
         * after the background work.
         */
        String id;
        boolean loginRes = false;
        String errMsg = null;
        Context context;
        private AlertDialog dialog;

        /**
         * Runs User.login off the UI thread and records whether it succeeded, or the message of
         * its exception, in loginRes and errMsg; the returned string is not used by onPostExecute.
         */
        @Override
        protected String doInBackground(Object... params) {
            User user = new User((String) params[2], (String) params[3]);
            id = (String) params[2];
            context = (Context) params[0];
            dialog = (AlertDialog) params[1];
            try {
                loginRes = user.login();
            } catch (UstcbbsException e) {
                errMsg = e.getLocalizedMessage();
                e.printStackTrace();
            }
            return "加载完毕！";
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }

        /**
         * On success, retitles MainView, only when the context is exactly that class, and
         * refreshes its options menu, copies the shared client's cookies into the cookie
         * preferences and cancels the login dialog, whose cancel listener then closes it. On
         * failure the dialog stays open with a toast; a message about the account moves focus to
         * the name field, one about the password to the password field.
         */
        @Override
        protected void onPostExecute(String result) {
            pd.dismiss();
            if (loginRes) {
                if (context.getClass().equals(MainView.class)) {
                    ((Activity) context).setTitle(id + "@瀚海星云");
                    ((ActionBarActivity) context).supportInvalidateOptionsMenu();

                }
                // Each cookie is keyed by its name alone, so a later cookie with the same name
                // replaces the stored value.
                CookieStore cs = Ustcbbs.httpClient.getCookieStore();
                for (Cookie c : cs.getCookies()) {
                    SharedPreferences pref = context.getSharedPreferences(
                            "cookie", 0);
                    pref.edit().putString(c.getName(), c.getValue()).commit();
                }
                Toast.makeText(context, "登录成功!", Toast.LENGTH_SHORT).show();
                dialog.cancel();
            } else {
                if (errMsg != null) {
                    Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                    if (errMsg.contains("帐号")) {
                        acUsername.requestFocus();
                        acUsername.setSelection(acUsername.getText().length());
                    } else if (errMsg.contains("密码")) {
                        etPasswd.requestFocus();
                        etPasswd.setSelection(etPasswd.getText().length());
                    }
                } else {
                    Toast.makeText(context, "登录失败!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Encrypts the text with a new AESSecurityCoder and returns the bytes as Base64, with line
     * breaks allowed by the DEFAULT flag; Decoder reverses both steps.
     */
    static String Encoder(String plainText) {

        AESSecurityCoder aesCoder = new AESSecurityCoder();
        String cipherText = Base64.encodeToString(
                aesCoder.getEncryptByteArray(plainText), Base64.DEFAULT);
        return cipherText;
    }

    /**
     * Base64-decodes the stored text and decrypts it with a new AESSecurityCoder, the inverse of
     * Encoder.
     */
    public static String Decoder(String cipherText) {

        AESSecurityCoder aesCoder = new AESSecurityCoder();
        byte[] aseArr = Base64.decode(cipherText, Base64.DEFAULT);
        String plainText = aesCoder.getDecryptString(aseArr);
        return plainText;
    }

    /**
     * Adds a board to the favorites off the UI thread. Without a login it shows the toast and
     * login dialog on the UI thread and returns without a request; otherwise it logs an
     * addFavorite event, calls addFavorite and reports success or the exception message by toast,
     * switching to the UI thread for each of these.
     */
    public static class AddFavThread extends Thread {
        Activity activity;
        private String bn;

        public AddFavThread(Activity activity, String bn) {
            this.activity = activity;
            this.bn = bn;
        }

        @Override
        public void run() {
            if (!isLogin()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT)
                                .show();
                        showLoginDialog(activity);
                    }
                });
                return;
            }
            try {
                MobclickAgent.onEvent(activity, "addFavorite", bn);
                addFavorite(bn);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "添加收藏成功！", Toast.LENGTH_SHORT)
                                .show();
                    }
                });
            } catch (final UstcbbsException e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, e.getLocalizedMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
                e.printStackTrace();
            }
        }
    }

    /**
     * Appends the board name to the bbsbrdadd query and discards the page, so success only means
     * getHtml raised nothing.
     */
    public static void addFavorite(String board) throws UstcbbsException {
        getHtml("GET", "bbsbrdadd?board=" + board);
    }

    /**
     * Removes a board from the favorites with a POST whose only data is the board in the URL
     * query; like addFavorite it ignores the page.
     */
    public static void delFavorite(String board) throws UstcbbsException {
        getHtml("POST", "bbsbrddel?board=" + board);
    }

    /**
     * Only sets the flag; no request is sent and no cookie is touched.
     */
    public static void setLogin(boolean b) {
        login = b;

    }

    public static boolean isLogin() {
        return login;
    }

    /**
     * Reads the versionName of this package; returns an empty string when it is null, empty or
     * cannot be read.
     */
    public static String getAppVersionName(Context context) {
        String versionName = "";
        try {
            // ---get the package info---
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
            if (versionName == null || versionName.length() <= 0) {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Opens MailActivity with the mail as a Parcelable under the key mail, using request code 0.
     */
    public static void viewMail(Fragment fragment, Mail mail) {
        Intent intent = new Intent(fragment.getActivity(), MailActivity.class);
        Bundle bData = new Bundle();
        bData.putParcelable("mail", mail);
        intent.putExtras(bData);
        fragment.startActivityForResult(intent, 0);
    }

    /**
     * Deletes one mail off the UI thread and reports success or the error message through
     * ToastUtil.toastOnUiThread.
     */
    public static class DeleteMailThread extends Thread {
        private Activity activity;
        private Mail mail;

        public DeleteMailThread(Activity c, Mail mail) {
            activity = c;
            this.mail = mail;
        }

        public void run() {
            try {
                delMail(mail);
                ToastUtil.toastOnUiThread(activity, "删除成功！");
            } catch (UstcbbsException e) {
                ToastUtil.toastOnUiThread(activity, e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes by the mail's file name and mailbox, both sent in the query of a GET; errors come
     * only from getHtml.
     */
    public static void delMail(Mail mail) throws UstcbbsException {
        getHtml("GET",
                "bbsdelmail?file=" + mail.getFile() + "&mbox=" + mail.getMbox());
    }

    /**
     * Strips one leading star-and-space prefix from the title, then opens the compose screen
     * addressed to the author with an empty body. Example: a mail titled ☆ Hi becomes Re: Hi.
     */
    public static void replyMail(Fragment fragment, Mail mail) {
        String title = mail.getTitle();
        String prefix = "☆ ";
        if (title.startsWith(prefix)) {
            title = title.substring(prefix.length());
        }
        sendMail(fragment, "Re: " + title, mail.getAuthor(), "");
    }

    /**
     * Same title handling as replyMail but with Fw:, no recipient and the original content as the
     * body.
     */
    public static void fwdMail(Fragment fragment, Mail mail) {
        String title = mail.getTitle();
        String prefix = "☆ ";
        if (title.startsWith(prefix)) {
            title = title.substring(prefix.length());
        }
        sendMail(fragment, "Fw: " + title, "", mail.getContent());
    }

    /**
     * Same login gate as sendPost(Fragment, String); otherwise opens SendMailActivity with title,
     * recipient and body under title, to and content, request code 1.
     */
    public static void sendMail(Fragment fragment, String title, String to,
            String content) {
        if (!isLogin()) {
            Toast.makeText(fragment.getActivity(), "请先登录", Toast.LENGTH_SHORT)
                    .show();
            showLoginDialog(fragment.getActivity());
        } else {
            Intent intent = new Intent(fragment.getActivity(),
                    SendMailActivity.class);
            Bundle bData = new Bundle();
            bData.putCharSequence("title", title);
            bData.putCharSequence("to", to);
            bData.putCharSequence("content", content);
            intent.putExtras(bData);
            fragment.startActivityForResult(intent, 1);
        }
    }

    /**
     * Posts a mail to bbssndmail for the user named by author after appending a source line with
     * homePage to the body; threadid and signature are sent with fixed values.
     */
    public static void sendMail(String title, String author, String content)
            throws UstcbbsException {
        content += "\n\n来源：瀚海星云Android客户端[ " + homePage + " ]";
        HttpPost hp = new HttpPost(baseUrl + "bbssndmail");
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("title", title));
        params.add(new BasicNameValuePair("userid", author));
        params.add(new BasicNameValuePair("text", content));
        params.add(new BasicNameValuePair("text", content));
        params.add(new BasicNameValuePair("threadid", "8"));
        params.add(new BasicNameValuePair("signature", "1"));
        try {
            hp.setEntity(new UrlEncodedFormEntity(params, enc));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw (new UstcbbsException(e.getLocalizedMessage()));
        }
        getHtml(hp);
    }

    /**
     * Before Froyo the package is stopped through restartPackage; later versions ask
     * ActivityManager to kill the package's background processes.
     */
    public static void exit(Context c) {

        ActivityManager activityMgr = (ActivityManager) c
                .getSystemService(Activity.ACTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            activityMgr.restartPackage(c.getPackageName());
        } else {
            activityMgr.killBackgroundProcesses(c.getPackageName());
        }

    }
}
