/*
 * A background loader for one page of a post's contents. Pages outside 0 to the post's total page
 * count give an empty list without fetching. A fetch error is shown as a toast and also gives an
 * empty list.
 */
package bml.android.ustc.bbs.util.loader;

import android.app.Activity;
import android.content.Context;

import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.data.PostContent;
import bml.android.ustc.bbs.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PostLoader extends AsyncLoader<List<PostContent>> {

    private static final String TAG = "PCL";

    private final Context context;
    private final Post post;
    private int page;

    /**
     * page is kept as given; it is range-checked only when loading.
     */
    public PostLoader(Context context, Post post, int page){
        super(context);
        this.context = context;
        this.post = post;
        this.page = page;
    }
    public PostLoader(Context context, Post post){
        super(context);
        this.context = context;
        this.post = post;
        page = 0;
    }

    protected void showError(Exception e) {
        ToastUtil.toastOnUiThread((Activity) context, e.getMessage());
    }
    @Override
    public List<PostContent> loadInBackground() {
        List<PostContent> list = new ArrayList<PostContent>();
        // page equal to getTotalPages still passes this check and is fetched; only negative or
        // larger values return early.
        if(page<0||page>post.getTotalPages())
            return list;
        try {
            // If this throws, list stays the empty list created above.
            list = post.getPostContent(page);
        } catch (UstcbbsException e) {
            showError(e);
            e.printStackTrace();
        }
        return list;
    }

}
