/*
 * Hosts a full-screen WebView game page loaded from bundled assets and connects it to native
 * services: a raw TCP socket, a native chat overlay, sound and radio playback, Facebook login, a
 * file cache and avatar picking. Page scripts call in through JsBridge, mostly via confirm, which
 * hands ",,"-delimited command strings to handleJsCall, and native code answers by running
 * javascript: snippets through runJavascript. Outgoing socket messages wait in the synchronized
 * sendQueue and are drained by flushSendBuffer, both right after each send and from a
 * once-a-second timer. Incoming data is read on a background thread, forwarded to the page with
 * onNativeData and parsed for "||"-separated server commands. Work that touches views from other
 * threads goes through handleUiCommand or showToast, which post onto the UI thread. Startup runs
 * onCreate and then, once phone-state permission is granted, initAfterPermission, which loads the
 * page and wires the overlay.
 */
package com.privinor.okey;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.EditTextPreference;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single activity holding all state; the nested JsBridge and PageClient reach its fields directly.
 */
public class MainActivity extends Activity  {

	/**
	 * Used only as the Context for the throwaway EditTextPreference in the openKeyboard command.
	 */
	final Activity hostActivity = this;

	/**
	 * Boxed Booleans; loggedIn stays null until a Facebook login reply without an "err" key sets
	 * it to true.
	 */
	public Boolean ready = false,loggedIn;

	/**
	 * Set true by openConnection only when it has just closed a connected socket; the reader
	 * thread clears it once the new socket is up, and shows its connection-problem toast only
	 * while it is false.
	 */
	public    Boolean connected;

	public  Boolean facebookValid = false;

	/**
	 * deviceId is pushed to the page through setKeyNo; fbInfoJson and fbHash are re-sent by
	 * onPageFinished after every index.html load, so clearing them forgets the login.
	 */
	public String  deviceId ="", fbInfoJson = "", fbHash = "";
    public Object profileJson;
	public int viewHeight = 0;
	MediaPlayer mp = new MediaPlayer();
    /**
     * Number of chars requested per socket read, 4 * 1024 = 4096.
     */
    public int bufferSize = 1024*4;

    public String rawText  ="";

	/**
	 * Filled in by the socket.connect command and read later by the connection thread.
	 */
	public String socketHost = "";
	public int socketPort = 0;

	/**
	 * When true, the next back press reloads index.html instead of calling the page's onBackPress.
	 */
	public boolean backPressListening = false;

    public boolean chatMode = false;

    public WebView webView;

    public CallbackManager  callbackManager;

    /**
     * downloadCache copies its arguments here so the posted runnable can read them; a second call
     * before that runnable runs overwrites the first request.
     */
    public String downloadKey = "" ;
    public long downloadMaxAge = 0;
    public String downloadUrl ="";

	/**
	 * Two effect players let two sounds overlap; playSound falls back to the second while the
	 * first is busy.
	 */
	MediaPlayer soundPlayer = new MediaPlayer();
    MediaPlayer soundPlayer2 = new MediaPlayer();

    public MediaPlayer radioPlayer = new MediaPlayer();
    /**
     * playSound and playSoundSecondary open this asset path, not their filePath argument, so it
     * must be set before either is called.
     */
    public String soundPath = "";

    public JsBridge jsBridge;
 
    public Socket socket;
    public BufferedReader socketReader;

	/**
	 * Pending outgoing socket messages, oldest first; the head is removed only after a successful
	 * write, and the whole list is cleared on disconnect or write failure.
	 */
	public List<String> sendQueue = Collections.synchronizedList(new ArrayList<String>(1000));
	public Handler bufferTimer = new Handler();

	/**
	 * appendChat drops a line equal to this one; the buffer timer resets it so a repeated message
	 * can appear again after a quiet period.
	 */
	public String lastChatMessage ="";
 
	/**
	 * Seconds since the epoch at the start of the last flush; the buffer timer waits until two
	 * seconds have passed since then.
	 */
	public long lastSendTime  = 0;

	public Timer timer = new Timer();

    /**
     * Request code 1 is shared by the image picker and the storage permission request in
     * pickImage.
     */
    private static int pickRequestCode = 1;



	/**
	 * Trims the input, hashes its UTF-8 bytes with MD5 and returns 32 lower-case hex chars; each
	 * byte is masked to 0..255 and padded, so byte -1 gives "ff" and byte 5 gives "05".
	 */
	public static String md5Hex (String message) {

        String trimmed = message.trim();
        byte[] digest;
        try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			digest = md.digest(trimmed.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Huh, MD5 should be supported?", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Huh, UTF-8 should be supported?", e);
		}

