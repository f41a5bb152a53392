/*
 * Shows a list of rings in a RecyclerView and replaces its contents when a category, the show-all
 * control or a search is used. Each list is built the same way: names come from a string-array
 * resource, and each name becomes a RingItem whose download address is a fixed prefix plus the
 * name and ".mp3", with a random play count and duration. The one ringList object is handed to the
 * adapter; each branch clears it, refills it and passes it again through setData. Row taps go to
 * the registered OnRingSelectListener, and the order control either opens OrderActivity or shows a
 * login popup that can start a WeChat authorization request.
 */
package app.ringtone.list;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.bralerix.ringdownload.activity.OrderActivity;
import com.bralerix.ringdownload.util.RingLinearLayoutManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import model.RingItem;
import dialog.ShareDialog;
import res.StringArrayIds;
import res.ViewIds;
import util.PrefsHelper;

/**
 * 功能：铃声列表页面
 * 搜索效果
 * */
public class RingListFragment2 extends base.BaseFragment implements View.OnClickListener{

    /**
     * WeChat API handle created in loadRingData. Only the WeChat login branch of onClick uses it,
     * to check that the app is installed and to send the auth request.
     */
    public IWXAPI wxApi;

    public LinearLayout searchContainer;
    public TextView showAllButton;
    public TextView searchButton;

    /**
     * Shows ringList. It is laid out with RingLinearLayoutManager in initViews.
     */
    public RecyclerView ringRecyclerView;

    public adapter.RingAdapter ringAdapter;

    /**
     * Raw list of RingItem that backs the adapter. Every category, show-all and search branch
     * clears and refills this same object rather than replacing it, and the row click handlers
     * index into it.
     */
    public List ringList;
    /**
     * Receives row taps and is set through setOnRingSelectListener. The click handlers call it
     * directly, so it must be set before any row is tapped.
     */
    public OnRingSelectListener ringSelectListener;

    /**
     * Names behind the current category list, overwritten by each category branch. Search results
     * are built from allRingNames instead and leave this unchanged.
     */
    public String[] ringNames;

    public RelativeLayout allCategoryLayout;
    public RelativeLayout categoryLayoutG, categoryLayoutU, categoryLayoutF, categoryLayoutM,
            categoryLayoutJ, categoryLayoutH, categoryLayoutT, categoryLayoutD, categoryLayoutX;

    public RelativeLayout orderLayout;

    public String downloadDir;
    public ProgressDialog loadingDialog;

    public ShareDialog loginPopup;

    public int currentPage = 0, pageCount = 0;


    /**
     * Full pool of names searched by both the keyboard search action and the search button.
     */
    public String[] allRingNames;

    public EditText searchInput;


    /**
     * Builds the data before the views. loadRingData must run first because initViews creates the
     * adapter with ringList, and the search handlers read allRingNames.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(res.LayoutIds.fragment_ring_list, container, false);
        /**
         * 加载头部布局
         * */
        initTopBar(rootView, res.ViewIds.header_layout, Color.TRANSPARENT);

