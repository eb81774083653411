/*
 * Holds publisher, entry and rendition ids, which are set once in the constructor and have only
 * getters, so they never change afterward.
 */
package cn.syrerix.android.sdk.util;

public class Video {

    private String mPublisherId;
    private String mEntryId;
    private String mRenditionId;

    public Video(String publisherId, String entryId, String renditionId) {
        mPublisherId = publisherId;
        mEntryId = entryId;
        mRenditionId = renditionId;
    }

    public String getPublisherId() {
        return mPublisherId;
    }

    public String getEntryId() {
        return mEntryId;
    }

    public String getRenditionId() {
        return mRenditionId;
    }
}
