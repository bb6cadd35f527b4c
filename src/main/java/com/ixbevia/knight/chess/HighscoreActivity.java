/*
 * Shows a paged highscore list of users, filled by background HighscoreCall requests on the shared
 * executor. onCreate builds the list and asks for page 0. Each finished call hands its users to
 * addUsers, which appends them and hides the progress bar. While rows are drawn, the adapter
 * fetches missing profile pictures through GCMPictureCall and requests the next page when the last
 * row of a full page appears. Tapping a row opens that user's profile dialog.
 */
package com.ixbevia.knight.chess;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbevia.knight.chess.calls.GCMPictureCall;
import com.ixbevia.knight.chess.calls.HighscoreCall;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.components.ViewUserProfileDialog;
import com.ixbevia.knight.chess.model.CacheModel;
import com.ixbevia.knight.chess.model.SettingsModel;
import com.ixbevia.knight.chess.utils.Utils;

import java.util.List;
import java.util.Map;

public class HighscoreActivity extends Activity {

	private HighscoreActivity context;
	private ArrayAdapter<User> adapter;
	/**
	 * page is the last page requested and pageSize the number of users expected per page; together
	 * they decide when another page is fetched.
	 */
	private Integer page = 0;
	private Integer pageSize = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		// The language is applied before the layout is inflated, so the title and row strings use
		// it.
		Utils.setLanguage(SettingsModel.getInstance(context).getLanguage(), context);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setTitle(context.getResources().getString(R.string.highscore));
		refresh(getResources().getConfiguration());
		HighscoreCall call = new HighscoreCall(this, page, pageSize);
		SettingsModel.EXECUTOR_SERVICE.execute(call);
	}
	@SuppressWarnings("deprecation")
	public void addUsers(List<User> users) {
		for(User user : users) {
			adapter.add(user);
		}
		adapter.notifyDataSetChanged();
		ProgressBar progressBarAndroidThinking = ((ProgressBar) context.findViewById(R.id.progressBarAndroidThinking));
		if (progressBarAndroidThinking != null) {
			progressBarAndroidThinking.setVisibility(View.INVISIBLE);
		}
	}
	
	@SuppressWarnings("deprecation")
	public void refresh(Configuration config) {
		setContentView(R.layout.highscore);
    	final ListView userList = (ListView)findViewById(R.id.userList);
    	adapter = new ArrayAdapter<User>(context, android.R.layout.select_dialog_item, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
            	LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            // A new row is inflated on every call; convertView is not reused.
	            View v = vi.inflate(R.layout.gcm_user_row, null);
	            User user = adapter.getItem(position);
                TextView tv = (TextView)v.findViewById(R.id.nameTextView);
                // Rank is the position plus one. Position 0 shows 1. and the username, then rating
                // and games played in brackets on the next line.
                String usernameString = (position+1) + ". " + user.getUsername() + "\n[" + user.getRating() + " / " + user.getGamesPlayed() + "]";
                tv.setText(usernameString);
                ImageView medalView = (ImageView)v.findViewById(R.id.medalView);
                // Only the top three rows get a medal, shown in a medal view widened to 50 dp.
                if(position <= 2) {
                    medalView.getLayoutParams().width = Utils.convertDPItoPixels(50);
                    medalView.setLayoutParams(medalView.getLayoutParams());
                    if(position == 0) {
                    	medalView.setImageResource(R.drawable.gold_medal);
                    } else if(position == 1) {
                    	medalView.setImageResource(R.drawable.silver_medal);
                    } else if(position == 2) {
                    	medalView.setImageResource(R.drawable.bronze_medal);
                    }
                }
                ImageView imageView = (ImageView)v.findViewById(R.id.pictureView);
                Map<String, Bitmap> map = CacheModel.getInstance().getCacheBitmaps();
                // Pictures come from the shared cache keyed by username; a miss starts a
                // GCMPictureCall that is given this row's image view.
                if(map.containsKey(user.getUsername())) {
                	imageView.setImageBitmap(map.get(user.getUsername()));
                } else {
                	GCMPictureCall call = new GCMPictureCall(user.getUsername(), imageView, context);
                	SettingsModel.EXECUTOR_SERVICE.execute(call);
                }
                ImageView sexImageView = (ImageView)v.findViewById(R.id.sexImageView);
                if(user.getGender() != null) {
                	// Gender is compared case-insensitively; values other than male or female
                	// leave the icon unset.
                	if("male".equals(user.getGender().toLowerCase())) {
                		sexImageView.setImageResource(R.drawable.male_icon);
                	} else if("female".equals(user.getGender().toLowerCase())) {
                		sexImageView.setImageResource(R.drawable.female_icon);
                	}
                }
                TextView activityTextView = (TextView)v.findViewById(R.id.activityTextView);
                if(user.getName() != null && user.getName().length() > 0) {
                	activityTextView.setText(user.getName());
                }
                // Only the first draw of a full last page asks for the next one.
                if(position == adapter.getCount() - 1 && adapter.getCount() == (page + 1) * pageSize) {
                	page++;
                	HighscoreCall call = new HighscoreCall(context, page, pageSize);
        			SettingsModel.EXECUTOR_SERVICE.execute(call);
                }
                return v;
            }
	    };
    	userList.setAdapter(adapter);
    	userList.setOnItemClickListener(new OnItemClickListener() {

    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    			ViewUserProfileDialog dialog = new ViewUserProfileDialog(context, adapter.getItem(position));
    			dialog.show();
    		}
    	});
	}
}
