/*
 * Requests the signed-in user's Facebook profile on a worker thread and forwards the raw response
 * text to the sign-in screen. The request asks for a fixed field list on me through the shared
 * Facebook object in SahModel. On success, processFacebookUser receives the string on the UI
 * thread; on any exception, an alert reporting a connection failure is shown there instead.
 */
package com.ixbevia.knight.chess.calls;

import android.os.Bundle;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SignInActivity;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.utils.Utils;
import com.facebook.android.Facebook;

public class FBCall implements Runnable
{
    private SignInActivity context;

    public FBCall(SignInActivity context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        final Facebook facebook = SahModel.getInstance().facebook;
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,username,gender,name,location,bio,picture");
        try
        {
            // The response is passed on unparsed, and interpreting it is left to
            // processFacebookUser.
            final String response = facebook.request("me", parameters);

            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    context.processFacebookUser(response);
                }
            });
        }
        catch(Exception x)
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Utils.displayAlertMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
                    }
                    catch(Exception x)
		    {

                    }
                }
            });
        }
    }
}
