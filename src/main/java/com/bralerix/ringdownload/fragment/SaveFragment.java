/*
 * Shows the saved ring list and lets each entry be played, downloaded, set as the default ringtone
 * or shared. The list is parsed from a JSON set in the save_data preference into mList, at view
 * creation and on each "saveRequest" broadcast. Each time, a worker thread scrapes every ring's
 * page with Jsoup and fills mPathList with play URLs in the same order. Taps pass the resolved URL
 * to the host through OnSaveCallBack. The edit action goes through permission checks and a bottom
 * dialog before downloading, and its results reach the user through mHandler messages or posted
 * toasts.
 */
package com.bralerix.ringdownload.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.adapter.RingListAdapter;
import com.bralerix.ringdownload.base.BaseFragment;
import com.bralerix.ringdownload.bean.RingInfo;
import com.bralerix.ringdownload.util.DownloadUtil;
import com.bralerix.ringdownload.util.FileUtil;
import com.bralerix.ringdownload.util.PreferenceHelper;
import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.bralerix.ringdownload.widget.SaveBottomDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class SaveFragment extends BaseFragment {

    private RecyclerView rvSong;
    private RelativeLayout rlNoSave;
    /**
     * mList and mPathList are index-aligned: mPathList.get(i) is the play URL for mList.get(i),
     * and an index can be used only once mPathList has grown past it.
     */
    private List<RingInfo> mList;
    /**
     * Receives item taps; it has to be set through setOnSaveCallBack before a resolved item is
     * tapped, since onItemClick calls it directly.
     */
    public OnSaveCallBack mCallBack;
    private RingListAdapter mAdapter;
    private List<String> mPathList;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, 0);
        initView(view);
        return view;
    }

    private void initView(View view) {
        // Same base directory that downLoadRing saves under; handler case 4 rebuilds the
        // downloaded file's path from it.
        sdCardPath=mContext.getExternalFilesDir(null).getPath();
        // Both lists are read on the main thread while getPath works on its own thread.
        mPathList = new Vector<>();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("saveRequest");
        getActivity().registerReceiver(mReceiver, intentFilter);
        mList = new Vector<>();
        rvSong = view.findViewById(R.id.rv_ring);
        rlNoSave = view.findViewById(R.id.rl_no_save);
        // An empty stored string makes Gson return null, which the null check below treats as no
        // saved rings.
        String strData = (String) PreferenceHelper.get(mContext, "save_data", "save_data", "");
        Gson gson = new Gson();
        Set<RingInfo> ringSet = gson.fromJson(strData, new TypeToken<Set<RingInfo>>() {}.getType());
        if (ringSet != null) {
            for (RingInfo info : ringSet) {
                mList.add(info);
            }
        }
        // Scraping starts before the adapter is attached, so the rows show at once while mPathList
        // fills in the background.
        if (mList.size()>0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPath();
                }
            }).start();
            rlNoSave.setVisibility(View.GONE);
            rvSong.setVisibility(View.VISIBLE);
            LinearLayoutManager manager = new RingLinearLayoutManager(mContext);
            rvSong.setLayoutManager(manager);
            mAdapter = new RingListAdapter(mContext, mList);
            mAdapter.setOnItemClickListener(mItemListener);
            rvSong.setAdapter(mAdapter);
        } else {
            rlNoSave.setVisibility(View.VISIBLE);
            rvSong.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // registered with this view in initView, so it goes with it
        getActivity().unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the stored value parses to null, mList keeps its old entries rather than being
            // cleared, and getPath runs again over them.
            String strData = (String) PreferenceHelper.get(mContext, "save_data", "save_data", "");
            Gson gson = new Gson();
            Set<RingInfo> ringSet = gson.fromJson(strData, new TypeToken<Set<RingInfo>>() {}.getType());
            if (ringSet != null) {
                mList.clear();
                for (RingInfo info : ringSet) {
                    mList.add(info);
                }
            }
            // the play URLs follow the new list
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getPath();
                }
            }).start();
            // When the view started with no saved rings, no adapter exists yet, so the list is
            // built here; otherwise the existing adapter gets the refreshed list.
            if (mAdapter == null) {
                rlNoSave.setVisibility(View.GONE);
                rvSong.setVisibility(View.VISIBLE);
                LinearLayoutManager manager = new LinearLayoutManager(mContext);
                rvSong.setLayoutManager(manager);
                mAdapter = new RingListAdapter(mContext, mList);
                mAdapter.setOnItemClickListener(mItemListener);
                rvSong.setAdapter(mAdapter);
            } else {
                mAdapter.setData(mList);
            }

        }
    };

    RingListAdapter.OnItemClickListener mItemListener = new RingListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Example: with five saved rings and two URLs resolved, mPathList.size() is 2. Tapping
            // position 1 calls back with 2 and the second URL, while tapping position 3 shows the
            // wait toast.
            if (mPathList.size() > position) {
                mCallBack.saveCallBack(position + 1, mList.get(position).getRingName(),
                        mPathList.get(position));
            } else {
                Toast.makeText(mContext, "加载中，请稍等", Toast.LENGTH_SHORT).show();
            }
        }

        // Needs API 23 because checkPermission uses Settings.System.canWrite.
        @RequiresApi(api = Build.VERSION_CODES.M)
        @Override
        public void onItemEditClick(int position) {
            checkPermission(position);
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int position) {
        // Three stages in order: storage write permission, then the system-settings write grant
        // that setting a default ringtone needs, then the action dialog. Each tap advances at most
        // one stage, and nothing here resumes after a grant, so the user has to tap again.
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            //第一次请求权限时，用户如果拒绝，下一次请求shouldShowRequestPermissionRationale()返回true
            //向用户解释为什么需要这个权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            //申请权限
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else if (!Settings.System.canWrite(getActivity())) {
            Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();
            // Opens the per-app page for modifying system settings, where the grant checked by
            // canWrite is given.
            Uri selfPackageUri = Uri.parse("package:" + getActivity().getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, selfPackageUri);
            startActivity(intent);
        } else {
            bottomDialog = new SaveBottomDialog(getContext(), R.style.ShareDialog);
            // down, set and share map to downLoadRing modes 0, 1 and 2; share dismisses the dialog
            // before starting, the other two after.
            bottomDialog.setOnEditListener(new SaveBottomDialog.EditListener() {
                @Override
                public void down() {
                    downLoadRing(position, 0);
                    bottomDialog.dismiss();
                }

                @Override
                public void set() {
                    downLoadRing(position, 1);
                    bottomDialog.dismiss();
                }

                @Override
                public void share() {
                    bottomDialog.dismiss();
                    downLoadRing(position, 2);
                }
            });
            bottomDialog.show();
        }
    }

    private SaveBottomDialog bottomDialog;
    private String sdCardPath;

    private void downLoadRing(int position, int setting) {
        // Saves into a ringDownLoad folder under the app's external files directory, named after
        // the ring plus .mp3. setMyRingtone's caller and handler case 4 rebuild this exact path,
        // so all three must stay in step.
        String savePath = mContext.getExternalFilesDir(null) + File.separator
                + "ringDownLoad";
        // Only positions whose play URL is already resolved can download; others fail at once with
        // a toast.
        if (mPathList.size() > position) {
            DownloadUtil.get().download(mPathList.get(position), savePath, mList.get(position).getRingName() + ".mp3", new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("devlog", "onDownloadSuccess");
                    // Mode 1 registers the file and sets it as the ringtone. Mode 2 posts message
                    // 4 with the position for sharing. Mode 0 posts message 3 for the saved toast.
                    if (setting == 1) {
                        String filePath = savePath + File.separator + mList.get(position).getRingName() + ".mp3";
                        setMyRingtone(filePath);
                    } else if (setting == 2) {
                        Message message = new Message();
                        message.what = 4;
                        message.obj = position;
                        mHandler.sendMessage(message);
                    } else {
                        mHandler.sendEmptyMessage(3);
                    }
                }

                @Override
                public void onDownloading(int progress) {
                    Log.e("devlog", "onDownloading");

                }

                @Override
                public void onDownloadFailed(Exception e) {

                    Log.e("devlog", "onDownloadFailed = " + e.getMessage());
                    // Posted through mHandler so the toast is shown on the handler's thread,
                    // whatever thread the listener runs on.
                    mHandler.post(() -> Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show());
                }
            });
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Registers the file in MediaStore as a ringtone only, then makes the inserted entry the
     * default ringtone. It ends by posting message 2, or a failure toast when no entry is made.
     */
    public void setMyRingtone(String mRingtoneUrl) {
        File file = new File(mRingtoneUrl);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // getContentUriForPath picks the external or internal audio table from where the path
        // lies.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        // remove an earlier entry for the same file before inserting it again
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        Uri newUri = mActivity.getContentResolver().insert(uri, values);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show());
            return;
        }
        // This write to system settings needs the grant that checkPermission checked before the
        // dialog was shown.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Turns download results into toasts and the share action: 2 means ringtone set, 3 means
     * download saved, 4 means share the file for the position in obj.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
                    break;

                case 3:
                    Toast.makeText(mContext, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // obj holds the position boxed as an Integer; the file name is taken from
                    // mList at the time the message is handled.
                    int position = (int) msg.obj;
                    File file = new File(sdCardPath
                            + File.separator + "ringDownLoad",
                            mList.get(position).getRingName() + ".mp3");
                    FileUtil.shareFile(mContext, file);
                    break;
            }
        }
    };

    // One run at a time, over a copy of the list as it stands (the receiver may refill it meanwhile).
    private synchronized void getPath() {
        List<RingInfo> rings = new ArrayList<>(mList);
        // With an empty list the previous URLs are left as they are.
        if (rings.size() > 0) {
            // Cleared before refilling, so during a run mPathList holds only the URLs resolved so
            // far, in list order; onItemClick and downLoadRing rely on that prefix.
            mPathList.clear();
            for (int i = 0; i < rings.size(); i++) {
                // A failed or empty fetch still appends an empty string, so positions stay aligned
                // with mList.
                String playUrl = getPlayUrl(rings.get(i).getRingPath());
                // replaceAll takes a regular expression, so each dot in the pattern matches any
                // character; the host part of every URL is rewritten before it is stored.
                playUrl = playUrl.replaceAll("8js.net", "13400.com/");
                mPathList.add(playUrl);
            }
        }
    }

    /**
     * Makes a blocking network call, so it is run only from the getPath worker threads; Android
     * rejects network access on the main thread.
     */
    private String getPlayUrl(String ringUrl) {
        String playPath = "";
        Document doc = null;
        try {
            if (!TextUtils.isEmpty(ringUrl)) {
                doc = Jsoup.connect(ringUrl).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns an empty string when the URL is empty, when the fetch throws IOException, or
        // when the page has no audio src inside div.playercode, since attr gives an empty string
        // for a missing attribute.
        if (doc != null && !TextUtils.isEmpty(ringUrl)) {
            Elements books = doc.select("div.playercode");
            playPath = books.select("audio").attr("src");
            Log.e("devlog", "playPath = " + playPath);
        }
        return playPath;
    }

    /**
     * 设置回调函数
     *
     * @param callBack
     */
    public void setOnSaveCallBack(OnSaveCallBack callBack) {
        this.mCallBack = callBack;
    }

    /**
     * 定义一个接口作为回调函数
     */
    public interface OnSaveCallBack {
        /**
         * position is one-based, because onItemClick passes the list index plus one; path is the
         * scraped play URL.
         */
        void saveCallBack(int position, String name, String path);
    }
}
