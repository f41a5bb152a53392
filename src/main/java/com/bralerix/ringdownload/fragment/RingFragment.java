/*
 * Shows a list of ringtones scraped from a web page and lets the user play, favourite, download,
 * share or set any row as the incoming-call ringtone, while placing a banner ad and gating some
 * actions behind a reward video. onCreateView runs initData, which builds the thread pool and
 * queues the first doRequest, and then initView, which wires the views. Category tiles, the search
 * box and the retry button all queue doRequest on the pool. doRequest fills mList with rows and
 * mPathList with play URLs, which share indexes, and sends numbered messages to mHandler so that
 * every view change runs on the main thread. The edit action on a row runs checkPermission and a
 * BottomDialog, and then either calls downLoadRing directly or goes through showDialog and showAd,
 * which use the stored pos and type fields when the ad closes.
 */
package com.bralerix.ringdownload.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.DislikeInfo;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.PersonalizationPrompt;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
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
import com.bralerix.ringdownload.util.DislikeDialog;
import com.bralerix.ringdownload.util.DownloadUtil;
import com.bralerix.ringdownload.util.FileUtil;
import com.bralerix.ringdownload.util.PreferenceHelper;
import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.bralerix.ringdownload.widget.BottomDialog;
import com.bralerix.ringdownload.widget.LoadingView;
import com.bralerix.ringdownload.widget.WxLoginPopwindow;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 铃声界面
 */
