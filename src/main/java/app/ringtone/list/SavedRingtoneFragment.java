/*
 * Shows the ringtones the user has saved, read as JSON from shared preferences, and lets each one
 * be downloaded. A download can then be set as the phone ringtone, handed to the media scanner, or
 * simply kept. The list is reloaded at creation, on every onResume, and whenever a "saveRequest"
 * broadcast arrives; initViews registers that receiver and onDestroyView unregisters it. The edit
 * action goes through ensureSetPermissions, which reaches showDownloadChoice only once storage and
 * system-settings permissions are in place. The chosen option calls downloadRingtone with an
 * action code, and its results reach the user through the handler's message codes.
 */
package app.ringtone.list;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import adapter.RingAdapter;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import base.BaseFragment;
import dialog.DownloadOptionsDialog;
import dialog.PermissionDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import model.RingItem;
import res.LayoutIds;
import res.StyleIds;
import res.ViewIds;
import util.FileDownloader;
import util.FileUtil;
import util.PrefsHelper;
import util.RingtoneSetter;

import com.bralerix.ringdownload.util.RingLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SavedRingtoneFragment extends BaseFragment {

    /**
     * Kept in a field so the option callbacks can dismiss it; each showDownloadChoice call
     * replaces it.
     */
    public DownloadOptionsDialog downloadDialog;

    /**
     * The same list instance is given to the adapter and refilled in place by loadSavedRingtones,
     * so it is not reassigned after initViews.
     */
    public List<RingItem> ringtones;
    public RecyclerView recyclerView;
    public RingAdapter adapter;
    /**
     * Shown in place of the list whenever no saved ringtones load.
     */
    public RelativeLayout emptyView;

    public RingtoneSelectListener listener;

    //默认的构造函数
    public SavedRingtoneFragment() {
    }

    //广播接收器，收到保存请求后刷新列表
    public BroadcastReceiver saveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, because the receiver is registered without a Handler.
            loadSavedRingtones();
        }
    };

    //监听RingAdapter
    public RingAdapter.OnItemClickListener itemListener = new RingAdapter.OnItemClickListener() {
        @Override
        public void onItemEditClick(int position) {
            // The edit control never downloads directly; it first passes the permission checks.
            ensureSetPermissions(position);
        }

        @Override
        public void onItemClick(int position) {
            if (ringtones.size()>position) {
                // Positions past the end of the list show a "loading" toast. Index 0 is reported
                // as position 1.
                listener.onRingtoneSelected(position + 1, ringtones.get(position).getName(), ringtones.get(position).getUrl());
            } else {
                Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Result codes: 2 ringtone set, 3 download kept, 4 scan the downloaded file in obj, 5 ringtone
     * setting failed.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Toast.makeText(context, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(context, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // obj is the File that downloadRingtone sends for action 2.
                    FileUtil.scanFile(context, (File) msg.obj);
                    break;
                case 5:
                    Toast.makeText(context, "设置来电铃声失败，请检查系统设置权限后重试", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    private void initViews(View rootView) {
        //注册广播
        IntentFilter saveFilter = new IntentFilter();
        saveFilter.addAction("saveRequest");
        // Registered on each initViews call, that is, once per onCreateView; this pairs with the
        // unregister in onDestroyView.
        getActivity().registerReceiver(saveReceiver, saveFilter);

        //初始化RecyclerView视图和相关适配器、布局管理器
        ringtones = new ArrayList<>();
        recyclerView = rootView.findViewById(ViewIds.recycler_view);
        emptyView = rootView.findViewById(ViewIds.empty_layout);
        recyclerView.setLayoutManager(new RingLinearLayoutManager(context));
        adapter = new RingAdapter(context, ringtones);
        adapter.setOnItemClickListener(itemListener);
        recyclerView.setAdapter(adapter);

        // emptyView and recyclerView are already found at this point, which loadSavedRingtones
        // needs because it toggles both.
        loadSavedRingtones();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(LayoutIds.fragment_saved_ring, container, false);
        initTopBar(rootView, ViewIds.top_bar, Color.TRANSPARENT);
        initViews(rootView);
        return rootView;
    }

    //当这个Fragment不再需要时，取消注册广播接收器
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregisterReceiver throws if the receiver is not registered; that failure is only
        // logged, so view teardown continues.
        try {
            getActivity().unregisterReceiver(saveReceiver);
        } catch (Exception e) {
            Log.e("jdoe", "unregister save receiver failed: " + e.getMessage());
        }
    }

    public void setListener(RingtoneSelectListener l) {
        this.listener = l;
    }

    //已保存的铃声页面 刷新数据
    @Override
    public void onResume() {
        super.onResume();
        // 当fragment变为可见时刷新数据
        loadSavedRingtones();
    }


    /**
     * Below API 33 a missing storage permission leads to a request dialog; from API 33 on, storage
     * counts as granted. Next, a missing system-settings write permission leads to a dialog that
     * opens the settings screens. Only when both checks pass does the option dialog appear.
     * Granting a permission does not resume this method; the edit action has to run again.
     */
    public final void ensureSetPermissions(final int position) {
        // Android 13 (API level 33) 及以上 不检查WRITE_EXTERNAL_STORAGE权限
        int externalStoragePermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ?
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) : PackageManager.PERMISSION_GRANTED;

        // 如果没有相关权限
        // 则申请相关权限
        if (externalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // 需要说明权限用途时，提示用户开通权限
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // This toast is shown in addition to the dialog below, not instead of it.
                Toast.makeText(context, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }

            // 用户确认后申请权限
            PermissionDialog permissiondialog = new PermissionDialog(context, new PermissionDialog.PermissionDialogListener() {
                @Override
                public void onConfirm(Dialog dia) {
                    // Request code 10000 identifies this request in the activity's permission
                    // result.
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            10000
                    );
                }
            });
            permissiondialog.setTipText("下载铃声和壁纸需要存储权限，请您授予该权限");
            permissiondialog.show();
        } else {
            // canWrite covers the special permission for writing system settings, which the tip
            // text says ringtone setting needs.
            if (!Settings.System.canWrite(getActivity())) {
                PermissionDialog permissiondialog = new PermissionDialog(context, new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onConfirm(Dialog dia) {
                        Uri packageUri = Uri.parse("package:" + getActivity().getPackageName());
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageUri);
                        startActivity(intent);

                        // On API 30 and later, without all-files access, a second settings screen
                        // starts right after the write-settings one and opens over it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {// 检查是否需要 MANAGE_EXTERNAL_STORAGE 权限
                            if (!Environment.isExternalStorageManager()) {
                                // 在安卓 11 及以上版本
                                Intent intent2 = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                                intent2.setData(Uri.parse("package:" + getActivity().getPackageName()));
                                startActivity(intent2);
                            }
                        }
                    }
                });
                permissiondialog.setTipText("设置铃声需要修改系统权限，请您授予该权限");
                permissiondialog.show();
            } else {
                showDownloadChoice(position);
            }
        }
    }

    /**
     * action 1 sets the ringtone, 2 sends code 4 to scan the file, and any other value sends code
     * 3; a failed download shows a toast. The file is saved as "<name>.mp3" under ringDownLoad.
     */
    public final void downloadRingtone(final int position, final int action) {
        // The app-specific external directory plus ringDownLoad, the same folder
        // OnlineRingtoneFragment scans.
        String downloadDir = context.getExternalFilesDir(null) + File.separator + "ringDownLoad";

        // An out-of-range position fails at once with a toast, and no download is started.
        if (ringtones.size() > position) {
            FileDownloader.getInstance().download(ringtones.get(position).getUrl(), downloadDir, ringtones.get(position).getName() + ".mp3", new FileDownloader.DownloadListener() {
                @Override
                public void onDownloading(int progress) {
                    Log.e("jdoe", "onDownloading");
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.e("jdoe", "onDownloadFailed = " + e.getMessage());
                    // Posted through the handler, so the toast runs on the thread that created the
                    // fragment, whichever thread calls this callback.
                    handler.post(() -> Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show());
                }

                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("jdoe", "onDownloadSuccess");
                    // Action 1 hands the file to applyRingtone, which then reports code 2 on
                    // success or code 5 on failure.
                    if (action == 1) {
                        // Set ringtone from the file just written, whatever the list holds by now
                        applyRingtone(file.getPath());
                    } else if (action == 2) {
                        // For action 2 the downloaded File travels in obj, and handler case 4
                        // passes it to the media scanner.
                        Message updateMsg = new Message();
                        updateMsg.what = 4;
                        updateMsg.obj = file;
                        handler.sendMessage(updateMsg);
                    } else {
                        // Action 0 from "download only", or any other value, ends here with the
                        // code 3 toast.
                        handler.sendEmptyMessage(3);
                    }
                }
            });
        } else {
            Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
        }
    }

    public final void loadSavedRingtones() {//该方法只是为了初始化或者进行刷新铃声列表的时候调用
        // Reads the stored JSON text under "save_data" and casts it to String.
        String saveDataString = (String) PrefsHelper.get(context, "save_data", "save_data", "");
        Gson gson = new Gson();

        List<RingItem> listVersion;
        // Parsed as a list first; only if that gives null is the set form tried, and a parsed set
        // is copied into a list in its iteration order.
        listVersion = gson.fromJson(saveDataString, new TypeToken<List<RingItem>>() {
        }.getType());

        if (listVersion == null) {//尝试Set模式
            Set<RingItem> setVersion = gson.fromJson(saveDataString, new TypeToken<Set<RingItem>>() {
            }.getType());

            if (setVersion != null) {
                listVersion = new ArrayList<>(setVersion);
            }
        }

        // Cleared before adding, so a reload replaces the items rather than duplicating them; if
        // nothing parses, the list ends empty.
        ringtones.clear();
        if (listVersion != null) {
            ringtones.addAll(listVersion);
        }

        // 显示或隐藏空视图
        if (ringtones.size() > 0) {
            // After each load exactly one of emptyView and recyclerView is visible.
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        if (adapter != null) {
            // Passes the same list instance the adapter was built with, after it has been
            // refilled.
            adapter.setData(ringtones);
        }
    }

    public final void showDownloadChoice(final int position) {
        //初始化对话框
        downloadDialog = new DownloadOptionsDialog(getContext(), StyleIds.dialog_style);
        downloadDialog.setListener(new DownloadOptionsDialog.DownloadOptionsListener() {
            @Override
            public void onSetRingtone() {
                downloadRingtone(position, 1);
                downloadDialog.dismiss();
            }

            @Override
            public void onSaveToFolder() {
                downloadDialog.dismiss();
                downloadRingtone(position, 2);
            }

            @Override
            public void onDownloadOnly() {
                downloadRingtone(position, 0);
                downloadDialog.dismiss();
            }
        });
        downloadDialog.show();
    }

    //下载完成之后设置铃声的方法
    public void applyRingtone(String filePath) {
        try {
            File ringtoneFile = new File(filePath);
            // The title is the whole file name including its extension; "abc.mp3" is passed as
            // "abc.mp3".
            String title = ringtoneFile.getName();
            RingtoneSetter.setRingtone(context, ringtoneFile, title);

            handler.sendEmptyMessage(2);
        } catch (Exception e) {
            // Any exception from RingtoneSetter becomes code 5, the failure toast, instead of code
            // 2.
            Log.e("jdoe", "setMyRingtone failed: " + e.getMessage());
            handler.sendEmptyMessage(5);//设置来电铃声的结果通知
        }
    }

    // 铃声选中回调
    public interface RingtoneSelectListener {
        /**
         * position is 1-based, as both list fragments call it with index + 1.
         */
        void onRingtoneSelected(int position, String name, String url);
    }

}
