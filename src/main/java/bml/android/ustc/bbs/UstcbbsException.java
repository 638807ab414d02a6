package bml.android.ustc.bbs;

/**
 * Thrown by the network and page-fetch helpers when a page of the site cannot be obtained or the
 * site answers with an error page.
 */
public class UstcbbsException extends Exception {
	public UstcbbsException() {
	}

	public UstcbbsException(String message) {
		super(message);
	}
	
	private static final long serialVersionUID = 1L;
}
