/*
 * A plain holder for one media item of a news entry, with a page number and a downloaded flag that
 * is read and written as 0 or 1. The string fields other than rowId start as empty strings, so an
 * item filled field by field never shows null for the ones left unset.
 */
package com.ellenia.model;

public class Media {

    /** Null until the row is stored, so that addMedia lets the database number it. */
    private String rowId;
    private String id = "";
    private String newsId = "";
    private String name = "";
    private String downloadUrl = "";
    private String type = "";
    private int page = 0;
    private boolean isDownloaded = false;

    /**
     * Leaves rowId null and the item marked not downloaded.
     */
    public Media(String id, String newsId, String name, String downloadUrl, String type, int page) {
        setId(id);
        setNewsId(newsId);
        setName(name);
        setDownloadUrl(downloadUrl);
        setType(type);
        setPage(page);
    }

    /**
     * Keeps the field defaults, for filling through setters.
     */
    public Media() {
    }

    public String getRowId() {
        return rowId;
    }

    public void setRowId(String rowId) {
        this.rowId = rowId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNewsId() {
        return newsId;
    }

    public void setNewsId(String newsId) {
        this.newsId = newsId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Integer form of the flag, as NewsPaper's: 1 when downloaded, otherwise 0.
     */
    public int getDownloaded() {
        return isDownloaded ? 1 : 0;
    }

    public void setDownloaded(int isDownloaded) {
        // Only exactly 1 counts as downloaded, so 2 or -1 clears the flag.
        this.isDownloaded = (isDownloaded == 1);
    }
}
