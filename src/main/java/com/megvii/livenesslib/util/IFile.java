package com.megvii.livenesslib.util;

import com.calvivik.view.common.FileUtils;

import java.io.File;
import java.io.FileWriter;

/**
 * The face screen's failure log: one line per failed detection, in a file per session under the
 * app's folder (liveness/&lt;session&gt;.log).
 */
public class IFile {

	public void saveLog(String session, String name) {
		try {
			File dir = new File(FileUtils.APP_BASE_PATH, "liveness");
			dir.mkdirs();
			FileWriter writer = new FileWriter(new File(dir, session + ".log"), true);
			writer.write(name + "\n");
			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
