/*
 * A background loader that fetches the forum's hot posts. If the fetch throws a UstcbbsException,
 * it shows the message as a toast on the UI thread and returns an empty list.
 */
package bml.android.ustc.bbs.util.loader;

import android.app.Activity;
import android.content.Context;

import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class HotPostsLoader extends AsyncLoader<List<Post>> {

    private static final String TAG = "HPL";

    private final Context context;

    public HotPostsLoader(Context context) {
        super(context);
        this.context = context;
    }

    protected void showError(Exception e) {
        // The context is cast to Activity, so the loader must be created from an Activity.
        ToastUtil.toastOnUiThread((Activity) context, e.getMessage());
    }
    @Override
    public List<Post> loadInBackground() {
        // Stays empty if the fetch throws, so the caller gets an empty list rather than a partial
        // one.
        List<Post> list = new ArrayList<Post>();
        try {
            list = Ustcbbs.getHotPosts();
        } catch (UstcbbsException e) {
            e.printStackTrace();
            showError(e);
        }
        return list;
    }

}
