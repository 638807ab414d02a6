package bml.android.ustc.bbs.data;

import android.app.Activity;

/**
 * An entry of the navigation grid or the user centre: a title, an icon (a drawable id, 0 for
 * none, then the icon string is drawn instead) and what a tap does.
 */
public class App {
	public interface OnClickListener {
		void OnClick(Activity activity);
	}

	protected String title;
	protected int icon;
	private String iconString = "";
	private OnClickListener ocl;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getIconString() {
		return iconString;
	}

	public void setIconString(String iconString) {
		this.iconString = iconString;
	}

	public OnClickListener getOcl() {
		return ocl;
	}

	public void setOcl(OnClickListener ocl) {
		this.ocl = ocl;
	}
}
