/*
 * Downloads a profile picture from a URL, scales it and shows it in the registration screen's
 * picture view. The bitmap is loaded and scaled on the worker thread, then stored in the activity
 * through setPictureBitmap, and only after that placed in the view on the UI thread. A null
 * download leaves both the activity and the view unchanged.
 */
package com.ixbevia.knight.chess.calls;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.RegistrationActivity;
import com.ixbevia.knight.chess.utils.Utils;

public class FacebookImageCall implements Runnable
{
    private Bitmap bitmap;
    private String url;
    private RegistrationActivity context;

    public FacebookImageCall(RegistrationActivity context, String url)
    {
        this.context = context;
        this.url = url;
    }

    @Override
    public void run()
    {
        bitmap = Utils.loadBitmap(url);
        if(bitmap != null)
        {
            bitmap = Utils.scaleProfileImage(bitmap, 250, 250);
            // The activity receives the scaled bitmap from the worker thread, before the UI update
            // below has run.
            context.setPictureBitmap(bitmap);
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        ImageView pictureView = (ImageView) context.findViewById(R.id.pictureView);
                        // Setting the height to WRAP_CONTENT and reassigning the layout params
                        // lets the view resize to fit the new image.
                        pictureView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        pictureView.setLayoutParams(pictureView.getLayoutParams());
                        pictureView.setImageBitmap(bitmap);
                    }
                    catch(Exception x)
                    {

                    }
                }
            });
        }
    }

    public Bitmap getBitmap()
    {
        return bitmap;
    }
}
