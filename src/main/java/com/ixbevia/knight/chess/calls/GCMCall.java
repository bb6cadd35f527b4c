/*
 * Posts the user's GCM data to the server's /gcm endpoint and reads a Boolean reply. If the call
 * throws or the reply is false, Utils.processGCM runs with a flag that is true exactly when the
 * user has no GCM id yet.
 */
package com.ixbevia.knight.chess.calls;

import android.content.Context;

import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.utils.Utils;

import org.codehaus.jackson.map.ObjectMapper;

public class GCMCall implements Runnable
{
    private Context context;
    private User user;
    private Boolean success = false;

    public GCMCall(User user, Context context)
    {
        this.context = context;
        this.user = user;
    }

    @Override
    public void run()
    {
        try
        {
            byte[] retval = BKCClient.getInstance().post(user, "/gcm");
            ObjectMapper mapper = new ObjectMapper();
            success = mapper.readValue(retval, Boolean.class);
        }
        catch(Exception x)
        {

        }

        // A failed post and a false reply are handled the same way, because success keeps its
        // initial false value when the call throws.
        if(!success)
        {
            boolean registerFlag = user.getGcmId() == null;
            Utils.processGCM(registerFlag, context);
        }
    }
}
