/*
 * Sends a serializable object to a set of registration ids by base64-encoding it into a BKCMessage
 * and sending it with a PUT to /gcmmessages. A send failure shows a toast but does not stop the
 * later steps. When closeOnFinish is set, the activity's forceStop runs on the UI thread whether
 * or not the send worked. A ChessCommand of type CHAT_MESSAGE is also added to the shared chat
 * adapter as a new comment stamped with the current time, again regardless of whether the send
 * succeeded.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.SahMatActivity;
import com.ixbevia.knight.chess.adapters.DiscussArrayAdapter;
import com.ixbevia.knight.chess.common.BKCMessage;
import com.ixbevia.knight.chess.common.ChessCommand;
import com.ixbevia.knight.chess.common.CommandType;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.domain.OneComment;
import com.ixbevia.knight.chess.model.ChatModel;
import com.ixbevia.knight.chess.utils.Utils;

import java.io.Serializable;
import java.util.Date;

public class GCMSendMessageCall implements Runnable
{
    private SahMatActivity context;
    private Serializable object;
    private String[] registrationIds;
    /**
     * Set through setCloseOnFinish before the runnable is executed; run reads it once, after the
     * send.
     */
    private Boolean closeOnFinish = false;

    public GCMSendMessageCall(Serializable object, String[] registrationIds, SahMatActivity context)
    {
        this.context = context;
        this.object = object;
        this.registrationIds = registrationIds;
    }

    @Override
    public void run()
    {
        try
        {
            String base64String = Utils.objectToBase64String(object);
            BKCMessage msg = new BKCMessage();
            msg.setRegistrationIds(registrationIds);
            msg.setBase64String(base64String);
            BKCClient.getInstance().put(msg, "/gcmmessages");
        }
        catch(Exception x)
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    Utils.displayToastMessage(context, "Message not sent.");
                }
            });
        }

        if(closeOnFinish)
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    try {
                        context.forceStop();
                    } catch (Exception x) {

                    }
                }
            });
        }

        if(object instanceof ChessCommand)
        {
            final ChessCommand cmd = (ChessCommand) object;

            // Only chat messages are added locally; other command types are sent without any local
            // entry.
            if(CommandType.CHAT_MESSAGE.equals(cmd.getType()))
            {
                context.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            DiscussArrayAdapter adapter = ChatModel.getInstance().getAdapter();
                            OneComment cmt = new OneComment(true, cmd.getMessage());
                            // The timestamp records when the comment is added here, not when the
                            // server accepted the message.
                            cmt.timestamp = new Date().getTime();
                            cmt.username = cmd.getPlayer().getName();
                            adapter.add(cmt);
                        }
                        catch(Exception x)
                        {

                        }
                    }
                });
            }
        }
    }

    public Boolean getCloseOnFinish()
    {
        return closeOnFinish;
    }

    public void setCloseOnFinish(Boolean closeOnFinish)
    {
        this.closeOnFinish = closeOnFinish;
    }
}
