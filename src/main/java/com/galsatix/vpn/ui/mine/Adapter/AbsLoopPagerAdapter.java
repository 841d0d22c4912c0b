package com.galsatix.vpn.ui.mine.Adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A PagerAdapter that loops over getRealCount() pages: with more than one page it reports many
 * rounds of them and puts the pager in the middle, so it can be swiped either way. getView gets
 * the looped position.
 */
public abstract class AbsLoopPagerAdapter extends PagerAdapter {

    private static final int ROUNDS = 1000;

    private final ViewPager mViewPager;

    public AbsLoopPagerAdapter(ViewPager viewPager) {
        mViewPager = viewPager;
        // The caller sets this adapter on the pager after building it.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                moveToMiddle();
            }
        });
    }

    public abstract int getRealCount();

    public abstract View getView(ViewGroup container, int position);

    @Override
    public int getCount() {
        return getRealCount() > 1 ? getRealCount() * ROUNDS : getRealCount();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        moveToMiddle();
    }

    private void moveToMiddle() {
        if (mViewPager.getAdapter() == this && getRealCount() > 1) {
            int middle = getCount() / 2;
            mViewPager.setCurrentItem(middle - middle % getRealCount(), false);
            // The page transformer ran on the new pages before their layout: run it again after it.
            mViewPager.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int l, int t, int r, int b, int oldL, int oldT, int oldR, int oldB) {
                    mViewPager.removeOnLayoutChangeListener(this);
                    if (mViewPager.beginFakeDrag()) {
                        mViewPager.fakeDragBy(0);
                        mViewPager.endFakeDrag();
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = getView(container, position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
