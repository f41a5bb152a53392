/*
 * Hosts six ringtone category lists in a tabbed ViewPager and forwards a play request from any of
 * them to a single listener. initView creates each child fragment, gives it a callback that
 * funnels into editMedia, and builds the pager adapter from parallel fragment and title lists.
 * Tabs swap the text style of a custom view when they are selected or unselected.
 * setPlayMusicListener must be called before any child reports a tap, since editMedia calls
 * mListener directly.
 */
package com.bralerix.ringdownload.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.bralerix.ringdownload.R;
import com.bralerix.ringdownload.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class ClassFragment extends BaseFragment {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Pager pages by index; must stay the same length and order as titles.
     */
    private List<Fragment> fragments = new ArrayList<>();
    public PlayMusicListener mListener;
    /**
     * Tab titles by index, matching fragments.
     */
    private List<String> titles = new ArrayList<>();
    private FunFragment funFragment;
    private DyFragment dyFragment;
    private AmFragment amFragment;
    private YyFragment yyFragment;
    private GqFragment gqFragment;
    private HgFragment hgFragment;
    /**
     * Each child callback does the same thing and differs only in its interface type; all six end
     * in editMedia with the arguments unchanged.
     */
    private FunFragment.OnFunCallBack funCallBack = new FunFragment.OnFunCallBack() {
        @Override
        public void funCallBack(int type, String name, String url) {
            editMedia(type, name, url);
        }
    };
    private DyFragment.OnDyCallBack dyCallBack = new DyFragment.OnDyCallBack() {
        @Override
        public void dyCallBack(int type, String name, String url) {
            editMedia(type, name, url);
        }
    };
    private AmFragment.OnAmCallBack amCallBack = new AmFragment.OnAmCallBack() {
        @Override
        public void amCallBack(int type, String name, String url) {
            editMedia(type, name, url);
        }
    };
    private YyFragment.OnYyCallBack yyCallBack = new YyFragment.OnYyCallBack() {
        @Override
        public void yyCallBack(int type, String name, String url) {
            editMedia(type, name, url);
        }
    };
    private GqFragment.OnGqCallBack gqCallBack = new GqFragment.OnGqCallBack() {
        @Override
        public void gqCallBack(int type, String name, String url) {
            editMedia(type, name, url);
        }
    };

    private HgFragment.OnHgCallBack hgCallBack = new HgFragment.OnHgCallBack() {
        @Override
        public void hgCallBack(int type, String name, String url) {
            editMedia(type, name, url);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mRootView = inflater.inflate(R.layout.fragment_class, container, false);
        setStatusBarColor(mRootView, R.id.tv_status_bar, 0);
        initView(mRootView);
        return mRootView;
    }

    private void initView(View mRootView) {
        // Fresh child instances are made on each view creation, and each is given its callback
        // before the pager can show it.
        funFragment = new FunFragment();
        dyFragment = new DyFragment();
        amFragment = new AmFragment();
        yyFragment = new YyFragment();
        gqFragment = new GqFragment();
        hgFragment = new HgFragment();
        funFragment.setOnFunCallBack(funCallBack);
        dyFragment.setOnDyCallBack(dyCallBack);
        amFragment.setOnAmCallBack(amCallBack);
        yyFragment.setOnYyCallBack(yyCallBack);
        gqFragment.setOnGqCallBack(gqCallBack);
        hgFragment.setOnGqCallBack(hgCallBack);
        tabLayout = mRootView.findViewById(R.id.tl_tabs);
        viewPager = mRootView.findViewById(R.id.vp_content);
        // The pager uses the same index for fragments and titles, so both lists must be added in
        // the same order and have the same length. A recreated view starts them again.
        fragments.clear();
        titles.clear();
        fragments.add(funFragment);
        fragments.add(dyFragment);
        fragments.add(amFragment);
        fragments.add(yyFragment);
        fragments.add(gqFragment);
        fragments.add(hgFragment);
        titles.add("搞笑");
        titles.add("网红");
        titles.add("欧美");
        titles.add("粤语");
        titles.add("钢琴");
        titles.add("短信");
        // getItem returns the instances held in the list, so the fields above are the same objects
        // the pager displays, and the page count follows the list size.
        FragmentStatePagerAdapter adapter = new FragmentStatePagerAdapter(getChildFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }

            @Nullable
            @Override
            public CharSequence getPageTitle(int position) {
                return titles.get(position);
            }
        };
        viewPager.setAdapter(adapter);
        // setupWithViewPager builds one tab per page and takes each tab's text from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // The selection listener is added only afterwards, so the initially selected first tab
        // gets its selected style here by hand.
        TabLayout.Tab tabAt = tabLayout.getTabAt(0);
        if (tabLayout.getTabAt(0).getCustomView() == null) {
            tabAt.setCustomView(R.layout.tab_text_layout);
        }
        // TabLayout puts the tab title into a custom view's android.R.id.text1, which is why that
        // id is looked up.
        TextView textView = tabAt.getCustomView().findViewById(android.R.id.text1);
        textView.setTextAppearance(getContext(), R.style.TabLayoutTextSelected);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The custom view is attached lazily on first use, so every tab ends up with the
                // same layout as the first.
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.tab_text_layout);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(getContext(), R.style.TabLayoutTextSelected);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Unselected tabs get the same lazy custom view before the unselected style is
                // applied.
                if (tab.getCustomView() == null) {
                    tab.setCustomView(R.layout.tab_text_layout);
                }
                TextView textView = tab.getCustomView().findViewById(android.R.id.text1);
                textView.setTextAppearance(getContext(), R.style.TabLayoutTextUnSelected);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Passes the child's type, name and URL unchanged to the listener set by the host.
     */
    private void editMedia(int type, String name, String url) {
        mListener.play(type, name, url);
    }

    public void setPlayMusicListener(PlayMusicListener listener) {
        mListener = listener;
    }

    /**
     * type, name and url come straight from the category fragment that was tapped.
     */
    public interface PlayMusicListener {
        public void play(int type, String name, String url);
    }
}
