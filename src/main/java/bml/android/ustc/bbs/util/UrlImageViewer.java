/*
 * A full-screen viewer that loads one forum image on a background task, shows it in a zoomable
 * PhotoView, and lets the user save it to external storage or share it through a file in the app's
 * private storage. onCreate reads the image URL from the launching intent, takes the title from
 * its "an" query parameter and starts ImageGetterAsyncTask. When the task finishes, it sets the
 * shared finish flag and rebuilds the menu. The save and share items stay disabled until finish is
 * true, because both read the bitmap back from the image view.
 */
package bml.android.ustc.bbs.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import bml.android.ustc.bbs.HtmlUtil;
import bml.android.ustc.bbs.R;
import bml.android.ustc.bbs.Ustcbbs;
import bml.android.ustc.bbs.ui.BaseActivity;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class UrlImageViewer extends BaseActivity {

	private PhotoView mImageView;
	private ProgressBar mPd;
    String url;

    PhotoViewAttacher mAttacher;

    protected boolean fullScreen = false;
    boolean finish = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView; with the action bar overlaying the
        // content, hiding it in full-screen mode does not resize the image area.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer);
		String title = "";
		mImageView = (PhotoView) findViewById(R.id.iv_image);
		mPd = (ProgressBar) findViewById(R.id.loading_img);
		url = getIntent().getStringExtra("url");
		// Every "&m=1" in the URL becomes "&m=0" before it is parsed for the title and fetched.
		url = url.replace("&m=1", "&m=0");
		try {
			title = URLDecoder.decode(
					HtmlUtil.getQueryMap(url).get("an"), Ustcbbs.charset);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// If decoding failed, title is still empty and the activity keeps its default title.
		if(!title.equals("")) setTitle(title);

        mAttacher = new PhotoViewAttacher(mImageView);

        // tapping the image toggles fullscreen and the action bar
        mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                if (!fullScreen) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getSupportActionBar().hide();
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getSupportActionBar().show();
                }
                fullScreen = !fullScreen;
            }
        });

		ImageGetterAsyncTask getterTask = new ImageGetterAsyncTask();
        // Keeps save and share disabled until the background task reports a loaded image.
        finish = false;
		getterTask.execute(url);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        // Indexes 0 and 1 are the save and share items added in onCreateOptionsMenu, in that
        // order.
        menu.getItem(1).setEnabled(finish);
        menu.getItem(0).setEnabled(finish);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 3, "保存").setIcon(R.drawable.ic_menu_save), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(menu.add(0, 3, 3, "分享").setIcon(R.drawable.ic_menu_share), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Logs an analytics event keyed by the class name, with the tapped item's title as its
        // value.
        MobclickAgent.onEvent(this, this.getClass().getSimpleName(), (String)item.getTitle());
        switch (item.getItemId())
        {
            case 2:
            {
                if(mImageView.getDrawable()!=null)
                {
                    String path="";
                    String savedir=Environment.getExternalStorageDirectory().toString()+"/ustcbbs/images/";
                    try {
                        // getName drops any directory part of the decoded name, so "a/b.png" gives
                        // "b.png".
                        String name=new File(URLDecoder.decode(HtmlUtil.getQueryMap(url).get("an"),Ustcbbs.charset)).getName();
                        File target=new File(savedir,name);
                        // A name that resolves outside the save directory leaves path empty;
                        // saveBitmap then cannot open "" and the save reports failure.
                        if(target.getCanonicalPath().startsWith(new File(savedir).getCanonicalPath()+File.separator))
                            path=target.getPath();
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    File dir = new File(savedir);
                    if(!dir.exists())
                        dir.mkdirs();
                    boolean ret=saveBitmap(path, ((BitmapDrawable)mImageView.getDrawable()).getBitmap());
                    if (ret)
                        Toast.makeText(UrlImageViewer.this, "图片已保存至"+path, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(UrlImageViewer.this, "保存图片失败！", Toast.LENGTH_SHORT).show();
                }
            }break;
            case 3:
            {
                FileUtils.clearDir(getCacheDir());
                String fn="";
                FileOutputStream fos;
                try {
                    fn=URLDecoder.decode(HtmlUtil.getQueryMap(url).get("an"),Ustcbbs.charset);
                    // Any failure while decoding the name or opening the file shows the failure
                    // toast, and the break below leaves the switch without sharing.
                    fos = openFileOutput(fn, Context.MODE_WORLD_READABLE);
                }catch (Exception e) {
                    Toast.makeText(UrlImageViewer.this, "图片分享失败!", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                    break;
                }
                BufferedOutputStream out = new BufferedOutputStream(fos);
                boolean ret=((BitmapDrawable)mImageView.getDrawable()).getBitmap().compress(formatFor(fn),100,out);
                try {
                    out.close();
                } catch (IOException e) {
                    // A close failure counts as a failed share even if compress succeeded, because
                    // buffered bytes may not have been written.
                    ret = false;
                    e.printStackTrace();
                }
                if (ret)
                {
                    // getFileStreamPath resolves the same private-files location that
                    // openFileOutput wrote to.
                    Uri uri = Uri.fromFile(getFileStreamPath(fn));
                    Ustcbbs.shareImage(this,uri);
                }
                else
                    Toast.makeText(UrlImageViewer.this, "图片分享失败!", Toast.LENGTH_SHORT).show();
            }
            break;
            default:
                return super.onOptionsItemSelected(item);
        }
        // Items 2 and 3 are handled here and return false; every other id goes to the superclass.
        return false;
    }

	/**
	 * Writes the bitmap to path in the format chosen by formatFor, at quality 100, and returns
	 * false on null input or on an I/O error.
	 */
	public boolean saveBitmap(String path,Bitmap bitmap) {
		if (path == null || bitmap == null) {
			return false;
		}
		File f = new File(path);
		// Any error creating the file is ignored here, because opening the FileOutputStream below
		// fails on the same problem and is caught.
		if (!f.exists()) {
			try {
				f.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        boolean saved=false;
		try {
			BufferedOutputStream out = new BufferedOutputStream(
					new FileOutputStream(path));
			saved=bitmap.compress(formatFor(path), 100, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			saved=false;
		}
		// Returns the result of compress; false if the file could not be opened or written.
		return saved;

	}

	/**
	 * The format follows the name's extension: ".png" in any case gives PNG, and every other
	 * extension, or none, gives JPEG. Saving and sharing both write at quality 100.
	 */
	private static Bitmap.CompressFormat formatFor(String name) {
		// With no dot, lastIndexOf gives -1 and max turns it into 0, so the whole name is
		// compared: "photo" gives JPEG, while "a.PNG" gives ".PNG" and so PNG.
		String ext=name.substring(Math.max(0, name.lastIndexOf(".")));
		if(ext.toLowerCase().equals(".png"))
			return Bitmap.CompressFormat.PNG;
		return Bitmap.CompressFormat.JPEG;
	}

	/**
	 * Fetches and downsizes the image on a worker thread, then hands it to the viewer in
	 * onPostExecute on the UI thread.
	 */
	public class ImageGetterAsyncTask extends
			AsyncTask<String, Void, Drawable> {

		@Override
		protected void onPostExecute(Drawable result) {
			if (result != null) {
				mImageView.setImageDrawable(result);
			} else {
				Toast.makeText(UrlImageViewer.this, "载入图片失败！",
						Toast.LENGTH_SHORT).show();
			}
			// The spinner is hidden either way; save and share are enabled only once an image is
			// shown.
			mPd.setVisibility(View.GONE);
            // The attacher has to recompute its matrix after the drawable changes, or zoom and pan
            // keep the bounds of the empty view.
            mAttacher.update();
            finish = result != null;
            // Makes onPrepareOptionsMenu run again so the new value of finish reaches the menu
            // items.
            supportInvalidateOptionsMenu();
		}

		@Override
		protected Drawable doInBackground(String... params) {
			String source = params[0];
			return fetchDrawable(source);
		}

		public Drawable fetchDrawable(String source) {
			// source is a path relative to the forum's base URL.
			String url = Ustcbbs.baseUrl + source;
			BitmapDrawable drawable = null;

			try {
				// Any exception thrown here, including one from a null bitmap, leaves drawable
				// null, so onPostExecute shows the load-failure toast.
				Bitmap bm = Ustcbbs.im.getBitmap(url);
				// shrink the bitmap by whole factors of 2048
				double xFactor = bm.getWidth() / 2048;
				double yFactor = bm.getHeight() / 2048;
				double xy = xFactor > yFactor ? xFactor : yFactor;
				if (xy < 1)
					xy = 1;
				int nh = (int) (bm.getHeight() / xy);
				int nw = (int) (bm.getWidth() / xy);
				Bitmap scaled = Bitmap.createScaledBitmap(bm, nw, nh, true);
				drawable = new BitmapDrawable(getResources(), scaled);
			} catch (Exception e) {
			}
			return drawable;
		}
	}
}
