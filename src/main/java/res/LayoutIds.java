/*
 * Gathers the generated layout ids under the names that activities, fragments and dialogs inflate
 * by, so a renamed layout file needs a change here only. Several names are aliases of one layout,
 * so editing that layout's XML changes every screen that uses any of them.
 */
package res;

import com.bralerix.ringdownload.R;

/**
 * The layouts of the screens and dialogs, by the names the code uses.
 */
public final class LayoutIds {
    public static final int activityMain = R.layout.activity_main;
    public static final int dialogVip = R.layout.dialog_vip;
    public static final int dialogFreeDownload = R.layout.dialog_free_download;
    public static final int fragment_ring_list = R.layout.fragment_ring_list;
    /**
     * fragmentRingHot, fragmentRingList and fragmentRingCategory all inflate fragment_ring_hot,
     * and fragmentRingList is not the layout that fragment_ring_list above names.
     */
    public static final int fragmentRingHot = R.layout.fragment_ring_hot;
    public static final int fragmentRingList = R.layout.fragment_ring_hot;
    public static final int fragmentRingCategory = R.layout.fragment_ring_hot;
    /**
     * fragment_online_ring shares its layout with fragment_ring_list, so one edit to that XML
     * changes both pages.
     */
    public static final int fragment_online_ring = R.layout.fragment_ring_list;
    public static final int fragment_video = R.layout.fragment_video;
    public static final int fragment_saved_ring = R.layout.fragment_saved_ring;
    public static final int fragmentMine = R.layout.fragment_mine;
    public static final int activityGetVip = R.layout.activity_get_vip;
    public static final int activityHelp = R.layout.activity_help;
    public static final int activityOpinBack = R.layout.activity_opin_back;
    public static final int activityLocalSong = R.layout.activity_local_song;
    public static final int activityKid = R.layout.activity_kid;
    public static final int webView = R.layout.web_view;
    public static final int aliPayResult = R.layout.ali_pay_result;
    public static final int activitySetting = R.layout.activity_setting;
    public static final int activitySplash = R.layout.activity_splash;
    public static final int dialogLoading = R.layout.dialog_loading;
    public static final int dialogPermission = R.layout.dialog_permission;
    public static final int popupShare = R.layout.popup_share;
    public static final int dialogDownloadOptions = R.layout.dialog_download_options;
    public static final int dialogPassword = R.layout.dialog_password;
}
