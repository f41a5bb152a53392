/*
 * Shows a list of ringtones scraped from a search page and lets the user play, save, download,
 * share or set each one as the phone ringtone. A background thread fetches the search page with
 * Jsoup, then opens each result page to get its audio URL; a main-looper Handler carries results
 * and status toasts back to the UI. Editing an item checks the storage permission and the
 * write-settings permission first, then opens a bottom dialog. Unless a purchase flag is stored,
 * after a fixed cutoff time each action first needs a rewarded ad. The action type and position
 * are kept in fields so the download can run after the ad closes.
 */
package com.bralerix.ringdownload.fragment;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.ad.ADManager;
import com.bralerix.ringdownload.adapter.RingListAdapter;
import com.bralerix.ringdownload.base.BaseFragment;
import com.bralerix.ringdownload.bean.RingInfo;
import com.bralerix.ringdownload.util.DateUtil;
import com.bralerix.ringdownload.util.DownloadUtil;
import com.bralerix.ringdownload.util.FileUtil;
import com.bralerix.ringdownload.util.PreferenceHelper;
import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.bralerix.ringdownload.widget.BottomDialog;
import com.bralerix.ringdownload.widget.LoadingView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class YyFragment extends BaseFragment {

    /**
     * Reused as the log tag for every reward-ad callback below.
     */
    public static final String TAG = "ADManager";

    /**
     * Base directory under app-specific external storage, used to rebuild the path of a downloaded
     * file when sharing it.
     */
    private String sdCardPath;
    /**
     * Scraped entries in page order; index i here matches index i in mPathList once loading has
     * finished.
     */
    private List<RingInfo> mList;
    private RecyclerView rvFun;
    private RingListAdapter mAdapter;
    /**
     * Playable audio URL for each entry of mList, filled only after every result page has been
     * fetched.
     */
    private List<String> mPathList;
    private LoadingView loadingView;
    private BottomDialog bottomDialog;
    /**
     * The values used are 0 for download, 1 for set ringtone and 2 for share; they are also passed
     * to downLoadRing as its setting argument.
     */
    private int type = 0; //是下载、还是分享、还是设置铃声
    private ADManager manager;
    /**
     * Item position saved for the download that runs after the reward ad closes.
     */
    private int pos = 0;
    /**
     * Receives item taps; it must be set through setOnYyCallBack before any item is tapped, since
     * onItemClick calls it without a null check.
     */
    public OnYyCallBack mCallBack;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The lists are created in initData before initView, because the adapter is built on the
        // same mList instance that the loader later fills.
        View view = inflater.inflate(R.layout.fragment_yy, container, false);
        sdCardPath = mContext.getExternalFilesDir(null).getPath();
        initData();
        initView(view);
        return view;
    }

    /**
     * Creates the shared lists, shows a loading dialog and starts the network work off the main
     * thread, where Jsoup's blocking connect calls are allowed.
     */
    private void initData() {
        // filled on the loading thread while taps read it on the main thread
        mPathList = new Vector<>();
        mList = new ArrayList<>();
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(searchUrl);
            }
        }).start();
    }

    private static final String searchUrl = "https://search.13400.com/search.php?keyword=%E7%B2%A4%E8%AF%AD";

    /**
     * Runs on the loader thread. It parses list items from the search page into mList, signals the
     * UI, then fetches each item's page in turn to build mPathList.
     */
    private void doRequest(String url) {

        // Clears the list so that a repeated call does not add entries twice.
        mList.clear();

        Document doc = null;
        try {
            doc = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed fetch leaves doc null; message 88 hides the loader and shows a network error
        // toast.
        if (doc == null) {
            mHandler.sendEmptyMessage(88);
        } else {
            // Items are taken from elements with both classes "contents" and "mu_1"; "abs:href"
            // turns each link into an absolute URL against the page address.
            Elements playProgram = doc.getElementsByClass("contents mu_1");
            Elements elePlay = playProgram.select("ul > li");
            if (elePlay.size() > 0) {
                for (Element item : elePlay) {
                    String text = item.text();
                    String link = item.select("a").attr("abs:href");
                    Log.e("RingLog", "elePlay link : " + link + "                 elePlay text : " + text);
                    mList.add(new RingInfo(text, link, ranPlay(), ranSize()));
                }
            } else {
                // Fallback layout: when there are no direct ul > li items, li elements under divs
                // inside the ul are used instead.
                Elements elePlay2 = playProgram.select("ul").select("div").select("li");
                for (Element item : elePlay2) {
                    String text = item.text();
                    String link = item.select("a").attr("abs:href");
                    Log.e("RingLog", "elePlay link : " + link + "                 elePlay text : " + text);
                    mList.add(new RingInfo(text, link, ranPlay(), ranSize()));
                }
            }

            // The list is shown before play URLs exist, so until the loop below finishes, taps
            // fall into the "please wait" branch of onItemClick.
            mHandler.sendEmptyMessage(1);
        }

        if (mList.size() > 0) {
            mPathList.clear();
            for (int i = 0; i < mList.size(); i++) {
                // replaceAll treats its first argument as a regular expression, so the dot there
                // matches any character; an empty play path stays empty.
                String path = getPlayUrl(mList.get(i).getRingPath()).replaceAll("8js.net", "13400.com/");
                mPathList.add(path);
            }
        }


    }

    /**
     * The play count is random display text and not read from the page.
     */
    private String ranPlay() {

        // nextInt(200) returns 0 to 199, so the number ranges from 20 to 219; for example a draw
        // of 5 gives "25" followed by the unit suffix.
        int playNum = new Random().nextInt(200) + 20;
        return playNum + "万";
    }

    private String ranSize() {
        // Duration is also random: nextInt(30) + 48 gives 48 to 77, so a draw of 0 shows "48" plus
        // the seconds suffix.
        int time = new Random().nextInt(30) + 48;
        return time + "秒";
    }

    /**
     * Created with the looper of the thread that builds the fragment, so its cases run on that
     * thread. Message codes: 1 list loaded, 2 ringtone set, 3 download done, 4 share the file at
     * position obj, 88 network error.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Log.e("RingLog", "mList.size = " + mList.size());
                    mAdapter.setData(mList);
                    mAdapter.notifyDataSetChanged();
                    loadingView.dismiss();
                    break;
                case 2:
                    Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // The position comes boxed in msg.obj, and the file path is rebuilt the same
                    // way downLoadRing saved it, from the ring name plus ".mp3".
                    int pos = (int) msg.obj;
                    File file = new File(sdCardPath + File.separator + "ringDownLoad", mList.get(pos).getRingName() + ".mp3");
                    FileUtil.shareFile(mContext, file);
                    break;
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };


    /**
     * Blocking fetch of one result page. It returns the src attribute of the audio element inside
     * div.playercode, or an empty string when the URL is empty, the fetch fails or no such element
     * exists.
     */
    private String getPlayUrl(String url) {

        Document doc = null;
        String playPath = "";
        try {
            if (!TextUtils.isEmpty(url)) {
                doc = Jsoup.connect(url).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Jsoup's attr returns the first matched element's value, or an empty string when nothing
        // matched.
        if (doc != null && !TextUtils.isEmpty(url)) {
            Elements elePlay = doc.select("div.playercode").select("audio");

            playPath = elePlay.attr("src");
            Log.e("RingLog", "playPath = " + playPath);
        }
        return playPath;
    }

    private void initView(View view) {
        rvFun = view.findViewById(R.id.rv_fun);
        rvFun.setLayoutManager(new RingLinearLayoutManager(mContext));
        // The adapter holds mList itself, so message 1 only needs to set it and notify.
        mAdapter = new RingListAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Guards against taps before mPathList has caught up, since it is filled after the
                // list is already shown.
                if (mPathList.size() > pos) {
                    // Positions are passed one-based; the second argument is the ring name and the
                    // third the playable URL.
                    mCallBack.yyCallBack(pos + 1, mList.get(pos).getRingName(), mPathList.get(pos));
                } else {
                    Toast.makeText(mContext, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }

            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemEditClick(int pos) {
                //检查权限
                checkPermission(pos);
            }
        });
        rvFun.setAdapter(mAdapter);
    }

    /**
     * Settings.System.canWrite needs API 23, hence the annotation that is also on onItemEditClick.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int pos) {
        // Only one condition is handled per tap: a missing storage permission is requested and the
        // tap ends there; the user must tap again after granting it.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            // The result of this request code is not handled here; the next tap re-checks the
            // permission.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            // Writing the default ringtone needs the special write-settings permission, which can
            // only be granted on the system settings page opened below.
            boolean settingsCanWrite = Settings.System.canWrite(getActivity());
            if (!settingsCanWrite) {
                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
                Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, selfPackageUri);
                startActivity(intent);
            } else {
                // remembered for the download that follows the reward ad
                this.pos = pos;
                bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
                bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                    @Override
                    public void save() {
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                        //保存
                        bottomDialog.dismiss();
                        // Favourites are stored as one JSON array in preferences; an empty or
                        // missing value parses to null, which is replaced with an empty set.
                        String json = PreferenceHelper.get(mContext, "save_data", "save_data", "");
                        Gson gson = new Gson();
                        Set<RingInfo> set = gson.fromJson(json, new TypeToken<Set<RingInfo>>() {
                        }.getType());
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        // Whether a repeated entry is dropped depends on RingInfo's equals and
                        // hashCode.
                        set.add(mList.get(pos));
                        String json1 = gson.toJson(set);
                        PreferenceHelper.put(mContext, "save_data", "save_data", json1);
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                        // Notifies other screens that the favourites changed.
                        getActivity().sendBroadcast(new Intent("saveRequest"));
                    }

                    @Override
                    public void share() {
                        bottomDialog.dismiss();
                        type = 2;
                        // A stored purchase flag skips the ad gate entirely. Without it, the ad
                        // dialog is shown only once the current time passes a fixed cutoff,
                        // converted from seconds to milliseconds.
                        boolean pay_result = PreferenceHelper.get(mContext, "ring_data", "pay_result", false);
                        if (!pay_result) {
                            long overTime = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L;
                            long currentTime = System.currentTimeMillis();
                            if (currentTime > overTime) {
                                showDialog();
                            } else {
                                downLoadRing(pos, 2);
                            }
                        } else {
                            downLoadRing(pos, 2);
                        }

                    }

                    @Override
                    public void down() {
                        bottomDialog.dismiss();
                        type = 0;
                        // Same gate as share, with type 0 so that a post-ad download just saves
                        // the file.
                        boolean pay_result = PreferenceHelper.get(mContext, "ring_data", "pay_result", false);
                        if (!pay_result) {
                            long overTime = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L;
                            long currentTime = System.currentTimeMillis();
                            if (currentTime > overTime) {
                                showDialog();
                            } else {
                                downLoadRing(pos, 0);
                            }
                        } else {
                            downLoadRing(pos, 0);
                        }
                    }

                    @Override
                    public void set() {
                        bottomDialog.dismiss();
                        type = 1;
                        // Same gate, with type 1 so that the finished download is set as the
                        // ringtone.
                        boolean pay_result = PreferenceHelper.get(mContext, "ring_data", "pay_result", false);
                        if (!pay_result) {
                            long overTime = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L;
                            long currentTime = System.currentTimeMillis();
                            if (currentTime > overTime) {
                                showDialog();
                            } else {
                                downLoadRing(pos, 1);
                            }
                        } else {
                            downLoadRing(pos, 1);
                        }
                    }
                });

                bottomDialog.show();
            }
        }
    }

    /**
     * Offers two ways past the gate: watching a reward ad, or opening the order screen to buy.
     */
    private void showDialog() {
        Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        // Touching outside does not dismiss the dialog, so the user has to pick one of the two
        // buttons.
        aDialog.setCanceledOnTouchOutside(false);
        aDialog.findViewById(R.id.tv_look).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                showAd();
            }
        });
        aDialog.findViewById(R.id.tv_open_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                startActivity(new Intent(getActivity(), OrderActivity.class));
            }
        });
        aDialog.show();
    }

    /**
     * Shows a preloaded reward ad if one is ready. The pending download runs in onAdClose using
     * the saved pos and type fields, not when the reward is verified.
     */
    private void showAd() {
        manager = ADManager.getInstance();
        if (manager.mttRewardVideoAd != null && manager.mIsLoaded) {
            manager.mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(TAG, "Callback --> rewardVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d(TAG, "Callback --> rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d(TAG, "Callback --> rewardVideoAd close");
                    // A new ad is requested for the next use before the download starts.
                    manager.loadRewardVideoAd(getContext());
                    downLoadRing(pos, type);
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "Callback --> rewardVideoAd complete");
                    manager.loadRewardVideoAd(getContext());

                }

                @Override
                public void onVideoError() {
                    Log.e(TAG, "Callback --> rewardVideoAd error");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                            " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e(TAG, String.valueOf("Callback --> " + logString));

                }

                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {


                }

                @Override
                public void onSkippedVideo() {
                    Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
                }
            });
            // The ad object is cleared right after showing so the same ad is never shown twice; a
            // fresh load must complete before showAd can succeed again.
            manager.mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(getContext(), "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            // No ad is ready, so one is requested and the user is asked to retry; the pending
            // action is dropped.
            manager.loadRewardVideoAd(getContext());
        }


    }

    /**
     * Downloads the item's audio into the ringDownLoad folder as name + ".mp3", then sets it as
     * ringtone (setting 1), shares it (2) or just reports success (any other value).
     */
    private void downLoadRing(int pos, int setting) {
        String savePath = mContext.getExternalFilesDir(null) + File.separator + "ringDownLoad";
        // Both conditions must hold: the play URL must already be loaded, and the file name built
        // from the scraped title must resolve inside the save folder.
        if (mPathList.size() > pos && isInFolder(savePath, mList.get(pos).getRingName() + ".mp3")) {
            DownloadUtil.get().download(mPathList.get(pos), savePath, mList.get(pos).getRingName() + ".mp3", new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("RingLog", "onDownloadSuccess");
                    if (setting == 1) {
                        String localUrl = savePath + File.separator + mList.get(pos).getRingName() + ".mp3";
                        setMyRingtone(localUrl);
                    } else if (setting == 2) {
                        Message message = new Message();
                        message.what = 4;
                        message.obj = pos;
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }

                }

                @Override
                public void onDownloading(int progress) {
                    Log.e("RingLog", "onDownloading");
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.e("RingLog", "onDownloadFailed = " + e.getMessage());
                    // Toasts from download callbacks are posted through mHandler so that they run
                    // on its looper.
                    mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
                }

            });
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares canonical paths, so a name containing ".." segments that escape the folder gives
     * false. For example "../x.mp3" resolves to the parent directory and fails the prefix test,
     * while "a.mp3" passes.
     */
    private static boolean isInFolder(String folder, String fileName) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder, fileName).getCanonicalPath();
            // Appending the separator stops a sibling folder whose name starts with the same text,
            // such as "ringDownLoad2", from matching.
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            // If the path cannot be resolved, the name is treated as outside the folder.
            return false;
        }
    }

    /**
     * Registers the file in the media store as a ringtone only, then makes the new entry the
     * default phone ringtone.
     */
    public void setMyRingtone(String localUrl) {
        File s = new File(localUrl);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, s.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, s.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(s.getAbsolutePath());
        // Removes any earlier row for the same file path first, so that repeated sets do not leave
        // duplicate entries.
        mActivity.getContentResolver().delete(
                uri, MediaStore.MediaColumns.DATA + "=?", new String[]{s.getAbsolutePath()});
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // Needs the write-settings permission, which checkPermission confirmed before the bottom
        // dialog was shown.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);

        mHandler.sendEmptyMessage(2);
    }

    /**
     * Must be called by the host before item taps, since onItemClick calls mCallBack directly.
     */
    public void setOnYyCallBack(OnYyCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    /**
     * Receives a one-based position, the ring name and its playable URL.
     */
    public interface OnYyCallBack {
        void yyCallBack(int pos, String path, String url);
    }
}
