/*
 * Builds an image by copying the rank drawable into a new ARGB_8888 bitmap of the same size and
 * drawing fixed lines of text on it in black and red. It then shows the result in the dialog's
 * ImageView and writes it to external storage as a PNG. All of this runs in onCreate, so the file
 * is rewritten each time the dialog is created.
 */
package com.valvatix.common.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brasalia.pay.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RankDialog extends Dialog {

    private Context context;

    private ImageView image;
    private Bitmap icon;

    public RankDialog(Context context) {
        super(context, R.style.dialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.brasalia.game.ddz.douyu.R.layout.rank_dialog);
        image = (ImageView) findViewById(com.brasalia.game.ddz.douyu.R.id.ImageView);
        Bitmap photo = BitmapFactory.decodeResource(context.getResources(), com.brasalia.game.ddz.douyu.R.drawable.rank);
        int width = photo.getWidth();
        int hight = photo.getHeight();
        icon = Bitmap.createBitmap(width, hight, Bitmap.Config.ARGB_8888); //创建一个空bitmap

        Canvas canvas = new Canvas(icon); //利用Canvas绘制icon
        Paint photoPaint = new Paint(); //创建画笔
        photoPaint.setDither(true); /* 防抖动 */
        photoPaint.setFilterBitmap(true);/* 对位图进行滤波处理 */

        Rect src = new Rect(0, 0, photo.getWidth(), photo.getHeight());/*创建原图大小的指定图*/
        // The destination has the source's own size, so the drawable is copied at 1:1 with no
        // scaling.
        Rect dst = new Rect(0, 0, width, hight);/* 目标区域 */

        canvas.drawBitmap(photo, src, dst, photoPaint);


        Paint textPaint = new Paint();
        // Text sizes and coordinates are in bitmap pixels, and y is the text baseline, so
        // placement depends on the drawable's pixel size.
        textPaint.setTextSize(50);
        textPaint.setColor(Color.BLACK);

        canvas.drawText("示例公司:", 200, 350, textPaint);
        canvas.drawText("恭喜你本周在", 250, 450, textPaint);
        canvas.drawText("获得", 200, 550, textPaint);
        canvas.drawText("奖励:", 200, 650, textPaint);

        textPaint.setTextSize(40);
        canvas.drawText("2015.9.22", 1000, 750, textPaint);

        textPaint.setColor(Color.RED);
        textPaint.setTextSize(50);
        canvas.drawText("赢话费斗地主·百万分红活动", 550, 450, textPaint);
        canvas.drawText("第一名", 350, 550, textPaint);
        canvas.drawText("100元人民币", 350, 650, textPaint);


        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();

        image.setImageBitmap(icon);

        //存储新合成的图片
        saveMyBitmap(icon);

        findViewById(com.brasalia.game.ddz.douyu.R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

    }


    /**
     * Failures are only logged and never thrown. Each call overwrites image1.png in the same
     * folder.
     */
    public void saveMyBitmap(Bitmap mBitmap) {
        FileOutputStream fos = null;
        //文件目录
        String path = "/sdcard/qwyx/";

        //获取外部存储路径
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The fixed default path is used only when external storage is not reported as
            // mounted.
            path = Environment.getExternalStorageDirectory().toString() + "/qwyx/";
        }

        //检测文件目录是否存在
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last folder level, and its result is not checked; a failure
            // shows up as the FileNotFoundException below.
            file.mkdir();
        }
        try {
            fos = new FileOutputStream(path + "image1.png");
            // PNG is lossless, so the quality value 100 has no effect here.
            if (!mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                Log.e("RankDialog", "image save fail..");
            }
        } catch (FileNotFoundException e) {
            Log.e("RankDialog", "image save fail..");
        } finally {
            try {
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
            } catch (IOException e) {
                Log.e("RankDialog", "image save fail..");
            }
        }
    }


}
