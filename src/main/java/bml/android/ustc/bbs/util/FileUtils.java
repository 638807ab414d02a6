package bml.android.ustc.bbs.util;

import java.io.File;

public class FileUtils {
	/** Deletes everything inside dir, leaving dir itself. */
	public static void clearDir(File dir) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				clearDir(f);
			f.delete();
		}
	}
}
