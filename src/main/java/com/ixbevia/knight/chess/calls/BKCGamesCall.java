/*
 * Loads one page of games for a category, optionally filtered by user, and appends them to the PGN
 * game screen. The progress bar is shown on the UI thread before the request and hidden again on
 * both the success and the failure path, so it never stays visible after a finished call. The
 * query string is built from the fields, the GET response is parsed by Jackson into a list of
 * Game, and addGames receives that list on the UI thread. Any exception produces a
 * connection-error toast instead.
 */
package com.ixbevia.knight.chess.calls;

import android.view.View;
import android.widget.ProgressBar;

import com.ixbevia.knight.chess.PGNGameActivity;
import com.ixbevia.knight.chess.R;
import com.ixbevia.knight.chess.common.Game;
import com.ixbevia.knight.chess.components.BKCClient;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class BKCGamesCall implements Runnable
{
    private PGNGameActivity context;
    private String category;
    private String user;
    /**
     * Page and page size are concatenated as text, so a null value is sent as the literal string
     * null.
     */
    private Integer page;
    private Integer pageSize;

    public BKCGamesCall(PGNGameActivity context, String category, String user, Integer page, Integer pageSize)
    {
        this.context = context;
        this.category = category;
        this.page = page;
        this.pageSize = pageSize;
        this.user = user;
    }

    @Override
    public void run()
    {
        try
        {
            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    ProgressBar progressBarAndroidThinking = (ProgressBar) context.findViewById(R.id.progressBarAndroidThinking);
                    if(progressBarAndroidThinking != null)
                    {
                        progressBarAndroidThinking.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Example: page 2, pageSize 20 and category abc give
            // /games?page=2&pageSize=20&pgnFile=abc, with each value appended exactly as given.
            String service = "/games?page=" + page + "&" + "pageSize=" + pageSize + "&" + "pgnFile=" + category;
            // The user parameter is appended only for a non-null user; otherwise the request
            // carries just the three parameters above.
            if(user != null)
            {
                service += "&" + "user=" + user;
            }
            byte[] retval = BKCClient.getInstance().get(null, service);
            ObjectMapper mapper = new ObjectMapper();
            final List<Game> games = mapper.readValue(retval, new TypeReference<List<Game>>() {});

            context.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // The bar is looked up again on the UI thread and may be absent from the
                    // current layout, which is why the null check is needed.
                    ProgressBar progressBarAndroidThinking = (ProgressBar) context.findViewById(R.id.progressBarAndroidThinking);
                    if(progressBarAndroidThinking != null)
                    {
                        progressBarAndroidThinking.setVisibility(View.INVISIBLE);
                    }

                    context.addGames(games);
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
                    ProgressBar progressBarAndroidThinking = (ProgressBar) context.findViewById(R.id.progressBarAndroidThinking);
                    if(progressBarAndroidThinking != null)
                    {
                        progressBarAndroidThinking.setVisibility(View.INVISIBLE);
                    }

                    Utils.displayToastMessage(context, context.getResources().getString(R.string.unable_to_connect_to_server));
                }
            });
        }
    }
}
