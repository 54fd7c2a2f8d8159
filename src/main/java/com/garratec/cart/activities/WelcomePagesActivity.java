package com.garratec.cart.activities;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.LruCache;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.garratec.cart.activities.authentication.CreateAccountActivity;
import com.garratec.cart.activities.authentication.LoginActivity;
import com.garratec.cart.fragments.ImageDetailFragment;
import com.berrycart.BaseFragmentActivity;
import com.berrycart.R;
import com.berrycart.TheApp;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * This Activity shows the welcome pages of the Application
 * with sign in and create account options
 */
public class WelcomePagesActivity extends BaseFragmentActivity {

    /**
     * Intent extra key, public so other classes can refer to it. It is not read anywhere in this
     * class.
     */
    public static final String EXTRA_IMAGE = "extra_image";

    private ImagePagerAdapter mAdapter;
    private ViewPager mPager;

    /**
     * Each entry is a page of the pager, in this order. The adapter's page count is the length of
     * this array.
     */
    public static final Integer[] imageResIds = {
            R.drawable.splash_screen_1,
            R.drawable.splash_screen_2,
            R.drawable.splash_screen_3,
            R.drawable.splash_screen_4,
            R.drawable.splash_screen_5,
            R.drawable.splash_screen_6,
            R.drawable.splash_screen_7,
            R.drawable.splash_screen_8
    };

    private LruCache<String, Bitmap> mMemoryCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_pages);

        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        // Capacity and sizeOf are both in kilobytes. For example, a 64 MB heap gives maxMemory
        // 65536 KB, so the cache holds 8192 KB. Integer division means a bitmap under 1 KB counts
        // as 0 toward the limit.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };

        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        mPager = (ViewPager) findViewById(R.id.pager);
        // One page per image resource. The count is fixed for the adapter's lifetime, so this
        // array must not change after creation.
        mAdapter = new ImagePagerAdapter(getSupportFragmentManager(), imageResIds.length);
        mPager.setAdapter(mAdapter);

        if(getIntent().getExtras() != null) {
            if(getIntent().hasExtra("action_extra")) {
                // Only the presence of "action_extra" matters, not its value. It opens the pager
                // on the last page. The getExtras null check runs first.
                mPager.setCurrentItem(imageResIds.length - 1, true);
            }
        }

        // Get the shared instance of the GoogleAnalytics object.
        TheApp application = (TheApp) getApplication();
        // Get Tracker.
        Tracker mTracker = application.getDefaultTracker();
        // Set screen name for tracking the current activity.
        mTracker.setScreenName(WelcomePagesActivity.class.getCanonicalName());
        // Need to call the send method so that the Google Analytics can track on the tracked screen
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * This call back method is called when sign in button is clicked
     */
    public void onSigninButtonClicked(View view) {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * This call back method is called when Create button is clicked
     */
    public void onCreateAccountButtonClicked(View view) {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
    }

    /**
     * Cache keys are the resource id as a decimal string. On a hit the image is set synchronously.
     * On a miss the decode runs off the main thread and the result is cached for the next call.
     */
    public void loadBitmap(int resId, ImageView imageView) {
        final String imageKey = String.valueOf(resId);

        final Bitmap bitmap = getBitmapFromMemCache(imageKey);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            task.execute(resId);
        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept. A later decode of the same resource does not
        // replace it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
        private ImageView mImageView;

        public BitmapWorkerTask(ImageView imageView) {
            mImageView = imageView;
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(Integer... params) {
            // Only the first parameter is used, so each task decodes exactly one resource.
            int resId = params[0];
            final Bitmap bitmap = decodeSampledBitmapFromResource(getResources(), resId,
                    mImageView.getWidth(), mImageView.getHeight());
            // This runs on the background thread, so the cache is written before onPostExecute
            // sets the image.
            addBitmapToMemoryCache(String.valueOf(resId), bitmap);
            return bitmap;
        }

        // Once complete, set the bitmap on the ImageView.
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // onPostExecute runs on the UI thread, which is required for touching the ImageView.
            mImageView.setImageBitmap(bitmap);
        }
    }

    private Bitmap decodeSampledBitmapFromResource(Resources res, Integer resId,
                                                   int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeResource only fills outWidth and outHeight and
        // allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        // The sample size is fixed, so reqWidth and reqHeight do not affect it. A value of 2
        // halves each side: a 1080x1920 source decodes to 540x960, a quarter of the pixels.
        options.inSampleSize = 2;
        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * The main adapter that backs the ViewPager. A subclass of FragmentStatePagerAdapter as there
     * could be a large number of items in the ViewPager and we don't want to retain them all in
     * memory at once but create/destroy them on the fly.
     */
    public static class ImagePagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public ImagePagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }

        @Override
        public int getCount() {
            return mSize;
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter destroys off-screen pages and may call getItem again for
            // the same position. A new fragment must be returned each time.
            return ImageDetailFragment.newInstance(position);
        }
    }
}
