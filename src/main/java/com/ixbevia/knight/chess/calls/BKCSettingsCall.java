/*
 * Refreshes the portal settings from the server and caches them in SettingsModel when the fetch
 * returns something. The portal message is shown only when the context is an Activity and the
 * settings carry a timestamp; a null result leaves the cache untouched.
 */
package com.ixbevia.knight.chess.calls;

import android.app.Activity;
import android.content.Context;

import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

public class BKCSettingsCall implements Runnable
{
    private BKCSettings settings;
    private Context context;

    public BKCSettingsCall(Context context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        settings = Utils.getPortalSettings();
        if(settings != null)
        {
            SettingsModel.getInstance(context).setPortalSettings(settings);
            if(context instanceof Activity && settings.getTimestamp() != null)
            {
                Utils.displayPortalMessage(settings, (Activity) context);
            }
        }
    }
}
