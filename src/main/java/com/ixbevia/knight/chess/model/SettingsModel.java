/*
 * Keeps the app's user settings and session state in one shared instance, loaded from the default
 * SharedPreferences by init() and written back by each persisting setter. The persisting setters
 * commit the new value to preferences first and then update the in-memory field, so the field and
 * the stored value agree. Some state, such as the logged user, last activity, login type, portal
 * settings, ad flag and app version, lives only in memory and is not restored by init(). A
 * repeating timer started at construction reads the logged user and last activity, and hands a
 * publish call to the shared thread pool.
 */
package com.ixbevia.knight.chess.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixbevia.knight.chess.calls.PublishActivityCall;
import com.ixbevia.knight.chess.common.ActivityEnum;
import com.ixbevia.knight.chess.common.BKCSettings;
import com.ixbevia.knight.chess.common.User;
import com.ixbevia.knight.chess.enums.LoginType;
import com.ixbevia.knight.chess.plugins.GCMPlugin;
import com.google.android.gcm.GCMRegistrar;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SettingsModel {

	private static SettingsModel model;
	/**
	 * Shared cached thread pool; the activity timer submits its publish calls here so the work
	 * runs off the timer thread.
	 */
	public static ExecutorService EXECUTOR_SERVICE=Executors.newCachedThreadPool();
	
	private boolean autoRotate;
	private boolean markLastMove;
	private boolean animateMove;
	private boolean showEvaluation;
	private boolean recognizeGame;
	private boolean recommendMove;
	private boolean markFields;
	private boolean playOnClock;
	private boolean playSound;
	private boolean autoLogIn;
	private boolean autoLogInWithFacebook;
	private boolean vibration;
	private Integer gameDuration;
	private Integer tableSize;
	private Integer backgroundColor;
	private String playerName;
	private String language;
	private String username;
	private String password;
	private String facebookToken;
	private String facebookId;
	private Long facebookTokenExpiration;
	private LoginType loginType;
	private Context context;
	private SharedPreferences prefs;
	private User loggedUser;
	/**
	 * Starts as UNKNOWN_ACTIVITY, and details start as an empty string, so the timer has values to
	 * publish even if no screen has set them yet.
	 */
	private ActivityEnum lastActivity=ActivityEnum.UNKNOWN_ACTIVITY;
	private String lastActivityDetails="";
	private Boolean displayAds=true;
	
	private Timer timer;
	private String appVersion;
	
	private Date lastPortalMessageDate;
	private BKCSettings portalSettings;
	private User tempLoggedUser;

	
	public SettingsModel(Context context){
		this.context=context;
		init();
		initTimer();
	}
	
	/**
	 * Any earlier timer is cancelled first, so calling this again leaves one schedule running and
	 * not two.
	 */
	private void initTimer(){
		if(timer!=null){
			timer.cancel();
		}
		timer=new Timer();
		// publish the logged user's last activity every 5 minutes
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// Nothing is published while no user is logged in. The check reads the field at
				// each tick, so logging out stops publishing without touching the timer.
				if(loggedUser!=null){
					PublishActivityCall call=new PublishActivityCall(getLastActivity(), loggedUser.getUsername(), loggedUser.getName(), lastActivityDetails);
					EXECUTOR_SERVICE.execute(call);
				}
			}
		}, 300000L, 300000L);
	}
	
	
	/**
	 * Option init
	 */
	public void init(){
		// Each key read here must match the key its setter writes; the Facebook auto-login flag is
		// stored under "autoLogInFacebook", not under the field's name.
		prefs=PreferenceManager.getDefaultSharedPreferences(context);
		autoRotate= prefs.getBoolean("autoRotate",false);
		markFields= prefs.getBoolean("markFields",true);
		playOnClock= prefs.getBoolean("playOnClock", true);
		markLastMove=prefs.getBoolean("markLastMove", true);
		animateMove=prefs.getBoolean("animateMove", true);
		showEvaluation=prefs.getBoolean("showEvaluation", true);
		recognizeGame=prefs.getBoolean("recognizeGame", true);
		recommendMove=prefs.getBoolean("recommendMove", false);
		playerName=prefs.getString("playerName", "");
		gameDuration=prefs.getInt("gameDuration", 15);
		language=prefs.getString("language", "ee");
		playSound=prefs.getBoolean("playSound", true);
		tableSize=prefs.getInt("tableSize", 100);
		username=prefs.getString("username", "");
		password=prefs.getString("password", "");
		autoLogIn=prefs.getBoolean("autoLogIn", false);
		autoLogInWithFacebook=prefs.getBoolean("autoLogInFacebook", false);
		facebookToken=prefs.getString("facebookToken", "");
		facebookTokenExpiration=prefs.getLong("facebookTokenExpiration", 0l);
		facebookId=prefs.getString("facebookId", "");
		backgroundColor=prefs.getInt("backgroundColor", 0x33384A);
		vibration=prefs.getBoolean("vibration", true);
		// The date is stored as epoch milliseconds, and -1 marks that no date was ever saved, so
		// the field then stays as it was.
		Long date= prefs.getLong("lastPortalMessageDate", -1l);
		if(date!=-1l){
			// Going through the setter writes the same millisecond value back to preferences as
			// well as setting the field.
			setLastPortalMessageDate(new Date(date));
		}
		
		// Clears SahModel's cached table width every time settings are loaded or reloaded.
		SahModel.cacheTableWidth=null;
	}
	
	
	/**
	 * Creates the instance on first use, falling back to SahModel.context when the argument is
	 * null. Later calls replace only the stored context; prefs keeps the instance fetched in
	 * init() until init() runs again.
	 */
	public static SettingsModel getInstance(Context context){
		if(context==null){
			context=SahModel.context;
		}
		if(model==null){
			model=new SettingsModel(context);
		}
		model.context=context;
		return model;
	}
	
	
	/**
	 * Same lazy creation as the overload, but always takes SahModel.context, so SahModel.context
	 * must already be set before the first call.
	 */
	public static SettingsModel getInstance(){
		if(model==null){
			model=new SettingsModel(SahModel.context);
		}
		model.context=SahModel.context;
		return model;
	}


	/**
	 * Re-reads every persisted value from preferences. It does nothing if no instance exists yet,
	 * and it neither restarts the timer nor clears the in-memory-only state.
	 */
	public static void reset() {
		if(model!=null){
			model.init();
		}
	}

	/**
	 * Getteri & setteri
	 */
	
	public boolean isAutoRotate() {
		return autoRotate;
	}
	public boolean isMarkLastMove() {
		return markLastMove;
	}

	public boolean isAnimateMove() {
		return animateMove;
	}
	
	public boolean isRecommendMove(){
		return recommendMove;
	}

	public boolean isRecognizeGame() {
		return recognizeGame;
	}

	public boolean isShowEvaluation() {
		return showEvaluation;
	}

	
	public Integer getGameDuration() {
		return gameDuration;
	}

	public Integer getTableSize() {
		return tableSize;
	}


	/**
	 * A non-empty saved username takes priority: with username "" and playerName "Guest" this
	 * returns "Guest", but once username is "anna" it returns "anna" whatever playerName holds.
	 */
	public String getPlayerName() {
		if(username!=null && username.length()>0){
			return username;
		}
		return playerName;
	}


	public boolean isPlayOnClock() {
		return playOnClock;
	}

	public boolean isMarkFields() {
		return markFields;
	}

	public String getLanguage() {
		return language;
	}

	
	public boolean isPlaySound() {
		return playSound;
	}
	
	public void setAutoRotate(boolean autoRotate) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("autoRotate", autoRotate);
		editor.commit();
		this.autoRotate = autoRotate;
	}

	public void setMarkLastMove(boolean markLastMove) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("markLastMove", markLastMove);
		editor.commit();
		this.markLastMove = markLastMove;
	}

	public void setAnimateMove(boolean animateMove) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("animateMove", animateMove);
		editor.commit();
		this.animateMove = animateMove;
	}
	

	public void setMarkFields(boolean markFields) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("markFields", markFields);
		editor.commit();
		this.markFields = markFields;
	}

	public void setPlayOnClock(boolean playOnClock) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("playOnClock", playOnClock);
		editor.commit();
		// Turning the clock off also stops both of SahModel's game clocks at once; turning it on
		// does not restart them.
		if(!playOnClock){
			SahModel.getInstance().getWhiteClock().stop();
			SahModel.getInstance().getBlackClock().stop();
		}
		this.playOnClock = playOnClock;
	}

	public void setPlayerName(String playerName) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putString("playerName", playerName);
		editor.commit();
		this.playerName = playerName;
	}

	/**
	 * The value is unboxed for putInt, so a null argument cannot be stored.
	 */
	public void setGameDuration(Integer gameDuration) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putInt("gameDuration", gameDuration);
		editor.commit();
		this.gameDuration = gameDuration;
	}
	
	public void setTableSize(Integer tableSize) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putInt("tableSize", tableSize);
		editor.commit();
		this.tableSize = tableSize;
	}
	
	public void setShowEvaluation(boolean showEvaluation) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("showEvaluation", showEvaluation);
		editor.commit();
		this.showEvaluation = showEvaluation;
	}

	public void setRecognizeGame(boolean recognizeGame) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("recognizeGame", recognizeGame);
		editor.commit();
		this.recognizeGame = recognizeGame;
	}
	
	public void setRecommendMove(boolean recommendMove) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("recommendMove", recommendMove);
		editor.commit();
		this.recommendMove = recommendMove;
	}

	public void setLanguage(String language) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putString("language", language);
		editor.commit();
		this.language = language;
	}
	
	public void setPlaySound(boolean playSound) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("playSound", playSound);
		editor.commit();
		this.playSound = playSound;
	}

	public User getLoggedUser() {
		return loggedUser;
	}

	/**
	 * GCMPlugin.getInstance() runs only when the state changes from no user to a user; replacing
	 * one user with another or setting null skips it. The user is kept in memory only.
	 */
	public void setLoggedUser(User loggedUser) {
		if(this.loggedUser==null && loggedUser!=null){
			GCMPlugin.getInstance();
		}
		this.loggedUser = loggedUser;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putString("username", username);
		editor.commit();
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putString("password", password);
		editor.commit();
		this.password = password;
	}

	public boolean isAutoLogIn() {
		return autoLogIn;
	}

	public void setAutoLogIn(boolean autoLogIn) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("autoLogIn", autoLogIn);
		editor.commit();
		
		this.autoLogIn = autoLogIn;
	}

	public ActivityEnum getLastActivity() {
		return lastActivity;
	}

	public void setLastActivity(ActivityEnum lastActivity) {
		this.lastActivity = lastActivity;
	}

	public String getFacebookToken() {
		return facebookToken;
	}

	/**
	 * Besides persisting, this pushes the token into SahModel's facebook object, so
	 * SahModel.getInstance() must be usable when it is called.
	 */
	public void setFacebookToken(String facebookToken) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putString("facebookToken", facebookToken);
		editor.commit();
		SahModel.getInstance().facebook.setAccessToken(facebookToken);
		this.facebookToken = facebookToken;
	}

	public Long getFacebookTokenExpiration() {
		return facebookTokenExpiration;
	}

	/**
	 * The expiry is also pushed into SahModel's facebook object, and it is unboxed for putLong, so
	 * it must not be null.
	 */
	public void setFacebookTokenExpiration(Long facebookTokenExpiration) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putLong("facebookTokenExpiration", facebookTokenExpiration);
		editor.commit();
		SahModel.getInstance().facebook.setAccessExpires(facebookTokenExpiration);
		this.facebookTokenExpiration = facebookTokenExpiration;
	}

	public boolean isAutoLogInWithFacebook() {
		return autoLogInWithFacebook;
	}

	public void setAutoLogInWithFacebook(boolean autoLogInWithFacebook) {
	
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("autoLogInFacebook", autoLogInWithFacebook);
		editor.commit();
		this.autoLogInWithFacebook = autoLogInWithFacebook;
	}
	
	/**
	 * Either GCMRegistrar check throws when the device or manifest cannot use the service; any
	 * exception leaves the result false, and true is returned only if both checks pass.
	 */
	public boolean supportGCM(Context context){
		boolean supported=false;
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			supported=true;
		} catch (Exception e) {
			
		}
		return supported;
	}

	public LoginType getLoginType() {
		return loginType;
	}

	public void setLoginType(LoginType loginType) {
		this.loginType = loginType;
	}

	public String getFacebookId() {
		return facebookId;
	}

	public void setFacebookId(String facebookId) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putString("facebookId", facebookId);
		editor.commit();
		this.facebookId = facebookId;
	}

	public String getLastActivityDetails() {
		return lastActivityDetails;
	}

	public void setLastActivityDetails(String lastActivityDetails) {
		this.lastActivityDetails = lastActivityDetails;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Stored as a plain int; init() falls back to 0x33384A when nothing has been saved.
	 */
	public void setBackgroundColor(Integer backgroundColor) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putInt("backgroundColor", backgroundColor);
		editor.commit();
		this.backgroundColor = backgroundColor;
	}

	public Date getLastPortalMessageDate() {
		return lastPortalMessageDate;
	}

	/**
	 * Persisted as getTime() milliseconds so that init() can rebuild the Date; a null argument
	 * cannot be stored.
	 */
	public void setLastPortalMessageDate(Date lastPortalMessageDate) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putLong("lastPortalMessageDate", lastPortalMessageDate.getTime());
		editor.commit();
		this.lastPortalMessageDate = lastPortalMessageDate;
	}

	public BKCSettings getPortalSettings() {
		return portalSettings;
	}

	public void setPortalSettings(BKCSettings portalSettings) {
		this.portalSettings = portalSettings;
	}

	public User getTempLoggedUser() {
		return tempLoggedUser;
	}

	public void setTempLoggedUser(User tempLoggedUser) {
		this.tempLoggedUser = tempLoggedUser;
	}

	public boolean isVibration() {
		return vibration;
	}

	public void setVibration(boolean vibration) {
		SharedPreferences.Editor editor= prefs.edit();
		editor.putBoolean("vibration", vibration);
		editor.commit();
		this.vibration = vibration;
	}

	public Boolean getDisplayAds() {
		return displayAds;
	}

	/**
	 * Memory only; every new instance starts with ads enabled (true), and reset() does not change
	 * the current value.
	 */
	public void setDisplayAds(Boolean displayAds) {
		this.displayAds = displayAds;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}
	
}
