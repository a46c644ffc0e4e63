/*
 * Static wrapper that forwards leaderboard score submissions and display requests to static
 * game-services methods on MainActivity. initLeaderboard must run first: it stores the activity
 * and starts sign-in, and until then the other calls only log an error. Scores go either to the
 * single id set by setLeaderId or to an entry of the indexed list built by addLeaderId. Exceptions
 * from MainActivity are caught and logged, never rethrown.
 */
package com.torletor.Google;

import android.app.Activity;
import android.util.Log;

import com.ralralio.yatzygfree.MainActivity;

import java.util.ArrayList;

public class GoogleLeaderboard {

  private final static String TAG = "GoogleLeaderboard";
  
  
  protected static Activity s_activity  = null;
  protected static String leaderId = "";
  /**
   * Created on the first addLeaderId call; indices follow insertion order and duplicates are kept.
   */
  protected static ArrayList<String> leaderIds = null;
  
  protected  static int mState = 0;
  public static void setLeaderId(String _leaderId) {

	  Log.v(TAG, "setLeaderId() is called... leaderId = " + _leaderId);
	  leaderId = _leaderId;
  }
  

  public static void addLeaderId(String _leaderId) {

	  Log.v(TAG, "addLeaderId() is called... leaderId = " + _leaderId);
	  if (leaderIds == null)
		  leaderIds = new ArrayList< String >();
	  
	  leaderIds.add(_leaderId);
	  

  }
  
  
  public static void sendScore(long score) {
    Log.v(TAG, String.format("sendScore(%d)", score));

    if (s_activity == null)
      Log.e(TAG, "sendScore is null");
    else {

    	try{
    		// The long score is narrowed to int, so values beyond the int range wrap around.
    		MainActivity.updateTopScoreLeaderboard(leaderId, (int)score);
    	}
      catch (Exception e){
    	  Log.e("MainActivity", "exception eee");
      }
    }
  }
  
  public static void sendScores(int leaderIdx, long score) {
	  
	  Log.v(TAG, String.format(">>> sendScores(%d, %d)", leaderIdx, score));

	  if (s_activity == null)
		  Log.e(TAG, "sendScore is null");
	  else {
		  // Skips the submission when no ids were added or the index is outside 0..size-1; with
		  // two ids added, index 2 is rejected.
		  if  ((leaderIds == null) || ((leaderIdx < 0) ||  (leaderIdx > leaderIds.size() - 1))) {
			  Log.v(TAG, String.format(">>> getLeaderId failed", leaderIdx, score));
			  
		  } else {

			  String _leaderId = leaderIds.get(leaderIdx);
			  int score_final = (int)score;
			  
			  try{
				  MainActivity.updateTopScoreLeaderboard(_leaderId, score_final);
				  
			  }catch (Exception e){
				  Log.e("MainActivity", "exception eee");
			  }
		  }
	  }
  }

  public static void showLeaderboard() {
	    Log.v(TAG, "showLeaderboard()");

	    if (s_activity == null){
	      Log.e(TAG, "sendScore is null");
	    } else {


	    	try{
	    		MainActivity.showLeaderboards();
	    	}catch (Exception e){
	    		Log.e("MainActivity", "exception eee");
	    	}
	    	
	    }
  }
  
  public static void initLeaderboard(Activity activity) {
	    Log.v(TAG, "initLeaderboard");
	    // Stored before sign-in, so later calls pass the null check even if sign-in throws.
	    s_activity = activity;

	    try{
	    	MainActivity.gameServicesSignIn();
	    }catch (Exception e){
	    	Log.e("MainActivity", "exception eee");
	    }
  }
}
