/*
 * Task variant that targets a File; startTask assigns the file and fetch writes each part at its
 * start offset.
 */
package cn.syvilor.messenger.download;

import java.io.File;

public final class FileDownloadTask extends DownloadTask {
    private File file;

    public final File getFile() {
        return file;
    }

    public final void setFile(File file) {
        this.file = file;
    }

    protected FileDownloadTask() {
        super(null, 0, null, 0, null);
    }
}