		StringBuilder hash = new StringBuilder(digest.length * 2);
		for (byte aByte : digest) {
			int i = aByte & 0xff;
			if (i < 0x10) hash.append('0');
			hash.append(Integer.toHexString(i));
		}
		return hash.toString();
	}

    /**
     * Hides the soft keyboard using the window token of the given view; hideSoftKeyboard below
     * does the same.
     */
    public static void hideInputMethod(Context context, View view) {

		InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
 
	public static void hideSoftKeyboard(Context mcontext, View view) {

		InputMethodManager imm = (InputMethodManager) mcontext
                .getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	 }
	 

	
	/**
	 * Turns off the action bar home affordances and applies sticky immersive full-screen flags; it
	 * is called again after focus changes, keyboard changes and chat toggles because other calls
	 * replace these flags.
	 */
	private void hideSystemUi() {

		ActionBar actionBar = getActionBar();
		
		if (actionBar != null) {

			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowHomeEnabled(false);
		}

 		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}


    /**
     * Posts the script to the UI thread and returns true at once, before it runs. On KitKat and
     * later evaluateJavascript receives the full "javascript:..." text, where the prefix parses as
     * a statement label and does no harm; older versions load it as a javascript: URL.
     */
    public boolean runJavascript(String script){
        runOnUiThread(new Runnable() {

            public void run() {
                // The exact text "javascript:reset" is treated as a command to reload index.html,
                // not as script.
                if (script.startsWith("javascript:reset"))
                {
                    webView.loadUrl("file:///android_asset/www/index.html");
                }
                else
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

                    webView.evaluateJavascript(script, null);
                    }
                else{
                    webView.loadUrl(script);
                 }
                }
        });
        return true;
    }

    /**
     * Tells the page the socket closed and hides the chat overlay through the UI thread.
     */
    public void notifyClosed()
    {
        runJavascript("javascript:onNativeClose();");
        handleUiCommand("chatModeOff,,");

    }
    public void notifyConnected()
    {
        runJavascript("javascript:onNativeConnect();");

    }
    /**
     * Apostrophes become {trk} and NULs {chr}, then the text is URL-encoded so it fits inside a
     * single-quoted JS literal; "a'b c" becomes "a{trk}b c" and then "a%7Btrk%7Db%20c".
     */
    public void sendDataToJs(String data)
    {
        data = data.replace("'","{trk}");
        data = data.replace("\0","{chr}");

       	runJavascript("javascript:onNativeData('" + urlEncode(data) +"');");

     }

     /**
      * Second stage of startup, run once READ_PHONE_STATE is granted: resolves deviceId from
      * telephony, loads the page, wires the overlay and layout listener, registers the Facebook
      * login callback, honours the background-start extra and hides system UI.
      */
     public void initAfterPermission() {

		int sdkVersion = Build.VERSION.SDK_INT;

		 TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);


         // IMEI (International Mobile Equipment Identity)


         try {
             // Each telephony call is tried in turn, and a fallback runs only when the previous
             // call returned null; a call that throws SecurityException leaves deviceId holding
             // whatever onCreate stored.
             if (sdkVersion>=Build.VERSION_CODES.O) {
                 try {
                     deviceId = telephonyManager.getImei();
                 } catch (SecurityException sa) {

                 }


                 if (deviceId==null)
                    try
                    {
                        deviceId=telephonyManager.getDeviceId();

                    }
                    catch (SecurityException sa)
                    {

                    }



                 if (deviceId==null&&sdkVersion>=Build.VERSION_CODES.O)
                     try
                     {
                         deviceId = telephonyManager.getMeid();

                     }
                     catch (SecurityException sa)
                     {

                     }


             }
             else
             {
                 try
                 {
                     deviceId = telephonyManager.getDeviceId();

                 }
                 catch (SecurityException sa)
                 {

                 }

                 if (deviceId==null&&sdkVersion>=Build.VERSION_CODES.O)
                     try
                     {
                         deviceId = telephonyManager.getMeid();

                     }
                     catch (SecurityException sa)
                     {

                     }
             }

         }
         catch (SecurityException se)
         {

         }



       // Fallback id of the two-char prefix plus thirteen digits, one per Build field, each the
       // field's length mod 10; a BOARD of length 12, for example, contributes "2".
       if(deviceId==null)  {
			deviceId="35"  +
					Build.BOARD.length()%10+ Build.BRAND.length()%10 +
					Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
					Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
					Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
					Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
					Build.TAGS.length()%10 + Build.TYPE.length()%10 +
					Build.USER.length()%10; //13 haneden olusur
			}

		log("Android_id:" +  deviceId);



		// The page is loaded only after the listeners are wired, and disableChatMode then hides
		// the overlay views until the page asks for chat.
		webView = (WebView) findViewById(R.id.browser);

        setupListeners();

        System.out.println("Android Id:"+deviceId);

        webView.loadUrl("file:///android_asset/www/index.html");

        System.out.println("Runed");

        disableChatMode();


        TextView textView1=(TextView)findViewById(R.id.editText1);

            // Lets the chat history TextView scroll on its own once its text outgrows the view.
            textView1.setMovementMethod(new ScrollingMovementMethod());

        WindowManager wm = getWindowManager();
        Display display = wm.getDefaultDisplay();

        int width = webView.getWidth();

        // Stored for enableChatMode, which places the chat history at half this height.
        viewHeight = webView.getHeight();
        addLayoutListener();



		// The SDK is initialised and callbackManager created here, so onActivityResult can pass
		// non-picker results to it only after this method has run.
		FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();


		// Cancel revokes permissions through logoutFacebook. Success sends the token to the login
		// adapter and reads its JSON: a non-empty "err" shows a toast; an "err" key holding an
		// empty value forwards the reply without storing it; no "err" key stores the profile,
		// takes "pass" as fbHash, then forwards it to the page.
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                logoutFacebook();
            }

            @Override
            public void onError(FacebookException error) {
                showToast("Facebook API  - Login Error");
            }

            @Override
            public void onSuccess(LoginResult loginResult) {
                String response="";
                AccessToken accessToken = loginResult.getAccessToken();
                facebookValid = (accessToken != null && !accessToken.isExpired());

                // The HTTP call below runs on the thread delivering the callback; onCreate's
                // permit-all StrictMode policy keeps network calls from throwing there.
                if (facebookValid)
                    {

                    //Web Service den bilgileri istiyoruz
                    response = httpGet("http://www.game-portal.example/winphone/facebookLoginAdapter.php?access_token=" + accessToken.getToken());

                    JSONObject jsonObject=null;

                    try {
                       jsonObject = new JSONObject(response);

                    	// The first else binds to the inner if and the second else to the outer
                    	// has("err") test, giving the three cases described on the callback.
                    	if (jsonObject.has("err"))
							if (!jsonObject.getString("err").equals(""))
                    			showToast(jsonObject.getString("err")) ;
							else
						{
							sendFacebookInfo(jsonObject, response);
						}
						else
						{

                    		showToast("Hoş Geldiniz, " + jsonObject.getString("first_name") + " " +jsonObject.getString("last_name"));
                    		profileJson = jsonObject;
                     		fbHash = jsonObject.getString("pass");
                    		fbInfoJson = response;
                    		loggedIn=true;

							sendFacebookInfo(jsonObject, response);
                    	}

                    }
                    catch (JSONException ex)
                    {
						showToast("Facebook Login Json error:" + ex.getMessage());
                    }

                }

               System.out.println(accessToken.toString());

                 // Permissions are revoked after every successful login, so only the data already
                 // handed to the page carries the session forward.
                 logoutFacebook();
            }
        });






  		// When the launch intent has cdvStartInBackground set to true, the task is moved behind
  		// other apps at once.
  		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			 boolean value = extras.getBoolean("cdvStartInBackground", false);
 
			 if (value)
					// Start in background.
					moveTaskToBack(true);
				}

		hideSystemUi();

        // Each setSystemUiVisibility call replaces the whole flag set, so after these two lines
        // only HIDE_NAVIGATION and FULLSCREEN remain, without the sticky immersive flags, until
        // hideSystemUi runs again.
        getWindow().getDecorView().setSystemUiVisibility(8);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);


	}

     /**
      * Dispatches page commands by prefix; fields are separated by ",," except ajaxRequest, which
      * uses ",,,". Most branches return true at once, onFacebookHash, gotoGame and faceLogin fall
      * through to the final return, and unknown text is ignored but still returns true.
      */
     public boolean handleJsCall(WebView webView, String message) {

         System.out.println("JSCalling:" + message);
		if (message.startsWith("backPressListen,,")) {

			backPressListening=true;
            return  true;
		}

 		// The second field is the URL and the third is passed to requestUrl as its callbackName;
 		// the fetch runs synchronously on the calling bridge thread and replies through
 		// onRequestResult.
 		if (message.startsWith("ajaxRequest"))
        {
            //ajaxRequest,,,url,,,'data to send for json parse'

            String [] data = message.split(",,,");

			log("ajaxRequest...." + data[2]);
            requestUrl( data[1],data[2]);

			return  true;
        }

        if (message.startsWith("chatModeOn,,")) {

 			handleUiCommand(message);
 			return  true;
		}

        if (message.startsWith("chatModeOff,,")) {

            handleUiCommand(message);
            return  true;
        }

        // Only toggleSoftInput has a visible effect here; the EditText from the preference is
        // never added to a layout.
        if (message.startsWith("openKeyboard,,")) {

            EditText edtIP = new EditTextPreference(hostActivity).getEditText();
            edtIP.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);


            InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);


            return  true;
        }

		// Reads parts[1] to parts[3], so the message needs at least four ",,"-separated fields;
		// the picked image reaches the page later through onActivityResult.
		if (message.startsWith("uploadAvatar,,")) {

				String [] parts = message.split(",,");

				String socialType = parts[1];
				String userInfo = parts[2];

				String uploadUrl = parts[3];
                pickImage();
  
 
  			return  true;
		}



 		// Formats are socket.connect,,host,,port, socket.send,,data and socket.close; a port that
 		// is not an integer throws from parseInt, and data containing ",," is cut at its first
 		// occurrence.
 		if (message.startsWith("socket.")) {
            String [] parts = message.split(",,");

            System.out.println("Socket MESSAGE Com:" + parts[0]);
            if (parts[0].equals("socket.connect")) {

                System.out.println("Socket connect call");
                socketHost = parts[1];
                socketPort = Integer.parseInt(  parts[2].toString());

                connectSocket();
                return true;
            }
             else
            if (parts[0].equals("socket.send")) {

                System.out.println("Socket send call");

				sendData(parts[1]);
                return true;
            }
            else
            if (parts[0].equals("socket.close")) {
                closeSocket();
                return true;
            }

 		}


        // Everything after the prefix is handed to the system as an ACTION_VIEW URI.
        if (message.startsWith("openLink,,")) {

            String link = message.substring("openLink,,".length(), message.length());

            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            return true;
        }

		if (message.startsWith("showReklam,,"))
        {
            String id="";
 			id = message.substring("showReklam,,".length(), message.length());

            handleUiCommand("openVideo:");

            return true;
        }


        // finish is followed by System.exit, so the process ends inside this branch.
        if (message.startsWith("exitApp,,")) {
 

            super.onDestroy();
            finish();
            System.exit(0);


            return true;
        }


		// The path is relative to the assets folder under www/, and both uri and soundPath are set
		// because playSound opens soundPath.
		if (message.startsWith("playSound,,")) {
			String uri    = soundPath = "www/" +  message.substring("playSound,,".length(), message.length());

			playSound(uri);

			return true;
		}
		if (message.startsWith("toast,,")) {
 			showToast( message.substring("toast,,".length()));

			return true;
		}


		// The profile id is hashed four times, each pass trimming and hashing the previous hex
		// digest, then posted with the profile. A reply whose first four chars trim to "FAIL"
		// clears the stored login; any other reply, including the trailing newline postFaceInfo
		// appends, becomes fbHash. Both paths reload index.html, so onPageFinished re-sends
		// whatever remains.
		if (message.startsWith("onFacebookInfo,,")) {

            fbInfoJson =  message.substring("onFacebookInfo,,".length(), message.length());

            JSONObject json=null;

            try {
                json = new JSONObject(fbInfoJson.replace('"', '"'));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String id = json.optString("id").toString();

 			String encode_it = md5Hex( md5Hex(md5Hex(md5Hex( id))));

            System.out.println("Encode It:"+encode_it+  " MD5:"+encode_it);

            String postResult = postFaceInfo(fbInfoJson, encode_it);

            System.out.println("Face response !!! : "+postResult);
            if (postResult.substring(0,4).trim().equals("FAIL"))
                {

                    fbHash = "";
                    fbInfoJson="";
                    runJavascript("javascript:reset");

                    showToast("Okey-Face Güvenlik şifresi alınamadı. Lütfen daha sonra tekrar deneyiniz");
                }
            else
            {
                fbHash=postResult;
                 runJavascript("javascript:reset");

            }

           return true;
		}



        
        // No early return, so control falls through the remaining prefix checks to the final
        // return true.
        if (message.startsWith("onFacebookHash,,")) { 
			fbHash =  message.substring("onFacebookHash,,".length(), message.length());
		}
		
        // Clears back-press listening and reloads the page.
        if (message.startsWith("gotoGame,,")) {

            backPressListening=false;
            runJavascript("javascript:reset");

        }

        if (message.startsWith("faceLogin,,")) {

            loginFacebook();
        }


        return true;
	}

    /**
     * Loads four javascript: URLs in order: device key, profile JSON escaped for a single-quoted
     * literal, hash, then startConnection, so the page has its credentials before it opens the
     * socket.
     */
    public void sendFacebookInfo(JSONObject jsonObject, String cacheData) {
        WebView webView = (WebView) findViewById(R.id.browser);


        webView.loadUrl("javascript:setKeyNo('" + deviceId + "');");
        webView.loadUrl("javascript:onFacebookInfo('" + StringEscapeUtils.escapeEcmaScript(cacheData) + "');");
        webView.loadUrl("javascript:onFacebookHash('" + fbHash + "');");
        webView.loadUrl("javascript:startConnection();");
    }

    /**
     * An open chat overlay is closed and nothing else happens. Otherwise the page's onBackPress()
     * runs, unless the page asked for back presses, in which case the flag is cleared and
     * runJs("reset") yields "javascript:reset", which runJavascript turns into a reload.
     */
    @Override
	public void onBackPressed(){

        TextView sohbetText1 = (TextView) findViewById(R.id.editText1);

        log("ON BACK PESS");
 
        if (chatMode)
        {       handleUiCommand("chatModeOff,,");

            return;
         }

        String func="onBackPress();";

        if (backPressListening)
        {
            backPressListening=false;

          func="reset";
        }

		runJs(func);

	}

    public void onTouchEnd(MotionEvent event)
    {
        log("END TOUCH...");
    }

    /**
     * Without read permission it requests storage access with code 1, and
     * onRequestPermissionsResult then opens the picker, so the user need not tap again; with
     * permission it opens the gallery picker directly.
     */
    public void pickImage()
    {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED )
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
            else {

                Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(pickPhoto, pickRequestCode);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
    /**
     * A busy primary player hands the request to the secondary one. Otherwise the primary is
     * released and recreated, the asset at soundPath is opened, and prepare runs synchronously
     * before start. Errors are only logged.
     */
    public void playSound(String filePath){
 
        try {
            if (soundPlayer.isPlaying() ) {
                playSoundSecondary(filePath);
                return;
            }
            soundPlayer.release();

            soundPlayer = new MediaPlayer();
            if (soundPlayer != null) {
                soundPlayer.release();
            }
            soundPlayer = new MediaPlayer();

            AssetFileDescriptor afd = null;

            afd = getAssets().openFd(soundPath);

            // The asset descriptor is closed once setDataSource returns, since the player holds
            // its own reference.
            soundPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            soundPlayer.prepare();

            soundPlayer.setVolume(1f, 1f);
            soundPlayer.setLooping(false);
            soundPlayer.start();
          
        } catch (Exception e) {
            log( "soundPlay error:"+e.toString());
            e.printStackTrace();
        }
    }



    /**
     * The secondary player is always released and rebuilt, so a third overlapping sound cuts off
     * whatever the secondary was playing.
     */
    public void playSoundSecondary(String filePath){
 
        try {
            if (soundPlayer2.isPlaying()) {
                soundPlayer2.release();
                soundPlayer2 = new MediaPlayer();
           }
            if (soundPlayer2 != null) {
                soundPlayer2.release();
            }
            soundPlayer2 = new MediaPlayer();

            AssetFileDescriptor afd = null;
            afd = getAssets().openFd(soundPath);

            soundPlayer2.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            soundPlayer2.prepare();

            soundPlayer2.setVolume(1f, 1f);
            soundPlayer2.setLooping(false);
            soundPlayer2.start();

        } catch (Exception e) {
            log( "soundPlay2 error:"+e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Stops and releases any earlier stream, builds a new player with music audio attributes, or
     * the legacy stream type before Android N, and prepares it synchronously, so the calling
     * thread blocks until the stream is ready. Any failure, including a setDataSource error that
     * leaves prepare in the wrong state, is only logged.
     */
    public void playRadio(String sourceUrl){
        try {


            if (radioPlayer.isPlaying()) {
                radioPlayer.stop();
             }
            if (radioPlayer != null) {
                radioPlayer.release();
                radioPlayer = null;
            }

            radioPlayer = new MediaPlayer();
            Uri sourceUri = Uri.parse(sourceUrl);

            getApplicationContext().getContentResolver();
            sourceUri.getScheme();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                radioPlayer.setAudioAttributes(new android.media.AudioAttributes.Builder()
                        .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
            } else {
                radioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
             }

            try {
                radioPlayer.setDataSource(getApplicationContext(), sourceUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            radioPlayer.prepare();



            radioPlayer.setVolume(1f, 1f);
            radioPlayer.setLooping(false);

            radioPlayer.start();

        } catch (Exception e) {
            log( "radioPlayer error:"+e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Sends a form POST with faceinfo and hash concatenated as given, without URL-encoding.
     * Returns the body with "\n" after every line, or null on IOException, which HttpURLConnection
     * also throws from getInputStream for error status codes.
     */
    public String postFaceInfo(String faceInfo,String hash)
	{

         String postURL ="http://social.tile-game.example/play/face_androidhandler.php";

        HttpURLConnection conn = null;
        String jsonResults  = null;

        try
        {
            URL url = new URL(postURL);
            conn = (HttpURLConnection)url.openConnection();
            String param = "faceinfo=" +faceInfo +"&hash="+ hash ;

            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestMethod("POST");

            //send the POST out
            OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
            out.write(param);
            out.flush();
            out.close();

            //Reading the result

            InputStreamReader in = new InputStreamReader(conn.getInputStream());
            BufferedReader bufferedreader = new BufferedReader(in);

            StringBuilder stringBuilder = new StringBuilder();

            String line = null;
            while ((line = bufferedreader.readLine()) != null) {
                stringBuilder.append(line + "\n");
            }

            jsonResults = stringBuilder.toString();

            //close resources
            in.close();
            bufferedreader.close();


         }
        catch(IOException e)
        {
           }


        return jsonResults;
     }

    /**
     * NULs are turned into {chr} before the data goes to the page and to the command parser, so
     * neither sees raw terminators.
     */
    public void onSocketData(String data)
    {
        data =  data.replace("\0", "{chr}");
        sendDataToJs(data);

        handleServerMessage(data);
        log("Receive:"+data);

    }
    /**
     * Parses only chunks containing "||". splitTokens treats '|' as a delimiter char and merges
     * runs, so "47||hello||" gives ["47","hello"] and "ping||" gives ["ping"]. ping answers pong;
     * 47 adds field 1 to chat; 47x first swaps <PARAM> in field 1 for field 2, so "47x||Hi
     * <PARAM>||x" shows "Hi x".
     */
    public void handleServerMessage(String data)
    {

        if (data.contains("||")==false) return;
        data=data.trim();
        String[] sockInfo ={};

        sockInfo = splitTokens(data, "||");

        String comNo = (sockInfo[0].toString().trim());

        if (comNo.equals("30") && sockInfo[1].equals("1"))
        {
            String tabNo = sockInfo[2];
            String hunterNo = sockInfo[3];
            String singularNo = sockInfo[4];
        }

 
        if (comNo.equals("ping"))
         {

            sendData("pong||");

        }
 
        if (comNo.equals("47"))
        {
            addToChat(decodeEscapes(sockInfo[1]));
        }
        if (comNo.equals("47x"))
        {
            addToChat(decodeEscapes(sockInfo[1].replace("<PARAM>",sockInfo[2])));
        }
        if (comNo.equals("39"))
        {

        }
        if (comNo.equals("11"))
        {

        }
    }

 
	public void  removeGuest(String guestData)
	{
  	}

    /**
     * Posts the work to the UI thread and returns true at once; every matching prefix runs, in the
     * order written.
     */
    public boolean handleUiCommand(final String command) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (command.startsWith("chatModeOn,,")) {
                    enableChatMode();


                }
                if (command.startsWith("sendData,,")) {
                    sendData(command.substring("sendData,,".length() ));
                }

                // The flush is posted again on the UI thread's queue, so socket writes from timer
                // checks happen on the main thread, which the permit-all StrictMode policy allows.
                if (command.startsWith("bufferCheck,,")) {
                    log("runOnUi BUFFER CHECK BY TIMER");
                    Handler handler = new Handler();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            flushSendBuffer();
                        }
                    });

 
                }
                if (command.startsWith("chatModeOff,,")) {
                    disableChatMode();
                }
                if (command.startsWith("addToChat:")) {
 
                    String line = command.substring("addToChat:".length() );
                    appendChat(line);
                }
                if (command.startsWith("addMisafir:")) {
                    String guestData = command.substring("addMisafir:".length() );
                    addGuest(guestData);
                }
                if (command.startsWith("remMisafir:")) {
                    String guestData = command.substring("remMisafir:".length() );
                    removeGuest(guestData);
                }
                if (command.startsWith("openVideo:")) {

                    showVideo();
                }
            }
        });

        return true;
	}

    /**
     * Gets the content from the cache or network and always calls onFileDownload with the key and
     * the JS-escaped data, which is empty when loading threw; returns false only in that case.
     */
    public boolean sendCacheFile(String cacheKey,long downloadMaxAge,String downloadUrl) {
 
        String data="";
        boolean error = false;
        try {
            data = getCachedFile(cacheKey,downloadMaxAge,downloadUrl);
        }
        catch (Exception ex)
        {
            log("sendCacheFileToJavascript error:"+ex.toString());
            error=true;
         }
        runJavascript("javascript:onFileDownload('"+cacheKey + "','"+StringEscapeUtils.escapeEcmaScript(data)+"');");

         return !error;
    }



    public void sendChat(String text)
    {
        String prefix="15";

        String userCode="1";

        text=encodeText(StringEscapeUtils.escapeJava(text));
        sendData(prefix+"||"+userCode+"||"+text+"||");

     }

    /**
     * Synchronized so the timer, bridge and UI callers don't interleave writes. Returns 1 with no
     * socket or an empty queue and clears the queue when disconnected. Otherwise it sends up to
     * the number of items present on entry, oldest first, removes each only after it is written,
     * and returns 0 at the first failure so that item stays for the next attempt.
     */
    public synchronized int flushSendBuffer()
    {
        if (socket==null)   return 1;

        if (socket.isConnected()==false)
        {
            sendQueue.clear();
            return 1;
        }

        log("sendBuffer size " + sendQueue.size());
   	 if (sendQueue.size()<1) return 1;

         int maxLoop =sendQueue.size();

        try {
        // Stamped before sending, so the timer waits at least two seconds after any flush attempt.
        lastSendTime = System.currentTimeMillis()/1000 ;

        String data ;

        for (int i=0;i<maxLoop;i++)
        {
            data = sendQueue.get(0);
            log("size[" + i + "] = " + sendQueue.get(0));
             boolean result=false;

            // Marshmallow and later use the writer-based sender; earlier versions write UTF-8
            // bytes directly.
            if (Build.VERSION.SDK_INT  >=Build.VERSION_CODES.M )
                result= (data!="" && (sendDataWithString(data)==1));
            else
                result= (data!="" && (sendDataWithBytes(data)==1));


            if (result)
            {
                if (sendQueue.size()>=1){
                    sendQueue.remove(0);
                 }
                // Once the queue is empty it pauses 50 ms and returns 1.
                if (i>=maxLoop||sendQueue.size()<=0) {
                    Thread.sleep(50);
                    return 1;
                    }
                }
             else return 0;
        }

        }
        catch (Exception ex)
        {
            showToast("sendDataBufferCheck:"+ex.toString());
        }
 
        return 1;
    }

    public void showVideo()
    {
        ready.booleanValue();
    }

    /**
     * Wires the native chat overlay: the IME send action clicks the send button, the two image
     * buttons clear or close, three buttons send fixed phrases and the send button sends the typed
     * text.
     */
    public void setupListeners()
    {
        ImageView closeButton = (ImageView) findViewById(R.id.imageView2);
        ImageView closeButton2 = (ImageView) findViewById(R.id.imageView1);

        Button btn01 = (Button) findViewById(R.id.Button02);
        Button btn02 = (Button) findViewById(R.id.Button01);
        Button btn03 = (Button) findViewById(R.id.button3);


        Button sendButton = (Button) findViewById(R.id.button2);


        final EditText editDiz = (EditText) findViewById(R.id.editText2);

        editDiz.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
                 if ( actionId == EditorInfo.IME_ACTION_SEND )
                 {
                  sendButton.callOnClick();
                 }
                 // Returning false lets the default editor action run after the simulated click.
                 return false;
            }
        });

        View.OnClickListener listener = new View.OnClickListener() {
            public void onClick(View viewCaller) {
                log("on click :" + viewCaller.getId());
                // imageView2 empties the chat history and imageView1 closes the overlay.
                if (viewCaller.getId()==R.id.imageView2) {
                    TextView msgbox = ((TextView) findViewById(R.id.editText1));
                    msgbox.setText("");
                }
                if (viewCaller.getId()==R.id.imageView1) {
                    disableChatMode();
                }



            }
        };

        closeButton.setOnClickListener(listener );
        closeButton2.setOnClickListener(listener );
  
        btn01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat("Tebrikler");
            }
        });
        btn02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat("Seri Lütfen");

            }
        });
        btn03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendChat("Bol Şans");

             }
        });



        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View viewCaller) {

                   try {
                    TextView msgbox = ((TextView) findViewById(R.id.editText2));
                    String str = msgbox.getText().toString();
                    // Text shorter than two chars is not sent and stays in the box.
                    if (str.length()>=2)
                    {
                        sendChat(str);
                        msgbox.setText("");
                    }

                       }
                       catch (Exception ex)
                       {
                           ex.printStackTrace();
                        }
             }
        });


 
        final EditText editbox = (EditText) findViewById(R.id.editText2);
             // Losing focus moves the chat history back to the top, matching the keyboard-closed
             // branch of the layout listener.
             editbox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus)
                    {
                        TextView sohbetText1 = (TextView) findViewById(R.id.editText1);
                        log("LOST FOCUS");
                       sohbetText1.setY(0);

                        }
                    }
                });
        
        
    }

    /**
     * Clears the queue and closes a connected socket on the calling thread, then starts a reader
     * thread. That thread connects if no socket remains, tells the page, reads up to 4096 chars at
     * a time with a 50 ms pause between reads, and forwards each chunk. End of stream notifies the
     * page, clears the queue and drops the socket; an exception shows a toast unless connected is
     * set, then notifies the page.
     */
    public void openConnection()
    {
        connected = false;
        sendQueue.clear();

        try {
            if (socket != null)
                if (socket.isConnected()) {
                    connected = true;
                    socket.close();

                    Thread.sleep(100);
                    socket = null;

                }
        }
        catch (Exception ex)
        {
            log("OpenConnection Exception:"+ex.toString());
        }
        System.out.println("openConnection :"+ socketHost+":" +socketPort);

        Thread thread = new Thread(new Runnable(){

            @Override
            public void run() {
                try {
                    if (socket==null)
                    {
 
                        log("Connect to Lan :"+ socketHost);
                        // socket is assigned here on the reader thread while other threads read
                        // the field.
                        socket = new Socket(socketHost, socketPort);
                        socket.setTcpNoDelay(true);
                        socket.setKeepAlive(true);
 
                    }

                    InputStream inputStream = socket.getInputStream();
                    //Input to an Android device from a server
                    InputStreamReader isReader = new InputStreamReader(inputStream);

                    //Create a BufferedReader object for input
                    socketReader = new BufferedReader(isReader);

                    System.out.println("Waiting... connection:");


                    notifyConnected();
                    connected = false;

                   int size=0;
                    char  charBuffer[] = new char[bufferSize];
 
                    while ((size = socketReader.read(charBuffer)) != -1) {

                        if (size!=-1){
 
                            // Only the first size chars of the buffer hold this read; the rest may
                            // still contain an earlier one.
                            String fragment =new String(charBuffer).substring(0,size);
                            onSocketData(fragment);

                         }

                        Thread.sleep(50);
 
                    }

                    //Stream has gone bad.
                    notifyClosed();
                    sendQueue.clear();
                    socket=null;
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                    log("Error:"+ e.toString());
                    if (!connected)
                    showToast("Connection Problem:"+e.toString());
                    System.out.print("" + e);
                }
                 catch (Exception e) {
                    e.printStackTrace();
                    System.out.print("" + e);
                    if (!connected)
                        showToast("Connection Problem:"+e.toString());
                }
                notifyClosed();

            }
        });

        thread.start();

    }
    /**
     * Closing the socket makes the reader thread's blocked read throw, which sends it to the error
     * path and onNativeClose.
     */
    public void closeSocket()
    {
        if (socket!=null)
        {
            try {
                socket.close();
            } catch (IOException e) {

            }
            socket=null;
        }
    }

    public String replaceText(String string, String oldCharValue, String newCharValue) {
        return string.replace(oldCharValue, newCharValue);
    }

