/*
 * Supplies one ImageView per page of an open PdfRenderer. It inflates the given layout for each
 * page and renders the page into a new bitmap at screen density; the view itself is the key the
 * pager tracks.
 */
package com.valmerel.icdm2019d.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

// One page per PDF page, rendered into the layout's ImageView
public class ViewPagerAdapter extends PagerAdapter {
    private final Context context;
    private final int layout;
    private final PdfRenderer renderer;

    public ViewPagerAdapter(Context context, int layout, PdfRenderer renderer) {
        this.context = context;
        this.layout = layout;
        this.renderer = renderer;
    }

    @Override
    public int getCount() {
        return renderer.getPageCount();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = (ImageView) LayoutInflater.from(context).inflate(layout, container, false);
        // PDF page sizes are in points, 72 per inch, so densityDpi/72 gives pixels per point; at
        // 420 dpi a 612×792 page renders to 3570×4620.
        float scale = context.getResources().getDisplayMetrics().densityDpi / 72f;
        // PdfRenderer allows only one open page at a time; try-with-resources closes it before the
        // next item is built.
        try (PdfRenderer.Page page = renderer.openPage(position)) {
            Bitmap bitmap = Bitmap.createBitmap((int) (page.getWidth() * scale), (int) (page.getHeight() * scale), Bitmap.Config.ARGB_8888);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            image.setImageBitmap(bitmap);
        }
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // This matches because instantiateItem returns the added view as its own key.
        return view == object;
    }
}
