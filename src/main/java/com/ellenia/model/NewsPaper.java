/*
 * Models one newspaper issue and can be passed between Android components as a Parcelable. String
 * fields default to "" and the page count to 0. Both flags start false, and downloadUrl has a
 * fixed default. The downloaded flag can also be read and set as an int, 1 or 0. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order. Equality and hashing
 * depend on the name alone.
 */
package com.ellenia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class NewsPaper implements Parcelable {

    private String rowId = "";
    private String id = "";
    private String name = "";
    private String fileName = "";
    private String issuesDate = "";
    private String issueNo = "";
    private String type = "";
    private String typeId = "";
    /**
     * Neither constructor sets this, so every instance keeps this default until setDownloadUrl
     * replaces it.
     */
    private String downloadUrl = "http://192.168.1.106:8080/projects/graphic_portal/uploads/Daily%20Graphic";

    private int numberOfPages = 0;

    private boolean isSelected = false;
    private boolean isDownloaded = false;


    /**
     * Delegates with type set to "", so a paper built this way has an empty type.
     */
    public NewsPaper(String id, String name, String issueDate, String typeId, int numberOfPages){
       this(id, name, issueDate, "", typeId, numberOfPages);
    }

    public NewsPaper(String id, String name, String issuesDate, String type, String typeId, int numberOfPages){

        setId(id);
        setName(name);
        setIssuesDate(issuesDate);
        setType(type);
        setTypeId(typeId);
        setNumberOfPages(numberOfPages);
    }

    /**
     * Leaves every field at its declared default, for callers that fill the object through
     * setters.
     */
    public NewsPaper() {
    }

    public String getRowId(){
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getIssuesDate() {
        return issuesDate;
    }

    public void setIssuesDate(String issuesDate) {
        this.issuesDate = issuesDate;
    }

    public String getIssueNo() {
        return issueNo;
    }

    public void setIssueNo(String issueNo) {
        this.issueNo = issueNo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(String typeId) {
        this.typeId = typeId;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * Int form of the flag, pairing with setDownloaded(int): true gives 1, false gives 0.
     */
    public int getDownloaded(){
        return isDownloaded?1:0;
    }
    public void setDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    /**
     * Only exactly 1 counts as downloaded, so 0, 2 or -1 all give false.
     */
    public void setDownloaded(int isDownloaded) {
        this.isDownloaded = (isDownloaded==1);
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the flattened contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order is fixed: issueNo comes before issuesDate, and the Parcel constructor
        // must read them in that same order or the values swap.
        dest.writeString(this.rowId);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.fileName);
        dest.writeString(this.issueNo);
        dest.writeString(this.issuesDate);
        dest.writeString(this.type);
        dest.writeString(this.typeId);
        dest.writeString(this.downloadUrl);
        dest.writeInt(this.numberOfPages);
        // Booleans go out as single bytes, 1 for true and 0 for false.
        dest.writeByte(this.isSelected ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDownloaded ? (byte) 1 : (byte) 0);
    }

    /**
     * Used only by CREATOR, and it reads the fields back in the exact sequence written by
     * writeToParcel.
     */
    private NewsPaper(Parcel in) {
        this.rowId = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        this.fileName = in.readString();
        this.issueNo = in.readString();
        this.issuesDate = in.readString();
        this.type = in.readString();
        this.typeId = in.readString();
        this.downloadUrl = in.readString();
        this.numberOfPages = in.readInt();
        // Any nonzero byte is read as true.
        this.isSelected = in.readByte() != 0;
        this.isDownloaded = in.readByte() != 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two papers are equal when their names match, whatever their ids, dates or flags, so two
        // issues of "Daily Graphic" compare equal.
        return (o instanceof  NewsPaper)?((NewsPaper) o).getName().equals(getName()) : super.equals(o);
    }

    @Override
    public int hashCode() {
        // Hashing the name alone keeps hashCode consistent with the name-only equals.
        return getName().hashCode();
    }

    /**
     * Android uses this static CREATOR to rebuild NewsPaper objects and arrays of them from a
     * Parcel.
     */
    public static final Parcelable.Creator<NewsPaper> CREATOR = new Parcelable.Creator<NewsPaper>() {
        @Override
        public NewsPaper createFromParcel(Parcel source) {
            return new NewsPaper(source);
        }

        @Override
        public NewsPaper[] newArray(int size) {
            return new NewsPaper[size];
        }
    };
}
