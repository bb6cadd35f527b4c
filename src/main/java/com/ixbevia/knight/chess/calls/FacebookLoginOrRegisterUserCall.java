/*
 * Signs a Facebook user into the server, or starts registration when the server rejects the login.
 * The login is attempted with the Facebook id and token placed in the username and password
 * fields, and those fields are restored after the call returns normally. A thrown exception hides
 * the progress bar and shows a connection alert; a failed result launches the registration intent.
 * A success stores the user, login type and auto-login choices in SettingsModel, publishes a
 * sign-in activity, opens the profile screen and finishes the sign-in activity. setRegisterIntent
 * must be called before run, since both result branches read that intent and its extras.
 */
package com.ixbevia.knight.chess.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.ProfileActivity;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.SignInActivity;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.model.SahModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

public class FacebookLoginOrRegisterUserCall implements Runnable
{
    private SignInActivity context;
    private User user;
    private User base = null;
    /**
     * Supplied through setRegisterIntent; the success branch reads its autoLogIn extra and an
     * optional googleCloud extra.
     */
    private Intent registerIntent;

    public FacebookLoginOrRegisterUserCall(User user, SignInActivity context)
    {
        this.context = context;
        this.user = user;
    }

    @Override
    public void run()
    {
        String tempUsername = user.getUsername();
        String tempPassword = user.getPassword();
        // Login takes its credentials from the username and password fields, so they hold the
        // Facebook id and token for the duration of the call.
        user.setUsername(user.getFacebookId());
        user.setPassword(user.getFacebookToken());
        try
        {
            base = BKCClient.getInstance().login(user);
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
                        ProgressBar progressBar = (ProgressBar) context.findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.INVISIBLE);

                        Utils.displayAlertMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
                    }
                    catch(Exception xx)
                    {

                    }
                }
            });
            return;
        }
        user.setUsername(tempUsername);
        user.setPassword(tempPassword);

        // A failed result opens the registration intent with startActivityForResult, so its
        // outcome comes back to the sign-in activity under request code 20202.
        if(!base.getSuccess())
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        context.startActivityForResult(registerIntent, 20202);
                    }
                    catch(Exception x)
                    {

                    }
                }
            });
        }
        else
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        SettingsModel model = SettingsModel.getInstance(context);
                        model.setLoggedUser(base);
                        model.setTempLoggedUser(null);
                        model.setLoginType(LoginType.FACEBOOK);

                        // The stored Facebook id follows the autoLogIn extra: when it is set, the
                        // id is kept for later automatic sign-in; otherwise it is cleared to an
                        // empty string.
                        boolean checked = registerIntent.getExtras().getBoolean("autoLogIn");
                        model.setAutoLogInWithFacebook(checked);
                        if(model.isAutoLogInWithFacebook())
                        {
                            model.setFacebookId(user.getFacebookId());
                        }
                        else
                        {
                            model.setFacebookId("");
                        }
                        // Username-and-password auto-login is switched off and its stored
                        // credentials are blanked, leaving the Facebook settings as the saved
                        // login choice.
                        model.setAutoLogIn(false);
                        model.setUsername("");
                        model.setPassword("");

                        if(registerIntent.getExtras().containsKey("googleCloud"))
                        {
                            Utils.processGCM(registerIntent.getExtras().getBoolean("googleCloud"), context);
                        }

                        PublishActivityCall publish = new PublishActivityCall(ActivityEnum.FACEBOOK_SIGN_IN, base.getUsername(), base.getName(), "");
                        SettingsModel.EXECUTOR_SERVICE.execute(publish);

                        Bundle bundle = new Bundle();
                        bundle.putBoolean("loggedIn", true);
                        bundle.putString("message", context.getResources().getString(R.string.user_logged_in_successfully));
                        // The profile screen receives the Facebook id and token under the username
                        // and password keys.
                        bundle.putString("username", base.getFacebookId());
                        bundle.putString("password", base.getFacebookToken());
                        if(registerIntent.getExtras().containsKey("googleCloud"))
                        {
                            bundle.putBoolean("googleCloud", registerIntent.getExtras().getBoolean("googleCloud"));
                        }

                        Intent intent = new Intent();
                        intent.setClass(SahModel.context, ProfileActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        // Finishing removes the sign-in activity, so going back from the profile
                        // screen does not return to it.
                        context.finish();
                    }
                    catch(Exception x)
                    {

                    }
                }
            });
        }
    }

    public void setRegisterIntent(Intent registerIntent)
    {
        this.registerIntent = registerIntent;
    }
}
