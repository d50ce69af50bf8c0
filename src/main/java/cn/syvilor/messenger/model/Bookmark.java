/*
 * Mutable holder for a bookmark's title, url and creation time, kept as plain strings.
 */
package cn.syvilor.messenger.model;

/**
 * Holds a bookmark's title, url and creation time; each stays null until its setter runs.
 */
public final class Bookmark {
    public final String getCreateTime() {
        return createTime;
    }

    /**
     * A plain string: no date format is checked or imposed here.
     */
    private String createTime;

    private String title;

    private String url;

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getUrl() {
        return url;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setCreateTime(String createTime) {
        this.createTime = createTime;
    }
}