        // Resolves the app's own external files directory. getExternalFilesDir returns null when
        // that storage is not available.
        downloadDir = context.getExternalFilesDir(null).getPath();
        loadRingData();
        initViews(rootView);
        return rootView;
    }

    /**
     * Callback for a chosen ring. ringId is the row position plus one, so the first row reports 1;
     * it is followed by the item's URL and name.
     */
    public interface OnRingSelectListener {
        void onRingSelected(int ringId, String url, String name);
    }

    public void setOnRingSelectListener(RingListFragment2.OnRingSelectListener listener) {
        this.ringSelectListener = listener;
    }

    /**
     * Creates the WeChat handle, fills ringList from default_rings, then loads the all_rings pool
     * used by search. For example, a name X gives a RingItem with the prefix + X + ".mp3" as its
     * URL, a play count such as "57万" and a duration such as "63秒".
     */
    private void loadRingData() {

        // The last argument, false, turns off signature checking in the SDK factory.
        wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", false);

        ringList = new ArrayList<>();
        ringNames = getResources().getStringArray(StringArrayIds.default_rings);
        for (String fileName : ringNames) {
            ringList.add(new RingItem(fileName,
                    "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
        }


        allRingNames = getResources().getStringArray(StringArrayIds.all_rings);
    }

    /**
     * Binds the views and registers this fragment as click listener for the categories, show-all,
     * search and order controls, then attaches the adapter. It must run after loadRingData.
     */
    private void initViews(View view) {
        searchContainer = view.findViewById(ViewIds.search_container);
        showAllButton = view.findViewById(ViewIds.show_all_button);
        showAllButton.setOnClickListener(this);
        searchButton = view.findViewById(ViewIds.search_button);
        searchButton.setOnClickListener(this);

        ringRecyclerView = view.findViewById(ViewIds.ring_recycler_view);
        allCategoryLayout = view.findViewById(ViewIds.all_category_layout);
        categoryLayoutG = view.findViewById(ViewIds.category_layout_g);
        categoryLayoutU = view.findViewById(ViewIds.category_layout_u);
        categoryLayoutF = view.findViewById(ViewIds.category_layout_f);
        categoryLayoutM = view.findViewById(ViewIds.category_layout_m);
        categoryLayoutJ = view.findViewById(ViewIds.category_layout_j);
        categoryLayoutH = view.findViewById(ViewIds.category_layout_h);
        categoryLayoutT = view.findViewById(ViewIds.category_layout_t);
        categoryLayoutD = view.findViewById(ViewIds.category_layout_d);
        categoryLayoutX = view.findViewById(ViewIds.category_layout_x);
        orderLayout = view.findViewById(ViewIds.order_layout);

        searchInput = view.findViewById(ViewIds.search_input);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The search button is shown only while the trimmed text is non-empty, so input
                // made only of spaces keeps it hidden.
                if (TextUtils.isEmpty(searchInput.getText().toString().trim())) {
                    searchButton.setVisibility(View.GONE);
                } else {
                    searchButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {// 输入完后按键盘上的搜索键
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL covers the Enter key on a hardware keyboard. Returning true consumes
                // the action so the keyboard's default handling does not run; returning false
                // passes other actions on.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyWords = searchInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(keyWords)) {
                        // Unlike the search button branch, this loop has no limit on result count,
                        // so every name in allRingNames that contains the keywords is added.
                        ringList.clear();
                        for (String ringName : allRingNames) {
                            // Plain case-sensitive substring match.
                            if (ringName.contains(keyWords)){
                                ringList.add(new RingItem(ringName, "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+ringName+".mp3",
                                        randomPlayCount(), randomDuration()));
                            }
                        }
                        if (ringList.size() > 0) {
                            /**
                             *实现list去重
                             * 底层是个 LinkedHashMap , key 是list的元素，value是一个静态 Object，保留搜索顺序
                             * */
                            Set set = new LinkedHashSet(ringList);
                            // The set must be built before the clear, because clearing first would
                            // leave nothing to copy back. Which items count as duplicates depends
                            // on RingItem's equals and hashCode.
                            ringList.clear();
                            ringList.addAll(set);
                            ringAdapter.setData(ringList);
                        } else {
                            // An empty result is still passed to the adapter so the previous list
                            // does not stay on screen, and a toast then reports that nothing
                            // matched.
                            ringAdapter.setData(ringList);
                            Toast.makeText(context, "暂无该关键词", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // Blank or space-only input only shows a toast; the current list stays as
                        // it is.
                        Toast.makeText(context, "请输入铃声关键词", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                return false;
            }
        });
        allCategoryLayout.setOnClickListener(this);
        categoryLayoutG.setOnClickListener(this);
        categoryLayoutU.setOnClickListener(this);
        categoryLayoutF.setOnClickListener(this);
        categoryLayoutM.setOnClickListener(this);
        categoryLayoutJ.setOnClickListener(this);
        categoryLayoutH.setOnClickListener(this);
        categoryLayoutT.setOnClickListener(this);
        categoryLayoutD.setOnClickListener(this);
        categoryLayoutX.setOnClickListener(this);

        orderLayout.setOnClickListener(this);


        // The field outlives the view, so a dialog from an earlier view setup is reused. Because
        // it is non-cancelable, the back key will not close it.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(context);
        }
        loadingDialog.setCancelable(false);

        ringRecyclerView.setLayoutManager(new RingLinearLayoutManager(context));
        // The adapter is given ringList itself. Later branches refill that same object and pass it
        // again through setData.
        ringAdapter = new adapter.RingAdapter(context, ringList);
        ringAdapter.setOnItemClickListener(new adapter.RingAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A row tap and its edit tap report the same ring. The position indexes ringList,
                // so it matches the list the adapter was last given.
                ringSelectListener.onRingSelected(position + 1, ((RingItem)ringList.get(position)).getUrl(), ((RingItem)ringList.get(position)).getName());
            }

            @Override
            public void onItemEditClick(int position) {
                ringSelectListener.onRingSelected(position + 1, ((RingItem)ringList.get(position)).getUrl(), ((RingItem)ringList.get(position)).getName());
            }
        });

        ringRecyclerView.setAdapter(ringAdapter);
    }

    /**
     * Gives a display value from 20 to 219 inclusive, because nextInt(200) yields 0 to 199; a draw
     * of 37, for example, becomes "57万". A new value is drawn each time a list is rebuilt, so the
     * counts change on every category switch.
     */
    private String randomPlayCount() {
        return (new Random().nextInt(200) + 20) + "万";
    }

    /**
     * Gives a duration from 48 to 77 seconds: nextInt(30) yields 0 to 29, plus 48. A draw of 15,
     * for example, becomes "63秒".
     */
    private String randomDuration() {
        return (new Random().nextInt(30) + 48) + "秒";
    }


    /**
     * 切换分类
     * */

    @Override
    public void onClick(View v) {

        // Branches on the view id. Each category and show-all branch follows one pattern: clear
        // ringList, load the named string array into ringNames, build one RingItem per name, then
        // call setData. all_category_layout and show_all_button both reload default_rings, which
        // brings back the starting list.
        int vid = v.getId();

        if (vid == ViewIds.all_category_layout) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.default_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_g) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_g_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_u) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_u_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_m) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_m_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }


            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_f) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_f_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }
            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_x) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_x_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_d) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_d_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_t) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_t_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_h) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_h_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.category_layout_j) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.category_j_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.order_layout) {
            // Login type 1 is written before the nickname check, so it is stored on every tap of
            // the order control, whether or not the popup appears.
            PrefsHelper.put(context, "user_data", "loginType",
                    1);
            String nickName = (String) PrefsHelper.get(context, "user_data",
                    "nickname", "");
            // With no stored nickname the login popup is shown; otherwise the user goes straight
            // to OrderActivity.
            if (TextUtils.isEmpty(nickName)) {
                // The popup is given this fragment, which lets the WeChat login branch below
                // handle its button. loginPopup is assigned only here, so that branch depends on
                // this path having run first.
                loginPopup = new ShareDialog(getActivity(), RingListFragment2.this);
                //showAtLocation(View parent, int gravity, int x, int y)
                loginPopup.showAtLocation(getActivity().getWindow().getDecorView(),
                        Gravity.CENTER, 0, 0);
                // Restores full background opacity when the popup closes.
                loginPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        loginPopup.setBackgroundAlpha(getActivity(), 1.0F);
                    }
                });
            } else {
                startActivity(new Intent(getActivity(),OrderActivity.class));
            }
        } else if (vid == ViewIds.wechatLoginButton) {//微信登录

            // The popup is dismissed before the install check, so it closes even when WeChat is
            // not installed.
            loginPopup.dismiss();

            if (!wxApi.isWXAppInstalled()) {
                Toast.makeText(this.getContext(), "您的设备未安装微信客户端", Toast.LENGTH_SHORT).show();
                return;
            }
            // snsapi_userinfo requests user-profile authorization. The state string comes back
            // unchanged in the SDK response, where it can be compared.
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        } else if (vid == ViewIds.show_all_button) {
            ringList.clear();
            ringNames = getResources().getStringArray(StringArrayIds.default_rings);
            for (String fileName : ringNames) {
                ringList.add(new RingItem(fileName,
                        "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+fileName+".mp3", randomPlayCount(), randomDuration()));
            }

            ringAdapter.setData(ringList);
        } else if (vid == ViewIds.search_button) {
            // Runs the same search as the keyboard action, except that results stop at 100 items.
            // The size check runs before each add, so the 101st match and later ones are dropped.
            String keyWords = searchInput.getText().toString().trim();
            if (!TextUtils.isEmpty(keyWords)) {
                ringList.clear();
                for (String ringName : allRingNames) {
                    if (ringName.contains(keyWords)) {
                        if (ringList.size() >= 100) break;
                        ringList.add(new RingItem(ringName,
                                "http://203.0.113.10:18040/wp-content/uploads/2026/06/"+ringName+".mp3",
                                    randomPlayCount(), randomDuration()));
                    }
                }
                if (ringList.size() > 0) {
                    /**
                     *实现list去重
                     * 底层是个 LinkedHashMap , key 是list的元素，value是一个静态 Object，保留搜索顺序
                     * */
                    Set set = new LinkedHashSet(ringList);
                    // Refills the list from the ordered set, so each kept item stays at the
                    // position of its first occurrence in search order.
                    ringList.clear();
                    ringList.addAll(set);
                    ringAdapter.setData(ringList);
                } else {
                    ringAdapter.setData(ringList);
                    Toast.makeText(context, "暂无该关键词", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "请输入铃声关键词", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
