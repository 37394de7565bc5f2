/*
 * Shows a red full-screen layout inside a green overlay and keeps that layout out of the display
 * cutout. onCreate passes the layout to wrapWithOverlay, which sizes a container to the real
 * display size minus the stored insets. onAttachedToWindow then installs a decor-view inset
 * listener, and its callback, applyCutoutInsets, recomputes the insets from the cutout rects and
 * resizes the same container. The insets are static, so values from an earlier instance set the
 * starting container size. Creation, resume and focus changes each report the activity to
 * AppTracker.
 */
package com.tornelor.fast.activities;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import jalvalio.appcompat.app.AppCompatActivity;

import com.tornelor.fast.utils.AppTracker;

import java.util.List;

public class TestActivity extends AppCompatActivity {

    /**
     * Static, so the insets computed for one instance persist and set the container size when a
     * later instance calls wrapWithOverlay before any inset dispatch; both start at 0.
     */
    private static int verticalInset = 0;
    private static int horizontalInset = 0;
    /**
     * Created once by wrapWithOverlay and null until then; applyCutoutInsets skips resizing while
     * it is null.
     */
    private FrameLayout overlayLayout;
    private FrameLayout contentContainer;

    // Moves the content container out of the display cutout area.
    private WindowInsets applyCutoutInsets(View view, WindowInsets insets) {
        System.out.println("AZA 1");
        // Display cutouts are only reported from API 28, so on older versions the insets pass
        // through untouched and the container keeps its initial size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            System.out.println("AZA 2");
            DisplayCutout cutout = insets.getDisplayCutout();
            if (cutout != null) {
                System.out.println("AZA 3");
                List<Rect> rects = cutout.getBoundingRects();
                // Each rect overwrites both insets, so with several cutouts only the last rect in
                // the list decides the final layout.
                for (int i = 0; i < rects.size(); i++) {
                    System.out.println("AZA 4");
                    int l = rects.get(i).left;
                    int r = rects.get(i).right;
                    int t = rects.get(i).top;
                    int b = rects.get(i).bottom;

                    System.out.println("AZA 5 " + t + " " + b + " " + l + " " + r);

                    DisplayMetrics metrics = new DisplayMetrics();
                    // Real metrics cover the full physical display including system bars, the same
                    // size wrapWithOverlay gave the overlay.
                    getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
                    // Width greater than height is treated as landscape, where the cutout width
                    // shrinks the container's width; otherwise the cutout height shrinks its
                    // height.
                    if (metrics.widthPixels > metrics.heightPixels) {
                        System.out.println("AZA 6");
                        // The rect's width; for example left 0 and right 80 gives an 80-pixel
                        // inset.
                        horizontalInset = r - l;
                        verticalInset = 0;
                        // The insets are stored before this check, so a dispatch that arrives
                        // before the container exists still changes the size wrapWithOverlay will
                        // use.
                        if (contentContainer == null) continue;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                metrics.widthPixels - horizontalInset,
                                metrics.heightPixels
                        );
                        params.topMargin = verticalInset;
                        params.leftMargin = horizontalInset;
                        contentContainer.setLayoutParams(params);
                    } else {
                        System.out.println("AZA 7");
                        // The rect's height; for example top 0 and bottom 90 makes the container
                        // 90 pixels shorter and shifts it down by 90.
                        verticalInset = b - t;
                        horizontalInset = 0;
                        if (contentContainer == null) continue;
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                metrics.widthPixels,
                                metrics.heightPixels - verticalInset
                        );
                        params.topMargin = verticalInset;
                        params.leftMargin = horizontalInset;
                        contentContainer.setLayoutParams(params);
                    }
                }
            }
        }
        System.out.println("AZA 8");
        return insets;
    }

    public View wrapWithOverlay(View originalView) {
        // The overlay is built only once; later calls return it unchanged and do not add the view
        // they are given.
        if (overlayLayout == null) {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            overlayLayout = new FrameLayout(this);
            overlayLayout.setBackgroundColor(Color.GREEN);
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(
                    metrics.widthPixels,
                    metrics.heightPixels
            );
            overlayLayout.setLayoutParams(overlayParams);

            contentContainer = new FrameLayout(this);
            // For example a 1080x2340 portrait display with a stored vertical inset of 90 gives a
            // 1080x2250 container shifted down 90 pixels.
            FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                    metrics.widthPixels - horizontalInset,
                    metrics.heightPixels - verticalInset
            );
            contentParams.leftMargin = horizontalInset;
            contentParams.topMargin = verticalInset;
            contentContainer.setLayoutParams(contentParams);
            contentContainer.addView(originalView);

            overlayLayout.addView(contentContainer);

        }
        return overlayLayout;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The decor view calls this on each inset dispatch; onAttachedToWindow follows onCreate,
        // so the container already exists when the first callback runs.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> applyCutoutInsets(v, insets));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppTracker.getInstance().trackActivity(this);
        RelativeLayout layout = new RelativeLayout(this);
        layout.setBackgroundColor(Color.RED);
        View wrapped = wrapWithOverlay(layout);
        // The overlay's own params, sized to the real display, are passed so the root keeps the
        // size set in wrapWithOverlay.
        setContentView(wrapped, wrapped.getLayoutParams());
    }

    @Override
    protected void onResume() {
        // Reporting here as well as in onCreate means the activity is reported again each time it
        // resumes.
        AppTracker.getInstance().trackActivity(this);
        super.onResume();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        AppTracker.getInstance().trackActivity(this);
    }


}
