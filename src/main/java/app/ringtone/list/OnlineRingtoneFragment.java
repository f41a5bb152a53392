/*
 * Builds a fixed list of online ringtones from a string-array resource and shows it in a
 * RecyclerView. Each ringtone gets a server URL and randomly generated play-count and duration
 * labels. onCreateView sets saveDir, fills ringtones, and then hands that same list to the
 * adapter. Taps on an item or its edit control go out through RingtoneSelectListener with a
 * 1-based position. The handler turns message codes into toasts, or into a media scan of a
 * downloaded file named after the item.
 */
package app.ringtone.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import adapter.RingAdapter;
import base.BaseFragment;
import model.RingItem;
import res.LayoutIds;
import res.StringArrayIds;
import res.ViewIds;
import util.FileUtil;

import com.bralerix.ringdownload.util.RingLinearLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class OnlineRingtoneFragment extends BaseFragment {

    /**
     * Path of the app-specific external files directory, set in onCreateView; handler case 4
     * builds file paths under it.
     */
    public String saveDir;
    public List<RingItem> ringtones;
    public RecyclerView recyclerView;
    public RingAdapter adapter;
    public String[] names;
    public int lastSelectedIndex = 0;
    public int lastDownloadIndex = 0;
    public RingtoneSelectListener listener;

    // 默认的构造函数
    public OnlineRingtoneFragment() {
    }

    /**
     * Codes 2 and 3 only show toasts, and code 4 triggers a media scan; any other code is ignored.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    Toast.makeText(context, "设置来电铃声成功！",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(context, "下载成功 保存于localSong文件夹下",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    // obj must be an Integer index into ringtones. For example, index 0 with name
                    // "abc" scans <saveDir>/ringDownLoad/abc.mp3.
                    int position = (int) msg.obj;
                    File file = new File(saveDir + File.separator
                            + "ringDownLoad", ringtones.get(position).getName()
                            + ".mp3");
                    FileUtil.scanFile(context, file);
                    break;
                default:
                    break;
            }

        }
    };

    // 数据加载
    private void loadRingtoneData() {
        // A fresh list on each load, so a second onCreateView replaces the items rather than
        // appending to them.
        ringtones = new ArrayList<>();
        // 从资源中读取铃声名称
        names = getResources().getStringArray(
                StringArrayIds.ring_names);

        // Name, URL，播放量，持续时间
        // 服务端地址
        for (String name : names) {
            // One item per resource name, in resource order; the URL is the fixed base path plus
            // the raw name plus ".mp3".
            ringtones.add(new RingItem(name, "http://203.0.113.20:18040/wp-content/uploads/2026/06/" + name + ".mp3",
                                        randomPlayCount(), randomDuration()));
        }
    }

    // 初始化RecyclerView
    private void initRecyclerView(View rootView) {
        recyclerView = rootView.findViewById(ViewIds.ring_recycler_view);
        // 设置布局管理器
        recyclerView.setLayoutManager(new RingLinearLayoutManager(context));

        // 设置适配器
        adapter = new RingAdapter(context, ringtones);
        adapter.setOnItemClickListener(new RingAdapter.OnItemClickListener() {
            @Override
            public void onItemEditClick(int position) {
                // Positions past the end of the list get a "loading" toast instead of a callback.
                // Index 0 is reported as position 1.
                if (ringtones.size() > position) {
                    listener.onRingtoneSelected(position + 1, ringtones.get(position).getName(), ringtones.get(position).getUrl());
                }
                else {
                    Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onItemClick(final int position){
                if (ringtones.size() > position) {
                    // Same guard and 1-based position as the edit click. listener must be set
                    // through setListener before any click, because it is called without a null
                    // check.
                    listener.onRingtoneSelected(position + 1, ringtones.get(position).getName(), ringtones.get(position).getUrl());//在线铃声列表项被点击的时候
                }
                else {
                    Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }
        });

        recyclerView.setAdapter(adapter);
    }

    // 随机播放量
    private String randomPlayCount() {
        // nextInt(200) yields 0 to 199, so the label runs from 20万 to 219万; a draw of 57 gives
        // "77万".
        return (new Random().nextInt(200) + 20) + "万";
    }

    // 随机持续时间
    private String randomDuration() {
        // nextInt(30) yields 0 to 29, so the label runs from 48秒 to 77秒; a draw of 0 gives "48秒".
        return (new Random().nextInt(30) + 48) + "秒";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(LayoutIds.fragment_online_ring, container, false);
        saveDir = context.getExternalFilesDir(null).getPath();// 使用应用专属目录
        // Data must load before initRecyclerView, because the adapter is built around the
        // ringtones list.
        loadRingtoneData();//加载铃声数据
        initRecyclerView(rootView);//初始化 RecyclerView

        return rootView;
    }

    // 设置铃声选中回调
    public void setListener(RingtoneSelectListener l) {
        this.listener = l;
    }

    // 铃声选中回调
    public interface RingtoneSelectListener {
        void onRingtoneSelected(int position, String name, String url);
    }

}
