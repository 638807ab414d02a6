/*
 * A background loader for one page of a board's posts from offset start, which defaults to 0. The
 * loader id from the LoaderManager decides the trimming: id 1 is used for older pages, and it
 * drops entries that overlap what was already shown. A UstcbbsException is shown as a toast and
 * gives an empty list.
 */
package bml.android.ustc.bbs.util.loader;

import android.app.Activity;
import android.content.Context;

import bml.android.ustc.bbs.UstcbbsException;
import bml.android.ustc.bbs.data.Board;
import bml.android.ustc.bbs.data.Post;
import bml.android.ustc.bbs.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class PostListLoader extends AsyncLoader<List<Post>> {

    private static final String TAG = "PL";

    private final Context context;
    private final Board board;
    private int start;

    public PostListLoader(Context context, Board board){
        super(context);
        this.context = context;
        this.board = board;
        start = 0;
    }
    public PostListLoader(Context context, Board board, int start){
        super(context);
        this.context = context;
        this.board = board;
        this.start = start;
    }

    protected void showError(Exception e) {
        ToastUtil.toastOnUiThread((Activity) context, e.getMessage());
    }
    @Override
    public List<Post> loadInBackground() {
        List<Post> list = new ArrayList<Post>();
        // Older-page offsets (loader 1) at or below 1 - per-page return empty. With 20 per page,
        // start -19 and lower load nothing. The first page (loader 0) always loads.
        if(getId()==1 && start<=1-board.getPostsPerPage())
            return list;
        try {
            list = board.getPosts(start);
            // A negative offset skips the first 1 - start posts: start -5 keeps posts from index 6
            // onward.
            if (start < 0)
                list = list.subList(1 - start, list.size());
            else if (start == 0 && getId()==1)
                list = list.subList(1, list.size());
        } catch (UstcbbsException e) {
            e.printStackTrace();
            showError(e);
        }
        return list;
    }

}
