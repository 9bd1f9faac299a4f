/*
 * Immutable share request: the Builder collects values into a Bundle keyed by the constants, build
 * freezes a copy, and toBundle hands out a further copy for ShareSender.
 */
package map.android.baidu.carwash.share;

import android.os.Bundle;

/**
 * What to share, in the form the host's share service takes: a Bundle. Share types: 1 Weibo (title,
 * image, text), 2 WeChat friends and 3 WeChat timeline (a web page: title, URL, description,
 * thumbnail).
 */
public class ShareParams {

    /**
     * Every setter writes exactly one of these keys; the Builder constructor writes content and
     * editable.
     */
    public static final String KEY_SHARE_TYPE = "share_type";
    public static final String KEY_EDITABLE = "editable";
    public static final String KEY_TITLE = "title";
    public static final String KEY_IMAGE_URL = "image_url";
    public static final String KEY_CONTENT = "content";
    public static final String KEY_WEB_TITLE = "web_title";
    public static final String KEY_WEB_URL = "web_url";
    public static final String KEY_DESCRIPTION = "description";
    public static final String KEY_THUMB_URL = "thumb_url";

    private final Bundle params;

    /**
     * Private, so instances come only from Builder.build.
     */
    private ShareParams(Bundle params) {
        this.params = params;
    }

    /** A copy, so the params stay as built. */
    public Bundle toBundle() {
        return new Bundle(params);
    }

    public static class Builder {
        /**
         * Filled by the setters; keys that are never set are absent from the bundle.
         */
        private final Bundle params = new Bundle();

        /**
         * @param content  the text to share
         * @param editable whether the host lets the user edit the text before it is sent
         */
        public Builder(String content, boolean editable) {
            // setContent later overwrites this, since a Bundle keeps only the last value put under
            // a key.
            params.putString(KEY_CONTENT, content);
            params.putBoolean(KEY_EDITABLE, editable);
        }

        public Builder setShareType(int shareType) {
            // Not checked against 1 to 3; any int is stored.
            params.putInt(KEY_SHARE_TYPE, shareType);
            return this;
        }

        public Builder setTitle(String title) {
            params.putString(KEY_TITLE, title);
            return this;
        }

        public Builder setImageUrl(String imageUrl) {
            params.putString(KEY_IMAGE_URL, imageUrl);
            return this;
        }

        public Builder setContent(String content) {
            params.putString(KEY_CONTENT, content);
            return this;
        }

        public Builder setWebTitle(String webTitle) {
            params.putString(KEY_WEB_TITLE, webTitle);
            return this;
        }

        public Builder setWebUrl(String webUrl) {
            params.putString(KEY_WEB_URL, webUrl);
            return this;
        }

        public Builder setDescription(String description) {
            params.putString(KEY_DESCRIPTION, description);
            return this;
        }

        public Builder setThumbUrl(String thumbUrl) {
            params.putString(KEY_THUMB_URL, thumbUrl);
            return this;
        }

        public ShareParams build() {
            // The copy keeps later setter calls on the same builder out of this ShareParams, so
            // one builder can yield several variants.
            return new ShareParams(new Bundle(params));
        }
    }
}
