/*
 * Returns the paths of videos and pictures in the InsDown folder of external storage, sorted
 * newest first.
 */
package com.raltero.vinedownload.UT;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

// Lists the saved videos and pictures
public class FileLister {

    // Paths of the .mp4 and .jpg files in MainActivity's downloadDir, newest first
    public static ArrayList<String> listMediaFiles(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        File[] files = new File(Environment.getExternalStorageDirectory().getPath() + "/InsDown").listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that yields an empty
        // list.
        if (files == null) return paths;
        // All files are sorted before the suffix filter runs; the suffix test is case-sensitive,
        // so a .JPG file is skipped.
        Arrays.sort(files, Collections.reverseOrder(Comparator.comparingLong(File::lastModified)));
        for (File file : files) {
            if (file.getName().endsWith(".mp4") || file.getName().endsWith(".jpg")) paths.add(file.getPath());
        }
        return paths;
    }
}
