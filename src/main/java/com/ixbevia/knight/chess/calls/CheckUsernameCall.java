/*
 * Checks on a worker thread whether a username is already taken and marks the registration form's
 * username field accordingly. It sends a GET to /users2/ plus the name, parses the reply as a
 * User, and gives up silently on any fetch or parse failure. When the reply reports success, the
 * UI thread sets an error on the field, but only if the field still holds the same text; otherwise
 * it clears the error.
 */
package com.ixbevia.knight.chess.calls;

import android.widget.EditText;

import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.RegistrationActivity;
import com.ixbevia.knight.chess.common.Base;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class CheckUsernameCall implements Runnable
{
    private RegistrationActivity context;
    private String username;
    private Base base = null;

    public CheckUsernameCall(String username, RegistrationActivity context)
    {
        this.context = context;
        this.username = username;
    }

    @Override
    public void run()
    {
        try
        {
            byte[] retval = BKCClient.getInstance().get(null, "/users2/" + username);
            ObjectMapper mapper = new ObjectMapper();
            base = mapper.readValue(retval, new TypeReference<User>() {});
        }
        catch(Exception x)
        {
            return;
        }

        if(base.getSuccess())
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        EditText usernameInputField = (EditText) context.findViewById(R.id.usernameInputField);
                        // The user may have kept typing since the request started, so an answer
                        // for an older name must not flag the text that is now in the field.
                        if(username.equals(usernameInputField.getText().toString()))
                        {
                            usernameInputField.setError(context.getResources().getString(R.string.username_already_exist));
                        }
                        else
                        {
                            usernameInputField.setError(null);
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
