package com.privaro.android.musicplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * With a config, placeTask adds random TextViews to container. Without one, toggleTask blinks the
 * given textView. All tasks run on the main looper. Both tasks end once stop() is called.
 */
public class SubtitleOverlay {
    TextView textView;
    String text;
    boolean visible = false;
    int height;
    int width;
    boolean stopped = false;
    Context context;
    FrameLayout container;
    List views = new ArrayList();

    public WatermarkStyle config;

    public SubtitleOverlay(Context context, FrameLayout container,
                           TextView textView, String text, int width, int height, WatermarkStyle config) {
        this.textView = textView;
        this.text = text;
        this.height = height;
        this.width = width;
        this.textView.setText(text);
        this.stopped = false;
        this.context = context;
        this.container = container;
        if (config != null){
            this.config = config;
            // initialDelay is in seconds. The first run sees displayed false, so it only
            // schedules, and the first rows appear another initialDelay to 2*initialDelay-1 s
            // later.
            new Handler(Looper.getMainLooper()).postDelayed(
                    placeTask,
                    this.config.initialDelay * 1000
            );
        } else {
            new Handler(Looper.getMainLooper()).postDelayed(toggleTask,  1000 * 10);
        }
    }

    private final Runnable toggleTask = new Runnable() {
        public void run() {
            if (stopped == false){
                if (visible){
                    hide();
                    // 180 + [0,60) gives 180–239 s. The log's integer division prints 3 min for
                    // all of these.
                    int delayS = (int) (60 * 3 + (Math.random() * 60));  // 3 ~ 4 min

                    if (MainActivity.settings.debug){
                        // debug
                        delayS = 10;
                        Log.d("浮水印", "Watermark Hide, will show after "+ delayS  + " sec(s)");
                    } else {
                        Log.d("浮水印", "Watermark Hide, will show after "+ delayS / 60 + "  min(s)");
                    }



                    new Handler(Looper.getMainLooper()).postDelayed(
                        toggleTask,
                        1000 * delayS);
                } else {
                    show();
                    Log.d("浮水印", "Watermark Show");

                    // Stays visible for 5 s before the next hide.
                    int delayS = 5;

                    new Handler(Looper.getMainLooper()).postDelayed(
                            toggleTask,
                            1000 * delayS
                    );
                }
            }
        }
    };


