/*
 * Signs a saved user in automatically on a worker thread, with no session precondition. It reuses
 * the cached portal settings or fetches and caches them, and stops without feedback when none are
 * available or the portal is offline; otherwise it shows the portal message first. The login
 * result, or a failed User built from the exception, is passed to the UI thread. There a success
 * becomes the logged-in user with login type BKC, gets a toast and is published as an auto sign-in
 * activity on the shared executor.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import org.apache.http.auth.AuthenticationException;

public class AutoLoginUserCall implements Runnable
{
    private SahMatActivity context;
    private User user;
    private User base = null;

    public AutoLoginUserCall(User user, SahMatActivity context)
    {
        this.context = context;
        this.user = user;
    }

    @Override
    public void run()
    {
        BKCSettings settings = SettingsModel.getInstance(context).getPortalSettings();
        if(settings == null)
        {
            settings = Utils.getPortalSettings();
            SettingsModel.getInstance(context).setPortalSettings(settings);
        }

        // Settings can still be null here when the fetch also failed, so the null test must come
        // first to keep getOnline from being called on null.
        if(settings == null || !settings.getOnline())
        {
            return;
        }
        else
        {
            Utils.displayPortalMessage(settings, context);
        }

        try
        {
            base = BKCClient.getInstance().login(user);
        }
        catch(Exception x)
        {
            // An AuthenticationException is reported as wrong credentials; every other failure,
            // including network errors, is reported as a connection problem.
            if(x instanceof AuthenticationException)
            {
                base = new User(false, context.getResources().getString(R.string.incorrect_username_or_password));
            }
            else
            {
                base = new User(false, context.getResources().getString(R.string.unable_to_connect_to_server));
            }
        }

        context.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if(base.getSuccess())
                    {
                        SettingsModel.getInstance(context).setLoggedUser(base);
                        // Clears the temporary user once a confirmed login has been stored.
                        SettingsModel.getInstance(context).setTempLoggedUser(null);
                        SettingsModel.getInstance(context).setLoginType(LoginType.BKC);

                        Utils.displayToastMessage(context, context.getResources().getString(R.string.user_logged_in_successfully));

                        PublishActivityCall publish = new PublishActivityCall(ActivityEnum.AUTO_SIGN_IN, base.getUsername(), base.getName(), "");
                        SettingsModel.EXECUTOR_SERVICE.execute(publish);
                    }
                }
                catch(Exception x)
                {

                }
            }
        });
    }
}
