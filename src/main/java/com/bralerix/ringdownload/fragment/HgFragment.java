/*
 * Scrapes a list of ringtone entries from a web page on a background thread, shows them in a
 * RecyclerView, and then resolves each entry's own page to a playable audio URL. Results and
 * notices go back through a Handler keyed by message codes. Tapping a row passes its 1-based
 * index, its name and its resolved URL to the registered OnHgCallBack. The row's edit action first
 * checks storage and system-settings permissions, then opens a bottom dialog offering save, share,
 * download or set as ringtone. Unless a stored pay flag is set and past a fixed cutoff, the last
 * three go through a dialog offering a rewarded ad or a purchase screen. The chosen action and row
 * wait in type and pos until the ad closes.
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
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HgFragment extends BaseFragment {
    /**
     * Receives row taps. It is set through setOnGqCallBack and is read without a null check, so it
     * must be set before any row is tapped.
     */
    public OnHgCallBack mCallBack;
    private static final String BASE_URL = "https://www.13400.com/duanxin/";
    /**
     * Used as the log tag for the rewarded-ad callbacks below.
     */
    public static final String TAG = "ADManager";

    private RecyclerView rvFun;
    /**
     * Scraped entries, one per row. The adapter is built on this same list object, so clearing or
     * refilling it changes what the adapter holds.
     */
    private List<RingInfo> mList;
    /**
     * Resolved audio URLs, index-aligned with mList. It is filled only after mList, so it can be
     * shorter while loading, and every reader checks its size before indexing.
     */
    private List<String> mPathList;
    private String sdCardPath;
    private RingListAdapter mAdapter;
    private LoadingView loadingView;
    private BottomDialog bottomDialog;
    /**
     * Pending action code, matching downLoadRing's setting argument: 0 download, 1 set ringtone, 2
     * share.
     */
    private int type = 0;
    /**
     * Row the pending action applies to, kept so onAdClose can resume it after the ad.
     */
    private int pos = 0;
    private ADManager manager;

    /**
     * Message codes: 1 means the list is parsed, 2 the ringtone is set, 3 the download is saved, 4
     * share the file of the row in obj, and 88 the list page failed to load. Both 1 and 88 dismiss
     * the loading view.
     */
    private Handler mHandler  = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            int mes = msg.what;
            switch (mes){
                case 1:
                    Log.e("RingDebug","mList.size = "+mList.size());
                    mAdapter.setData(mList);
                    mAdapter.notifyDataSetChanged();
                    loadingView.dismiss();
                    break;
                case 2:
                    Toast.makeText(mContext,"设置来电铃声成功！",Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(mContext,"下载成功 保存于localSong文件夹下",Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    int finalI = (int) msg.obj;
                    // Rebuilds the exact path downLoadRing saved to: external files dir, then
                    // ringDownLoad, then ringFileName of the row.
                    File file = new File(sdCardPath+ File.separator+"ringDownLoad",ringFileName(finalI));
                    FileUtil.shareFile(mContext,file);
                    break;
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext,"网络加载错误",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hg, container, false);
        sdCardPath = mContext.getExternalFilesDir(null).getPath();
        // initData must run before initView, because the adapter is constructed with mList.
        initData();
        initView(view);
        return view;
    }

    private void initData() {
        // filled on the loading thread while taps read it on the main thread
        mPathList = new Vector<>();
        mList = new ArrayList<>();
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        // Stays visible until message 1 or message 88 dismisses it.
        loadingView.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest(BASE_URL);
            }
        }).start();
    }

    /**
     * Runs on the worker thread in two phases. It parses the list page and posts message 1, then
     * fetches every entry's page one after another to fill mPathList. Taps made before the second
     * phase ends get the "loading" toast.
     */
    private void doRequest(String url) {
        mList.clear();
        org.jsoup.nodes.Document document = null;
        try {
            // On IOException document stays null, which leads to message 88 and an empty list.
            document = Jsoup.connect(url).get();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document == null){
            mHandler.sendEmptyMessage(88);
        }else {
            Elements element = document.getElementsByClass("contents mu_1");
            // Rows are taken first as li directly under ul. If there are none, the loop below
            // falls back to li nested in a div inside the ul.
            Elements elePlays = element.select("ul > li");
            if (elePlays.size() > 0){
                for (Element item : elePlays){
                    String text = item.text();
                    String link = item.select("a").attr("abs:href");
                    Log.e("RingDebug","elePlay link : "+link+"                 elePlay text : "+text);
                    // Play count and duration are random display values, not read from the page.
                    mList.add(new RingInfo(text,link,ranPlay(),ranSize()));
                }
            }else {
                Elements elementDiv = element.select("ul").select("div").select("li");
                for (Element item : elementDiv){
                    String text = item.text();
                    String link = item.select("a").attr("abs:href");
                    Log.e("RingDebug","elePlay link : "+link+"                 elePlay text : "+text);
                    mList.add(new RingInfo(text,link,ranPlay(),ranSize()));
                }
            }
            // The list is shown before any audio URL is resolved.
            mHandler.sendEmptyMessage(1);
        }

        // When the page failed to load, mList was cleared above, so this block is skipped.
        if (mList.size() > 0){
            mPathList.clear();
            for (int i = 0; i < mList.size(); i++){
                String item = mList.get(i).getRingPath();
                // One blocking request per row. A failure yields an empty string, so indices stay
                // aligned with mList.
                item = getPlayUrl(item);
                // replaceAll takes its first argument as a regex, so the dots in it match any
                // character.
                item = item.replaceAll("8js.net","13400.com/");
                mPathList.add(item);
            }
        }
    }

    /**
     * nextInt(200) gives 0..199, and adding 10 makes 10..209, e.g. 57 becomes "67万".
     */
    private String ranPlay(){
        Random random=new Random();
        int str = random.nextInt(200)+10;
        return str+"万";
    }

    /**
     * nextInt(30) gives 0..29, so results range over 10..39, e.g. 5 becomes "15秒".
     */
    private String ranSize(){
        Random random=new Random();
        int str = random.nextInt(30)+10;
        return str+"秒";
    }

    /**
     * Replaces both slash and backslash with an underscore, e.g. "a/b\c" becomes "a_b_c.mp3". The
     * save path and the share lookup both use it, so they always agree.
     */
    private String ringFileName(int position){
        String name = String.valueOf(mList.get(position).getRingName());
        return name.replaceAll("[\\\\/]", "_") + ".mp3";
    }

    /**
     * Returns an empty string for an empty URL, a failed fetch, or a page without an audio src,
     * since jsoup's attr returns "" when nothing matches.
     */
    private String getPlayUrl(String ringUrl){
        String playPath = "";
        org.jsoup.nodes.Document document = null;
        try {
            if (!TextUtils.isEmpty(ringUrl)) {
                document = Jsoup.connect(ringUrl).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (document != null && !TextUtils.isEmpty(ringUrl)){
            playPath = document.select("div.playercode").select("audio").attr("src");
            Log.e("RingDebug","playPath = "+playPath);
        }
        return playPath;
    }

    private void initView(View view) {
        rvFun = view.findViewById(R.id.rv_fun);
        rvFun.setLayoutManager(new RingLinearLayoutManager(mContext));
        mAdapter = new RingListAdapter(mContext,mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Guards against taps that arrive before the second loading phase reaches this
                // row. position + 1 makes the index given to the callback 1-based.
                if (mPathList.size() > position){
                    mCallBack.hgCallBack(position + 1,mList.get(position).getRingName(),mPathList.get(position));
                }else {
                    Toast.makeText(mContext,"加载中，请稍等",Toast.LENGTH_SHORT).show();
                }
            }

            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onItemEditClick(int position) {
                checkPermission(position);
            }
        });
        rvFun.setAdapter(mAdapter);
    }

    /**
     * Settings.System.canWrite needs API 23, which is why this is limited to M. Each stage that
     * lacks a permission returns without showing the dialog.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int position) {
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext,"请开通相关权限，否则无法正常使用本应用！",Toast.LENGTH_SHORT).show();
            }
            // Request code 10000 is what a permission result handler would match. This tap ends
            // here either way.
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            // Writing the default ringtone needs the WRITE_SETTINGS grant, so the system page for
            // this package is opened instead of the dialog.
            if (!Settings.System.canWrite(getActivity())){
                Toast.makeText(mContext,"请在该设置页面勾选，才可以使用设置铃声功能",Toast.LENGTH_SHORT).show();
                Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,selfPackageUri);
                startActivity(intent);
            }else {
                bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
                bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                    @Override
                    public void save() {
                        Toast.makeText(mContext,"收藏成功",Toast.LENGTH_SHORT).show();
                        bottomDialog.dismiss();
                        // Favourites live in preferences as one JSON set. It is read, added to and
                        // written back, and an empty or missing value starts a new HashSet.
                        String json = PreferenceHelper.get(mContext,"save_data","save_data","");
                        Gson gson = new Gson();
                        Set<RingInfo> setList = gson.fromJson(json,new TypeToken<Set<RingInfo>>(){}.getType());
                        if (setList == null){
                            setList = new HashSet<>();
                        }
                        // The HashSet drops the entry only if RingInfo's equals and hashCode treat
                        // it as equal to one already stored.
                        setList.add(mList.get(position));
                        String preferStr = gson.toJson(setList);
                        PreferenceHelper.put(mContext,"save_data","save_data",preferStr);
                        Toast.makeText(mContext,"收藏成功",Toast.LENGTH_SHORT).show();
                        // The "saveRequest" broadcast tells any registered receivers that the
                        // favourites changed.
                        getActivity().sendBroadcast(new Intent("saveRequest"));
                    }

                    @Override
                    public void share() {
                        bottomDialog.dismiss();
                        // type and pos are stored before the gate, because showAd's close callback
                        // reads them later.
                        type = 2;
                        pos = position;
                        if (!PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            // The helper's result is multiplied by 1000 to compare with
                            // currentTimeMillis. Before the cutoff, or once pay_result is true,
                            // the action runs directly.
                            if(System.currentTimeMillis()>DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L){
                                showDialog();
                            }else {
                                downLoadRing(position,2);
                            }
                        }else {
                            downLoadRing(position,2);
                        }
                    }

                    @Override
                    public void down() {
                        bottomDialog.dismiss();
                        type = 0;
                        pos = position;
                        if (!PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            if(System.currentTimeMillis()>DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L){
                                showDialog();
                            }else {
                                downLoadRing(position,0);
                            }
                        }else {
                            downLoadRing(position,0);
                        }
                    }

                    @Override
                    public void set() {
                        bottomDialog.dismiss();
                        type = 1;
                        pos = position;
                        if (!PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            if(System.currentTimeMillis()>DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L){
                                showDialog();
                            }else {
                                downLoadRing(position,1);
                            }
                        }else {
                            downLoadRing(position,1);
                        }
                    }
                });
                bottomDialog.show();
            }
        }
    }

    /**
     * Touching outside does not dismiss it. The first option shows the rewarded ad; the second
     * opens OrderActivity.
     */
    private void showDialog() {
        Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);
        TextView name = aDialog.findViewById(R.id.tv_look);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                showAd();
            }
        });
        TextView price = aDialog.findViewById(R.id.tv_open_vip);
        price.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                startActivity(new Intent(getActivity(), OrderActivity.class));
            }
        });
        aDialog.show();
    }

    private void showAd() {
        manager = ADManager.getInstance();
        // The ad shows only when a preloaded instance exists and the loaded flag is set. Otherwise
        // the user is told to retry while a new load starts.
        if (manager.mttRewardVideoAd != null && manager.mIsLoaded == true) {
            // 设置广告与用户交互情况的回调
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
                    manager.loadRewardVideoAd(getContext());
                    // The pending action runs on close, and that callback does not read
                    // onRewardVerify's result. pos and type still hold the values set when the
                    // option was picked.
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
            // Clearing the shared reference sends later calls to the else branch until a new ad
            // instance is assigned.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(getContext(), "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(getContext());
        }
    }

    /**
     * setting follows the type codes. If the row's URL is not resolved yet, the download is not
     * started and a failure toast shows at once.
     */
    private void downLoadRing(int position,int setting) {
        String savePath = mContext.getExternalFilesDir(null) + File.separator+"ringDownLoad";
        if (mPathList.size() > position){
            DownloadUtil.get().download(mPathList.get(position),savePath, ringFileName(position), new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("RingDebug","onDownloadSuccess");
                    if (setting == 1){
                        // Rebuilds the path from savePath and ringFileName rather than reading the
                        // File argument.
                        String fileSking = savePath+File.separator+ringFileName(position);
                        setMyRingtone(fileSking);
                    }else if (setting == 2){
                        Message message = new Message();
                        message.what = 4;
                        message.obj = position;
                        mHandler.sendMessage(message);
                    }else {
                        mHandler.sendEmptyMessage(3);
                    }
                }

                @Override
                public void onDownloading(int progress) {
                    Log.e("RingDebug","onDownloading");
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.e("RingDebug","onDownloadFailed = "+e.getMessage());
                    // Posted through mHandler so the toast runs on the handler's thread, not the
                    // download callback's.
                    mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
                }
            });

        }else {
            Toast.makeText(mContext,"下载失败",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the file in MediaStore as a ringtone only, with notification, alarm and music set
     * false, then makes it the default ringtone.
     */
    public void setMyRingtone(String file_path){
        File sdfile = new File(file_path);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // getContentUriForPath picks the internal or external audio table depending on where the
        // path lies.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        // Removing any row for the same path first keeps repeated settings from adding duplicate
        // entries.
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdfile.getAbsolutePath()});
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // Needs the WRITE_SETTINGS grant that checkPermission verified before the dialog opened.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
        mHandler.sendEmptyMessage(2);
    }

    public void setOnGqCallBack(OnHgCallBack callBack){
        this.mCallBack = callBack;
    }

    /**
     * post is the 1-based row, and url is the resolved audio URL, which may be empty if resolving
     * it failed.
     */
    public interface OnHgCallBack{
        void hgCallBack(int post,String name,String url);
    }

}