    private boolean displayed = false;
    /**
     * displayed means "add on the next run". Runs alternate between adding and removing rows.
     */
    private final Runnable placeTask = new Runnable() {
        public void run() {
            if (stopped) return;
            if (displayed){
                // 到时间显示
                views.clear();
                for (int i = 0; i < config.items.size(); i++) {


                    // Row 0 always shows, row 1 with chance 1/2, row 2 with 1/4, and later rows
                    // with 1/10.
                    boolean show = false;
                    if (i == 0) show = true;
                    else {
                        if (i == 1) {   // 2行
                            if ((int)(Math.random() * 2) == 0){
                                show = true;
                            } else show = false;
                        } else if (i == 2){ // 3行
                            if ((int)(Math.random() * 4) == 0){
                                show = true;
                            } else show = false;
                        } else if (i >= 3){
                            // 后面
                            if ((int)(Math.random() * 10) == 0){
                                show = true;
                            } else show = false;
                        }
                    }


                    if (show) {
                        TextView tv = new TextView(context);
                        tv.setText(text);

                        float fontSpSize = 0f;

                        Typeface tp = Typeface.create("Helvetica", Typeface.NORMAL);

                        // 转为PX
                        fontSpSize = ((WatermarkSpec) config.items.get(i)).size / 2;



                        tv.setTypeface(tp);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSpSize);



                        tv.setTextColor(((WatermarkSpec) config.items.get(i)).style.color);

                        tv.setAlpha(config.alpha);

                        int textCount = tv.getText().length();
                        // Treats each character as being as wide as the font size, e.g. 8 chars at
                        // 12 px gives 96.
                        int paddingWidth = (int) (textCount * fontSpSize);


                        int margin_Left = (int) (Math.random() * (width - paddingWidth));


                        // When the text is wider than width, the random product is zero or
                        // negative.
                        if (margin_Left < 0) {
                            margin_Left = 0;
                        }

                        int margin_Top = (int) (Math.random() * height);
                        if (margin_Top < 0) {
                            margin_Top = 0;
                        }

                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT);

                        container.addView(tv, params);
                        // Position is set through padding on a WRAP_CONTENT view, not through
                        // layout margins.
                        tv.setPadding(margin_Left, margin_Top, 0, 0);

                        Log.d("浮水印", margin_Left+","+margin_Top);

                        views.add(tv);
                    }
                }

                // These views are removed repeatDelay seconds later.
                displayed = !displayed;

                new Handler(Looper.getMainLooper()).postDelayed(
                    placeTask,
                    1000 * config.repeatDelay
                );
            } else {
                // 到时间去除

                for (int i = 0; i < views.size(); i++) {
                    container.removeView((View)views.get(i));
                }

                // 随机定时
                // ran is in [0, initialDelay), so with initialDelay 20 the next rows appear after
                // 20–39 s.
                int ran = (int)(Math.random() * config.initialDelay);
                displayed = !displayed;

                new Handler(Looper.getMainLooper()).postDelayed(
                        placeTask,
                        1000 * (ran + config.initialDelay)
                );

            }
        }
    };

    private void placeWatermark(){
        // 计算字数
        int textCount = text.length();
        // Converts px to sp and truncates, e.g. 36 px at scale 2.0 gives 18.
        int fontSpiSize = (int)(textView.getTextSize() / Resources.getSystem().getDisplayMetrics().scaledDensity);   // 作为分隔的尺寸必须为整数
        int paddingWidth = textCount * fontSpiSize;


        int margin_Left = 0;
        int margin_Top = 0;
        // 纵向的时候，划分3块
        if (height > width){
           // 竖屏
            int showArea = (int)(Math.random() * 3);

            // Portrait uses three horizontal bands. x may fall anywhere across the full width.
            int blockWidth = width;
            int blockHeight = height / 3;


            margin_Left = (int)(Math.random() * (blockWidth - paddingWidth));

            margin_Top = (int)(showArea * blockHeight + (Math.random() * blockHeight));

            Log.d("浮水印", "Watermark show area("+(showArea+1)+"), x("+margin_Left+"), y("+margin_Top+")");

            textView.setVisibility(View.VISIBLE);
        } else {
            // 横屏
            int areaRow = (int)(Math.random() * 3);
            int areaColumn = (int)(Math.random() * 3);
            // Areas 2 and 5 are moved one block to the right
            int blockWidth = width/3;
            int blockHeight = height/3;
            // Area = row*3+col+1. Areas 2 and 5 move to column 2, so the middle column only
            // appears as area 8.
            int totalArea = (areaRow * 3) + areaColumn + 1;
            if (totalArea == 2 || totalArea == 5) {
                areaColumn++;
            }
            textView.setVisibility(View.VISIBLE);
            margin_Left = (int)(Math.random() * (blockWidth - paddingWidth)) + (areaColumn * blockWidth);
            margin_Top = (int)(areaRow * blockHeight + (Math.random() * blockHeight));

            // Recomputed after the shift, so areas 2 and 5 are logged as 3 and 6.
            Log.d("浮水印", "Watermark show area("+((areaRow * 3) + areaColumn + 1)+"), x("+margin_Left+"), y("+margin_Top+")");

        }
        textView.setPadding(margin_Left,margin_Top,0,0);
    }

    public void stop(){
        this.stopped = true;
    }


    public void hide(){
        textView.setVisibility(View.GONE);
        this.visible = false;
    }

    /**
     * Only later placements use the new size. Views already placed keep their padding.
     */
    public void setSize (int width, int height){
        this.width = width;
        this.height = height;
    }

    public void show(){
        textView.setVisibility(View.VISIBLE);
        placeWatermark();
        this.visible = true;
    }
}
