/*
 * Stand-in for the Play APK expansion zip library, which no registry here serves: only what the
 * game calls. It opens the main expansion file main.<version>.<package>.obb in the app's OBB
 * folder.
 */
package com.android.vending.expansion.zipfile;

import java.io.File;
import java.io.IOException;

import android.content.Context;

public class APKExpansionSupport {

	/**
	 * The main expansion file of the given version, or null when the OBB folder holds none; the
	 * patch file is not looked at.
	 */
	public static ZipResourceFile getAPKExpansionZipFile(Context context, int mainVersion, int patchVersion) throws IOException {
		File file = new File(context.getObbDir(), "main." + mainVersion + "." + context.getPackageName() + ".obb");
		return file.isFile() ? new ZipResourceFile(file) : null;
	}
}
