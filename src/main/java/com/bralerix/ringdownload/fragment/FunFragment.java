/*
 * Shows a list of ringtones scraped from a fixed search page and lets the user play, save,
 * download, share or set one as the phone ringtone. On creation a worker thread fetches the search
 * page, fills mList with one entry per result, signals the main thread through mHandler, and then
 * opens each result's player page to collect its audio URL into mPathList at the same index. A tap
 * on a row hands the name and audio URL to the host through OnFunCallBack, while the edit button
 * goes through storage and system-settings permission checks before opening a bottom dialog.
 * Download, share and set-ringtone run straight away for paid users, otherwise they may first pass
 * through an ad dialog whose reward video close callback resumes the chosen action from the type
 * and pos fields. Results of background work reach the user as toasts posted through mHandler.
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

public class FunFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The query string is already percent-encoded, so the URL is passed to the scraper as is.
     */
    private static final String SEARCH_URL = "https://search.13400.com/search.php?keyword=%E6%90%9E%E7%AC%91";

    private RecyclerView rvFun;

    /**
     * mList and mPathList are index-aligned: mPathList.get(i) holds the audio URL for
     * mList.get(i), and mPathList may lag behind mList while URLs are still being resolved.
     */
    private List<RingInfo> mList;
    private List<String> mPathList;
    private RingListAdapter mAdapter;

    private LoadingView loadingView;
    public OnFunCallBack mCallBack;
    private BottomDialog bottomDialog;

    /**
     * App-specific external files directory; the share case in mHandler rebuilds the saved file
     * path from it, so it must match the directory used in downLoadRing.
     */
    private String sdCardPath;

    /**
     * Action picked in the bottom dialog (0 download, 1 set ringtone, 2 share) and its row, kept
     * so the ad close callback can resume it.
     */
    private int type=0;
    private int pos=0;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fun, container, false);
        sdCardPath = mContext.getExternalFilesDir(null).getPath();

        // initData runs before initView because the adapter is constructed over mList, which
        // initData creates.
        initData();
        initView(view);

        return view;
    }

    private void initData() {
        // filled on the loading thread while taps read it on the main thread
        mPathList = new Vector<>();
        mList = new ArrayList<>();
        // The loading dialog stays up until mHandler receives either the list-ready message or the
        // network-error message.
        loadingView = new LoadingView(mContext,R.style.CustomDialog);
        loadingView.show();

        // Android refuses network access on the main thread, so both the search page and every
        // player page are fetched on this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(SEARCH_URL);
            }
        }).start();
    }

    /**
     * Fills mList from the search results, tells the main thread to show them, then resolves one
     * audio URL per entry into mPathList with a separate blocking request each. If the search page
     * cannot be fetched, mList stays empty, the error message is sent, and the path loop is
     * skipped.
     */
    private void doRequest(String httpUrl) {
        mList.clear();
        Document doc = null;
        try {
            doc = Jsoup.connect(httpUrl).get();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc == null) {
            mHandler.sendEmptyMessage(0x58);
        } else {
            // Two page layouts are handled: list items directly under a ul, or, when there are
            // none, li elements inside a div inside the ul.
            Elements elementsByClass = doc.getElementsByClass("contents mu_1");
            Elements eleDivs = elementsByClass.select("ul > li");
            if (eleDivs.size() > 0) {
                for (Element element : eleDivs) {
                    String strMake = element.text();
                    // abs:href makes jsoup resolve the link against the page URL, so relative
                    // links become full URLs for getPlayUrl.
                    String strPlay = element.select("a").attr("abs:href");
                    Log.e("RingDebug", "elePlay link : " + strPlay + "                 elePlay text : " + strMake);
                    mList.add(new RingInfo(strMake, strPlay,ranPlay(),ranSize()));
                }
            } else {
                Elements select = elementsByClass.select("ul").select("div").select("li");
                for (Element element : select) {
                    String strMake = element.text();
                    String strPlay = element.select("a").attr("abs:href");
                    Log.e("RingDebug", "elePlay link : " + strPlay + "                 elePlay text : " + strMake);
                    mList.add(new RingInfo(strMake, strPlay,ranPlay(),ranSize()));
                }

            }
            // Sent before the audio URLs are resolved, so the list appears early and taps on rows
            // whose URL is not ready yet are answered with a wait toast in onItemClick.
            mHandler.sendEmptyMessage(0x1);
        }

        // The loop is sequential, so with N results the last row becomes playable only after N
        // player-page requests have finished.
        if (mList.size() > 0) {
            mPathList.clear();
            for(int i=0;i<mList.size();i++){
                // the player page links its audio on another host; map it back to the site's domain
                String playUrl = getPlayUrl(mList.get(i).getRingPath()).replaceAll("8js.net", "13400.com/");

                mPathList.add(playUrl);
            }
        }
    }

    /**
     * The play count is generated, not scraped: nextInt(200) yields 0 to 199, plus 20 gives 20 to
     * 219, so a draw of 0 becomes "20" followed by the unit suffix.
     */
    private String ranPlay(){
        Random random = new Random();
        return (random.nextInt(200)+20)+"万";
    }

    /**
     * Also generated: nextInt(30) plus 48 gives a duration of 48 to 77, so a draw of 29 becomes
     * "77" with the unit suffix.
     */
    private String ranSize(){
        Random random = new Random();
        return (random.nextInt(30)+48)+"秒";
    }
    /**
     * Returns the src of the audio element inside div.playercode on the player page. It returns an
     * empty string when the link is empty, when the fetch fails, or when no such element exists,
     * and that empty string is still stored in mPathList.
     */
    private String getPlayUrl(String link) {
        Document doc = null;
        String playPath = "";
        try {
            if (!TextUtils.isEmpty(link)) {
                doc = Jsoup.connect(link).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (doc != null && !TextUtils.isEmpty(link)) {
            Elements elementsByClass = doc.select("div.playercode").select("audio");
            playPath = elementsByClass.attr("src");
            Log.e("RingDebug", "playPath = " + playPath);
        }
        return playPath;
    }

    private void initView(View view) {

        rvFun = view.findViewById(R.id.rv_fun);
        rvFun.setLayoutManager(new RingLinearLayoutManager(mContext));
        mAdapter = new RingListAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // The size check keeps a tap on row pos from reading mPathList before the worker
                // thread has added that row's URL.
                if (mPathList.size() > pos) {
                    // The number passed to the host is one-based, so the first row is reported as
                    // 1. mCallBack is used without a null check, so setOnFunCallBack must be
                    // called before the list can be tapped.
                    mCallBack.funCallBack(pos+1,mList.get(pos).getRingName(), mPathList.get(pos));
                } else {
                    Toast.makeText(mContext,"加载中，请稍等",Toast.LENGTH_SHORT).show();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemEditClick(int pos) {
                // The edit button does not act directly; checkPermission decides whether to
                // request a permission, open the system settings page, or show the action dialog.
                checkPermission(pos);
            }

        });
        rvFun.setAdapter(mAdapter);
    }

    @Override
    public void onClick(View v) {

    }

    public void setOnFunCallBack(OnFunCallBack onFunCallBack) {
        this.mCallBack = onFunCallBack;
    }


    /**
     * Receives the one-based row number, the ring name, and the resolved audio URL for the tapped
     * row.
     */
    public interface OnFunCallBack{
        void funCallBack(int number,String str, String strLink);
    }
    /**
     * Message codes: 0x1 list ready, 0x58 search page failed, 2 ringtone set, 3 download finished,
     * and 4 share, which carries the row position in msg.obj. Background threads send these
     * messages so that the adapter, dialogs and toasts are handled by the handler's thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0x1:
                    Log.e("RingDebug", "mList.size = " + mList.size());
                    // The adapter already holds the same mList instance, so this call together
                    // with notifyDataSetChanged mainly triggers a redraw with the rows the worker
                    // added.
                    mAdapter.setData(mList);
                    mAdapter.notifyDataSetChanged();
                    loadingView.dismiss();
                    break;
                case 0x58:
                    loadingView.dismiss();
                    Toast.makeText(mContext,"网络加载错误",Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(mContext,"设置来电铃声成功！",Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext,"下载成功 保存于localSong文件夹下",Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    int position = (int) msg.obj;
                    // Rebuilds the same directory and file name that downLoadRing used, so the
                    // file being shared is the one that was just saved.
                    File file = new File(sdCardPath + File.separator + "ringDownLoad", ringFileName(position));
                    FileUtil.shareFile(mContext, file);
                    break;
            }
        }
    };

    /**
     * The dialog cannot be dismissed by tapping outside it, so the user has to choose between
     * watching the ad, which continues to showAd, and opening OrderActivity.
     */
    private void showDialog() {
        Dialog dialog = new Dialog(mContext);
        dialog.setContentView(R.layout.dialog_ad1);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvLook = dialog.findViewById(R.id.tv_look);
        tvLook.setOnClickListener(v -> {
            dialog.dismiss();
            showAd();
        });
        TextView tvOpen = dialog.findViewById(R.id.tv_open_vip);
        tvOpen.setOnClickListener(v -> {
            dialog.dismiss();
            startActivity(new Intent(getActivity(), OrderActivity.class));
        });
        dialog.show();
    }
    public static final String TAG = "ADManager";
    private ADManager manager;
    /**
     * Shows the cached reward video if ADManager reports one as loaded; otherwise it asks the user
     * to retry and starts a new load.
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
                    // A new ad is requested on close so that a later showAd call can find one
                    // ready.
                    manager.loadRewardVideoAd(getContext());
                    // Resumes the action chosen in the bottom dialog, using the pos and type
                    // values recorded before the ad dialog was shown.
                    downLoadRing(pos,type);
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
                    Log.e(TAG, "Callback --> " + logString);
                }

                @Override
                public void onSkippedVideo() {
                    Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
                }

                @Override
                public void onRewardArrived(boolean b, int i, Bundle bundle) {

                }
            });
            manager.mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            // Cleared right after showing, so a second showAd call finds no ad and takes the
            // reload branch unless a new one has been stored by then.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(getContext(), "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(getContext());
        }
    }

    /**
     * Any path separator in the ring name becomes an underscore, so a name such as "a/b" is saved
     * as "a_b.mp3" directly in the download directory rather than in a subfolder.
     */
    private String ringFileName(int position) {
        return mList.get(position).getRingName().replace(File.separatorChar, '_').replace('/', '_') + ".mp3";
    }

    /**
     * Downloads the row's audio into ringDownLoad under the app's external files directory and
     * then acts on setting: 1 sets it as the ringtone, 2 shares it through message 4, and any
     * other value reports a plain download through message 3.
     */
    private void downLoadRing(int position,int setting){
        String savePath = mContext.getExternalFilesDir(null) + File.separator + "ringDownLoad";

        // When the row's URL has not been resolved yet, nothing is downloaded and the failure
        // toast is shown at once.
        if (mPathList.size() > position) {

            DownloadUtil.get().download(mPathList.get(position), savePath, ringFileName(position), new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("RingDebug", "onDownloadSuccess");
                    if (setting==1) {
                        // Rebuilt from the same directory and file name passed to download, so it
                        // points to the file that was just written.
                        String filepath = savePath + File.separator + ringFileName(position);
                        setMyRingtone(filepath);
                    }else if (setting==2) {
                        Message msg = new Message();
                        msg.what = 0x4;
                        msg.obj = position;
                        mHandler.sendMessage(msg);
                    } else {
                        mHandler.sendEmptyMessage(0x3);

                    }
                }

                @Override
                public void onDownloading(int progress) {
                    Log.e("RingDebug", "onDownloading");
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.e("RingDebug", "onDownloadFailed = " + e.getMessage());
                    // Posted to mHandler so that the toast is shown on the handler's thread rather
                    // than on whatever thread runs the download callback.
                    mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());

                }
            });

        } else {
            Toast.makeText(mContext,"下载失败",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Registers the file in the media store as a ringtone-only audio entry and makes it the
     * default incoming-call ringtone. The success message is sent only after the system setting
     * has been written.
     */
    public void setMyRingtone(String filepath) {

        final File file = new File(filepath);
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        final Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // Removes any existing entry with the same file path before inserting, so repeated
        // downloads of the same ring do not leave duplicate media rows.
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        final Uri newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // Writing this system setting requires the write-settings permission, which
        // checkPermission checks before the dialog that leads here is shown.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
        mHandler.sendEmptyMessage(2);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int positon) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！",Toast.LENGTH_SHORT).show();
            }
            // 10000 is the request code under which the result of the permission dialog is
            // delivered.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {//有权限
            if (!Settings.System.canWrite(getActivity())) {
                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
                Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
                Intent manageIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, selfPackageUri);
                startActivity(manageIntent);
            }else {

                bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
                bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                    @Override
                    public void save() {
                        Toast.makeText(mContext,"收藏成功",Toast.LENGTH_SHORT).show();

                        bottomDialog.dismiss();

                        // Favorites are kept as a JSON set of RingInfo in preferences. When the
                        // stored string is empty, Gson returns null, which the following check
                        // replaces with an empty set.
                        String json = PreferenceHelper.get(mContext, "save_data", "save_data", "");
                        Gson gson = new Gson();
                        Set<RingInfo> info = gson.fromJson(json, new TypeToken<Set<RingInfo>>() {
                        }.getType());
                        if (info == null) {
                            info = new HashSet<>();
                        }
                        info.add(mList.get(positon));
                        String s = gson.toJson(info);
                        PreferenceHelper.put(mContext, "save_data", "save_data", s);
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();

                        // Announces the change so that other screens that list favorites can
                        // reload them.
                        getActivity().sendBroadcast(new Intent("saveRequest"));
                    }

                    // Unpaid users have to go through the ad dialog once the cutoff date has passed.
                    @Override
                    public void share() {
                        bottomDialog.dismiss();
                        // type and pos are recorded before any branch so that the reward-video
                        // close callback can repeat this action if the ad path is taken.
                        type=2;
                        pos=positon;
                        // Users recorded as paid skip the ad. Others are sent to the ad dialog
                        // only after the cutoff date, and before it the action runs directly.
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                            downLoadRing(positon,2);
                        }else {
                            // The date helper's result is multiplied by 1000 to compare it in
                            // milliseconds with currentTimeMillis; the long literal keeps that
                            // product from overflowing int arithmetic.
                            if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000l) {
                                showDialog();
                            }else {
                                downLoadRing(positon,2);
                            }
                        }
                    }

                    @Override
                    public void down() {
                        bottomDialog.dismiss();
                        type=0;
                        pos=positon;
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                            downLoadRing(positon,0);
                        }else {
                            if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000l) {
                                showDialog();
                            }else {
                                downLoadRing(positon,0);
                            }
                        }
                    }

                    @Override
                    public void set() {
                        bottomDialog.dismiss();
                        type=1;
                        pos=positon;
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)) {
                            downLoadRing(positon,1);
                        } else {
                            if (System.currentTimeMillis() > DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000l) {
                                showDialog();
                            }else {
                                downLoadRing(positon,1);
                            }
                        }
                    }
                });
                bottomDialog.show();
            }
        }

    }
}
