/*
 * Shows the wallet's charge records and expense records as two swipeable pages with matching tabs.
 * A FragmentPagerAdapter builds the fragment for each position and takes the page count and the
 * titles from TITLES. setupWithViewPager then creates one tab per page from those titles, so tab
 * and page always line up.
 */
package com.weldalix.ebike.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.weldalix.ebike.R;
import com.weldalix.ebike.ui.fragment.WalletChargeFragment;
import com.weldalix.ebike.ui.fragment.WalletExpenseFragment;

/**
 * Wallet details ("明细"): two tabs, the charge records and the expense records.
 */
public class PaymentDetailsActivity extends BaseActivity {
    /**
     * Order matters: getItem returns the charge fragment for position 0 and the expense fragment
     * for every other position, so the titles must stay in that order. The array's length of 2 is
     * also the page count.
     */
    private static final String[] TITLES = {"充值记录", "消费记录"};

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_details);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? new WalletChargeFragment() : new WalletExpenseFragment();
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }
}
