/*
 * Scrapes a fixed search results page on a background thread into a list of ring entries, then
 * fetches each entry's detail page to find its audio source URL. Results reach the UI through
 * mHandler messages: 1 when the list is ready, 88 on network failure, and 2, 3 or 4 when an action
 * finishes. Tapping a row passes its name and resolved URL to OnDyCallBack. The edit action checks
 * storage and write-settings permissions and then opens BottomDialog for save, share, download or
 * set-as-ringtone. Users without the stored pay flag may be sent to a dialog offering a reward
 * video or OrderActivity; closing the video resumes the pending action from the shared pos and
 * type fields.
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

public class DyFragment extends BaseFragment {
    /**
     * Fetched once each time the view is created; the query string is already percent-encoded.
     */
    private static final String SEARCH_URL = "https://search.13400.com/search.php?x=0&y=0&keyword=%E6%8A%96%E9%9F%B3";
    /**
     * Used only by the reward-ad callback logs below.
     */
    public static final String TAG = "ADManager";
    private RecyclerView rvFun;
    private RingListAdapter mAdapter;
    /**
     * mList and mPathList are parallel lists: index i of mPathList holds the play URL for entry i
     * of mList, so the size of mPathList tells which rows can be played or downloaded yet.
     */
    private List<RingInfo> mList;
    private List<String> mPathList;
    private LoadingView loadingView;
    /**
     * Pending action chosen in BottomDialog (0 download, 1 set ringtone, 2 share); with pos it is
     * read later by onAdClose, so a newer choice overwrites an older pending one.
     */
    private int type = 0;
    private BottomDialog bottomDialog;
    /**
     * Captured in onCreateView and used by handler case 4 to rebuild the same file path that
     * downLoadRing writes to.
     */
    private String sdCardPath;
    private ADManager manager;
    private int pos = 0;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dy, container, false);
        sdCardPath = mContext.getExternalFilesDir(null).getPath();
        // initData must run before initView, because the adapter is built on the mList instance
        // created there; later additions to that same list appear once message 1 notifies the
        // adapter.
        initData();
        initView(view);
        return view;
    }


    private void initData() {
        // filled on the loading thread while taps read it on the main thread
        mPathList = new Vector<>();
        mList = new ArrayList<>();
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        // Stays visible until the handler receives message 1 or 88.
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(SEARCH_URL);
            }
        }).start();
    }

    /**
     * Runs on the worker thread started in initData; each network fetch blocks that thread.
     */
    private void doRequest(String url) {
        mList.clear();
        Document document = null;
        try {
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A null document means the fetch threw. Message 88 then hides the loading view, and
        // because mList stays empty the URL-resolving loop below is skipped.
        if (document == null) {
            mHandler.sendEmptyMessage(88);
        } else {
            // Uses list items that are direct children of ul when any exist; otherwise falls back
            // to li elements nested in a div inside ul.
            Elements clear = document.getElementsByClass("contents mu_1");
            Elements select = clear.select("ul > li");
            if (select.size() > 0) {
                for (Element elePlay : select) {
                    String elePlayText = elePlay.text();
                    String elePlayLink = elePlay.select("a").attr("abs:href");
                    Log.e("yanwei", "elePlay link : " + elePlayLink + "                 elePlay text : " + elePlayText);
                    // The play count and duration shown for each entry are random, not scraped.
                    mList.add(new RingInfo(elePlayText, elePlayLink, ranPlay(), ranSize()));
                }
            } else {
                for (Element elePlay : clear.select("ul").select("div").select("li")) {
                    String elePlayText = elePlay.text();
                    String elePlayLink = elePlay.select("a").attr("abs:href");
                    Log.e("yanwei", "elePlay link : " + elePlayLink + "                 elePlay text : " + elePlayText);
                    mList.add(new RingInfo(elePlayText, elePlayLink, ranPlay(), ranSize()));
                }

            }

            // The list is shown before any play URL is resolved, so taps made in that window reach
            // the loading toast in onItemClick.
            mHandler.sendEmptyMessage(1);
        }
        // Each entry triggers a separate detail-page fetch, in list order. Row i becomes usable as
        // soon as rows 0 to i have been resolved.
        if (mList.size() > 0) {
            mPathList.clear();
            for (int i = 0; i < mList.size(); i++) {
                // getPlayUrl returns an empty string on failure, and that entry is still appended
                // so the indices stay aligned. replaceAll treats its first argument as a regex, so
                // each dot matches any character.
                String playUrl = getPlayUrl(mList.get(i).getRingPath()).replaceAll("8js.net", "13400.com/");
                mPathList.add(playUrl);
            }
        }
    }

    private String ranPlay() {
        Random rand = new Random();
        // Range 20 to 219; for example nextInt returning 0 gives "20万".
        int temp = rand.nextInt(200) + 20;
        return temp + "万";
    }

    private String ranSize() {
        Random rand = new Random();
        // Range 48 to 77; for example nextInt returning 29 gives "77秒".
        int temp = rand.nextInt(30) + 48;
        return temp + "秒";
    }


    /**
     * Returns the src of the audio element inside div.playercode. It returns an empty string for
     * an empty url, a failed fetch, or a page without that element, because Jsoup's attr yields ""
     * for a missing attribute.
     */
    private String getPlayUrl(String url) {
        String playPath = "";
        Document document = null;
        try {
            if (!TextUtils.isEmpty(url)) {
                document = Jsoup.connect(url).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document != null && !TextUtils.isEmpty(url)) {
            Elements player = document.select("div.playercode").select("audio");
             playPath = player.attr("src");
            Log.e("yanwei", "playPath = " + playPath);
        }
        return playPath;
    }


    private void initView(View view) {
        rvFun = view.findViewById(R.id.rv_fun);
        rvFun.setLayoutManager(new RingLinearLayoutManager(mContext));
        mAdapter = new RingListAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Guards against rows whose play URL has not been resolved yet.
                if (mPathList.size() > position) {
                    // Passes a 1-based row number as the action; setOnDyCallBack must have been
                    // called first, because this line does no null check.
                    mCallBack.dyCallBack(position + 1, mList.get(position).getRingName(), mPathList.get(position));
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
     * Requires API 23 because Settings.System.canWrite exists only from that level.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int position) {
        int ret = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Checks run in stages, and each tap clears at most one: storage permission, then
        // write-settings permission, then the action dialog. After granting a permission the user
        // has to tap again.
        if (ret != PackageManager.PERMISSION_GRANTED) {
            //查看是否勾选了拒绝不在询问
            boolean showRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRequestPermission) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(mActivity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else if (!Settings.System.canWrite(getActivity())) {
            Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
            Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, selfPackageUri);
            startActivity(intent);
        } else {
            // A new dialog is built for each tap, and each listener captures this position.
            bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
            bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                @Override
                public void save() {
                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                    bottomDialog.dismiss();
                    // Favorites are stored as a JSON set of RingInfo; when nothing is stored, Gson
                    // parses the empty default to null, which the next check replaces with an
                    // empty set.
                    String save_data = (String) PreferenceHelper.get(mContext, "save_data", "save_data", "");
                    Gson gson = new Gson();
                    //解析
                    Set<RingInfo> newDataSet = gson.fromJson(save_data, new TypeToken<Set<RingInfo>>() {
                    }.getType());
                    if (newDataSet == null) {
                        newDataSet = new HashSet<>();
                    }
                    // Whether saving the same ring twice adds a second entry depends on RingInfo's
                    // equality.
                    newDataSet.add(mList.get(position));
                    //转换
                    String result = gson.toJson(newDataSet);
                    //保存
                    PreferenceHelper.put(mContext, "save_data", "save_data", result);


                    Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                    // Broadcast so that other screens listening for "saveRequest" can reload the
                    // favorites.
                    Intent intent = new Intent("saveRequest");
                    getActivity().sendBroadcast(intent);


                }

                @Override
                public void share() {
                    bottomDialog.dismiss();
                    // type and pos are recorded before gating so that onAdClose can replay this
                    // action after the ad.
                    type = 2;
                    pos = position;
                    // Unpaid users are sent to the ad-or-order dialog once the current time passes
                    // the fixed cutoff; paid users, or any user before the cutoff, download
                    // straight away.
                    if (!(boolean) PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                        //判断时间
                        long timeYMD = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L;
                        if (System.currentTimeMillis() > timeYMD) {
                            showDialog();
                        } else {
                            downLoadRing(position,2);
                        }
                    } else {
                        downLoadRing(position,2);
                    }

                }

                @Override
                public void down() {
                    bottomDialog.dismiss();
                    // Same gating as share, with action 0 (plain download).
                    type = 0;
                    pos = position;
                    if (!(boolean) PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                        //判断时间
                        long timeYMD = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L;
                        if (System.currentTimeMillis() > timeYMD) {
                            showDialog();
                        } else {
                            downLoadRing(position,0);
                        }
                    } else {
                        downLoadRing(position,0);
                    }

                }

                @Override
                public void set() {
                    bottomDialog.dismiss();
                    // Same gating as share, with action 1 (download and then set as ringtone).
                    type = 1;
                    pos = position;
                    if (!(boolean) PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                        //判断时间
                        long timeYMD = DateUtil.commonChangeUnixDate("yyyy-MM-dd", "2023-03-24") * 1000L;
                        if (System.currentTimeMillis() > timeYMD) {
                            showDialog();
                        } else {
                            downLoadRing(position,1);
                        }
                    } else {
                        downLoadRing(position,1);
                    }

                }
            });
            bottomDialog.show();
        }
    }

    /**
     * The dialog can't be dismissed by touching outside it, so the user has to choose between the
     * ad and the order screen.
     */
    private void showDialog() {
        final Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);
        TextView tvLook = aDialog.findViewById(R.id.tv_look);
        TextView tvOpen = aDialog.findViewById(R.id.tv_open_vip);
        tvLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                showAd();
            }
        });
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                aDialog.dismiss();
                // Opening the order screen leaves the pending action unperformed.
                Intent intent = new Intent(getActivity(), OrderActivity.class);
                startActivity(intent);
            }
        });
        aDialog.show();

    }



    private void showAd() {
        manager = ADManager.getInstance();

        // With no ad ready, this starts a load and returns; pos and type are kept, but the user
        // has to open the dialog again.
        if (manager.mttRewardVideoAd == null || manager.mIsLoaded == false) {
            Toast.makeText(getContext(), "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(getContext());
            return;
        }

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
                // ----------  重新加载广告 ----------
                manager.loadRewardVideoAd(getContext());
                // The pending download starts when the ad closes, whatever the reward callbacks
                // reported.
                downLoadRing(pos,type);

            }

            @Override
            public void onVideoComplete() {
                Log.d(TAG, "Callback --> rewardVideoAd complete");
                // ----------  重新加载广告 ----------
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
                Log.e(TAG, "Callback --> " + logString);

            }

            @Override
            public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
            }

            @Override
            public void onSkippedVideo() {
                Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");

            }
        });
        manager.mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
        // Clearing the reference makes each loaded ad usable only once. The next showAd takes the
        // reload branch unless the manager has stored a newer ad.
        manager.mttRewardVideoAd = null;

    }

    /**
     *
     * @param position 铃声位置
     * @param setting
     * （0：下载 1：设置来电铃声 2：分享 ）
     */
    private void downLoadRing(int position,int setting) {
        // This folder and ringFileName must match the path rebuilt by handler case 4 for sharing.
        String savePath = mContext.getExternalFilesDir(null)+ File.separator+"ringDownLoad";
        // The row must have a resolved URL, or the download fails with a toast.
        if (mPathList.size() > position) {
            //下载
            DownloadUtil.get().download(mPathList.get(position), savePath, ringFileName(position), new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("yanwei", "onDownloadSuccess");
                    // Share and plain download report through mHandler, so the sharing and toasts
                    // run on the handler's thread; setting a ringtone calls setMyRingtone directly
                    // from the callback.
                    if (setting == 1) {
                        String absPath = savePath + File.separator + ringFileName(position);
                        setMyRingtone(absPath);
                    }else  if(setting == 2){
                        Message msg = new Message();
                        msg.what = 4;
                        // The position is boxed into obj; case 4 unboxes it to rebuild the file
                        // name.
                        msg.obj = position;
                        mHandler.sendMessage(msg);
                    }else {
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
     * Slashes and backslashes become underscores, so "a/b" gives "a_b.mp3" and a null name gives
     * ".mp3". Rings with the same name share one file, and a later download overwrites the earlier
     * one.
     */
    private String ringFileName(int position) {
        String name = mList.get(position).getRingName();
        if (name == null) {
            name = "";
        }
        return name.replaceAll("[\\\\/]", "_") + ".mp3";
    }

    public void setMyRingtone(String path) {
        File newSoundFile = new File(path);
        // 媒体库插入新的音频，并设置为来电铃声

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, newSoundFile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, newSoundFile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);


        // Deletes any existing media row for this path before inserting, so repeated downloads of
        // the same file don't leave duplicate rows.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(newSoundFile.getAbsolutePath());
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{newSoundFile.getAbsolutePath()});
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // Points the default ringtone at the new media row; this needs the write-settings
        // permission checked in checkPermission.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so network and download
     * callbacks use it to reach the UI.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Log.e("yanwei", "mList.size = " + mList.size());
                    // The adapter already holds the same list instance, so setData and the notify
                    // mainly trigger a redraw.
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
                     int pos = (int) msg.obj;
                    // Rebuilds the path from sdCardPath, which equals the savePath folder that
                    // downLoadRing used.
                    File savePath = new File(sdCardPath+File.separator+"ringDownLoad",ringFileName(pos));
                    FileUtil.shareFile(mContext,savePath);
                    break;
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    /**
     * Set by the host through setOnDyCallBack; it receives row taps that have a resolved URL.
     */
    public OnDyCallBack mCallBack;

    public interface OnDyCallBack {
        /**
         * action is the 1-based row index, name is the ring title, and path is the resolved play
         * URL.
         */
        void dyCallBack(int action,String name,String path);
    }

    public void setOnDyCallBack(OnDyCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }
}
