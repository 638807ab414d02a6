/*
 * Stand-in for the BBS's web server (its CGI pages under /cgi/), which can't be had here. It
 * serves, from memory, the pages the app parses, in the shapes its parsers read: logins checked
 * against stubs/server/users.txt, boards from the app's own res/raw/boards.txt, articles and mails
 * stored as they are sent, and listings, counts and rankings computed from them. A few articles
 * and mails are seeded at start so that every screen has something to show.
 * Run alone: BbsServer PORT (the README's start command starts it in-process).
 */
package bbsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BbsServer {
    static final Charset GBK = Charset.forName("GBK");
    static final int PAGE = 20, THREAD_PAGE = 50, MAIL_PAGE = 20;

    public static class Article {
        public String board, file, author, title, text;
        public long number, thread, time;
        public boolean pinned;
        char mark = ' ';
        int views;
        String attachName;
        byte[] image;
    }

    public static class Mail {
        public String file, peer, author, title, text;
        long time;
        public boolean unread;
    }

    final Map<String, String[]> users = new HashMap<>();       // id -> {password, sex}
    final Map<String, String> boards = new LinkedHashMap<>();  // name -> Chinese name
    public final List<Article> articles = new ArrayList<>();          // in order of posting
    public final Map<String, String> sessions = new HashMap<>();      // UTMPKEY -> id
    public final Map<String, Set<String>> favourites = new HashMap<>();
    final Map<String, Set<String>> read = new HashMap<>();
    /**
     * Users, articles, sessions, favourites, read marks and mail are held only in these in-memory
     * maps. Each start therefore begins again from the seed data, and all changes are lost on
     * stop, unlike the real BBS, which keeps its posts and mail.
     */
    final Map<String, Map<String, List<Mail>>> mailboxes = new HashMap<>();
    private long counter = 1765000000L;
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        BbsServer s = start(Integer.parseInt(args[0]));
        System.out.println("BBS stand-in on port " + s.port());
    }

    public static BbsServer start(int port) throws IOException {
        BbsServer s = new BbsServer();
        s.load();
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/cgi/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    void load() throws IOException {
        for (String line : Files.readAllLines(Paths.get("stubs/server/users.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 3) users.put(f[0], new String[] { f[1], f[2] });
        }
        for (String line : Files.readAllLines(Paths.get("src/main/res/raw/boards.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (f.length >= 3) boards.put(f[0], f[1]);
        }
        seed();
    }

    /** Seed data: a board with over 20 threads, a thread with over 50 articles, a pinned row,
     * an image with a Chinese name, and mail in alice's inbox. */
    void seed() {
        String sig = "\n--\n※ 来源:·BBS 站·";
        Article rules = post("Test", "bob", "本版版规", "请文明发言。" + sig, 0);
        rules.pinned = true;
        Article big = post("Test", "bob", "大家来签到", "签到楼。" + sig, 0);
        for (int i = 1; i <= 54; i++) post("Test", i % 2 == 0 ? "bob" : "alice", "Re: 大家来签到", "第" + i + "个签到" + sig, big.thread);
        for (int i = 1; i <= 23; i++) post("Test", i % 2 == 0 ? "bob" : "carol", "测试主题 " + i, "这是第 " + i + " 个主题。" + sig, 0).mark = i % 5 == 0 ? 'g' : i % 7 == 0 ? 'm' : ' ';
        Article pic = post("Test", "alice", "看图", "校园一角：" + sig, 0);
        pic.attachName = "校园.jpg";
        pic.image = image(320, 240);
        post("Water", "carol", "今天天气不错", "出去走走。" + sig, 0);
        post("Linux", "bob", "内核编译问题", "求助。" + sig, 0);
        for (int i = 1; i <= 25; i++) deliver("bob", "alice", "信件 " + i, "第 " + i + " 封信的内容。\n第二行。", i > 22);
        Mail junk = new Mail();
        junk.file = "M." + (++counter) + ".J";
        junk.peer = junk.author = "carol";
        junk.title = "广告";
        junk.text = "买一送一";
        junk.time = counter * 1000;
        box("alice", "junkbox").add(junk);
    }

    Article post(String board, String author, String title, String text, long thread) {
        Article a = new Article();
        a.board = board;
        a.author = author;
        a.title = title;
        a.text = text;
        a.number = ++counter;
        a.file = "M." + a.number + ".A";
        a.thread = thread == 0 ? a.number : thread;
        a.time = a.number * 1000;
        articles.add(a);
        return a;
    }

    void deliver(String from, String to, String title, String text, boolean unread) {
        long n = ++counter;
        for (int i = 0; i < 2; i++) {
            Mail m = new Mail();
            m.file = "M." + n + ".M";
            m.author = from;
            m.peer = i == 0 ? from : to;
            m.title = title;
            m.text = text;
            m.time = n * 1000;
            m.unread = i == 0 && unread;
            box(i == 0 ? to : from, i == 0 ? "inbox" : "sentbox").add(m);
        }
    }

    public List<Mail> box(String user, String name) {
        return mailboxes.computeIfAbsent(user, k -> new HashMap<>()).computeIfAbsent(name, k -> new ArrayList<>());
    }

    static byte[] image(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x1565C0));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(0xFFC107));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- requests

    static class Fail extends Exception {
        Fail(String msg) {
            super(msg);
        }
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String cgi = ex.getRequestURI().getPath().substring("/cgi/".length());
        Map<String, String> p = params(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            InputStream in = ex.getRequestBody();
            p.putAll(params(new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)));
        }
        String user = null;
        String key = cookie(ex, "UTMPKEY");
        if (key != null) user = sessions.get(key);
        byte[] body;
        String type = "text/html; charset=gb2312";
        try {
            if (cgi.equals("sf")) {
                Article a = article(p.get("f"));
                if (a.image == null) throw new Fail("没有这个附件");
                body = p.get("m").equals("1") ? scaled(a.image) : a.image;
                type = "image/jpeg";
            } else {
                body = page(cgi, p, user, key).getBytes("GB2312");
            }
        } catch (Fail f) {
            body = ("<html><head><title>错误</title></head><body><p>" + esc(f.getMessage())
                    + " <br /><a href=\"javascript:history.go(-1)\">快速返回</a></p></body></html>").getBytes("GB2312");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] scaled(byte[] jpg) throws IOException {
        BufferedImage src = ImageIO.read(new java.io.ByteArrayInputStream(jpg));
        BufferedImage small = new BufferedImage(src.getWidth() / 4, src.getHeight() / 4, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.drawImage(src, 0, 0, small.getWidth(), small.getHeight(), null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(small, "jpg", out);
        return out.toByteArray();
    }

    static Map<String, String> params(String query) throws IOException {
        Map<String, String> p = new HashMap<>();
        if (query == null) return p;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), "GBK"));
        }
        return p;
    }

    static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList()))
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) return kv[1];
            }
        return null;
    }

    String page(String cgi, Map<String, String> p, String user, String key) throws Fail {
        switch (cgi) {
        case "bbslogin": return login(p.getOrDefault("id", ""), p.getOrDefault("pw", ""));
        case "bbslogout":
            sessions.remove(key);
            return html("已注销");
        case "bbstop10": return top10();
        case "bbstopb10": return topBoards();
        case "bbstdoc": return boardPage(board(p), p, user, true);
        case "bbsdoc": return boardPage(board(p), p, user, false);
        case "bbstcon": return thread(article(p.get("file")), p, user);
        case "bbscon": return single(article(p.get("file")), user);
        case "bbsleft": return left(user);
        case "bbsqry": return html(esc(p.get("userid")));
        }
        if (user == null) throw new Fail("匆匆过客，请先登录");
        switch (cgi) {
        case "bbspst":
            board(p);
            return html("<form method=\"post\" action=\"bbssnd\"><input type=\"hidden\" name=\"threadid\" id=\"threadid\" value=\""
                    + article(p.get("fn")).thread + "\" /></form>");
        case "bbssnd": return send(board(p), p, user);
        case "bbsedit": {
            Article a = own(p, user);
            if (p.getOrDefault("title", "").isEmpty()) throw new Fail("文章标题不能为空");
            a.title = p.get("title");
            a.text = p.getOrDefault("text", "");
            return html("修改成功");
        }
        case "bbsdel":
            articles.remove(own(p, user));
            return html("删除成功");
        case "bbsbrdadd":
            favourites.computeIfAbsent(user, k -> new LinkedHashSet<>()).add(board(p));
            return html("预定成功");
        case "bbsbrddel":
            favourites.computeIfAbsent(user, k -> new LinkedHashSet<>()).remove(board(p));
            return html("取消预定成功");
        case "bbsmail": return mailList(user, p);
        case "bbsmailcon": return mailPage(mail(user, p));
        case "bbssndmail": {
            String to = p.getOrDefault("userid", "");
            if (!users.containsKey(to)) throw new Fail("错误的收信人帐号");
            String title = p.getOrDefault("title", "");
            deliver(user, to, title.isEmpty() ? "无主题" : title, p.getOrDefault("text", ""), true);
            return html("信件已寄给 " + esc(to));
        }
        case "bbsdelmail": {
            box(user, p.getOrDefault("mbox", "inbox")).remove(mail(user, p));
            return html("删除成功");
        }
        }
        // This stub writes links to the dn download page and the bbsmybrd board manager, but it
        // does not serve them. A request for either one passes the login check and then ends here
        // with the error page, whereas the real BBS answers them with a download and a board list.
        throw new Fail("错误的请求");
    }

    String login(String id, String pw) throws Fail {
        String[] u = users.get(id);
        if (u == null) throw new Fail("错误的使用者帐号");
        if (!u[0].equals(pw)) throw new Fail("密码错误");
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, id);
        return "<html><body>\n<script>document.cookie='UTMPKEY=" + key + "'</script>\n<script>document.cookie='UTMPUSERID="
                + id + "'</script>\n登录成功</body></html>";
    }

    String board(Map<String, String> p) throws Fail {
        String b = p.getOrDefault("board", p.get("b"));
        if (b == null || !boards.containsKey(b)) throw new Fail("错误的讨论区");
        return b;
    }

    Article article(String file) throws Fail {
        for (Article a : articles)
            if (a.file.equals(file)) return a;
        throw new Fail("文章不存在或已被删除");
    }

    Article own(Map<String, String> p, String user) throws Fail {
        Article a = article(p.get("file"));
        if (!a.author.equals(user)) throw new Fail("你无权操作此文章");
        return a;
    }

    List<Article> threadOf(Article first) {
        List<Article> list = new ArrayList<>();
        for (Article a : articles)
            if (a.thread == first.thread) list.add(a);
        return list;
    }

    /** First article of each thread of a board (or every article), pinned ones apart. */
    List<Article> rows(String board, boolean threads, boolean pinned) {
        List<Article> list = new ArrayList<>();
        Set<Long> seen = new java.util.HashSet<>();
        for (Article a : articles)
            if (a.board.equals(board) && (!threads || seen.add(a.thread)) && threadHead(a).pinned == pinned) list.add(a);
        return list;
    }

    Article threadHead(Article a) {
        for (Article b : articles)
            if (b.thread == a.thread) return b;
        return a;
    }

    static String html(String body) {
        return "<html><head><title>BBS</title></head><body>\n" + body + "\n</body></html>";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String top10() {
        List<Article> heads = new ArrayList<>();
        for (String b : boards.keySet()) heads.addAll(rows(b, true, false));
        heads.sort(Comparator.comparingInt((Article a) -> threadOf(a).size()).reversed().thenComparing(a -> -a.time));
        StringBuilder sb = new StringBuilder("<table>\n");
        for (int i = 0; i < Math.min(10, heads.size()); i++) {
            Article a = heads.get(i);
            sb.append("<tr><td>第 ").append(i + 1).append(" 名<td><a href=\"bbsdoc?board=").append(a.board).append("\">")
                    .append(a.board).append("</a><td><a href=\"bbstcon?board=").append(a.board).append("&file=").append(a.file)
                    .append("\">").append(esc(a.title)).append("</a><td><a href=\"bbsqry?userid=").append(a.author).append("\">")
                    .append(a.author).append("</a><td>").append(threadOf(a).size()).append("\n");
        }
        return html(sb.append("</table>").toString());
    }

    String topBoards() {
        Map<String, Integer> counts = new HashMap<>();
        for (Article a : articles) counts.merge(a.board, 1, Integer::sum);
        List<String> names = new ArrayList<>(boards.keySet());
        names.retainAll(counts.keySet());
        names.sort(Comparator.comparingInt((String b) -> counts.get(b)).reversed());
        StringBuilder sb = new StringBuilder("<table>\n");
        for (int i = 0; i < Math.min(10, names.size()); i++) {
            String b = names.get(i);
            sb.append("<tr><td>").append(i + 1).append("<td><a href=\"bbsdoc?board=").append(b).append("\">").append(b)
                    .append("</a><td class=\"cn\"><a href=\"bbsdoc?board=").append(b).append("\">").append(boards.get(b))
                    .append(" </a><td>").append(counts.get(b)).append("\n");
        }
        return html(sb.append("</table>").toString());
    }

    String boardPage(String board, Map<String, String> p, String user, boolean threads) {
        List<Article> numbered = rows(board, threads, false);
        int start;
        try {
            start = Integer.parseInt(p.getOrDefault("start", "0"));
        } catch (NumberFormatException e) {
            start = 0;
        }
        int from = start == 0 ? Math.max(1, numbered.size() - PAGE + 1) : Math.max(1, start);
        StringBuilder sb = new StringBuilder();
        boolean fav = user != null && favourites.getOrDefault(user, Collections.emptySet()).contains(board);
        sb.append(fav ? "<a href=\"bbsbrddel?board=" + board + "\">取消预定</a>" : "<a href=\"bbsbrdadd?board=" + board + "\">预定本版</a>");
        sb.append("\n<table class=\"board_list\">\n");
        for (Article a : rows(board, threads, true)) sb.append(row(a, "", threads, user, "fixed_row"));
        for (int i = from; i <= Math.min(numbered.size(), from + PAGE - 1); i++)
            sb.append(row(numbered.get(i - 1), String.valueOf(i), threads, user, null));
        return html(sb.append("</table>").toString());
    }

    String row(Article a, String number, boolean threads, String user, String cls) {
        List<Article> thread = threadOf(a);
        Set<String> mine = user == null ? Collections.emptySet() : read.getOrDefault(user, Collections.emptySet());
        boolean unread = false;
        for (Article t : threads ? thread : Collections.singletonList(a)) unread |= !mine.contains(t.file);
        String link = "bbstcon?board=" + a.board + "&amp;file=" + thread.get(0).file;
        String title = esc(a.title);
        String cell = threads ? "<a href=\"" + link + "\">" + title + "</a>"
                : "<a href=\"" + link + "\"></a><a href=\"bbscon?board=" + a.board + "&amp;file=" + a.file + "\">" + title + "</a>";
        String counts = threads ? "<span>" + (thread.size() - 1) + "</span><span>" + a.views + "</span>" : "<span>" + a.views + "</span>";
        return "<tr class=\"" + (cls != null ? cls : unread ? "new" : "old") + "\"><td>" + number + "</td><td>" + a.mark
                + "</td><td><a href=\"bbsqry?userid=" + a.author + "\">" + a.author + "</a></td><td>"
                + new SimpleDateFormat("MM-dd", Locale.US).format(new Date(a.time)) + "</td><td>" + (a.image != null ? "@" : "")
                + "</td><td>-</td><td>" + cell + "</td><td>" + counts + "</td></tr>\n";
    }

    String thread(Article any, Map<String, String> p, String user) {
        List<Article> thread = threadOf(any);
        Article head = thread.get(0);
        int pages = (thread.size() + THREAD_PAGE - 1) / THREAD_PAGE;
        int page = 1;
        try {
            page = Math.max(1, Math.min(pages, Integer.parseInt(p.getOrDefault("page", "1"))));
        } catch (NumberFormatException e) {
            // first page
        }
        head.views++;
        String base = "bbstcon?board=" + head.board + "&file=" + head.file + "&page=";
        StringBuilder sb = new StringBuilder("<div class=\"nav\"><a id=\"first\" href=\"" + base + "1\">首页</a> <a id=\"last\" href=\"" + base + pages + "\">末页</a></div>\n");
        for (Article a : thread.subList((page - 1) * THREAD_PAGE, Math.min(thread.size(), page * THREAD_PAGE))) {
            markRead(user, a);
            sb.append("<div id=\"a").append(a.number).append("\">").append(block(a)).append("<hr /> </div> <!---->\n");
        }
        return html(sb.toString());
    }

    String single(Article a, String user) {
        a.views++;
        markRead(user, a);
        return html(block(a));
    }

    void markRead(String user, Article a) {
        if (user != null) read.computeIfAbsent(user, k -> new java.util.HashSet<>()).add(a.file);
    }

    String block(Article a) {
        String sex = users.containsKey(a.author) ? users.get(a.author)[1] : "unknown";
        StringBuilder sb = new StringBuilder();
        sb.append("<div class=\"post_head\"><a href=\"bbsqry?userid=").append(a.author).append("\" class=\"user_").append(sex)
                .append("\">").append(a.author).append("</a></div>\n<div class=\"post_text\">[<a href=\"bbspst?board=").append(a.board)
                .append("&fn=").append(a.file).append("\">回复</a>] [<a href=\"bbsedit?board=").append(a.board).append("&file=")
                .append(a.file).append("\">修改</a>] [人气:").append(a.views).append("]<br/>")
                .append(header(a.author, a.board, a.title, a.time)).append(body(a.text)).append("</div>\n");
        if (a.image != null) {
            String q = "b=" + a.board + "&amp;f=" + a.file + "&amp;an=" + a.attachName;
            sb.append("<table class=\"attachment\"><tr><td><p>文件 ").append(a.attachName).append(": (").append(a.image.length)
                    .append("字节)<a href=\"sf?").append(q).append("\"><img src=\"sf?").append(q).append("&amp;m=1\" alt=\"\" /></a>[<a href=\"dn?")
                    .append(q).append("\">下载</a>]</p></td></tr></table>\n");
        }
        return sb.toString();
    }

    static String header(String author, String where, String title, long time) {
        return "发信人:&nbsp;" + author + "&nbsp;(" + author + "),&nbsp;信区:&nbsp;" + where + "<br/>标&nbsp;&nbsp;题:&nbsp;" + esc(title)
                + " <br/>发信站:&nbsp;BBS&nbsp;(" + new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss E", Locale.CHINA).format(new Date(time))
                + ")<br/>\n<br/>";
    }

    /** Each line of the text followed by "\n<br/>", colour codes dropped. */
    static String body(String text) {
        StringBuilder sb = new StringBuilder();
        for (String line : text.replaceAll("\033\\[[0-9;]*m", "").split("\r?\n", -1)) sb.append(esc(line)).append("\n<br/>");
        return sb.toString();
    }

    String send(String board, Map<String, String> p, String user) throws Fail {
        String title = p.getOrDefault("title", "");
        if (title.trim().isEmpty()) throw new Fail("文章标题不能为空");
        long thread = 0;
        if ("0".equals(p.get("og"))) {
            try {
                thread = Long.parseLong(p.getOrDefault("threadid", ""));
            } catch (NumberFormatException e) {
                throw new Fail("回复的文章不存在");
            }
            boolean found = false;
            for (Article a : articles) found |= a.thread == thread && a.board.equals(board);
            if (!found) throw new Fail("回复的文章不存在");
        }
        post(board, user, title, p.getOrDefault("text", ""), thread);
        return html("发文成功");
    }

    String left(String user) {
        if (user == null) return html("<p>匆匆过客</p>");
        StringBuilder sb = new StringBuilder("<!-- 收藏夹具体内容 -->\n");
        for (String b : favourites.getOrDefault(user, Collections.emptySet()))
            sb.append("<p><a href=\"bbsdoc?board=").append(b).append("\">").append(b).append("</a></p>\n");
        return html(sb.append("<p><a href=\"bbsmybrd\">预定管理</a></p>\n<!-- 收藏夹，结束 -->").toString());
    }

    Mail mail(String user, Map<String, String> p) throws Fail {
        for (Mail m : box(user, p.getOrDefault("mbox", "inbox")))
            if (m.file.equals(p.get("file"))) return m;
        throw new Fail("信件不存在");
    }

    String mailList(String user, Map<String, String> p) throws Fail {
        String name = p.getOrDefault("mbox", "inbox");
        if (!name.matches("inbox|sentbox|junkbox")) throw new Fail("错误的信箱");
        List<Mail> box = box(user, name);
        int top = box.size();
        String cur = p.getOrDefault("cur", "");
        if (!cur.isEmpty()) {
            try {
                top = Math.min(box.size(), Math.max(MAIL_PAGE, Integer.parseInt(cur)));
            } catch (NumberFormatException e) {
                throw new Fail("错误的参数");
            }
        }
        StringBuilder sb = new StringBuilder("<table>\n<tr><th>序号</th><th>状态</th><th>发信人</th><th>日期</th><th>标题</th></tr>\n");
        for (int i = top; i > Math.max(0, top - MAIL_PAGE); i--) {
            Mail m = box.get(i - 1);
            sb.append("<tr><td>").append(i).append("</td><td>").append(m.unread ? "N" : "").append("</td><td><a href=\"bbsqry?userid=")
                    .append(m.peer).append("\">").append(m.peer).append("</a></td><td>")
                    .append(new SimpleDateFormat("MM-dd", Locale.US).format(new Date(m.time))).append("</td><td><a href=\"bbsmailcon?file=")
                    .append(m.file).append("&amp;mbox=").append(name).append("\">").append(esc(m.title)).append("</a></td></tr>\n");
        }
        return html(sb.append("</table>").toString());
    }

    String mailPage(Mail m) {
        m.unread = false;
        return html("<div class=\"post_text\">" + header(m.author, "站内信件", m.title, m.time) + body(m.text) + "</div>");
    }
}
