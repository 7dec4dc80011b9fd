// Stand-in for the APICloud engine's UZModule: the base class of a module, with the members modules use.
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import java.io.File;

public class UZModule {
	/** The app's file root that fs:// paths name: the folder "fs" in the working directory. */
	public static final File FS_ROOT = new File("fs");

	protected Context mContext;

	public UZModule(UZWebView webView) {
		mContext = webView.getContext();
		// The engine keeps the app's file root in place.
		FS_ROOT.mkdirs();
	}

	/** Turns fs://x into a file under the app's file root; any other path, "" too, stays as it is. */
	public String makeRealPath(String path) {
		if (path.startsWith("fs://")) {
			return new File(FS_ROOT, path.substring(5)).getAbsolutePath();
		}
		return path;
	}
}