/**
 * Drops any existing socket, then posts openConnection to a Handler on the calling thread's looper
 * instead of calling it inline.
 */
public void connectSocket()
    {

        if (socket!=null)
        {
            try {
                if (socket.isConnected())
                    socket.close();
                } catch (IOException e) {

            }
            socket=null;
        }

        Handler h=new Handler();
        h.postDelayed(new Runnable(){
            public void run(){

                openConnection();
                System.out.println("OpenConnection call");
            }
        }, 0);
    }

    /**
     * A closed socket makes the page be notified and the message dropped; otherwise the message is
     * queued and a flush is tried at once. With no socket at all the null test throws and the
     * catch shows a sendError toast.
     */
    public void sendData(String data){
     try{

        if (!socket.equals(null))
            {
            if (socket.isClosed())
                {
                    notifyClosed();
                    return;
                }

       			sendQueue.add(data);
            flushSendBuffer();

        }
            
        }
        catch (Exception ex)
        {
            showToast("sendError:"+ex.toString());
        }
     }

    public void addGuest(String guestData)
    {

    }

    /**
     * Each message is written with a trailing NUL, the frame terminator the reader side also
     * handles. Returns 1 on success and also when getOutputStream threw IOException, since the
     * write is then skipped. A write IOException shows a toast, clears the queue, closes the
     * socket and returns 0.
     */
    public int sendDataWithString(String data)  {

         log("sendDataWithString:" + data);
          BufferedWriter bw = null;

        OutputStream outputStream=null;

            try {
                outputStream = socket.getOutputStream();
            } catch (IOException e) {

            } catch (Exception ex) {
                return 0;
            }

         try  {

             if (outputStream != null)

             {
                 bw = new BufferedWriter(new OutputStreamWriter(outputStream));
                 bw.write(data + "\0");
                 bw.flush();
             }
         }
         catch (IOException e) {

             showToast("Send error:" + e.toString());

             sendQueue.clear();
             if (socket!= null)

                 if (socket.isConnected())

                      {
                          try {
                              socket.close();
                          }
                          catch(Exception ex)
                          {
                           }

                      }




              return 0;
           }
         catch (Exception ex) {


			 return 0;
         }


        return 1;

    }
    /**
     * Writes the UTF-8 bytes plus a NUL and returns 1, or 0 on IOException. With no socket it
     * shows "No connection" and returns 1, so flushSendBuffer drops the message as sent.
     */
    public int sendDataWithBytes(String data) {

        if (data != null && socket != null) {
            try {
                log("sendDataWithBytes:" + data);

                DataOutputStream outputStream = null;

                outputStream = new DataOutputStream(socket.getOutputStream());

                outputStream.write((data + String.valueOf('\0')).getBytes("UTF-8"));

                outputStream.flush();
                return 1;
            } catch ( IOException e) {
                return 0;
            }
        }

        if (socket==null) {

            showToast("No connection");
        }

        return 1;
    }
 
    /**
     * StringTokenizer treats each char of the separator as a delimiter and skips empty tokens, so
     * "a||||b" and "a|b" both give ["a","b"].
     */
    public String[] splitTokens(String Data,String seperator)
	{
		StringTokenizer st = new StringTokenizer(Data, seperator);
		ArrayList<String> result = new ArrayList<String>();
		while (st.hasMoreTokens())
		{
			result.add(st.nextToken().toString());
		}
		return result.toArray(new String[result.size()]);
	}
 
    /**
     * Strips bold tags and hands the line to the UI thread through handleUiCommand.
     */
    public void addToChat(String chatData)
    {
        chatData=  chatData.replace("<b>","");
        chatData =  chatData.replace("</b>","");
        handleUiCommand("addToChat:"+chatData);

     }
 
	/**
	 * Every second on the Timer thread, while a socket exists, asks the UI thread for a flush once
	 * two seconds have passed since lastSendTime; with lastSendTime 100 a check at 102 fires. Each
	 * such check also resets lastChatMessage.
	 */
	public void startBufferTimer()
    {
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
                try {
                    if (socket == null) return;

                    long currentTime = System.currentTimeMillis() / 1000;

                    if (currentTime - lastSendTime >= 2) {
                        log("send Data from TIMER");
                        handleUiCommand("bufferCheck,,1");
                        lastChatMessage = "";
  
                    }
                }
                catch (Exception ex)
                {
                     }
			}
		}, 0, 1000);// check the send buffer every second
	}
	public void appendChat(String data)  {

        data = StringEscapeUtils.unescapeJava(data);

		System.out.println(data);

		data = data.replace("<b>", "");
		data = data.replace("</b>", "");

        TextView sohbetText1 = (TextView) findViewById(R.id.editText1);

        String newLine = System.getProperty("line.separator");

        if (lastChatMessage.equals(data)) return;
 
        lastChatMessage = data;
		String exText =  sohbetText1.getText().toString()  ;

		String newText=data  +newLine+ exText;

		sohbetText1.setText(newText);

     }

 

	/**
	 * Only stops playback; playRadio releases the old player before starting the next stream.
	 */
	public void stopRadio()
	{
		if (radioPlayer.isPlaying())
		radioPlayer.stop();
	}


	/**
	 * The result comes back through onActivityResult into callbackManager and then to the callback
	 * registered in initAfterPermission.
	 */
	public void loginFacebook()
	{
 		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile,email,user_friends"));
	}

 	public long currentTimeSeconds()
   	{
           return System.currentTimeMillis() / 1000L;
   	}

	

 
    private ViewGroup rootView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    private boolean layoutListenerAdded;


    /**
     * Registers the keyboard watcher at most once; onDestroy removes it. When the visible frame's
     * bottom differs from the WebView height the keyboard counts as open and the chat history
     * moves to h/2 + 25, so with h = 1000 it sits at 525; otherwise it returns to 0. Immersive
     * flags are reapplied either way.
     */
    protected void addLayoutListener() {

        if ( layoutListenerAdded ) return;
        rootView = (ViewGroup ) findViewById(R.id.rootLayout);


        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();

                getWindow().getDecorView().getWindowVisibleDisplayFrame( r );

                int h = webView.getHeight();

                log("Status Bar:" + r.bottom + " Disp:" + h);

                if (r.bottom != h) {

                    log("Klavye a??k");

                    hideSystemUi();
                    TextView sohbetText1 = (TextView) findViewById(R.id.editText1);

                    sohbetText1.setY( h/2 +25);

                    } else {
 
                    log("Klavye kapal?");
                    TextView sohbetText1 = (TextView) findViewById(R.id.editText1);
 
                    sohbetText1.setY(0);

                    hideSystemUi();



                }

            }
        };


        rootView.getViewTreeObserver().addOnGlobalLayoutListener( layoutListener );
        this.layoutListenerAdded=true;
  	}

  	/**
  	 * Posts to the UI thread, so the reader thread, the Timer and bridge methods can call it.
  	 */
  	public void showToast(String message)
   	{
         runOnUiThread(new Runnable() {
			public void run()
    		{
    			Toast.makeText( getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    		}
    	});
     }


    /**
     * Must run on the UI thread, which handleUiCommand ensures. Places the history at half of
     * viewHeight, shows and enables every overlay view, moves focus from the WebView to the input
     * box and opens the keyboard. The same focus, keyboard and immersive steps are repeated 500 ms
     * later.
     */
    public void enableChatMode()
    {
        chatMode = true;
        TextView sohbetText1 = (TextView) findViewById(R.id.editText1);
        EditText sohbetBox1 = (EditText) findViewById(R.id.editText2);
        Button sohbetButton1 = (Button) findViewById(R.id.button2);
        ImageView closeButton2 = (ImageView) findViewById(R.id.imageView1);

        ImageView closeButton = (ImageView) findViewById(R.id.imageView2);

        Button btn01 = (Button) findViewById(R.id.Button02);
        Button btn02 = (Button) findViewById(R.id.Button01);
        Button btn03 = (Button) findViewById(R.id.button3);

        webView.clearFocus();

        sohbetText1.setY(viewHeight / 2);

        sohbetText1.setVisibility(View.VISIBLE);
        sohbetBox1.setVisibility(View.VISIBLE);

        closeButton2.setVisibility(View.VISIBLE);
        sohbetButton1.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
        btn01.setVisibility(View.VISIBLE);
        btn02.setVisibility(View.VISIBLE);
        btn03.setVisibility(View.VISIBLE);

        sohbetText1.setClickable(true);
        sohbetBox1.setClickable(true);
        closeButton2.setClickable(true);
        sohbetButton1.setClickable(true);
        closeButton.setClickable(true);
         btn01.setClickable(true);
        btn02.setClickable(true);
        btn03.setClickable(true);

        // The keyboard tied to the WebView is hidden first so the one opened next belongs to the
        // chat input.
        hideInputMethod(getApplicationContext(), webView);

        sohbetBox1.requestFocus();

        log("Chat a? go");

        showSoftKeyboard(sohbetBox1);

        hideSystemUi();

        Handler h=new Handler();
        h.postDelayed(new Runnable(){
            public void run(){
                EditText sohbetBox1 = (EditText) findViewById(R.id.editText2);
                sohbetBox1.requestFocus();
                showSoftKeyboard(sohbetBox1);
                hideSystemUi();
             }
        }, 500);
    }
    public void log(String logData)
       {
        System.out.println(logData);
    }

    /**
     * Hides and disables every overlay view, drops input focus and closes the keyboard; INVISIBLE
     * keeps the views' layout space.
     */
    public void disableChatMode()
    {
        chatMode = false;
        TextView sohbetText1 = (TextView) findViewById(R.id.editText1);
        EditText sohbetBox1 = (EditText) findViewById(R.id.editText2);
        Button sohbetButton1 = (Button) findViewById(R.id.button2);
         ImageView closeButton2 = (ImageView) findViewById(R.id.imageView1);

        sohbetBox1.clearFocus();
        ImageView closeButton = (ImageView) findViewById(R.id.imageView2);

        Button btn01 = (Button) findViewById(R.id.Button02);
        Button btn02 = (Button) findViewById(R.id.Button01);
        Button btn03 = (Button) findViewById(R.id.button3);

        closeButton.setClickable(false);
        btn01.setClickable(false);
        btn02.setClickable(false);
        btn03.setClickable(false);

        sohbetText1.setClickable(false);
        sohbetBox1.setClickable(false);
        closeButton2.setClickable(false);
        sohbetButton1.setClickable(false);

        sohbetText1.setVisibility(View.INVISIBLE);
        sohbetBox1.setVisibility(View.INVISIBLE);
        closeButton2.setVisibility(View.INVISIBLE);
        sohbetButton1.setVisibility(View.INVISIBLE);
        closeButton.setVisibility(View.INVISIBLE);
        btn01.setVisibility(View.INVISIBLE);
        btn02.setVisibility(View.INVISIBLE);
        btn03.setVisibility(View.INVISIBLE);

        dismissKeyboard();
        hideSystemUi();

    }
    /**
     * Asynchronously DELETEs me/permissions with the current token and logs out locally only when
     * the reply has no error and "success" is true; other outcomes are ignored.
     */
    public void  logoutFacebook()
    {
        String permissionsGraphRequest = "me/permissions";

        Bundle parameters = new Bundle();

        GraphRequest.Callback permissionRequestCallback = new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                try {
                    if (response.getError() == null
                            && response.getJSONObject().getBoolean("success")) {
                        LoginManager.getInstance().logOut();
                    }
                } catch (JSONException ignored) {
                }
            }
        };

        GraphRequest graphRequest = new GraphRequest(

                AccessToken.getCurrentAccessToken(), permissionsGraphRequest, parameters, HttpMethod.DELETE, permissionRequestCallback );
        graphRequest.executeAsync();
    }

    /**
     * The key must contain a dot, because the log line reads both halves before the try blocks.
     * The key is resolved through resolveCacheFile, the file is overwritten with data, and false
     * is returned on any failure.
     */
    public boolean writeCacheFile(String cacheKey,String data )
    {
        String[] cacheKeyParts = cacheKey.split("\\.");

         String path = getApplicationContext().getCacheDir() + "/" +  cacheKey;

        log( " Create cache file [" + cacheKeyParts[0] + "."+cacheKeyParts[1] +"] " );

        File file=null;
        try {
             file = resolveCacheFile(cacheKey);

        }
        catch (Exception ex)
        {
            log("create cache file error:"+ex.toString());
             return false;
        }

        try{
         FileWriter fout = new FileWriter(file.getAbsoluteFile());
         BufferedWriter bw = new BufferedWriter( fout );

         bw.write(data);
         bw.close();

            log("Cache File: Write OK["+data.length()+"]");
             return true;
        }
        catch (Exception ex)
        {
            log("createCacheFile error:"+ex.toString());
            return false;
        }

    }
    /**
     * Both paths are canonicalised and the result must lie strictly below the cache directory, so
     * "a/../../x" and "." both throw IllegalArgumentException, the latter because the path must
     * start with the directory plus a separator.
     */
    private File resolveCacheFile(String cacheKey)
    {
        try {
            File base = getApplicationContext().getCacheDir().getCanonicalFile();
            File file = new File(base, cacheKey).getCanonicalFile();
            if (!file.getPath().startsWith(base.getPath() + File.separator)) {
                throw new IllegalArgumentException("Cache key outside cache folder: " + cacheKey);
            }
            return file;
        } catch (IOException e) {
            throw new IllegalArgumentException("Cache key not resolvable: " + cacheKey, e);
        }
    }

    /**
     * Replaces a fixed list of percent sequences with their chars, the reverse of encodeText plus
     * a few extras; "%25" is not in the list, and unknown sequences stay as they are.
     * "a%2C%20d%C3%BCnya" becomes "a, dünya".
     */
    public String decodeEscapes(String Text)
    {
        Text = replaceText(Text, "%C4%9F", "ğ");
        Text= replaceText(Text, "%C4%9E", "Ğ");
        Text= replaceText(Text, "%C3%BC", "ü");
        Text= replaceText(Text, "%C3%9C", "Ü");
        Text= replaceText(Text, "%C5%9F", "ş");
        Text= replaceText(Text, "%C5%9E", "Ş");
        Text= replaceText(Text, "%C4%B0", "İ");
        Text= replaceText(Text, "%C4%B1", "ı");
        Text= replaceText(Text, "%C3%B6", "ö");
        Text= replaceText(Text, "%C3%96", "Ö");
        Text= replaceText(Text, "%C3%A7", "ç");
        Text= replaceText(Text, "%C3%A9", "é");
        Text= replaceText(Text, "%C3%87", "Ç");
        Text= replaceText(Text, "%2A", "*");
        Text= replaceText(Text, "%2F", "/");
        Text= replaceText(Text, "%2E", ".");
        Text= replaceText(Text, "%3A", ":");
        Text= replaceText(Text, "%2C", ",");
        Text= replaceText(Text, "%3B", ";");
        Text= replaceText(Text, "%27", "'");
        Text= replaceText(Text, "%22", "\"");
        Text= replaceText(Text, "%20", " ");
        Text= replaceText(Text, "%5F", "_");
        Text= replaceText(Text, "%2D", "-");
        Text= replaceText(Text, "%26", "&");
        Text= replaceText(Text, "%3D", "=");
        Text= replaceText(Text, "%3C", "<");
        Text= replaceText(Text, "%3E", ">");
        Text= replaceText(Text, "%2B", "+");
        Text= replaceText(Text, "%24", "$");
        Text= replaceText(Text, "%3F", "?");
        Text= replaceText(Text, "%21", "!");
        Text= replaceText(Text, "%E2%82%AC", "€");
        Text= replaceText(Text, "%23", "#");

        return Text;
    }
    /**
     * Percent-encodes Turkish letters and a fixed set of punctuation; "a, b" becomes "a%2C%20b".
     * '%' itself is left alone, and the inserted sequences contain none of the later targets, so
     * the replacement order never encodes twice.
     */
    public String encodeText(String Text)
    {
        Text= replaceText(Text,"ğ","%C4%9F");
        Text= replaceText(Text,"Ğ","%C4%9E");
        Text= replaceText(Text,"ü","%C3%BC");
        Text= replaceText(Text,"Ü","%C3%9C");
        Text= replaceText(Text,"ş","%C5%9F");
        Text= replaceText(Text,"Ş","%C5%9E");
        Text= replaceText(Text,"İ","%C4%B0");
        Text= replaceText(Text,"ı","%C4%B1");
        Text= replaceText(Text,"ö","%C3%B6");
        Text= replaceText(Text,"Ö","%C3%96");
        Text= replaceText(Text,"ç","%C3%A7");
         Text= replaceText(Text,"Ç","%C3%87");
        Text = replaceText(Text,"/", "%2F");
         Text = replaceText(Text,".", "%2E");
         Text = replaceText(Text,":", "%3A");
         Text = replaceText(Text,",", "%2C");
        Text= replaceText(Text,";", "%3B");
        Text= replaceText(Text,"\'", "%27");
        Text= replaceText(Text,"\"","%22");
        Text = replaceText(Text," ","%20");
        Text = replaceText(Text,"_","%5F");
        Text= replaceText(Text,"-", "%2D");
        Text= replaceText(Text,"&", "%26");
        Text= replaceText(Text,"=", "%3D");
        Text= replaceText(Text,"+", "%2B");
        return Text;
    }

    /**
     * Form-encodes as UTF-8 and turns '+' into %20; a literal '+' has already become %2B, so only
     * spaces are affected.
     */
    public String urlEncode(String unencoded)
    {
        String encoded = unencoded;

        try
        {
            encoded = URLEncoder.encode(unencoded, "UTF-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return encoded.replace("+","%20");
    }


 
 
    /**
     * The chunk is URL-encoded with the single-argument URLEncoder.encode, which uses the platform
     * default charset, and passed inside a double-quoted literal.
     */
    public void sendAvatarPart(String imagePart){
        runJavascript("javascript:nativeAvatarPart(\""+URLEncoder.encode(imagePart)+"\");");

    }
    /**
     * Picker results look up the image's file path, decode it, scale it to 100x100, compress it to
     * JPEG at quality 95 and Base64-encode it, then send it in 50-char chunks between start and
     * end markers. Any other result goes to the Facebook callbackManager.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == pickRequestCode && resultCode == RESULT_OK && (data.equals(null) == false)) {

 
            Uri selectedImageUri = data.getData();
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
            cursor.moveToFirst();
            String filePath = cursor.getString(cursor.getColumnIndex(projection[0]));
            cursor.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
             options.outWidth = 100;
            options.outHeight = 100;
            options.inSampleSize = 1;

            Bitmap bitmap1 = BitmapFactory.decodeFile(filePath, options);

            bitmap1 = Bitmap.createScaledBitmap(bitmap1,100,100,true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap1.compress(Bitmap.CompressFormat.JPEG, 95, baos);
            byte[] b = baos.toByteArray();

            String encodedImage = Base64.encodeToString(b, Base64.DEFAULT);
            System.out.println("Avatar selected report to JS:" + encodedImage.length() + " Path:" + filePath + " Uri:" + selectedImageUri.toString());
            // For a 120-char string the loop sends 50, 50, then the 20-char remainder; for exactly
            // 100 chars the third pass sends an empty chunk. The bound of 10001 passes caps what
            // is sent.
            int splitSize = 50;
            startAvatarUpload();
            // send the image to JS in chunks of splitSize characters
            for (int i = 0; i <= 10000; i++) {
                if (encodedImage.length() < splitSize)
                {
                    sendAvatarPart(encodedImage);
                    break;
                }
                else {
                    String sub = encodedImage.substring(0, splitSize);
                    encodedImage = encodedImage.substring(splitSize, encodedImage.length());
                    sendAvatarPart(sub);
                }

            }
            endAvatarUpload();
         }
        else
            callbackManager.onActivityResult(requestCode, resultCode, data);

    }


     /**
      * Allows all operations on the main thread, logs the signing-key hash, builds the layout and
      * configures the WebView and bridge, starts the buffer timer, then either runs
      * initAfterPermission at once or requests READ_PHONE_STATE with code 112 and defers it to
      * onRequestPermissionsResult.
      */
     @SuppressWarnings("deprecation")
     @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {

         int sdkVersion = Build.VERSION.SDK_INT;
  
         super.onCreate(savedInstanceState);

        // The permit-all policy lets network and disk work run on the UI thread, which flushes,
        // cache reads and login handling rely on.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        try {
            // Logs the Base64 SHA digest of each signature of a fixed package name; if that
            // package is absent the exception text is logged instead.
            PackageInfo info = getPackageManager().getPackageInfo("com.oyunpark.okeylite", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
             }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("KeyHash:", e.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.d("KeyHash:", e.toString());
        }
 
         log("Build.VERSION.SDK_INT:"+sdkVersion);


		setContentView(R.layout.activity_main);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );

        }
        catch (Exception ex)
        {

        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Opens the soft keyboard at launch with the forced flag.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);


        jsBridge = new JsBridge(this);
		 
 
        webView = (WebView) findViewById(R.id.browser);

        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        webView.setHorizontalFadingEdgeEnabled(false);
        webView.setVerticalFadingEdgeEnabled(false);

        mainLayout.setHorizontalFadingEdgeEnabled(false);
        mainLayout.setVerticalFadingEdgeEnabled(false);
        mainLayout.setFadingEdgeLength(0);


        webView.setWebViewClient(new PageClient());

        WebSettings settings = webView.getSettings();

        settings.setAllowFileAccess(true);

 
        if (sdkVersion >= Build.VERSION_CODES.KITKAT )
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

         else
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);



        settings.setSupportMultipleWindows(true);
        
        settings.setBuiltInZoomControls(false);
           settings.setAllowFileAccess(true);

          webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);

        settings.setJavaScriptEnabled(true);

		webView.setVerticalScrollBarEnabled(false);

        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollContainer(false);

         // Exposes the bridge to page scripts as window.android; its methods run on a WebView
         // background thread, not the UI thread.
         webView.addJavascriptInterface(jsBridge, "android");
         
         webView.getSettings().setEnableSmoothTransition(true);
         settings.setAllowContentAccess(true);

        webView.focusableViewAvailable(webView);
         webView.setPadding(0, 0, 0, 0);
       
         String databasePath = webView.getContext().getDir("databases", Context.MODE_PRIVATE).getPath();

         webView.getSettings().setDatabasePath(databasePath);

         webView.setAlwaysDrawnWithCacheEnabled(true);

         webView.getSettings().setUseWideViewPort(true);
         webView.getSettings().setLoadWithOverviewMode(true);
         webView.setInitialScale(0);   //Initial Scale
 
         //Anti Flick
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
  
        webView.setFocusableInTouchMode(true);
  
         settings.setAllowFileAccess(true);
        settings.setTextZoom(100);

        webView.requestFocus(View.FOCUS_DOWN);

        if (sdkVersion >= Build.VERSION_CODES.Q ) {
            webView.getSettings().setForceDark(WebSettings.FORCE_DARK_OFF);
        }
        if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        // Moves are forwarded to onTouchEvent, which reports the coordinates to the page; an up
        // event restores focus. Returning false lets the WebView handle every event as usual.
        webView.setOnTouchListener(new View.OnTouchListener() {
               @Override
            public boolean onTouch(View view, MotionEvent event) {

                switch (event.getAction())
                {
                    case MotionEvent.ACTION_MOVE:
                        onTouchEvent(event);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (view.hasFocus()==false) {
                            view.requestFocus();
                        }
                        onTouchEnd(event);
                        break;

                    default:
                        break;
                }

                return false;
            }

        });

   
        // This value is replaced two lines later by ANDROID_ID, which initAfterPermission may
        // replace again with a telephony id.
        deviceId = "35"  +
                Build.BOARD.length()%10+ Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
                Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 + Build.TYPE.length()%10 +
                Build.USER.length()%10; //13 haneden olusur

        deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);

          // Started before the permission check; its ticks return early while no socket exists.
          startBufferTimer();

 
 
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);



     
     
        // Permission already granted means initialisation runs now; otherwise request 112 resumes
        // it from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            deviceId = Settings.Secure.getString(getBaseContext().getContentResolver(),Settings.Secure.ANDROID_ID);
            try {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );

            }
            catch (Exception ex)
            {
                log("Set HardFlag Fail:" + ex.toString());
             }

            initAfterPermission();


            return ;
        }

        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 112);
    }

    public class JsBridge {
        private final Object lock = new Object();

        /**
         * Script text queued by execJS, always starting with "javascript: ", with each appended
         * snippet ending in "; ".
         */
        private StringBuilder pendingJs = new StringBuilder("javascript: ");

        JsBridge(Context ctx) {
         }

        /**
         * Queues and flushes directly, without the closed-socket check that sendData does.
         */
        @JavascriptInterface
        public void socketSend(String data)
        {
            sendQueue.add(data);
            flushSendBuffer();
        }

        @JavascriptInterface
        public void addToLog(String data)
        {
            handleUiCommand("addToChat:"+data);
        }
        @JavascriptInterface
        public void confirm(String data)
        {
            handleJsCall(  (WebView) findViewById(R.id.browser),      data);
        }

        @JavascriptInterface
        public void androidPlayRadio(String streamUrl)
        {
            playRadio(streamUrl);
        }

        @JavascriptInterface
        public void androidStopRadio()
        {
            stopRadio();
        }

        @JavascriptInterface
        public void execJS(String js) {
            synchronized(lock) {
                pendingJs.append(js).append("; ");
            }
        }

        @JavascriptInterface
        public void flushData()
        {
            flushSendBuffer();
        }
 
        /**
         * Returns the queued script and resets the buffer to its prefix under the lock; with
         * nothing queued it returns only "javascript: ".
         */
        @JavascriptInterface
        public String getPendingJS() {
            synchronized(lock) {
                String result = pendingJs.toString();
                pendingJs.setLength(0);
                pendingJs.append("javascript: ");
                return result;
            }
        }

        /**
         * The work is posted with a zero delay so the cache lookup runs after this bridge call
         * returns, reading the fields set here.
         */
        @JavascriptInterface
        public void downloadCache(String cacheKey,long maxAge,String downloadUrl)
        {
           downloadKey = cacheKey;
            downloadMaxAge=maxAge;
            MainActivity.this.downloadUrl = downloadUrl;

            log("downloadCache:"+cacheKey + " Url:"+downloadUrl);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCacheFile(downloadKey,downloadMaxAge,MainActivity.this.downloadUrl);
                }
            }, 0);
         }

        @Override
        @JavascriptInterface
        public String toString() {
            return super.toString();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if ( layoutListenerAdded ) {
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener( layoutListener );
         }

    }
 
    @Override
     public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
     }

     /**
      * Code 1 opens the image picker once storage is granted, and a denial does nothing. Code 112
      * finishes startup once phone state is granted, and a denial shows a toast and exits the
      * process three seconds later.
      */
     @Override
     public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
         final Handler handler = new Handler();
         switch (requestCode) {
               case 1: {
                 if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                     Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                     startActivityForResult(pickPhoto, pickRequestCode);
 
                 }
            }
               break;

               case 112: {
                  if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {


                       initAfterPermission();
 
                      return;
                  } else {
                      showToast("Oyuna giris yapabilmek icin erisim izni vermelisiniz");
                      handler.postDelayed(new Runnable() {
                          public void run() {
                              System.exit(0);

                          }
                      }, 3000);

                  }

               }
               break;
             }
     }


    /**
     * Reapplies immersive mode whenever the window gets focus back.
     */
    @Override
	public void onWindowFocusChanged(boolean hasFocus)  {
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus) {
			hideSystemUi();
 
		} 

	}
 

 
    public void startAvatarUpload()
    {
        runJavascript("javascript:nativeAvatarPartStart();");
    }

    public void endAvatarUpload()
    {
        runJavascript("javascript:nativeAvatarPartEnd();");
    }

    /**
     * Prefixes the script so runJavascript can also match the "javascript:reset" command.
     */
    public void runJs(String js){
        runJavascript("javascript:" + js);

    }



    /**
     * Reports the raw screen position, WebView size and SDK level to the page's
     * onTouchMoveFromAndroid; returning true marks the event as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {


        int sdk = Build.VERSION.SDK_INT;

        if (sdk>=Build.VERSION_CODES.KITKAT)
         webView.evaluateJavascript("onTouchMoveFromAndroid('"+(int)event.getRawX()+"','"+(int)event.getRawY()+"','"+webView.getWidth()+"','"+webView.getHeight()+"','"+sdk+"');",null);
        else
            webView.loadUrl("onTouchMoveFromAndroid('"+(int)event.getRawX()+"','"+(int)event.getRawY()+"','"+webView.getWidth()+"','"+webView.getHeight()+"','"+sdk+"');");

        return true;
    }




    /**
     * Serves content by cache key. A missing or zero-length file is downloaded and written. A file
     * whose age in seconds is at least maxAge, or whose timestamp is 0, is downloaded again,
     * deleted and rewritten. Otherwise it is read from disk. A failed or empty download yields "".
     */
    public String getCachedFile(String cacheKey,long maxAge,String downloadUrl)
	{
		String result="";
   		File file = resolveCacheFile(cacheKey);

		if (file.exists()) {
            if (file.length()<=0) {
                log("Cache file not found.. Downloading");
                String webData = httpGet(downloadUrl);
                if (webData != null && !webData.equals("")) {
                    log("Cache file created :" + cacheKey);

                    boolean writeOk = writeCacheFile(cacheKey, webData);

                    log(writeOk?" Cache file write OK"  :" Cache file write FAIL");

                    return webData;
                }
                return "";
            }

            long fileTimeStamp = (file.lastModified()/1000) ;
            log("Cache file time:"+fileTimeStamp);

            log("Ne kadar once:"+(currentTimeSeconds() -fileTimeStamp));

			// With maxAge 3600, a file written 4000 seconds ago is refetched and one written 100
			// seconds ago is read from disk.
			if ((currentTimeSeconds() - fileTimeStamp) >= maxAge ||fileTimeStamp==0) {
   				String webData = httpGet(downloadUrl);

                if (webData != null && !webData.equals("")) {
                    try{
                        file.delete();
                    }
                    catch (Exception ex)
                    {
                        log("Cache file delete error:"+ex.toString());
                    }

                    log("Cache file created:" + cacheKey);

                    writeCacheFile(cacheKey, webData);

                    return webData;
                }
                else
                    {
                        return "" ;

                    }
			}
  			else
			{
  				log("File loading from cache:"+ cacheKey);
 				try{
                                BufferedReader bufferedReader = null;
  								FileInputStream fin= new FileInputStream(file);

                                StringBuilder sb = new StringBuilder();

                                bufferedReader    = new BufferedReader(new InputStreamReader(fin));
                                String        line;
                                // readLine drops line breaks, matching httpGet, so cached and
                                // freshly downloaded content look the same.
                                while ((line = bufferedReader.readLine()) != null)
                                {
                                    sb.append(line);
                                }


                                String resultog = (sb.toString());

                                log( "Cache load Success:"+ cacheKey);
                                fin.close();
                                result=resultog;
							 }
					 catch (Exception ex){
									 log("Cache file not found in disk.... :"+cacheKey);
						
					 }
 			}
		}
		else
		{
			log("Cache file not found.. Downloading");
			String webData = httpGet(downloadUrl);

            if (webData != null && !webData.equals(""))
			{
				log("Cache file created :"+cacheKey);

				boolean writeOk = writeCacheFile(cacheKey, webData);

                log(writeOk?" Cache file write OK"  :" Cache file write FAIL");

				result=webData;
            }
		 
		}

		return result;



	}





    /**
     * Returns the body with lines joined without separators, so "a\nb" becomes "ab"; a non-200
     * status gives an empty string and an IOException gives null.
     */
    public String httpGet(String urlString)
    {
        try {
            StringBuilder sb = new StringBuilder();
            URL         url = new URL( urlString );

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( conn.getInputStream() ), 8192 );

                String        line;
                while ( ( line = bufferedReader.readLine() ) != null )
                    sb.append( line);
                    bufferedReader.close();
             }
            return sb.toString();
        } catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        } catch ( ClientProtocolException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();
         }


        return null;
    }

      /**
       * Fetches like httpGet, then prepares the text for a single-quoted JS literal: encodeText
       * first, which already turns quotes into %27 and %22, then markers for NUL, CR, LF and tab.
       * When callbackName is set the page's onRequestResult receives it, and a failed fetch
       * arrives as the text null.
       */
      public String fetchUrl(String urlString,String callbackName)
      {
        String resultog = null;

        try {
            StringBuilder sb = new StringBuilder();
            URL         url = new URL( urlString );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            if ( conn.getResponseCode() == HttpURLConnection.HTTP_OK ) {
                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( conn.getInputStream() ), 8192 );

                String        line;
                while ( ( line = bufferedReader.readLine() ) != null )
                    sb.append( line);
                bufferedReader.close();
            }

              resultog = (sb.toString());

        } catch ( UnsupportedEncodingException e ) {
            e.printStackTrace();
        } catch ( ClientProtocolException e ) {
            e.printStackTrace();
        } catch ( IOException e ) {
            e.printStackTrace();

        }

        if (resultog != null) {
             resultog=encodeText(resultog);

              resultog= resultog.replace("'","{trk}");
              resultog= resultog.replace("" + (char)0,"{chr}");
              resultog= resultog.replace("{chr}{chr}","{chr}");
             resultog= resultog.replace("" + (char)34,"{trk2}");
             resultog= resultog.replace("" + (char)13,"");
             resultog= resultog.replace("" + (char)10,"{chr10}");
             resultog= resultog.replace("" + (char)9,"{chr9}");
        }

        if (callbackName != "") {
            runJavascript("javascript:onRequestResult('"+resultog+"','"+callbackName+"');");
        }

        return resultog;
   }

    /**
     * Wraps fetchUrl so runtime exceptions become a toast and an empty result.
     */
    public String requestUrl(String urlString,String callbackName)
    {

        String result= "";
        try {
            result  =fetchUrl(urlString,callbackName);
         }
        catch (Exception ex)
        {

            showToast(ex.toString());
        }
        log("getUrlRequest:"+result);

         return result;
     }

     /**
      * The view must be a TextView because of the cast; it gets the no-extract and send IME
      * options before the keyboard is requested.
      */
     public  void showSoftKeyboard(View view){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
         TextView tv = (TextView)view;
         tv.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);

        view.requestFocus();
        imm.showSoftInput(view, 0);
    }
    /**
     * Hides the keyboard from the focused view, if there is one, and from the WebView's window.
     */
    public void dismissKeyboard() {

         if(getCurrentFocus()!=null){
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        hideSoftKeyboard(getApplicationContext(), webView);
    }

    private class PageClient extends WebViewClient {
 
        @Override
        public void onLoadResource(WebView view, String url){
 		}

        /**
         * Only index.html loads push native state: the device key, the Android version for P and
         * later, plus loadSettings on P itself, and the stored Facebook info and hash when
         * present. This is how login state survives every reset.
         */
        @Override
		public void onPageFinished(WebView view, String url) {
			if (url.endsWith("/index.html") == true){
				log("Load OK2");
				view.loadUrl("javascript:setKeyNo('" + deviceId + "');");

                 int sdk = Build.VERSION.SDK_INT;

                 if (sdk==Build.VERSION_CODES.P)
                    {
                        view.loadUrl("javascript:setAndroidVersion('" + sdk + "');");
                        view.loadUrl("javascript:loadSettings();");              }

                 if (sdk>=Build.VERSION_CODES.P)
                     {
                         view.loadUrl("javascript:setAndroidVersion('" + sdk + "');");
                     }
 
            if (fbInfoJson.isEmpty()==false)
                {
                    view.loadUrl("javascript:onFacebookInfo('" + StringEscapeUtils.escapeEcmaScript(fbInfoJson) + "');");
                    System.out.println("Wallah cagirdim:"+fbInfoJson.replace("'", "'"));
                }

                if (fbInfoJson.isEmpty()==false)
                    view.loadUrl("javascript:onFacebookHash('" + fbHash + "');");
			}
		}
        /**
         * Bundled asset URLs stay in the WebView and every other URL opens in an external app;
         * returning true stops the WebView from loading it itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("file:///android_asset/"))
            view.loadUrl(url);
        else
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

            return true;
    }
    }
}
