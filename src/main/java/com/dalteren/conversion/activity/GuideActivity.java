/*
 * Runs a one-time three-page intro pager and, until the user accepts the terms shown in a
 * server-fetched dialog, gates startup on that acceptance. initView reads two preference files: a
 * missing "agreement" in "userData" triggers the HookUtils calls and getTips. A stored "isFirst"
 * in "guideData" skips the pager straight to WelcomeActivity. Otherwise the pager is built from
 * local images, and the skip button, the start button or dragging past the last page all call
 * intoNext. intoNext records the flag so later launches skip the intro. getTips, showDialog and
 * tipsDialog loop until the user confirms or the activity is finished.
 */
package com.dalteren.conversion.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.dalteren.conversion.BaseApplication;
import com.dalteren.conversion.R;
import com.dalteren.conversion.basics.BaseActivity;
import com.dalteren.conversion.bean.DialogTipsBean;
import com.dalteren.conversion.networkconfig.ApiManager;
import com.dalteren.conversion.util.HookUtils;
import com.dalteren.conversion.view.TipsDialog3;
import com.dalteren.conversion.view.UsersKnowDialog;
import com.zxy.tiny.Tiny;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GuideActivity extends BaseActivity {

    @BindView(R.id.guide_vp)
    ViewPager guideVp;
    /**
     * Only one of these two buttons is visible at a time; onPageSelected swaps them, and both
     * route to intoNext through onClick.
     */
    @BindView(R.id.guide_start)
    ImageView guideStart;
    @BindView(R.id.guide_skip)
    ImageView guideSkip;
    private ArrayList<ImageView> mImageViewList;

    /**
     * One page per drawable, so this length sets getCount and which position counts as the last
     * page.
     */
    private int[] mImageIds = {R.mipmap.guide_bag1, R.mipmap.guide_bag2, R.mipmap.guide_bag3};
    /**
     * True only while the pager reports SCROLL_STATE_DRAGGING; onPageScrolled needs it to tell a
     * user drag from a settle.
     */
    private boolean isPress;

    /**
     * "guideData" file, holding only the "isFirst" marker written by intoNext.
     */
    private SharedPreferences sp1;
    /**
     * "userData" file, whose "agreement" key decides whether the consent flow runs and is set once
     * the user confirms.
     */
    private SharedPreferences sp2;

    @Override
    protected int getResourceId() {
        return R.layout.activity_guide;
    }

    @OnClick({R.id.guide_skip, R.id.guide_start})
    public void onClick(View view) {
        intoNext();
    }

    public void intoNext() {
        // Any non-null value counts as seen, because initView tests only for null; the "yes" text
        // itself is never compared.
        SharedPreferences.Editor edit = sp1.edit();
        edit.putString("isFirst", "yes");
        // commit writes synchronously, so the marker is on disk before WelcomeActivity starts and
        // an immediate relaunch already skips the guide.
        edit.commit();
        Intent intent = new Intent(GuideActivity.this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void initView() {
        super.initView();
        sp1 = getSharedPreferences("guideData", Context.MODE_PRIVATE);
        sp2 = getSharedPreferences("userData", Context.MODE_PRIVATE);
        // This check runs before the guide check, so the tips request is sent even when the guide
        // was already seen and the activity is about to finish.
        String agreement = sp2.getString("agreement", null);
        if (agreement == null) {
            HookUtils.hookMacAddress("tag_appllication", getApplicationContext());
            HookUtils.hookMacAddress("tag_activity", this);
            getTips();
        }


        // Null means the guide has never been finished; any stored value sends the user straight
        // on and finishes this activity so Back does not return here.
        String isFirst = sp1.getString("isFirst", null);
        if (isFirst != null) {//引导页已经看过
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
        } else {
            //初始化数据
            mImageViewList = new ArrayList<>();
            //初始化三张图片
            ImageView image = null;
            // Each view is created once and kept in mImageViewList; the adapter reuses these same
            // instances rather than creating pages on demand.
            for (int i = 0; i < mImageIds.length; i++) {
                image = new ImageView(this);
                image.setImageResource(mImageIds[i]);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mImageViewList.add(image);
            }
            // 设置适配器
            GuideAdapter guideAdapter = new GuideAdapter();
            guideVp.setAdapter(guideAdapter);
            guideVp.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                /**
                 * 当页面滚动了的时候回调这个方法
                 * @param position 当前页面的位置
                 * @param positionOffset 当前页面偏移的百分比
                 * @param positionOffsetPixels 当前页面偏移的像素位置
                 */
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // 在最后一页继续拖动的时候，进入下一个页面
                    if (mImageViewList.size() - 1 == position && isPress && positionOffsetPixels == 0) {// 是否是最后一个
                        // This is reached only during a drag on the last page with zero offset,
                        // which means the user is pulling past the end. Settling onto the last
                        // page clears isPress first, so arriving there alone does not leave, and
                        // clearing it here leaves once however long the drag goes on.
                        isPress = false;
                        intoNext();
                    }
                }

                /**
                 * 当某个页面被选中的时候回调这个方法
                 * @param position 被选中的页面现在的位置
                 */
                @Override
                public void onPageSelected(int position) {
                    // 当滑动到最后一个位置的时候，显示开始按钮，隐藏跳过按钮
                    System.out.println("position:" + position);
                    // With three images the last position is 2, so only page 2 shows the start
                    // button and pages 0 and 1 show skip.
                    if (position == mImageViewList.size() - 1) {// 是否是最后一个
                        guideStart.setVisibility(View.VISIBLE);
                        guideSkip.setVisibility(View.GONE);
                    } else {
                        guideStart.setVisibility(View.GONE);
                        guideSkip.setVisibility(View.VISIBLE);
                    }
                }

                /**
                 * 当页面状态改变的时候回调这个方法
                 * @param state 页面状态改变后的新状态
                 */
                @Override
                public void onPageScrollStateChanged(int state) {
                    //总共分三种情况
                    System.out.println("state:" + state);
                    //state==1,开始滑动。state==2,滑向目标页面,state==0,静止;
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        // Settling and idle both clear the flag that onPageScrolled checks.
                        isPress = true;
                    } else {
                        isPress = false;
                    }
                }
            });
        }
    }


    /**
     * Serves the prebuilt views by position. A page view is added to the pager when instantiated
     * and removed when destroyed, and the view itself is the key object isViewFromObject compares.
     */
    class GuideAdapter extends PagerAdapter {

        /**
         * 获取页面数量
         */
        @Override
        public int getCount() {
            return mImageViewList.size();
        }

        /**
         * 判断页面的View和instantiateItem返回的对象是否是同一个
         *
         * @param view   页面的view
         * @param object instantiateItem方法返回的对象
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * 给要显示的界面创建一个View对象
         *
         * @param container ViewPager
         * @param position  要创建界面的位置
         * @return 返回要显示的界面
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cached view is returned as is; if it were still attached from an earlier
            // instantiate, addView would throw, which destroyItem prevents by detaching it.
            ImageView view = mImageViewList.get(position);
            //创建的view之后一定要添加到容器里
            container.addView(view);
            return view;
        }

        /**
         * 从容器中移除界面
         *
         * @param container ViewPager
         * @param position  要销毁的位置
         * @param object    要销毁的界面
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Detaching is required so the same ImageView can be added again when the user swipes
            // back to this page.
            container.removeView((View) object);
        }

    }


    /**
     * Requests the consent text with an empty parameter map; code 1 opens showDialog with the
     * returned data, any other code toasts the server message.
     */
    private void getTips() {
        Map<String, String> param = new HashMap<>();
        ApiManager.getInstence().getDailyService().getTips(param).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    String json = response.body().string();
                    DialogTipsBean tipsBean = new Gson().fromJson(json, DialogTipsBean.class);

                    if (tipsBean.getCode() == 1) {
                        showDialog(tipsBean.getData());
                    } else {
                        Toast.makeText(GuideActivity.this, tipsBean.getMsg(), Toast.LENGTH_SHORT).show();

                    }
                } catch (Exception e) {
                    // Parsing or read failures are only logged, so no dialog appears and the user
                    // is not told.
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network failure only toasts; no retry is scheduled, so the consent dialog will
                // not appear for this launch.
                Toast.makeText(GuideActivity.this, "服务器无响应", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Shows the consent text in a UsersKnowDialog that cannot be dismissed by touching outside it.
     * Decline opens tipsDialog and accept stores the agreement.
     */
    protected void showDialog(String tip) {
        //创建自定义对话框
        final UsersKnowDialog myDialog = new UsersKnowDialog(GuideActivity.this, tip);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 不能通过按空白处取消
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        // 设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        // Width is 80 percent of the display, e.g. 1080 px wide gives 864 px; the height is left
        // as the dialog sets it.
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);

        //实现自定义对话框的点击事件
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tipsDialog();
                myDialog.dismiss();
            }
        });
        //实现自定义对话框的点击事件
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storing "agreement" makes initView skip the hooks and the tips request on later
                // launches; commit writes it before closeHookMacAddress and the Tiny setup run.
                SharedPreferences.Editor cutEdit2 = sp2.edit();
                cutEdit2.putString("agreement", "yes");
                cutEdit2.commit();
                HookUtils.closeHookMacAddress();
                Tiny.getInstance().init(BaseApplication.getInstance());
                myDialog.dismiss();
            }
        });
    }

    /**
     * Second-chance dialog after a decline. Cancel ends this activity, while confirm re-runs
     * getTips, which on success reopens showDialog, so the user keeps being asked until accepting
     * or leaving.
     */
    protected void tipsDialog() {
        //创建自定义对话框
        final TipsDialog3 myDialog = new TipsDialog3(this);
        myDialog.show();
        Window window = myDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // 不能通过按空白处取消
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();

        // 设置大小
        WindowManager m = this.getWindowManager();
        Display d = m.getDefaultDisplay();
        WindowManager.LayoutParams p = myDialog.getWindow().getAttributes();
        p.width = (int) (d.getWidth() * 0.8);
        myDialog.getWindow().setAttributes(p);

        //实现自定义对话框的点击事件
        myDialog.setOnCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing here leaves without calling intoNext, so "isFirst" stays unset and the
                // guide shows again next launch.
                finish();
                myDialog.dismiss();
            }
        });
        //实现自定义对话框的点击事件
        myDialog.setOnConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getTips();
                myDialog.dismiss();
            }
        });
    }


}
