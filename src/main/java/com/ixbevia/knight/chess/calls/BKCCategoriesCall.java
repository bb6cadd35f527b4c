/*
 * Fetches the category list from the server on a worker thread and hands it to the PGN game
 * screen. The bytes from the /categories GET are parsed by Jackson into a list of BKCCategory and
 * passed to populateCategories on the UI thread; any failure in fetching or parsing shows a
 * connection-error toast instead.
 */
package com.ixbevia.knight.chess.calls;

import com.ixbevia.knight.chess.PGNGameActivity;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.BKCCategory;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class BKCCategoriesCall implements Runnable
{
    private PGNGameActivity context;

    public BKCCategoriesCall(PGNGameActivity context)
    {
        this.context = context;
    }

    @Override
    public void run()
    {
        try
        {
            byte[] retval = BKCClient.getInstance().get(null, "/categories");
            ObjectMapper mapper = new ObjectMapper();
            // The anonymous TypeReference keeps the generic element type, so Jackson builds
            // BKCCategory objects rather than plain maps.
            final List<BKCCategory> categories = mapper.readValue(retval, new TypeReference<List<BKCCategory>>() {});

            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    context.populateCategories(categories);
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
                    Utils.displayToastMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
                }
            });
        }
    }
}
