package bml.android.ustc.bbs;

/**
 * Thrown by the network and page-fetch helpers when a board page cannot be obtained.
 */
public class UstcbbsException extends Exception {
	public UstcbbsException() {
	}

	public UstcbbsException(String message) {
		super(message);
	}
	
	private static final long serialVersionUID = 1L;
}
