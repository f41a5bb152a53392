/*
 * Same list screen as the category fragment, but it reads names from a different string-array and
 * also takes part in WeChat login. loadRingList creates the SDK handle and fills ringList, then
 * setupRecycler binds it to a RingAdapter. Both the row click and the edit click pass a 1-based
 * index, name and URL to the host's listener. mainHandler also handles code 88, which shows a
 * fixed toast, and code 1, which pushes ringList into the adapter again. onClick reacts only to
 * the wechat login button.
 */
package app.ringtone.list;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import adapter.RingAdapter;
import base.BaseFragment;
import model.RingItem;
import util.FileUtil;
import dialog.ShareDialog;
import res.LayoutIds;
import res.StringArrayIds;
import res.ViewIds;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RingListFragment extends BaseFragment implements View.OnClickListener{
    public RecyclerView recyclerView;
    public RingAdapter adapter;
    public List<RingItem> ringList;
    public String savePath;
    public OnRingSelectListener selectListener;
    public IWXAPI wxApi;
    /**
     * Public and never assigned inside this class. onClick dismisses it, so it must be set before
     * the wechat button reaches onClick.
     */
    public ShareDialog loginPopup;
    public String[] ringNames;
    public int spareIndex = 0;
    public int spareCount = 0;

    public Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int what = msg.what;
            if (what == 88) {
                Toast.makeText(context, "\u7f51\u7edc\u52a0\u8f7d\u9519\u8bef", Toast.LENGTH_SHORT).show();
            } else if (what == 1) {
                Log.e("ringlog", "mList.size = " + ringList.size());
                adapter.setData(ringList);
                adapter.notifyDataSetChanged();
            } else if (what == 2) {
                Toast.makeText(context, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
            } else if (what == 3) {
                Toast.makeText(context, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
            } else if (what == 4) {
                // For code 4, msg.obj must be an Integer index into ringList. The file opened is
                // savePath/ringDownLoad/<name>.mp3.
                int index = (int) msg.obj;
                File mPath = new File(savePath + File.separator + "ringDownLoad", ringList.get(index).getName() + ".mp3");
                FileUtil.openFile(context, mPath);
            }
        }
    };

    public void setSelectListener(OnRingSelectListener listener) {
        selectListener = listener;
    }

    private void loadRingList() {
        // Created here because loadRingList runs in onCreateView, so the handle exists before
        // onClick can need it.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);
        ringList = new ArrayList<>();
        ringNames = getResources().getStringArray(StringArrayIds.ringListNames);
        for (String name : ringNames) {
            String url = "http://203.0.113.10:18040/wp-content/uploads/2026/06/" + name + ".mp3";
            // Each URL is the shared path plus the name and ".mp3". The play count (20万 to 219万)
            // and the duration (48秒 to 77秒) are random on every build.
            ringList.add(new RingItem(name, url, randomPlayCount(), randomDuration()));
        }
    }

    private void setupRecycler(View rootView) {
        recyclerView = rootView.findViewById(ViewIds.ringRecyclerView);
        recyclerView.setLayoutManager(new RingLinearLayoutManager(context));
        adapter = new RingAdapter(context, ringList);
        adapter.setOnItemClickListener(new RingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Positions past the end of ringList show a loading toast instead. For a valid
                // position the listener gets position + 1, so the first row is 1.
                if (ringList.size() > position) {
                    selectListener.onRingSelected(position + 1, ringList.get(position).getName(), ringList.get(position).getUrl());
                } else {
                    Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onItemEditClick(int position) {
                if (ringList.size() > position) {
                    selectListener.onRingSelected(position + 1, ringList.get(position).getName(), ringList.get(position).getUrl());
                } else {
                    Toast.makeText(context, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private String randomPlayCount() {
        // nextInt(200) + 20 gives 20 to 219. A new Random is made on each call.
        return (new Random().nextInt(200) + 20) + "万";
    }

    private String randomDuration() {
        return (new Random().nextInt(30) + 48) + "秒";
    }

    @Override
    public void onClick(View v) {
        // Taps on any other view id are ignored.
        if (v.getId() == ViewIds.wechatLoginButton) {
            // Dismissed before the install check, so the popup closes even when the method returns
            // early.
            loginPopup.dismiss();
            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(context, "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(LayoutIds.fragmentRingList, container, false);
        // Stored before the list is built, because the code 4 branch of mainHandler builds file
        // paths from it.
        savePath = context.getExternalFilesDir(null).getPath();
        loadRingList();
        setupRecycler(rootView);
        return rootView;
    }

    public interface OnRingSelectListener {
        void onRingSelected(int index, String name, String url);
    }
}
