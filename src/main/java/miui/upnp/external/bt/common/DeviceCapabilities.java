/*
 * Packs seven boolean device capabilities into one byte and unpacks them again, one bit per flag
 * from bit 0 to bit 6. toByte writes this layout and parse reads the same layout back. The setters
 * and getters let callers build or inspect the flags between the two conversions.
 */
package miui.upnp.external.bt.common;

import android.util.Log;

public class DeviceCapabilities {
    private static final String TAG = DeviceCapabilities.class.getSimpleName();

    /**
     * These are bit masks, and the top bit of the byte is never used, so every encoded value lies
     * between 0x00 and 0x7F.
     */
    private static final byte CAPS_ACCOUNT_VISIBLE_FOR_EVERY_ONE = 1 << 0;
    private static final byte CAPS_FILESTORE = 1 << 1;
    private static final byte CAPS_PHOTO = 1 << 2;
    private static final byte CAPS_MUSIC = 1 << 3;
    private static final byte CAPS_VIDEO = 1 << 4;
    private static final byte CAPS_MIRROR = 1 << 5;
    private static final byte CAPS_WIFI_5G = 1 << 6;

    /**
     * Each flag matches the mask of the same name above, and toByte and parse must keep the
     * pairing in step.
     */
    private boolean visibleEveryOne;
    private boolean fileStore;
    private boolean photo;
    private boolean video;
    private boolean music;
    private boolean mirror;
    private boolean wifi_5g;

    /**
     * Sets the bit of each true flag. For example, fileStore and video give 0x02 | 0x10 = 0x12,
     * and no flags at all give 0.
     */
    public byte toByte() {
        byte result = 0;
        if (visibleEveryOne) {
            result |= CAPS_ACCOUNT_VISIBLE_FOR_EVERY_ONE;
        }
        if (fileStore) {
            result |= CAPS_FILESTORE;
        }
        if (photo) {
            result |= CAPS_PHOTO;
        }
        if (music) {
            result |= CAPS_MUSIC;
        }
        if (video) {
            result |= CAPS_VIDEO;
        }
        if (mirror) {
            result |= CAPS_MIRROR;
        }
        if (wifi_5g) {
            result |= CAPS_WIFI_5G;
        }
        return result;
    }

    /**
     * Only sets the flags whose bits are present and never clears one, so a flag that is already
     * true on this object stays true.
     */
    public boolean parse(byte caps) {
        Log.d(TAG, String.format("parse: 0x%x", caps));
        boolean result = false;
        if ((caps & CAPS_ACCOUNT_VISIBLE_FOR_EVERY_ONE) != 0) {
            this.visibleEveryOne = true;
            Log.d(TAG, "Caps: visibleEveryOne");
        }
        if ((caps & CAPS_FILESTORE) != 0) {
            this.fileStore = true;
            Log.d(TAG, "Caps: fileStore");
        }
        if ((caps & CAPS_PHOTO) != 0) {
            this.photo = true;
            Log.d(TAG, "Caps: photo");
        }
        if ((caps & CAPS_MUSIC) != 0) {
            this.music = true;
            Log.d(TAG, "Caps: music");
        }
        if ((caps & CAPS_VIDEO) != 0) {
            this.video = true;
            Log.d(TAG, "Caps: video");
        }
        if ((caps & CAPS_MIRROR) != 0) {
            this.mirror = true;
            Log.d(TAG, "Caps: mirror");
        }
        if ((caps & CAPS_WIFI_5G) != 0) {
            this.wifi_5g = true;
            Log.d(TAG, "Caps: 5g wifi");
        }
        // visibleEveryOne alone does not count, so 0x01 returns false while 0x05 (visible and
        // photo) returns true. Because flags are never cleared, a flag set earlier also makes the
        // result true.
        if (this.fileStore || this.photo || this.music || this.video || this.mirror || this.wifi_5g) {
            result = true;
        }
        return result;
    }

    public boolean isVisibleForEveryOne() {
        return visibleEveryOne;
    }

    public void setVisibleEveryOne(boolean visibleEveryOne) {
        this.visibleEveryOne = visibleEveryOne;
    }

    public boolean isFileStore() {
        return fileStore;
    }

    public void setFileStore(boolean fileStore) {
        this.fileStore = fileStore;
    }

    public boolean isSupportPhoto() {
        return photo;
    }

    public void setSupportPhoto(boolean photo) {
        this.photo = photo;
    }

    public boolean isSupportMusic() {
        return music;
    }

    public void setSupportMusic(boolean music) {
        this.music = music;
    }

    public boolean isSupportVideo() {
        return video;
    }

    public void setSupportVideo(boolean video) {
        this.video = video;
    }

    public boolean isSupportMirror() {
        return mirror;
    }

    public void setSupportMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setSupportWifi5G(boolean wifi_5g) {
        this.wifi_5g = wifi_5g;
    }

    public boolean isSupportWifi5G() {
        return wifi_5g;
    }
}
