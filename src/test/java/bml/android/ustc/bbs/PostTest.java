/*
 * Reads threads and single articles from the test server through the post reader, its menu and the
 * image viewer, and checks what Post.getPostContent parses. find walks up to four list pages of a
 * board in the given mode to locate a post by exact title, failing the test if none matches. open
 * and fragment build a PostActivity for a post and reach its PostFragment. The cases cover a
 * two-page thread and the article menu's same-topic, browser and share actions. They also cover
 * image tapping, saving and sharing, and parsing of header, signature, attachment and paging.
 */
package bml.android.ustc.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.data.PostContent;
import bml.android.ustc.bbs.ui.PostActivity;
import bml.android.ustc.bbs.ui.PostFragment;
import bml.android.ustc.bbs.util.UrlImageViewer;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import uk.co.senab.photoview.PhotoView;

public class PostTest extends AppTest {

    static PostActivity open(Post post) {
        return Robolectric.buildActivity(PostActivity.class, new Intent().putExtra("post", post)).setup().get();
    }

    static PostFragment fragment(PostActivity activity) {
        return (PostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    static Post find(String board, int mode, String title) throws UstcbbsException {
        Board b = new Board(board);
        b.setMode(mode);
        // Page 1 comes from getPostsFirst and later pages from getPostsByPage.
        for (int page = 1; page <= 4; page++)
            for (Post p : page == 1 ? b.getPostsFirst() : b.getPostsByPage(page))
                if (p.getTitle().equals(title))
                    return p;
        throw new AssertionError(title);
    }

    @Test
    public void threadReadsOverTwoPagesWithAuthorAndDate() throws Exception {
        PostActivity activity = open(find("Test", Board.MODE_THREAD, "大家来签到"));
        // The first page holds 50 floors, the first being bob's "签到楼。".
        ListView lv = rows(activity.getWindow().getDecorView(), 50);
        PostContent first = (PostContent) row(lv, 0);
        assertEquals("bob", first.getAuthor());
        assertEquals("签到楼。", first.getContent());
        // A row view built at the first data position shows the date as yyyy-MM-dd HH:mm:ss and
        // the author's name.
        android.view.View view = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        assertTrue(((TextView) view.findViewById(R.id.PostContentDate)).getText().toString()
                .matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("bob", ((TextView) view.findViewById(R.id.PostContentAuthor)).getText().toString());
        // refresh brings in the second page, adding five floors for 55 in all, the last being
        // "第54个签到".
        fragment(activity).refresh();
        rows(activity.getWindow().getDecorView(), 55);
        assertEquals("第54个签到", ((PostContent) row(lv, 54)).getContent());
    }

    @Test
    public void articleOffersSameTopicBrowserAndShare() throws Exception {
        Post post = find("Test", Board.MODE_UNTHREAD, "Re: 大家来签到");
        PostActivity activity;
        synchronized (server) { // reply is tapped before the article comes
            activity = open(post);
            // Item 3 is tapped while the server is held, before the article has loaded; the
            // article must still load afterwards.
            fragment(activity).onOptionsItemSelected(new RoboMenuItem(3));
        }
        rows(activity.getWindow().getDecorView(), 1);
        PostFragment fragment = fragment(activity);
        MenuBuilder menu = new MenuBuilder(activity);
        fragment.onCreateOptionsMenu(menu, activity.getMenuInflater());
        // Item 5 exists in a fresh menu and opens the thread view whose URL is the post's thread
        // URL.
        assertNotNull(menu.findItem(5));
        fragment.onOptionsItemSelected(new RoboMenuItem(5));
        Post thread = shadowOf(activity).getNextStartedActivity().getParcelableExtra("post");
        assertEquals(post.getThreadUrl(), thread.getUrl());
        assertTrue(thread.getUrl().startsWith("bbstcon?"));
        // Item 4 opens baseUrl plus the relative URL in a browser; item 2 shares through a chooser
        // whose wrapped text contains that link.
        fragment.onOptionsItemSelected(new RoboMenuItem(4));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Ustcbbs.baseUrl + post.getUrl(), browser.getDataString());
        fragment.onOptionsItemSelected(new RoboMenuItem(2));
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(Ustcbbs.baseUrl + post.getUrl()));
    }

    @Test
    public void tappingAnImageOpensTheViewerThatSavesAndSharesIt() throws Exception {
        PostActivity activity = open(find("Test", Board.MODE_THREAD, "看图"));
        ListView lv = rows(activity.getWindow().getDecorView(), 1);
        android.view.View view = lv.getAdapter().getView(lv.getHeaderViewsCount(), null, lv);
        // alice's author line uses the female colour.
        assertEquals(activity.getResources().getColor(R.color.sex_female),
                ((TextView) view.findViewById(R.id.PostContentAuthor)).getCurrentTextColor());
        TextView text = (TextView) view.findViewById(R.id.PostContent);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // The last clickable span in the text is the image; tapping it starts UrlImageViewer with
        // the attachment URL, which ends in "&m=1".
        links[links.length - 1].onClick(text);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(UrlImageViewer.class.getName(), viewer.getComponent().getClassName());
        assertTrue(viewer.getStringExtra("url").endsWith("&m=1"));

        UrlImageViewer image = Robolectric.buildActivity(UrlImageViewer.class, viewer).setup().get();
        // The viewer takes its title from the attachment's file name.
        assertEquals("校园.jpg", image.getTitle().toString());
        PhotoView photo = (PhotoView) image.findViewById(R.id.iv_image);
        waitFor(() -> photo.getDrawable() != null);
        assertEquals(320, photo.getDrawable().getIntrinsicWidth());
        image.onOptionsItemSelected(new RoboMenuItem(2));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已保存至"));
        // The toast gives the saved file's path after its fixed prefix, and that file must be
        // non-empty.
        String path = ShadowToast.getTextOfLatestToast().substring("图片已保存至".length());
        assertTrue(new File(path).length() > 0);
        image.onOptionsItemSelected(new RoboMenuItem(3));
        Intent share = shadowOf(image).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());

        // a name without an extension is shared as JPEG; an image that fails to load offers neither item
        Intent plainName = new Intent().putExtra("url", viewer.getStringExtra("url").replace("%D0%A3%D4%B0.jpg", "%D0%A3%D4%B0"));
        UrlImageViewer plain = Robolectric.buildActivity(UrlImageViewer.class, plainName).setup().get();
        waitFor(() -> ((PhotoView) plain.findViewById(R.id.iv_image)).getDrawable() != null);
        plain.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(plain).getNextStartedActivity().getAction());
        server.stop();
        // The image cache is cleared after the server stops, so the next viewer really fetches,
        // fails and shows a toast.
        Ustcbbs.im.clearCache();
        UrlImageViewer missing = Robolectric.buildActivity(UrlImageViewer.class, plainName).setup().get();
        waitFor(() -> "载入图片失败！".equals(ShadowToast.getTextOfLatestToast()));
        MenuBuilder menu = new MenuBuilder(missing);
        missing.onCreateOptionsMenu(menu);
        missing.onPrepareOptionsMenu(menu);
        // After the failure both save and share are disabled in a freshly prepared menu.
        assertFalse(menu.getItem(0).isEnabled() || menu.getItem(1).isEnabled());
    }

    @Test
    public void articlePagesParseHeaderContentAttachmentAndPaging() throws Exception {
        Post single = find("Test", Board.MODE_UNTHREAD, "看图");
        List<PostContent> one = single.getPostContent(1);
        assertEquals(1, one.size());
        PostContent pc = one.get(0);
        assertEquals("alice", pc.getAuthor());
        assertEquals("user_female", pc.getAuthorSex());
        assertEquals("看图", pc.getTitle());
        // The header date is in Chinese year-month-day form followed by more text.
        assertTrue(pc.getDate().matches("\\d{4}年\\d\\d月\\d\\d日\\d\\d:\\d\\d:\\d\\d .+"));
        assertEquals(pc.getFile(), pc.getFn());
        assertTrue(single.getUrl().endsWith(pc.getFile()));
        // signature cut, attachment appended with its Chinese name percent-encoded in gb2312
        assertFalse(pc.getContent().contains("来源"));
        assertTrue(pc.getContent().startsWith("校园一角：\n<br/><br/><a href=\"" + Ustcbbs.baseUrl + "sf?"));
        assertTrue(pc.getContent().contains("<img src=\"sf?b=Test&amp;f=" + pc.getFile() + "&amp;an=%D0%A3%D4%B0.jpg&amp;m=1\""));

        Post thread = find("Test", Board.MODE_THREAD, "大家来签到");
        // 50 floors per page over two pages; asking for page 9 returns the last page, page 2, with
        // five floors and sets the current page to it.
        assertEquals(50, thread.getPostContent(1).size());
        assertEquals(2, thread.getTotalPages());
        List<PostContent> last = thread.getPostContent(9);
        assertEquals(2, thread.getCurrentPage());
        assertEquals(5, last.size());
        // Each fetch of page 1 raises the first floor's popularity by one.
        int seen = thread.getPostContent(1).get(0).getPopularity();
        assertEquals(seen + 1, thread.getPostContent(1).get(0).getPopularity());
        assertEquals(thread.getFn(), thread.getPostContent(1).get(0).getFn());
    }
}
