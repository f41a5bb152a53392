/*
 * Maps each image the code sets to its generated R.drawable id, so views and tests compare against
 * one constant; playingIcon and iconPlaying point at different drawables.
 */
package res;

import com.bralerix.ringdownload.R;

/**
 * The images that the code sets, by the names it uses.
 */
public final class DrawableIds {
    public static final int playingIcon = R.drawable.playing_icon;
    public static final int pausedIcon = R.drawable.paused_icon;
    public static final int iconPlaying = R.drawable.icon_playing;
    public static final int iconPaused = R.drawable.icon_paused;
    public static final int defaultAvatar = R.drawable.default_avatar;
    public static final int failIcon = R.drawable.fail_icon;
    public static final int successIcon = R.drawable.success_icon;
}
