/*
 * Loads a bitmap for a URL on an AsyncTask and sets it on an ImageView, cropped to a circle or
 * with rounded corners. Each task asks BitmapCache for the image from memory, then the SD card,
 * then the network, and falls back to a bundled drawable. The view is held only weakly, and the
 * image is set on the UI thread in onPostExecute. Round loads share one task field, so starting
 * one cancels the one before it.
 */
package com.elritia.fm.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elritia.danke.R;
import com.elritia.fm.util.BitmapUtil;

import java.lang.ref.WeakReference;

public class AsynImageLoad {

    Context context;

    public AsynImageLoad(Context context){
    	this.context = context;
    }

    /**
     * Each call starts its own task and cancels none. Two loads into the same view finish in
     * whatever order their lookups complete.
     */
    public void loadCircleImage(String url, ImageView imgv){
        new CircleBitmapWorkerTask(imgv).execute(url);
    }

    /**
     * Latest round-corner task, shared by every view passed to loadRoundImage.
     */
    RoundBitmapWorkerTask bitmapWorkerTask;
    public void loadRoundImage(String url, ImageView imgv){
    	// A cancelled AsyncTask never reaches onPostExecute, so the older image cannot overwrite
    	// the newer one. This happens even when the two calls target different views.
    	if(bitmapWorkerTask != null){
    		bitmapWorkerTask.cancel(true);
    	}
    	bitmapWorkerTask = new RoundBitmapWorkerTask(imgv);
        bitmapWorkerTask.execute(url);
    }

    class CircleBitmapWorkerTask extends AsyncTask<String, Void, Bitmap>{
        private final WeakReference<ImageView> imageViewReference;

        public CircleBitmapWorkerTask(ImageView imgv) {
            imageViewReference = new WeakReference<ImageView>(imgv);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm = null,tempBm=null;
            tempBm = BitmapCache.getInstance().checkHashMap(params[0]);
            if(tempBm==null)
                tempBm = BitmapCache.getInstance().checkNative(params[0]);
            if(tempBm==null)
                tempBm = BitmapCache.getInstance().checkNetWork(params[0]);
            // Also reached for a null or empty URL, since each BitmapCache lookup returns null for
            // it.
            if(tempBm==null)
                tempBm = BitmapFactory.decodeResource(context.getResources(),R.drawable.cd_none);
            // bm stays null only if the drawable failed to decode. In that case onPostExecute
            // leaves the view unchanged.
            if(tempBm!=null)
                bm =BitmapUtil.getCircleBitmap(tempBm);
            return bm;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap leaves whatever the view already shows.
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    class RoundBitmapWorkerTask extends AsyncTask<String, Void, Bitmap>{
        private final WeakReference<ImageView> imageViewReference;

        public RoundBitmapWorkerTask(ImageView imgv) {
            imageViewReference = new WeakReference<ImageView>(imgv);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bm = null,tempBm=null;
            // Null or empty URL skips every cache lookup.
            if(params[0] == null || params[0].equals("")){
                bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.s_fm_default_img);
            }else{
                tempBm = BitmapCache.getInstance().checkHashMap(params[0]);
                if(tempBm==null)
                    tempBm = BitmapCache.getInstance().checkNative(params[0]);
                if(tempBm==null)
                    tempBm = BitmapCache.getInstance().checkNetWork(params[0]);
                // getDimension returns pixels already scaled for screen density, so the radius
                // fits the display.
                if(tempBm!=null)
                    bm = BitmapUtil.getRoundedCornerBitmap(tempBm, context.getResources().getDimension(R.dimen.dimen_10));
                if(tempBm==null){
                    bm = BitmapFactory.decodeResource(context.getResources(),R.drawable.s_fm_default_img);
                }
            }
            return bm;
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null && bitmap != null) {
                final ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
