/*
 * Shows a swipeable viewer over the local paths in liveMgr.imageUrls. The pager adapter builds
 * each page either as a VideoView or as an ImageView that Glide fills. Each page is tagged with
 * its index. showPage runs for the start index and on each page selection. It titles the screen
 * with the file name, starts the selected page's video and pauses the other video pages among the
 * pager's children.
 */
package com.bririrex.app.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.fennera.ddppluginmain.R;
import com.bririrex.app.sdk.AppLib;
import com.bririrex.app.sdk.utils.FileUtils;

/**
 * 图片视频详情: swipes through the files whose paths AlbumListDisplay left in liveMgr.imageUrls,
 * opening at "key_download_image_position"; images are shown, videos played.
 */
public class ImageAndVideoActivity extends AbsActionbarActivity {
    private static final String TAG = "ImageAndVideoActivity";
    private String[] urls;
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_and_video);
        // A null list becomes an empty array, so getCount returns 0 and showPage returns early
        // instead of failing.
        urls = AppLib.getInstance().liveMgr.imageUrls == null ? new String[0] : AppLib.getInstance().liveMgr.imageUrls;
        pager = (ViewPager) findViewById(R.id.image_video_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return urls.length;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page;
                // isVideo decides by file extension alone.
                if (isVideo(urls[position])) {
                    VideoView videoView = new VideoView(ImageAndVideoActivity.this);
                    videoView.setMediaController(new MediaController(ImageAndVideoActivity.this));
                    videoView.setVideoPath(urls[position]);
                    // the page the viewer opens at is laid out after onCreate: it plays from here
                    if (position == pager.getCurrentItem()) {
                        videoView.start();
                    }
                    page = videoView;
                } else {
                    ImageView imageView = new ImageView(ImageAndVideoActivity.this);
                    Glide.with(ImageAndVideoActivity.this).load(urls[position]).into(imageView);
                    page = imageView;
                }
                // The index tag is how showPage finds this page again among the pager's children.
                page.setTag(position);
                container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPage(position);
            }
        });
        // Defaults to the first page; an index outside the list is ignored by showPage.
        int position = getIntent().getIntExtra("key_download_image_position", 0);
        // False jumps without scrolling through the pages in between.
        pager.setCurrentItem(position, false);
        // Called directly so the start page gets its title even if the listener does not fire for
        // this first selection; its video is started in instantiateItem.
        showPage(position);
    }

    /** Titles the page with its file name and plays it when it is a video; other videos pause. */
    private void showPage(int position) {
        // Guards against an empty list and an out-of-range extra, e.g. position 5 with 3 files.
        if (position < 0 || position >= urls.length) {
            return;
        }
        setTitle(FileUtils.getFileName(urls[position]));
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page instanceof VideoView) {
                // Compares with a boxed Integer because the tag is an Object; a page tagged 2
                // plays only when position is 2, and a null tag never matches.
                if (Integer.valueOf(position).equals(page.getTag())) {
                    ((VideoView) page).start();
                } else {
                    ((VideoView) page).pause();
                }
            }
        }
    }

    private static boolean isVideo(String url) {
        // Lower-casing makes "CLIP.MP4" count as a video; "a.ts" is played, "a.jpg" is shown as an
        // image.
        String name = url.toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".mov") || name.endsWith(".ts");
    }
}
