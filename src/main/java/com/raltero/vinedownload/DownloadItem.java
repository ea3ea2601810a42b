/*
 * Immutable row data holding a display name, a preformatted size text and a file path;
 * ImageAdapter uses the path for the thumbnail, the file type and opening the file.
 */
package com.raltero.vinedownload;

// One saved file as the list shows it
public class DownloadItem {
    private final String name;
    private final String size;
    private final String path;

    public DownloadItem(String name, String size, String path) {
        this.name = name;
        this.size = size;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }
}
