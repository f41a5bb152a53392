/*
 * Shows a list of ringtones scraped from a search results page and lets the user play, download,
 * set as ringtone, share or save one. onCreateView starts a background thread that fetches the
 * page with Jsoup and fills mList. It then posts message 1 so the main-thread handler binds the
 * adapter, and afterwards fetches each entry's detail page to fill mPathList with audio URLs in
 * the same order. A row tap passes the name and audio URL up through OnAmCallBack, while the edit
 * button checks storage and write-settings permissions before a bottom dialog picks an action.
 * Unless a stored payment flag is set, an action may first go through a reward-ad or purchase
 * dialog, and download results come back through mHandler's message codes.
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
import java.util.concurrent.ThreadPoolExecutor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class AmFragment extends BaseFragment {
    /**
     * Log tag used by the reward ad callbacks in showAd.
     */
    public static final String TAG = "ADManager";
    private RecyclerView rvFun;
    private RingListAdapter mAdapter;
    private List<RingInfo> mList;
    /**
     * Audio URLs kept index-aligned with mList and filled one per row after the list is scraped,
     * so an index past its size means that row is not resolved yet.
     */
    private List<String> mPathList;
    private LoadingView loadingView;
    private BottomDialog bottomDialog;
    private ThreadPoolExecutor poolExecutor;
    public OnAmCallBack mCallBack;
    private String sdCardPath;
    private ADManager manager;
    /**
     * Read by the ad close callback so the chosen action can run after the ad; down, set and share
     * each assign it.
     */
    private int type = 0;// 0 下载 1 设置铃声，2，分享
    /**
     * Stored in checkPermission because the reward-ad close callback has no position of its own.
     */
    private int pos = 0;// 当前点击位置

    /**
     * Bound to the looper of the thread that constructs the fragment, so the loading thread and
     * download callbacks post here to touch views. Codes: 88 network error, 1 list loaded, 2
     * ringtone set, 3 downloaded, 4 share the file whose row index is in msg.obj.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Log.e("yanwei", "mList.size = " + mList.size());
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
                    // The row index arrives boxed from downLoadRing's share branch.
                    int index = (int) msg.obj;
                    // Rebuilds the same path downLoadRing saved to: the external files folder,
                    // then ringDownLoad, then the sanitized file name.
                    File mFile = new File(sdCardPath + File.separator + "ringDownLoad", ringFileName(mList.get(index).getRingName()));
                    FileUtil.shareFile(mContext, mFile);
                    break;
            }
        }
    };

    /**
     * Page scraped for the list; its query string is already URL-encoded.
     */
    private static final String searchUrl = "https://search.13400.com/search.php?keyword=%E6%AC%A7%E7%BE%8E";

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_am, container, false);
        // App-specific external folder; handler code 4 builds share paths from it, so it must
        // match the folder downLoadRing writes to.
        sdCardPath = mContext.getExternalFilesDir(null).getPath();
        // initData must run first because initView builds the adapter around the same mList object
        // that the loader fills.
        initData();
        initView(mRootView);
        return mRootView;
    }

    private void initData() {
        // filled on the loading thread while taps read it on the main thread
        mPathList = new Vector<>();
        mList = new ArrayList<>();
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        loadingView.show();
        // Network I/O cannot run on the main thread, so the scrape runs on a plain thread; the
        // loading dialog stays until message 1 or 88 dismisses it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(searchUrl);
            }
        }).start();
    }

    /**
     * Runs on the background thread. An IOException leaves document null, so 88 is sent instead of
     * 1. Each row takes the li text as its name, the absolute href of its first link as the detail
     * page, and random play and length labels.
     */
    private void doRequest(String url) {
        mList.clear();
        Document document = null;
        try {
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (document == null) {
            mHandler.sendEmptyMessage(88);
        } else {
            Elements mElements = document.getElementsByClass("contents mu_1");
            Elements mLiElements = mElements.select("ul > li");
            // If the ul > li selection finds nothing, the fallback looks for li inside div inside
            // ul under the same matched elements; if both find nothing, an empty list is still
            // sent with message 1.
            if (mLiElements.size() > 0) {
                for (Element mLiElement : mLiElements) {
                    String mDesc = mLiElement.text();
                    // abs:href resolves the link against the page URL, and Elements.attr takes the
                    // first link that has the attribute.
                    String mUrl = mLiElement.select("a").attr("abs:href");
                    mList.add(new RingInfo(mDesc, mUrl, ranPlay(), ranSize()));
                }
            } else {
                Elements mNewElement = mElements.select("ul");
                Elements divs = mNewElement.select("div");
                Elements lies = divs.select("li");
                for (Element mLiElement : lies) {
                    String mDesc = mLiElement.text();
                    String mUrl = mLiElement.select("a").attr("abs:href");
                    mList.add(new RingInfo(mDesc, mUrl, ranPlay(), ranSize()));
                }
            }
            // Message 1 is sent before any play URL is resolved, so the list appears at once while
            // mPathList is still filling; taps on rows not resolved yet get the please-wait toast.
            mHandler.sendEmptyMessage(1);
        }

        // 准备playUrl
        if (mList.size() > 0) {
            mPathList.clear();
            for (int i = 0; i < mList.size(); i++) {
                // The host substitution runs on each resolved audio URL; an empty result stays
                // empty.
                String playUrl = getPlayUrl(mList.get(i).getRingPath()).replaceAll("8js.net", "13400.com/");
                mPathList.add(playUrl);
            }
        }
    }

    /**
     * Random play-count label from 20 to 219 followed by the ten-thousand unit; for example
     * nextInt returning 5 gives "25万".
     */
    private String ranPlay() {
        int play = new Random().nextInt(200) + 20;
        return play + "万";
    }

    /**
     * Random length label: nextInt(30) returns 0 to 29, so 0 gives "48秒" and 29 gives "77秒".
     */
    private String ranSize() {
        int size = new Random().nextInt(30) + 48;
        return size + "秒";
    }

    /**
     * Returns the src of the audio element inside div.playercode on the detail page, or an empty
     * string when the url is empty, the fetch fails, or no such element exists, since
     * Elements.attr returns empty then.
     */
    private String getPlayUrl(String url) {
        String mPlayUrl = "";
        Document document = null;
        try {
            if (!TextUtils.isEmpty(url)) {
                document = Jsoup.connect(url).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(url) && document != null) {
            mPlayUrl = document.select("div.playercode").select("audio").attr("src");
        }
        return mPlayUrl;
    }

    private void initView(View mRootView) {
        rvFun = mRootView.findViewById(R.id.rv_fun);
        rvFun.setLayoutManager(new RingLinearLayoutManager(mContext));
        // The adapter starts with the same list object the loader fills; message 1 later passes it
        // again through setData and refreshes.
        mAdapter = new RingListAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Guards against rows whose play URL is not resolved yet. The type sent up is
                // position plus one, so the first row sends 1.
                if (mPathList.size() > position) {
                    mCallBack.amCallBack(position + 1, mList.get(position).getRingName(), mPathList.get(position));
                } else {
                    Toast.makeText(mContext, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onItemEditClick(int position) {
                checkPermission(position);
            }
        });
        rvFun.setAdapter(mAdapter);
    }

    /**
     * Three stages in order. Without storage write permission it requests it and stops, so the
     * user taps again after granting. Without the system write-settings permission it opens that
     * settings screen and stops. Only then is the bottom dialog shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int position) {
        pos = position;
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            if (!Settings.System.canWrite(getActivity())) {
                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
                Uri mSelfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, mSelfPackageUri);
                startActivity(intent);
            } else {
                // A new dialog is made on each tap; its listener uses the position captured here
                // for the direct download paths.
                bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
                bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                    @Override
                    public void down() {
                        bottomDialog.dismiss();
                        type = 0;
                        // The same gate repeats in set and share: with no stored pay_result flag
                        // and the current time past a fixed cutoff, showDialog runs instead of the
                        // download, and the action resumes only from the ad close callback using
                        // type and pos. The cutoff value is multiplied by 1000 because it is in
                        // seconds and the clock is in milliseconds.
                        if(!PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            if(System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L){
                                showDialog();
                            }else {
                                downLoadRing(position, 0);
                            }
                        }else {
                            downLoadRing(position, 0);
                        }
                    }

                    @Override
                    public void save() {
                        Toast.makeText(mContext,"收藏成功",Toast.LENGTH_SHORT).show();
                        bottomDialog.dismiss();
                        // Favourites are kept as one JSON set in preferences; Gson can return null
                        // here, which the next check replaces with an empty set.
                        String saveData = PreferenceHelper.get(mContext, "save_data", "save_data", "");
                        Gson gson = new Gson();
                        Set<RingInfo> list = gson.fromJson(saveData, new TypeToken<Set<RingInfo>>() {}.getType());
                        if (null == list) {
                            list = new HashSet<>();
                        }
                        // The whole set is serialized and written back after the add, replacing
                        // the stored string.
                        list.add(mList.get(position));
                        String json = gson.toJson(list);
                        PreferenceHelper.put(mContext, "save_data", "save_data", json);
                        Toast.makeText(mContext,"收藏成功",Toast.LENGTH_SHORT).show();
                        // Broadcasts the saveRequest action so any receiver registered for it can
                        // refresh.
                        getActivity().sendBroadcast(new Intent("saveRequest"));
                    }

                    @Override
                    public void set() {
                        bottomDialog.dismiss();
                        type = 1;
                        if(!PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            if(System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L){
                                showDialog();
                            }else {
                                downLoadRing(position, 1);
                            }
                        }else {
                            downLoadRing(position, 1);
                        }
                    }

                    @Override
                    public void share() {
                        bottomDialog.dismiss();
                        type = 2;
                        if(!PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            if(System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L){
                                showDialog();
                            }else {
                                downLoadRing(position, 2);
                            }
                        }else {
                            downLoadRing(position, 2);
                        }
                    }
                });
                bottomDialog.show();
            }
        }
    }

    /**
     * Offers two ways past the gate: watching a reward ad through showAd, or opening
     * OrderActivity. Touching outside does not close it, so one of the two buttons must be used.
     */
    private void showDialog() {
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_ad1);
        dialog.setCanceledOnTouchOutside(false);
        TextView tv_look = dialog.findViewById(R.id.tv_look);
        TextView tv_open_vip = dialog.findViewById(R.id.tv_open_vip);
        tv_look.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showAd();
            }
        });
        tv_open_vip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startActivity(new Intent(getActivity(), OrderActivity.class));
            }
        });
        dialog.show();
    }

    /**
     * Shows the preloaded reward ad only if the shared manager holds one and reports it loaded;
     * the gated download then runs from onAdClose with the stored pos and type. Otherwise it shows
     * the poor-network toast and starts loading another ad.
     */
    private void showAd() {
        manager = ADManager.getInstance();
        if (manager.mttRewardVideoAd != null && manager.mIsLoaded) {
            manager.mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(TAG, "Callback --> " + "rewardVideoAd show");
                }

                @Override
                public void onAdVideoBarClick() {
                    Log.d(TAG, "Callback --> " + "rewardVideoAd bar click");
                }

                @Override
                public void onAdClose() {
                    Log.d(TAG, "Callback --> " + "rewardVideoAd close");
                    // Loads the next ad before the download so a later tap finds one ready.
                    manager.loadRewardVideoAd(getContext());
                    downLoadRing(pos, type);
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "Callback --> " + "rewardVideoAd complete");
                    manager.loadRewardVideoAd(getContext());
                }

                @Override
                public void onVideoError() {
                    Log.e(TAG, "Callback --> " + "rewardVideoAd error");
                }

                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                            " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e(TAG, "Callback --> " + logString);
                }

                @Override
                public void onSkippedVideo() {
                    Log.e(TAG, "Callback --> " + "rewardVideoAd has onSkippedVideo");
                }

            });
            manager.mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            // Clears the shared ad reference once it is shown, so the same ad object is not shown
            // twice; the next one comes from loadRewardVideoAd.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(getContext(),"请在网络良好状态下重试",Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(getContext());
        }
    }

    /**
     * setting picks what happens after a successful download: 1 sets the ringtone, 2 shares the
     * file, anything else shows the "downloaded" toast. A failure shows "下载失败".
     */
    private void downLoadRing(int position, int setting) { // setting=1 设置铃声 =2 分享 =0 下载

        // Same folder as sdCardPath plus ringDownLoad; handler code 4 depends on that match to
        // find the file.
        String savePath = mContext.getExternalFilesDir(null) + File.separator + "ringDownLoad";
        // A row whose play URL is not resolved yet is treated as a failed download.
        if (mPathList.size() > position) {
            DownloadUtil.get().download(mPathList.get(position), savePath, ringFileName(mList.get(position).getRingName()), new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("yanwei", "onDownloadSuccess");
                    if (setting == 1) { // 设置铃声
                        // Builds the saved path from savePath and ringFileName rather than the
                        // file argument, then registers it as the ringtone.
                        String mRing = savePath + File.separator + ringFileName(mList.get(position).getRingName());
                        setMyRingtone(mRing);
                    } else if (setting == 2) {
                        // Only the index travels in the message; the handler rebuilds the file
                        // path from it.
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = position;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }

                }

                @Override
                public void onDownloading(int progress) {
                    Log.e("yanwei", "onDownloading");
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.e("yanwei", "onDownloadFailed = " + e.getMessage());
                    mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
                }
            });
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Registers the file in the media store as a ringtone only, then makes it the default
     * ringtone. The delete removes only an earlier entry for this same path.
     */
    public void setMyRingtone(String ringFileName) {
        final File sdfile = new File(ringFileName);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath chooses the internal or external audio table based on where the
        // path lives.
        final Uri newSongUri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        mActivity.getContentResolver().delete(newSongUri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdfile.getAbsolutePath()});
        Uri retUri = mActivity.getContentResolver().insert(newSongUri, values);
        if (retUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // Needs the system write-settings permission that checkPermission makes sure of before the
        // dialog opens.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, retUri);
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Replaces both slash kinds with underscores and adds .mp3, so "A/B" becomes "A_B.mp3".
     * Download, ringtone and share paths all use it, which keeps them pointing at the same file.
     */
    private static String ringFileName(String ringName) {
        return ringName.replace('/', '_').replace('\\', '_') + ".mp3";
    }

    /**
     * Must be set before a row is tapped, because onItemClick calls mCallBack directly;
     * ClassFragment sets it when it creates this fragment.
     */
    public void setOnAmCallBack(OnAmCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }

    /**
     * type is the row position plus one; url is the resolved audio URL for that row.
     */
    public interface OnAmCallBack {
        public void amCallBack(int type, String name, String url);
    }
}
