/*
 * Opens a PDF named by the "fileName" extra from the public Downloads directory. It shows the
 * pages in a vertical pager and hands the renderer to the adapter. The descriptor and renderer are
 * kept in fields so the Back key can close both before the activity finishes.
 */
package com.valmerel.icdm2019d;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.valmerel.icdm2019d.util.VerticalViewPager;
import com.valmerel.icdm2019d.util.ViewPagerAdapter;

import java.io.File;
import java.io.IOException;

public class Act_LollipopPdfRender extends AppCompatActivity {

    private PdfRenderer mPdfRenderer;
    private PdfRenderer.Page mCurrentPage;
    private ParcelFileDescriptor mFileDescriptor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_lollipop_pdf_render);
        // If opening fails, the IOException is printed and the pager gets no adapter.
        try {
            openRenderer();
            VerticalViewPager mPager = findViewById(R.id.vp);
            mPager.setAdapter(new ViewPagerAdapter(this,R.layout.view_image,mPdfRenderer));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer() throws IOException {
        // Opened read-only, because PdfRenderer needs a seekable descriptor and only reads from
        // it.
        mFileDescriptor = ParcelFileDescriptor.open(
                new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), getIntent().getStringExtra("fileName")) , ParcelFileDescriptor.MODE_READ_ONLY);
        mPdfRenderer = new PdfRenderer(mFileDescriptor);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here. The activity ends only through closeRenderer's finish(), so a
        // close that throws leaves it open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            try {
                closeRenderer();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeRenderer() throws IOException{
        // The renderer is closed before the descriptor it reads from; either may be null if
        // opening failed.
        if (mPdfRenderer != null) {
            mPdfRenderer.close();
        }
        if (mFileDescriptor != null) {
            mFileDescriptor.close();
        }
        finish();
    }

}
