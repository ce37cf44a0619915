/*
 * Shows a four-page image guide in a ViewPager, with a row of dots marking the current page. A
 * skip button on every page and a start button on the last page both run finishClickListener. That
 * listener stores a true flag under SplashScreenActivity.appUsedKey. For a normal entry (FROM_TYPE
 * extra "0" or missing), it also opens the login page in MPOSCordovaActivity. It then finishes
 * this activity whatever the entry source.
 */
package com.unionpay.client.mpos.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unionpay.client.mpos.R;
import com.unionpay.client.mpos.common.PreferenceStore;
import com.unionpay.client.mpos.model.MposApi;
import com.unionpay.client.mpos.sdk.support.AnalyticsHelper;
import com.unionpay.cordova.MPOSCordovaActivity;

public class WelcomeActivity extends FragmentActivity {

    // 1.定义图片资源
    private int[] pageImages;

    private PagerAdapter pagerAdapter;

    private ViewPager pager;

    private LinearLayout dotsContainer;

    private String fromType;

    /**
     * FROM_TYPE_KEY names the intent extra whose value is compared with these two type constants.
     */
    public static String TYPE_NORMAL = "0";

    public static String TYPE_FIRST_LAUNCH = "1";

    public static String FROM_TYPE_KEY = "FROM_TYPE";
    
    private View.OnClickListener finishClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The store is initialised with this activity before the flag is written.
            PreferenceStore appPref= PreferenceStore.getInstance();
            appPref.init(WelcomeActivity.this);
            appPref.putBoolean(SplashScreenActivity.appUsedKey, true);
            // Missing extras are defaulted to "0" in onCreate, so fromType is never null here, and
            // a missing extra counts as a normal entry.
            if(fromType.equals(TYPE_NORMAL)){//从启动页进入，点击隐藏引导页
                //进入Login
                Intent Intent = new Intent(WelcomeActivity.this, MPOSCordovaActivity.class);
                MposApi.getInstance();
                Intent.putExtra("initUrl", MposApi.getPageUrl("Login/login.html"));
                // The login page is opened with the title value "NONE".
                Intent.putExtra("initCordovaTitle",
                "NONE");
                startActivity(Intent);
            }
            //其他来源直接销毁
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        
        fromType = this.getIntent().getStringExtra(FROM_TYPE_KEY);
        // Defaults to "0", the same value as TYPE_NORMAL, so a launch without the extra leads to
        // login after the guide.
        if(fromType == null){
            fromType = "0";
        }
        // 2.实例化这些资源
        pageImages = new int[] { R.drawable.start_page1, R.drawable.start_page2, R.drawable.start_page3, R.drawable.start_page4 };

        // 3.实例化ViewPager
        pager = (ViewPager) findViewById(R.id.welcome_view_pager);
        // 4.实例化适配器
        pagerAdapter = new GuidePagerAdapter();
        // 5.设置适配器
        pager.setAdapter(pagerAdapter);

        // Only page selection matters here; the selected index redraws the dot row.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int arg0) {
                updateDots(arg0);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        
        dotsContainer = (LinearLayout)findViewById(R.id.top_dots_container);
        // Draws the dots once at startup with the first page marked, before any page change has
        // fired.
        updateDots(0);
    }

    
    /**
     * viewPager适配器
     * 
     */
    private final class GuidePagerAdapter extends PagerAdapter {

        /* 销毁指定位置的界面 */
        @Override
        public final void destroyItem(ViewGroup view, int position, Object object) {
            ((View)object).setOnClickListener(null);
            view.removeView((View) object);
        }

        /* 获取总数 */
        @Override
        public final int getCount() {
            // Returns zero pages when pageImages is null.
            return pageImages == null ? 0 : pageImages.length;
        }

        /* 是否将显示的ViewObject与instantialeItem返回的对象相关联 */
        @Override
        public final boolean isViewFromObject(View view, Object obj) {
            // Pages are the inflated views themselves, so identity comparison is enough.
            return view == obj;
        }

        /*
         * 系统，添加一个界面（Object），提取
         */
        @Override
        public final Object instantiateItem(ViewGroup view, int position) {
            // Each page is inflated fresh and added to the container, and destroyItem removes it
            // again.
            View convertView = View.inflate(WelcomeActivity.this, R.layout.view_welcome_pager_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.image);
            TextView startBtn = (TextView) convertView.findViewById(R.id.start_btn);
            TextView jumpBtn = (TextView) convertView.findViewById(R.id.jump_btn);
            // Only the last page gets the start button: with four images, position 3 gives 4 == 3
            // + 1.
            if (pageImages.length == position + 1) {// 如果当前位置是图片数量的最后一个，显示开始体验的键
                startBtn.setVisibility(View.VISIBLE);
                startBtn.setOnClickListener(finishClickListener);
            }else{
                startBtn.setVisibility(View.GONE);
            }
            // The skip button is wired on every page and behaves the same as start.
            jumpBtn.setOnClickListener(finishClickListener);
            imageView.setImageResource(pageImages[position]);
            view.addView(convertView);
            
            return convertView;
        }

        /*
         * 返回POSITION_NONE，数据集变化时重建页面
         */
        @Override
        public final int getItemPosition(Object object) {
            // POSITION_NONE makes the pager drop and recreate every page whenever the adapter's
            // data set changes.
            return PagerAdapter.POSITION_NONE;
        }

    }


    @Override
    protected void onPause() {
        AnalyticsHelper.endPage(getApplicationContext(), "UPMPage_Welcome");
        super.onPause();
    }

    @Override
    protected void onResume() {
        AnalyticsHelper.startPage(getApplicationContext(), "UPMPage_Welcome");
        super.onResume();
    }
    
    /**
     * Rebuilds the whole dot row on each call. The count of 4 matches the four entries in
     * pageImages, so changing the images needs this loop bound changed too.
     */
    private void updateDots(int index){
        dotsContainer.removeAllViews();
        ImageView imageView;
        
        for(int i = 0; i < 4; i++){
            imageView = (ImageView)View.inflate(this, R.layout.cell_dot, null);
            if(index == i){
                imageView.setImageResource(R.drawable.ic_dot_selected);
            }else{
                imageView.setImageResource(R.drawable.ic_dot_none);
            }
            this.dotsContainer.addView(imageView);
        }
    }
}