public class RingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Shown in place of the list when there is no network or the list page cannot be fetched
     * (message 88), and hidden again by message 99.
     */
    private LinearLayout llNoNet;
    private TextView tvRetry;
    /**
     * Category tiles. onClick maps each one to a fixed list or search URL; rlOpen opens login or
     * ordering instead.
     */
    private RelativeLayout rlFire, rlDy, rlSearche, rlDj, rlKtv, rlGirl, rlEng, rlSave, rlClear, rlSing,rlOpen;
    private RecyclerView rvSong;
    private EditText etInput;
    private TextView tvSearch;
    private RingListAdapter mAdapter;
    /**
     * List page loaded by the rl_fire tile and by the retry button.
     */
    private static final String mp3LingUrl = "https://www.13400.com/mp3ling/";
    /**
     * Search prefix. Typed keywords are percent-encoded as UTF-8 and appended to it, while the
     * constants below append fixed keywords that are already encoded.
     */
    private static final String baseSearche = "https://search.13400.com/search.php?x=0&y=0&keyword=";
    /**
     * Set true by doRequest before the list is cleared and reset by message 1. While it is true,
     * the touch listener on rvSong swallows every touch.
     */
    private boolean isRefresh = false;
    private IWXAPI api;
    /**
     * Last RecyclerView scroll state. Tile and search-button tasks call doRequest only when it is
     * 0 (idle), so a tap made while the list is still moving loads nothing.
     */
    private int isScroll = 0;
    private static final String douyinSearchUrl = baseSearche + "%E6%8A%96%E9%9F%B3";
    private static final String freshSearchUrl = baseSearche + "%E6%B8%85%E6%96%B0";
    private static final String westernSearchUrl = "https://search.13400.com/search.php?keyword=%E6%AC%A7%E7%BE%8E";
    private static final String girlSearchUrl = baseSearche + "%E5%A5%B3%E7%94%9F";
    private static final String djUrl = "https://www.13400.com/djling/";
    private static final String classicSearchUrl = "https://search.13400.com/search.php?keyword=%E7%BB%8F%E5%85%B8";
    /**
     * One progress dialog, reused for download progress (message 9) and closed by messages 2, 3, 4
     * and 6 and by the failure path of setMyRingtone.
     */
    private ProgressDialog dialog;
    private WxLoginPopwindow popwindow;
    private FrameLayout flAd;
    private BottomDialog bottomDialog;
    /**
     * Created in initData and shut down in onDestroyView. Every doRequest runs on one of its
     * threads.
     */
    private ThreadPoolExecutor poolExecutor;
    /**
     * Play URLs. Entry i belongs to row i of mList. It is filled only after message 1 has shown
     * the rows, so while loading it can be shorter than mList. A Vector is used because pool
     * threads write it and the main thread reads it.
     */
    private Vector<String> mPathList;
    private LoadingView loadingView;
    /**
     * App-specific external files directory. Downloads go to its ringDownLoad subfolder, and
     * message 4 rebuilds file paths from it.
     */
    private String sdCardPath;
    private static final String latestUrl = "https://www.13400.com/zuixin/";
    private static final String jayChouSearchUrl = "https://search.13400.com/search.php?keyword=%E5%91%A8%E6%9D%B0%E4%BC%A6";
    private static final String duanxinUrl = "https://www.13400.com/duanxin/";
    private static final String musicSearchUrl = "https://search.13400.com/search.php?keyword=%E9%9F%B3%E4%B9%90";
    private static final String funnySearchUrl = "https://search.13400.com/search.php?keyword=%E6%90%9E%E7%AC%91";
    /**
     * Action chosen in the bottom dialog, stored so the reward-ad close callback can replay it: 0
     * download, 1 set ringtone, 2 share.
     */
    private int type=0;
    /**
     * Row index saved by checkPermission for the same reward-ad replay.
     */
    private int pos=0;
    /**
     * Log tag used by the reward video callbacks in showAd.
     */
    public static final String TAG = "ADManager";
    private ADManager manager;
    //用于存放从网络下载下来的RingInfo信息
    private List<RingInfo> mList;
    /**
     * A Handler built with no looper argument binds to the looper of the thread that constructs
     * the fragment. Pool threads and download callbacks only send numbered messages here, so all
     * view and dialog work happens on that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Codes: 1 rows ready, 2 ringtone set, 3 download saved, 4 share (obj = row), 5 show
            // loading, 6 download failed, 9 progress (obj = percent), 88 load error, 99 network
            // present, 100 delayed ad check.
            switch (msg.what) {
                case 1:
                    Log.e("RingLog","mList.size = "+mList.size());
                    // Hands the adapter the same list instance that doRequest fills, so the rows
                    // on screen are whatever the pool thread has parsed so far.
                    mAdapter.setData(mList);
                    loadingView.dismiss();
                    // Lets the list take touches again after the reload.
                    isRefresh = false;
                    break;
                case 2:
                    dialog.dismiss();
                    Toast.makeText(mContext, "设置来电铃声成功！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载成功 保存于localSong文件夹下", Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    dialog.dismiss();
                    int position2 = (int) msg.obj;
                    // Rebuilds the path downLoadRing wrote to, because sdCardPath and
                    // getExternalFilesDir(null) name the same directory; for a row called X it
                    // shares ringDownLoad/X.mp3.
                    File f = new File(sdCardPath + File.separator + "ringDownLoad", mList.get(position2).getRingName() + ".mp3");
                    FileUtil.shareFile(mContext, f);
                    break;
                case 5:
                    if (loadingView != null) {
                        loadingView.show();
                    }
                    break;
                case 6:
                    dialog.dismiss();
                    Toast.makeText(mContext, "下载失败，请检查网络", Toast.LENGTH_SHORT).show();
                    break;
                case 9:
                    int progress = (int) msg.obj;
                    // The style and message are reapplied on every progress update; the dialog is
                    // shown only on the first one.
                    dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    dialog.setProgress(progress);
                    dialog.setMessage("下载进度");
                    // Later progress messages only move the bar, because the dialog is already
                    // showing.
                    if (!dialog.isShowing()) {
                        dialog.show();
                    }
                    break;
                case 88:
                    loadingView.dismiss();
                    Toast.makeText(mContext, "网络加载错误", Toast.LENGTH_SHORT).show();
                    llNoNet.setVisibility(View.VISIBLE);
                    rvSong.setVisibility(View.GONE);
                    break;
                case 99:
                    llNoNet.setVisibility(View.GONE);
                    rvSong.setVisibility(View.VISIBLE);
                    break;
                case 100:
                    long time =System.currentTimeMillis();
                    // The helper's result for the fixed cut-off date is multiplied by 1000 so it
                    // can be compared with currentTimeMillis.
                    long t = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L;
                    // The banner ad loads only once the current time is past the cut-off.
                    if (time>t) {
                        loadAd();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The status-bar spacer inside the layout is coloured before the view is returned.
        View view = inflater.inflate(R.layout.fragment_ring, container, false);
        setStatusBarColor(view, R.id.tv_status_bar, 0);
        // Must be set before any share message arrives, because message 4 builds its file path
        // from it.
        sdCardPath = mContext.getExternalFilesDir(null).getPath();
        // initData must run before initView, because initView builds the adapter around mList and
        // its listeners queue work on poolExecutor.
        initData();
        initView(view);
        return view;
    }

    private void initData() {

        // Handle used by the tv_wx_login branch of onClick to check for the app and send the login
        // request.
        api = WXAPIFactory.createWXAPI(mContext, "YOUR_WECHAT_APP_ID", false);
        // 构建阻塞队列，里面放置的是要执行的任务
        LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue(50);
        // 核心线程 20，最大线程 60，空闲线程存活 10 秒
        poolExecutor = new ThreadPoolExecutor(
                20,
                60,
                10,
                TimeUnit.SECONDS,
                queue);
        // Created before initView, which wraps this exact list in the adapter.
        mList = new ArrayList<>();
        mPathList = new Vector<>();

        // The loading view is shown before the first fetch; message 1 or 88 dismisses it.
        loadingView = new LoadingView(mContext, R.style.CustomDialog);
        if (loadingView != null) {
            loadingView.show();
        }

        // The first screen shows the latest list page.
        poolExecutor.execute(new Runnable() {
            @Override
            public void run() {
                doRequest(latestUrl);
            }
        });
    }

    private void initView(View view) {
        llNoNet = view.findViewById(R.id.ll_no_net);
        tvRetry = view.findViewById(R.id.tv_retry);
        tvRetry.setOnClickListener(this);
        tvSearch = view.findViewById(R.id.tv_search);
        tvSearch.setOnClickListener(this);
        rvSong = view.findViewById(R.id.rv_ring);
        rlFire = view.findViewById(R.id.rl_fire);
        rlDy = view.findViewById(R.id.rl_douyin);
        rlSearche = view.findViewById(R.id.rl_search);
        rlDj = view.findViewById(R.id.rl_dj);
        rlKtv = view.findViewById(R.id.rl_ktv);
        rlGirl = view.findViewById(R.id.rl_girl);
        rlEng = view.findViewById(R.id.rl_en);
        rlSave = view.findViewById(R.id.rl_save);
        rlClear = view.findViewById(R.id.rl_clear);
        rlSing = view.findViewById(R.id.rl_singer);
        rlOpen = view.findViewById(R.id.rl_open);

        etInput = view.findViewById(R.id.et_input);
        // The search button is visible only while the trimmed input is non-empty.
        etInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the whole field rather than the change arguments, so a string of spaces
                // counts as empty.
                String searche = etInput.getText().toString().trim();
                if (TextUtils.isEmpty(searche)) {
                    tvSearch.setVisibility(View.GONE);
                } else {
                    tvSearch.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        etInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The soft keyboard's search action arrives without a KeyEvent.
                if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // 搜索功能具体的代码  获取输入框当中的内容
                    String searche = etInput.getText().toString().trim();
                    // Input that contains any one of these fixed substrings is refused with a
                    // toast, and no request is sent.
                    if (searche.contains("主席") || searche.contains("习近") || searche.contains("讲话") || searche.contains("周总理")
                            || searche.contains("周恩来") || searche.contains("全国人大") || searche.contains("主席重要讲话")
                            || searche.contains("重要") || searche.contains("恩来") || searche.contains("总理")) {

                        Toast.makeText(mContext, "输入含有非法词汇", Toast.LENGTH_SHORT).show();
                    } else {
                        // The loading view is shown on the main thread before the pool picks up
                        // the task; doRequest then also sends message 5.
                        if (loadingView != null) {
                            loadingView.show();
                        }
                        poolExecutor.execute(new Runnable() {
                            @Override
                            public void run() {
                                String param = "";
                                try {
                                    // Encoding to UTF-8 cannot throw in practice, because every
                                    // Java platform supports that charset. The catch only logs,
                                    // and in that case no request is made.
                                    param = URLEncoder.encode(searche, "utf-8");
                                    String searcheUrl = baseSearche + param;
                                    doRequest(searcheUrl);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    }
                    // Both handled actions consume the event, even when the input was refused; any
                    // other action returns false so the default editor handling runs.
                    return true;
                }
                return false;
            }
        });
        rlFire.setOnClickListener(this);
        rlDy.setOnClickListener(this);
        rlSearche.setOnClickListener(this);
        rlDj.setOnClickListener(this);
        rlKtv.setOnClickListener(this);
        rlGirl.setOnClickListener(this);
        rlEng.setOnClickListener(this);
        rlSave.setOnClickListener(this);
        rlClear.setOnClickListener(this);
        rlSing.setOnClickListener(this);
        rlOpen.setOnClickListener(this);


        // The dialog is created once per fragment instance. It is made non-cancelable so that only
        // the handler messages close it.
        if (dialog == null) {
            dialog = new ProgressDialog(mContext);
        }
        dialog.setCancelable(false);
        // Rows are laid out by the app's own RingLinearLayoutManager.
        rvSong.setLayoutManager(new RingLinearLayoutManager(mContext));

        rvSong.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch, so rows that doRequest is clearing and
                // refilling cannot be scrolled or tapped.
                if (isRefresh) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        rvSong.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Log.e("RingLog", "newState --------  " + newState);
                // Stores the RecyclerView state: 0 idle, 1 dragging, 2 settling. Only 0 lets the
                // queued tile tasks load.
                isScroll = newState;
            }
        });

        mAdapter = new RingListAdapter(mContext, mList);
        mAdapter.setOnItemClickListener(new RingListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                // Plays only once both lists hold the row. Play URLs resolve after the rows
                // appear, so an early tap gets the "loading" toast instead.
                if (mPathList.size() > position) {
                    if (mList.size() > position) {
                        // The row number is passed 1-based. mListener must be registered through
                        // setPlayMusicListener before any row is tapped.
                        mListener.play(position + 1, mList.get(position).getRingName(), mPathList.get(position));
                    } else {
                        Toast.makeText(mContext, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mContext, "加载中，请稍等", Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onItemEditClick(int position) {
                //设置项
                checkPermission(position);
            }
        });
        rvSong.setAdapter(mAdapter);
        manager = ADManager.getInstance();
        flAd = view.findViewById(R.id.fl_ad);
        // Users with a stored pay_result see no banner ad.
        if (!PreferenceHelper.get(mContext,"ring_data","pay_result",false)) {
            long time =System.currentTimeMillis();
            long t = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L;
            // Once firstRule is set, the ad loads at once (after the cut-off); otherwise message
            // 100 rechecks in 10 * 1000 = 10000 ms.
            if (PreferenceHelper.get(mContext,"ring_data","firstRule",false)) {
                if (time>t) {
                    loadAd();
                }
            } else {
                mHandler.sendEmptyMessageDelayed(100,10*1000);
            }
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The delayed ad check needs the activity, and the next view sends it again; the next
        // view's initData makes a new pool, so this view's one is shut down.
        mHandler.removeMessages(100);
        // shutdown stops the pool from accepting new tasks but lets running and queued ones
        // finish.
        poolExecutor.shutdown();
    }

    //获取广告
    private void loadAd() {
        // The full display width in pixels is passed as the accepted width of the express ad.
        int width = getActivity().getWindowManager().getDefaultDisplay().getWidth();
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_AD_CODE_ID")
                .setExpressViewAcceptedSize(width, 0)
                .setAdCount(1).build();
        // Uses the ad client held by the shared ADManager instance. An error is ignored, which
        // leaves flAd empty.
        manager.mTTAdNative.loadNativeExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty result leaves the container untouched.
                if (ads == null || ads.isEmpty()) {
                    return;
                }

                //设置广告互动监听回调
                bindAdListener(ads);
                //开始展示广告
            }
        });
    }

    private void bindAdListener(List<TTNativeExpressAd> ads) {

        // Each ad is rendered and then placed in flAd. getVideoView clears the container first, so
        // only the last ad of the list stays visible; with setAdCount(1) there is one.
        for (TTNativeExpressAd ad : ads) {
            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                }

                @Override
                public void onAdShow(View view, int type) {
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                }
            });

            // Rendering is started before the express view is attached to the container.
            ad.render();
            getVideoView(flAd, ad);
        }

    }

    /**
     * 显示视频广告view
     */
    private View getVideoView(FrameLayout adCount, @NonNull TTNativeExpressAd ad) {
        // Dislike and download handling are bound before the view is attached, and only when the
        // container exists.
        bindData(adCount, ad);
        if (adCount != null) {
            View expressView = ad.getExpressAdView();
            if (expressView != null) {
                adCount.removeAllViews();
                // The view is added only if it has no parent, since addView throws
                // IllegalStateException for a child that is already attached elsewhere.
                if (expressView.getParent() == null) {
                    adCount.addView(expressView);
                }
            }
        }
        // Returns the container, not the ad view.
        return adCount;
    }

    private void bindData(FrameLayout adCount, TTNativeExpressAd ad) {
        // false selects the SDK's default dislike popup, not the custom DislikeDialog branch.
        bindDislike(ad, false);
        // The download listener is attached only to ads whose interaction type is an app download.
        if (ad.getInteractionType() == TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            bindDownloadListener(ad);
        }

    }

    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // The custom dialog needs filter words to list; without any, no dislike UI is attached
        // here.
        if (customStyle) {
            //使用自定义样式
            DislikeInfo dislikeInfo = ad.getDislikeInfo();
            if (dislikeInfo == null || dislikeInfo.getFilterWords() == null || dislikeInfo.getFilterWords().isEmpty()) {
                return;
            }

            final DislikeDialog dislikeDialog = new DislikeDialog(mContext, dislikeInfo);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                }
            });
            dislikeDialog.setOnPersonalizationPromptClick(new DislikeDialog.OnPersonalizationPromptClick() {
                @Override
                public void onClick(PersonalizationPrompt personalizationPrompt) {

                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //使用默认模板中默认dislike弹出样式
        ad.setDislikeCallback((Activity) mContext, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value, boolean enforce) {
                // Any dislike choice hides the ad container; the enforce flag changes nothing
                // after that.
                flAd.setVisibility(View.GONE);
                //用户选择不喜欢原因后，移除广告展示
                if (enforce) {
                    return;
                }
            }

            @Override
            public void onCancel() {
                // Cancelling the dislike popup also hides the container.
                flAd.setVisibility(View.GONE);
            }

            @Override
            public void onShow() {

            }
        });
    }

    private void bindDownloadListener(TTNativeExpressAd ad) {
        ad.setDownloadListener(new TTAppDownloadListener() {
            // One flag per ad listener, set on the first active-download callback.
            private boolean mHasShowDownloadActive = false;

            @Override
            public void onIdle() {
                if (!isValid()) {
                    return;
                }
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                }
            }

            @Override
            @SuppressLint("SetTextI18n")
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onInstalled(String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                if (!isValid()) {
                    return;
                }

            }

            private boolean isValid() {
                // Always true, so every callback passes its guard.
                return true;
            }
        });
    }

    /**
     * 检查系统授权
     *
     * @param position
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void checkPermission(int position) {
        // The row is stored so showAd's close callback can download it later.
        pos=position;
        // 6.0 动态授权
        int result = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a system request is made with code 10000 and the method
        // ends. The user has to tap the row again after granting it.
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(mContext, "请开通相关权限，否则无法正常使用本应用！", Toast.LENGTH_SHORT).show();
            }
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 10000);
        } else {
            // 进行一个动态授权的跳转，设置添加修改系统设置
            boolean key = Settings.System.canWrite(getActivity());
            if (!key) {
                Toast.makeText(mContext, "请在该设置页面勾选，才可以使用设置铃声功能", Toast.LENGTH_SHORT).show();

                Uri packageURI = Uri.parse("package:" + getActivity().getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, packageURI);
                startActivity(intent);
            } else {
                // The action sheet captures position directly; only the reward-ad path relies on
                // pos and type.
                bottomDialog = new BottomDialog(getContext(), R.style.ShareDialog);
                bottomDialog.setOnEditListener(new BottomDialog.EditListener() {
                    @Override
                    public void save() {
                        // 点击收藏，保存到偏好设置
                        //添加到收藏集合里面
                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                        bottomDialog.dismiss();
                        String key = "save_data";
                        // Favourites are kept as one JSON array of RingInfo under key "save_data"
                        // in the preference file of the same name; the default is an empty string.
                        String spName = PreferenceHelper.get(mContext, "save_data", key, "");

                        Gson gson = new Gson();
                        // Gson returns null for the empty default, which the next check turns into
                        // a new set. Whether adding the same ring twice collapses depends on
                        // RingInfo's equals and hashCode.
                        Set<RingInfo> ringInfoSet = gson.fromJson(spName, new TypeToken<Set<RingInfo>>() {
                        }.getType());

                        if (ringInfoSet == null) {
                            ringInfoSet = new HashSet<>();
                        }
                        ringInfoSet.add(mList.get(position));

                        String tempJson = gson.toJson(ringInfoSet);

                        PreferenceHelper.put(mContext, "save_data", key, tempJson);

                        Toast.makeText(mContext, "收藏成功", Toast.LENGTH_SHORT).show();
                        // Broadcasts the "saveRequest" action so other screens listening for it
                        // can reload favourites.
                        Intent intent = new Intent("saveRequest");
                        getActivity().sendBroadcast(intent);
                    }

                    @Override
                    public void share() {
                        // 回调分享
                        bottomDialog.dismiss();
                        // type is set before the gate so that, if the reward ad path is taken, its
                        // close callback repeats this same action.
                        type=2;
                        // Paid users share at once. Unpaid users share at once before the cut-off,
                        // and after it must watch an ad or subscribe.
                        if (PreferenceHelper.get(mContext, "ring_data", "pay_result", false)){
                            downLoadRing(position, 2);
                        } else{
                            long time =System.currentTimeMillis();
                            long t = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L;
                            if (time>t) {
                                showDialog();
                            } else {
                                downLoadRing(position, 2);
                            }
                        }
                    }

                    @Override
                    public void down() {
                        // 回调下载
                        bottomDialog.dismiss();
                        // Same gate as share, with setting 0, which means save only.
                        type=0;
                        if (PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            downLoadRing(position, 0);
                        } else{
                            long time =System.currentTimeMillis();
                            long t = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L;
                            if (time>t) {
                                showDialog();
                            } else {
                                downLoadRing(position, 0);
                            }
                        }

                    }

                    @Override
                    public void set() {
                        //回调设置
                        bottomDialog.dismiss();
                        // Same gate again, with setting 1, which sets the ringtone after the
                        // download.
                        type=1;
                        if (PreferenceHelper.get(mContext,"ring_data","pay_result",false)){
                            downLoadRing(position, 1);
                        }else{
                            long time =System.currentTimeMillis();
                            long t = DateUtil.commonChangeUnixDate("yyyy-MM-dd","2023-03-24")*1000L;
                            if (time>t) {
                                showDialog();
                            } else {
                                downLoadRing(position, 1);
                            }
                        }
                    }
                });
                bottomDialog.show();
            }
        }
    }

    private void showDialog() {
        // Two choices: watch a reward video, which later downloads, or open OrderActivity.
        Dialog aDialog = new Dialog(mContext);
        aDialog.setContentView(R.layout.dialog_ad1);
        aDialog.setCanceledOnTouchOutside(false);
        TextView tvLook = aDialog.findViewById(R.id.tv_look);
        tvLook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                showAd();
            }
        });
        TextView tvOpen = aDialog.findViewById(R.id.tv_open_vip);
        tvOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aDialog.dismiss();
                startActivity(new Intent(getActivity(), OrderActivity.class));
            }
        });
        aDialog.show();
    }

    private void showAd() {
        // The ad is shown only if one was loaded earlier; otherwise a toast appears and another
        // load starts.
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
                    // Starts loading the next ad before downloading the row remembered by pos with
                    // the action in type.
                    manager.loadRewardVideoAd(getContext());
                    downLoadRing(pos, type);
                }

                @Override
                public void onVideoComplete() {
                    Log.d(TAG, "Callback --> rewardVideoAd complete");
                    // Also preloads after a full view; both callbacks may fire for one showing.
                    manager.loadRewardVideoAd(getContext());
                }

                @Override
                public void onVideoError() {
                    Log.e(TAG, "Callback --> rewardVideoAd error");
                }

                @Override
                public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {
                }

                @Override
                public void onSkippedVideo() {
                    Log.e(TAG, "Callback --> rewardVideoAd has onSkippedVideo");
                }

                @Override
                public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                    String logString = "verify:" + rewardVerify + " amount:" + rewardAmount + " name:" + rewardName +
                            " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                    Log.e(TAG, "Callback --> " + logString);
                }
            });
            //在获取到广告后展示
            manager.mttRewardVideoAd.showRewardVideoAd(getActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
            // The field is cleared right after showing, so each loaded ad is shown once and the
            // next call waits for loadRewardVideoAd.
            manager.mttRewardVideoAd = null;
        } else {
            Toast.makeText(getContext(), "请在网络良好状态下重试", Toast.LENGTH_SHORT).show();
            manager.loadRewardVideoAd(getContext());
        }
    }

    private void downLoadRing(int position, int setting) {
        // The same directory that message 4 rebuilds from sdCardPath.
        String savePath = mContext.getExternalFilesDir(null) +File.separator+"ringDownLoad";
        // Requires the row's play URL to be resolved already; otherwise the download is refused
        // with a toast.
        if (mPathList.size() > position) {

            // The file is saved as the ring name plus ".mp3", so rows with the same name overwrite
            // one another.
            DownloadUtil.get().download(mPathList.get(position), savePath, mList.get(position).getRingName() + ".mp3", new DownloadUtil.OnDownloadListener() {
                @Override
                public void onDownloadSuccess(File file) {
                    Log.e("RingLog", "onDownloadSuccess");
                    // setting 1 sets the ringtone from the callback, 2 posts a share message with
                    // the row, and anything else (0) reports the download as saved.
                    if (setting == 1) {
                        String path = savePath + File.separator+mList.get(position).getRingName() + ".mp3";
                        setMyRingtone(path);
                    } else if (setting == 2) {
                        // The row goes in obj so that message 4 can rebuild the file path from
                        // mList.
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
                    Log.e("RingLog", "onDownloading");
                    // Every progress callback becomes message 9 carrying the percent, so the
                    // dialog is updated on the main thread.
                    Message message = new Message();
                    message.what = 9;
                    message.obj = progress;
                    mHandler.sendMessage(message);
                }

                @Override
                public void onDownloadFailed(Exception e) {
                    Log.e("RingLog", "onDownloadFailed = " + e.getMessage());
                    // Message 6 closes the progress dialog and shows the failure toast.
                    mHandler.sendEmptyMessage(6);
                }
            });
        } else {
            Toast.makeText(mContext, "下载失败", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * 根据 path 设置 来电铃声
     *
     * @param path 设置铃声的路径
     */
    public void setMyRingtone(String path) {
        // Builds a MediaStore audio row for the file that is flagged as a ringtone only.
        File sdfile = new File(path);
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DATA, sdfile.getAbsolutePath());
        cv.put(MediaStore.MediaColumns.TITLE, sdfile.getName());
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        cv.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        cv.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        cv.put(MediaStore.Audio.Media.IS_ALARM, false);
        cv.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // MediaStore chooses the audio table that matches the file's path.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(sdfile.getAbsolutePath());
        // Any existing row for this same file path is deleted first, so setting the same ring
        // twice does not leave two entries.
        mActivity.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{sdfile.getAbsolutePath()});
        Uri newUri = mActivity.getContentResolver().insert(uri, cv);
        if (newUri == null) {
            // the media store refused the entry: no ringtone is set, and no success is shown
            mHandler.post(() -> {
                dialog.dismiss();
                Toast.makeText(mContext, "设置来电铃声失败", Toast.LENGTH_SHORT).show();
            });
            return;
        }
        // Needs the write-settings grant that checkPermission checked before the action sheet
        // opened.
        RingtoneManager.setActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE, newUri);

        // Message 2 closes the progress dialog and reports success.
        mHandler.sendEmptyMessage(2);
    }

    /**
     * Runs on a pool thread. It clears the list, blocks touches, fetches the list page, posts
     * message 1, then fetches each detail page one by one for its play URL. A page of 30 rows
     * therefore costs 31 requests, and the rows appear before their play URLs exist. Requests
     * run one at a time, so a second category or search waits instead of refilling the shared
     * lists while the first still fills them.
     */
    private synchronized void doRequest(String url) {
        try {


            //清空集合
            mList.clear();
            // Set before the loading view is requested, so touches are blocked from the moment the
            // list is cleared.
            isRefresh = true;
            mHandler.sendEmptyMessage(5);
            if (isNetworkConnected(mContext)) {
                    // Message 99 hides the no-network layout before the fetch starts.
                    mHandler.sendEmptyMessage(99);

                Document document = null;

                try {
                    document = Jsoup.connect(url).get();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (document == null) {
                    // A failed fetch leaves document null, and message 88 shows the error layout.
                    mHandler.sendEmptyMessage(88);
                } else {
                    // Rows are the list items under the element with class "contents mu_1". If
                    // there are no direct ul > li children, li elements inside a div under a ul
                    // are used instead.
                    Elements list = document.getElementsByClass("contents mu_1");

                    Elements select = list.select("ul > li");

                    if (select.size() > 0) {
                        for (Element element : select) {
                            String name = element.text();
                            // "abs:href" resolves the link against the page URL, giving each row
                            // an absolute detail-page address.
                            String path = element.select("a").attr("abs:href");
                            // The play count and length are random, not read from the page.
                            RingInfo ringInfo = new RingInfo(name, path, ranPlay(), ranSize());
                            mList.add(ringInfo);
                        }
                    } else {
                        Elements list2 = list.select("ul");

                        for (Element element : list2.select("div").select("li")) {
                            String name = element.text();
                            String path = element.select("a").attr("abs:href");
                            RingInfo ringInfo = new RingInfo(name, path, ranPlay(), ranSize());
                            mList.add(ringInfo);
                        }
                    }
                    // Rows are shown now, while every play URL is still missing.
                    mHandler.sendEmptyMessage(1);
                }

                // mPathList is cleared only when new rows were found; an empty result leaves old
                // URLs, which onItemClick's mList size check then screens out.
                if (mList.size() > 0) {
                    mPathList.clear();
                    // 根据每一个数据的pathUrl ，去遍历播放地址
                    for (int i = 0; i < mList.size(); i++) {
                        // 解析详情页拿到播放的真实地址
                        String playUrl = getPlayUrl(mList.get(i).getRingPath());
                        // replaceAll reads its first argument as a regular expression and rewrites
                        // that host text in the play URL.
                        String replacedUrl = playUrl.replaceAll("8js.net", "13400.com/");
                        // A failed detail page still adds an empty string, which keeps index i of
                        // both lists on the same row.
                        mPathList.add(replacedUrl);
                    }
                }
            } else {
                mHandler.sendEmptyMessage(88);
            }
        } catch (Exception e) {
            // After a runtime failure, message 1 still takes the loading view away and frees the
            // list's touches, showing what was parsed.
            Log.e("RingLog", " eeeeeeeeeeeeeee    = " + e.getMessage());
            mHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Returns false for a null context or when there is no active network, and otherwise the
     * network's availability.
     */
    public boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    // 每一个20万--219万的随机播放数
    private String ranPlay() {
        Random random = new Random();
        int temp = random.nextInt(200) + 20;
        return temp + "万";
    }

    // 随机每一个铃声长度参数  48秒-77秒
    private String ranSize() {
        Random random = new Random();
        int temp = random.nextInt(30) + 48;
        return temp + "秒";

    }

    /**
     * 获取播放动的地址
     *
     * @param path
     */

    private String getPlayUrl(String path) {
        // Returns an empty string when the path is empty, the fetch fails, or the page has no
        // audio src.
        String newPath = "";
        Document document = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                document = Jsoup.connect(path).get();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(path) && document != null) {
            Elements elements = document.select("div.playercode");
            //获取audio标签的src，即数据的真实路径
            Elements elementsByAtr = elements.select("audio");
            // Jsoup's attr returns an empty string when no matched element carries src.
            String secondPath = elementsByAtr.attr("src");
            newPath = secondPath;
        }
        return newPath;
    }


    @Override
    public void onClick(View v) {
        // Tile taps only queue a task; the scroll check happens later, on the pool thread, when
        // the task runs.
        switch (v.getId()) {
            case R.id.rl_clear:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(freshSearchUrl);
                        }
                    }
                });
                break;
            case R.id.rl_dj:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(djUrl);
                        }
                    }
                });
                break;
            case R.id.rl_douyin:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(latestUrl);
                        }
                    }
                });
                break;
            case R.id.rl_en:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(westernSearchUrl);
                        }
                    }
                });
                break;
            case R.id.rl_fire:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(mp3LingUrl);
                        }
                    }
                });
                break;
            case R.id.rl_girl:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(girlSearchUrl);
                        }

                    }
                });
                break;
            case R.id.rl_ktv:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(classicSearchUrl);
                        }

                    }
                });
                break;
            case R.id.rl_open:
                    // loginType 1 is stored before the nickname check, so it is saved on both
                    // branches.
                    PreferenceHelper.put(mContext,"user_data","loginType",1);
                // No saved nickname opens the login popup; otherwise the order screen opens at
                // once.
                if (TextUtils.isEmpty((String) PreferenceHelper.get(mContext,"user_data","nickname",""))) {
                    popwindow = new WxLoginPopwindow(getActivity(), this);
                    popwindow.showAtLocation(getActivity().getWindow().getDecorView(), Gravity.CENTER, 0, 0);
                    popwindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Puts the window alpha back to 1 when the popup closes.
                            popwindow.backgroundAlpha(getActivity(), 1f);
                        }
                    });
                } else {
                    startActivity(new Intent(getActivity(), OrderActivity.class));
                }

                break;
            case R.id.rl_save:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(douyinSearchUrl);
                        }
                    }
                });
                break;
            case R.id.rl_search:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(musicSearchUrl);
                        }

                    }
                });
                break;
            case R.id.rl_singer:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (isScroll == 0) {
                            doRequest(jayChouSearchUrl);
                        }
                    }
                });
                break;
            // Retry reloads the same list page as the rl_fire tile and ignores the scroll state.
            case R.id.tv_retry:
                poolExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        doRequest(mp3LingUrl);
                    }
                });
                break;
            case R.id.tv_search:
                // 根据输入框的关键字进行查询
                String str = etInput.getText().toString().trim();
                // Same blocked-substring check as the keyboard search action.
                if (str.contains("主席") || str.contains("习近") || str.contains("讲话") || str.contains("周总理")
                        || str.contains("周恩来") || str.contains("全国人大") || str.contains("主席重要讲话")
                        || str.contains("重要") || str.contains("恩来") || str.contains("总理")) {
                    Toast.makeText(mContext, "输入含有非法词汇", Toast.LENGTH_SHORT).show();
                } else {
                    if (loadingView != null) {
                        loadingView.show();
                    }
                    poolExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            String param = "";
                            try {
                                param = URLEncoder.encode(str, "utf-8");
                                String searcheUrl = baseSearche + param;
                                    // Unlike the keyboard search action, this path loads nothing
                                    // while the list is scrolling, though the loading view has
                                    // already been shown.
                                    if (isScroll == 0) {
                                        doRequest(searcheUrl);
                                    }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                break;
            // The popup was built with this fragment as its click listener, so its login button
            // arrives here. popwindow is set by the rl_open branch first.
            case R.id.tv_wx_login:
                popwindow.dismiss();
                // Without the messaging app installed, a toast is shown and no request is sent.
                if (!api.isWXAppInstalled()) {
                    Toast.makeText(getContext(),"您的设备未安装微信客户端",Toast.LENGTH_SHORT).show();
                    return;
                }
                final SendAuth.Req req = new SendAuth.Req();
                // Requests user-info scope; the state string is returned with the login response.
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                api.sendReq(req);
                break;
            default:
                break;
        }
    }

    //定义接口，用于fragment界面之间联动
    public interface PlayMusicListener {
        /**
         * position is 1-based, the adapter index plus one; url is the resolved play URL from
         * mPathList.
         */
        void play(int position, String name, String url);
    }

    public PlayMusicListener mListener;
    //给fragment提供注册
    public void setPlayMusicListener(PlayMusicListener listener) {
        // The host registers here; onItemClick calls it without a null check.
        mListener = listener;
    }








}
