/*
 * Fetches a user's picture from /pictures/ on a worker thread, decodes it from base64 text into a
 * bitmap and scales it to 125 by 125 after conversion through Utils.convertDPItoPixels. The scaled
 * bitmap is put in the shared CacheModel bitmap cache under the username and then set on the given
 * ImageView on the UI thread. Any failure after the fetch is swallowed and leaves the view as it
 * was.
 */
package com.ixbevia.knight.chess.calls;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.model.CacheModel;
import com.ixbevia.knight.chess.utils.Utils;

public class GCMPictureCall implements Runnable
{
    private Activity context;
    private ImageView imageView;
    private String username;
    /**
     * Target size before it is converted through Utils.convertDPItoPixels.
     */
    private Integer width = 125;
    private Integer height = 125;

    public GCMPictureCall(String username, ImageView imageView, Activity context)
    {
        this.context = context;
        this.username = username;
        this.imageView = imageView;
    }

    @Override
    public void run()
    {
        byte[] pictureBytes = BKCClient.getInstance().get(null, "/pictures/" + username);

        try
        {
            String picture = new String(pictureBytes);
            Bitmap bitmap = Utils.base64StringToBitmap(picture);

            final Bitmap finalBitmap = Bitmap.createScaledBitmap(bitmap, Utils.convertDPItoPixels(width), Utils.convertDPItoPixels(height), true);
            if(finalBitmap != null)
            {
                // Caching happens before the view update, so the bitmap is stored even if the
                // activity never runs the UI runnable.
                CacheModel.getInstance().getCacheBitmaps().put(username, finalBitmap);

                context.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        imageView.setImageBitmap(finalBitmap);
                    }
                });
            }
        }
        catch(Exception x)
        {

        }
    }
}
