/*
 * Runs off the UI thread to sign a stored user in automatically, but only when a Facebook session
 * already exists. It first makes sure portal settings are cached in SettingsModel, fetching them
 * through Utils when absent, and quits without feedback if none can be had or the portal reports
 * offline. Otherwise it shows the portal message, calls BKCClient.login, and turns any thrown
 * exception into a failed User carrying a localized error text. The outcome goes to the UI thread,
 * where a successful login is stored with login type FACEBOOK, announced with a toast and
 * published as an activity on the shared executor.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;
import com.facebook.android.Facebook;

import org.apache.http.auth.AuthenticationException;

public class AutoLoginFacebookUserCall implements Runnable
{
    private SahMatActivity context;
    private User user;
    /**
     * Login result, written on the worker thread and read by the UI runnable queued afterwards;
     * once the session check passes it is always assigned, either by the login call or by one of
     * the catch branches.
     */
    private User base = null;

    public AutoLoginFacebookUserCall(User user, SahMatActivity context)
    {
        this.context = context;
        this.user = user;
    }

    @Override
    public void run()
    {
        final Facebook facebook = SahModel.getInstance().facebook;

        BKCSettings settings = SettingsModel.getInstance(context).getPortalSettings();
        if(settings == null)
        {
            settings = Utils.getPortalSettings();
            // Caches the fetched settings in the model so that later calls can read them from
            // there.
            SettingsModel.getInstance(context).setPortalSettings(settings);
        }

        if(settings == null || !settings.getOnline())
        {
            return;
        }
        else
        {
            Utils.displayPortalMessage(settings, context);
        }


        // Without a valid Facebook session, no login is attempted and no feedback is shown.
        if(facebook.isSessionValid())
        {
            try
            {
                base = BKCClient.getInstance().login(user);
            }
            catch(Exception x)
            {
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
                        // Only success has an effect here; the error text set by the catch
                        // branches is not displayed in this runnable.
                        if(base.getSuccess())
                        {
                            SettingsModel.getInstance(context).setLoggedUser(base);
                            SettingsModel.getInstance(context).setTempLoggedUser(null);
                            SettingsModel.getInstance(context).setLoginType(LoginType.FACEBOOK);

                            Utils.displayToastMessage(context, context.getResources().getString(R.string.user_logged_in_successfully));

                            PublishActivityCall publish = new PublishActivityCall(ActivityEnum.FACEBOOK_AUTO_SIGN_IN, base.getUsername(), base.getName(), "");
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
}
