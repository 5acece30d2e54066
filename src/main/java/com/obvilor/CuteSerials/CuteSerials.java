/*
 * Shows a swipeable slideshow of the image files bundled in the app's assets, with a menu for a
 * timed slide show, sending the current image by email, saving it to external storage and opening
 * a series list. onCreate lists the assets and sets up the ImageSwitcher with its touch, key and
 * gesture handlers. It also starts two background tasks: one downloads an ad config whose layout
 * mode and ad id are saved to preferences and applied when it finishes, the other downloads an
 * album XML and records its version number. Swipes, arrow keys and timer ticks all lead to
 * MoveImage, which moves the shared imgidx and loads that asset; timer ticks go through handler so
 * image changes run on the main thread.
 */
package com.obvilor.CuteSerials;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CuteSerials extends Activity implements ViewSwitcher.ViewFactory,
		View.OnTouchListener, GestureDetector.OnGestureListener, View.OnKeyListener {
	/**
	 * Container currently holding the banner: view b1 when the layout mode is "safe", b2
	 * otherwise; it is replaced together with adView when a different mode arrives.
	 */
	private LinearLayout adLayout = null;
	private AdView adView = null;
	/**
	 * Layout mode in effect on screen; the config task's onPostExecute compares the stored mode
	 * against it to decide whether to rebuild the banner.
	 */
	private String mLayoutConfig = null;
	private final static long VALUE_ANIME_SPD = 300;
	/**
	 * Minimum horizontal travel in pixels, and on the next line minimum horizontal speed, that a
	 * fling needs before onFling changes the image.
	 */
	private final static float VALUE_DISTANCE = 30;
	private final static float VALUE_SPEED = 100;
	private final static boolean VALUE_IS_PREMINUM = true;
	private final static int VALUE_LEFT_DIRECTION = 0;
	private final static int VALUE_RIGHT_DIRECTION = 1;
	/**
	 * Message code that marks a slide show timer tick sent to handler.
	 */
	private final static int VALUE_MESSAGE_TIMER_FIRE = 1;
	private final static int VALUE_SLIDE_SHOW_INTERVAL = 3000;
	private ImageSwitcher imageSwitcher;
	private Vector<String> listImages;
	/**
	 * Index into listImages of the image on screen; MoveImage wraps it so it stays within 0 to
	 * size-1.
	 */
	private int imgidx = 0;
	private GestureDetector gesture;
	/**
	 * startSlideShow and stopSlideShow set timer and timer_started together; the flag keeps a
	 * second timer from being scheduled and a null timer from being cancelled.
	 */
	Timer timer = null;
	boolean timer_started = false;
	private AssetManager ast;
	private TranslateAnimation tai_left, tao_left, tai_right, tao_right;

	/**
	 * Created on the main thread while the activity is constructed, so messages posted from the
	 * Timer thread are handled on the main thread, where views may be touched.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what)
			{
				case VALUE_MESSAGE_TIMER_FIRE:
					// Each tick advances to the next image exactly as a leftward swipe does.
					MoveImage(VALUE_LEFT_DIRECTION);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        ast = getAssets();
        String[] strs = null;
        
        listImages = new Vector<String>();
		try {
			// list("") returns the names at the root of the assets folder.
			strs = ast.list("");
		} catch (IOException e) {
			e.printStackTrace();
		}
		//this foreach loop is read the file from assets direction.
		for(String image : strs) {
			// Only names with these four image extensions become slides; other assets are skipped,
			// and slide order follows the array that list returned.
			if(image.endsWith(".jpg") || image.endsWith(".png") || 
					image.endsWith(".gif") || image.endsWith(".jpeg")) {
				Log.i("@@@@@@@@@@@@@@@@@@@@@@", image);
				listImages.add(image);
			}
		}
		Log.i("@@@@@@@@@@@@@@@@@@@@@@", "image count is " + listImages.size());
		
        imageSwitcher = findViewById(R.id.ImageSwitcher);
        imageSwitcher.setFocusableInTouchMode(true);
		imageSwitcher.setOnTouchListener(this);
        // setFactory calls makeView to build the ImageViews the switcher alternates between.
        imageSwitcher.setFactory(this);
        imageSwitcher.setOnKeyListener(this);
        
        // Runs loadXml off the main thread; the argument is not read by the task.
        new AsyncUpdateAlbum().execute(new String[] { "test" });

		ImageButton btn = findViewById(R.id.optionButton);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
        gesture = new GestureDetector(this);
        
        final String defaultLayoutConfig = "safe";
        final String defaultAdId = getResources().getString(R.string.adid);
        final String appid = getResources().getString(R.string.appid);
        
        // The downloaded config is only applied later, in onPostExecute, so the banner built below
        // uses the values saved by an earlier run or the defaults.
        new AsyncConfigLoader().execute(new String[] {appid} );

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        String layoutConfig = settings.getString("layoutConfig", defaultLayoutConfig);
        mLayoutConfig = layoutConfig;
        String adidConfig = settings.getString("adidConfig", defaultAdId);
        
        Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "load settings from DB: layoutConfig=" + layoutConfig + ",adidConfig=" + adidConfig);
        
        adView = new AdView(this, AdSize.BANNER, adidConfig);
        
        // The layout mode picks which container gets the banner; any value other than "safe" (case
        // ignored) uses b2.
        if (layoutConfig.equalsIgnoreCase("safe")) {
            Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "(onCreate)set layout to: layout safe");
            adLayout = findViewById(R.id.b1);
        } else {
            Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "(onCreate)set layout to: layout ! safe");
            adLayout = findViewById(R.id.b2);
        }
        adLayout.addView(adView);
        
        AdRequest req = new AdRequest();
        adView.loadAd(req);
        
        adView.setAdListener(new AdListener() {
            @Override
            public void onDismissScreen(Ad ad) {
                //ad closed
            }
            
            @Override
            public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
                // Called when an ad could not be received
               Log.i("xxxxxxxxxxxxxxxxxxxx", "failed to receive ads, error code is" + errorCode);
            }
            
            @Override
            public void onLeaveApplication(Ad ad) {
               Log.i("xxxxxxxxxxxxxxxxxxxx", "Leave application");
               // In any mode other than "safe", the banner container is hidden once the user has
               // left the app through the ad.
               if (true != mLayoutConfig.equalsIgnoreCase("safe")) {
                   adLayout.setVisibility(View.GONE);
               }
            }
            
            @Override
            public void onPresentScreen(Ad ad) {
            }
            
            @Override
            public void onReceiveAd(Ad ad) {
                //success to receive an ad
               Log.i("xxxxxxxxxxxxxxxxxxxx", "onReceiveAd");
            }
         }); 

		try {
			// Shows the first listed image with no animation, since none has been set on the
			// switcher yet.
			InputStream in = ast.open(listImages.get(imgidx));
			Drawable d = Drawable.createFromStream(in, listImages.get(imgidx));
			in.close();
			imageSwitcher.setImageDrawable(d);
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    @Override
    public View makeView()
    {
    	ImageView iv = new ImageView(this);
    	// FIT_CENTER scales each image to fit inside the view while keeping its aspect ratio.
    	iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
    	return iv;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// Hands every touch to the gesture detector, which calls back onFling; returning true
		// keeps the switcher receiving the rest of the gesture.
		gesture.onTouchEvent(event);
		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// A left fling (finger moving toward smaller x) shows the next image, a right fling the
		// previous one. Example: start x 200 and end x 150 give 50 > 30, and velocityX -400 gives
		// speed 400 > 100, so MoveImage(LEFT) runs; a 20 pixel fling is ignored whatever its
		// speed.
		if(e1.getX()-e2.getX() > VALUE_DISTANCE && Math.abs(velocityX)>VALUE_SPEED )
		{
        	Log.d("CuteSerials", "[onFling][Fling left]");
			MoveImage(VALUE_LEFT_DIRECTION);
		}
        else if(e2.getX()-e1.getX() > VALUE_DISTANCE && Math.abs(velocityX)>VALUE_SPEED )
		{
        	Log.d("CuteSerials", "[onFling][Fling right]");
			MoveImage(VALUE_RIGHT_DIRECTION);
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		Log.d("CuteSerials", "[onScroll]e1" + e1.getX()+ "disX=" + distanceX);
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	@Override 
	public boolean onKey(View v, int keyCode, KeyEvent event) 
	{ 
	    // Acts only on the release of a first press, so holding an arrow key moves at most one
	    // image; returning false leaves the event to default handling.
	    if(event.getRepeatCount()==0 && event.getAction()==KeyEvent.ACTION_UP) 
		{ 
		    switch(event.getKeyCode()) 
			{ 
			    case KeyEvent.KEYCODE_DPAD_LEFT:
			        // Manual navigation stops the slide show first, so the timer does not move on
			        // from the image the user chose.
			        stopSlideShow();
					MoveImage(VALUE_LEFT_DIRECTION);
		            break; 
		        case KeyEvent.KEYCODE_DPAD_RIGHT:
					stopSlideShow();
		        	MoveImage(VALUE_RIGHT_DIRECTION);
		            break;
			} 
		} 
	   return false; 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    return true;
	}
	
	private void displayGetMore()
	{
		// Opens the SeriesList activity.
		Intent intent = new Intent(this, SeriesList.class);
		startActivity(intent);
	}
	
	private void sendEmail()
	{
		Bitmap bitmap;
		try {
			InputStream in = ast.open(listImages.get(imgidx));
			bitmap = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e3) {
			e3.printStackTrace();
			return;
		} 
	    Log.d("CuteSerials", "bitmap width=" + bitmap.getWidth() + " height = " + bitmap.getHeight());
	    
		String filepath = "/sdcard/";
		Resources	res = getResources();
		String tmpFileName = res.getString(R.string.tmpPicFileName);
		filepath += tmpFileName;
		String sendEmailTitle = res.getString(R.string.sendEmailTitle);
		String sendEmailContent = res.getString(R.string.sendEmailContent);
		
		File file = new File(filepath);
		if (null == file) {
			return;
		}
		// An old copy from an earlier send is deleted so the new image replaces it.
		if (file.exists()) {
			file.delete();
		}

		try {
			file.createNewFile();
		} catch (IOException e2) {
			e2.printStackTrace();
			return;
		} 
		
		FileOutputStream fileOutputStream;
		try {
			fileOutputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.close();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		} 

		Uri uri = Uri.parse("file://" + filepath);
		// The first argument passed to getEmailSenderIntent is an empty string.
		Intent intent = EmailSender.getEmailSenderIntent("", sendEmailTitle, sendEmailContent, uri);
		Log.d("CuteSerials", "send Email, title=" + sendEmailTitle + "content=" + sendEmailContent);
		startActivity(intent);
	}

	private void stopSlideShow() {
		// Does nothing when no slide show runs, so the menu actions that call it first show no
		// toast in that case.
		if (true == timer_started) {
			timer.cancel();
			// purge drops the cancelled task from the queue; nulling the timer makes the next
			// start create a fresh one, since a cancelled Timer cannot schedule again.
			timer.purge();
			timer = null;
			timer_started = false;
			Resources res = getResources();
			String slideShowStopStr = res.getString(R.string.slide_show_stop_str_id);
			Toast.makeText(CuteSerials.this, slideShowStopStr, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		// Stops further ticks so the timer thread does not keep posting to the handler after the
		// activity is gone.
		if (true == timer_started) {
			timer.cancel();
		}
		super.onDestroy();
	}

	private void startSlideShow() {
		if (false == timer_started) {
			timer = new Timer();
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					Message message = new Message();
					message.what = VALUE_MESSAGE_TIMER_FIRE;
					handler.sendMessage(message);					
				}};
			// A first delay of 0 makes the first tick come at once, so the image advances as soon
			// as the slide show starts, then every 3000 ms.
			timer.schedule(task, 0, VALUE_SLIDE_SHOW_INTERVAL);
			timer_started = true;
			Resources res = getResources();
			String slideShowStartStr = res.getString(R.string.slide_show_start_str_id);
			Toast.makeText(CuteSerials.this, slideShowStartStr, Toast.LENGTH_SHORT).show();
		}
	}
	
	private void displayPromoteDlg()
	{
	    Resources res = getResources();
	    String buttonStr = res.getString(R.string.promote_premium_button_str_id);
	    String titleStr = res.getString(R.string.promote_premium_button_str_id);
	    String messageStr = res.getString(R.string.promote_premium_message_str_id);

		AlertDialog.Builder dlg = new AlertDialog.Builder(this);
		dlg.setTitle(titleStr);
		dlg.setMessage(messageStr);
		// The dialog's only button opens the series list.
		dlg.setPositiveButton(buttonStr, new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				displayGetMore();
				
			}
		});
		dlg.show();
	}
	 
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.slide_show:
	        	// The slide show item toggles: it stops a running show or starts a new one.
	        	if (true == timer_started) {
					stopSlideShow();
	        	} else {					
					startSlideShow();
				}
	            return true;
	        case R.id.send_email:
	        	// Email and the series list stop the slide show first; saving a file leaves it
	        	// running.
	        	stopSlideShow();
	            sendEmail();
	            return true;
	        case R.id.get_more:
	        	stopSlideShow();
	    		displayGetMore();
	            return true;
	        case R.id.save_file:
	        	SaveFile();
	        	return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void MoveImage(int direction)
	{
		//Define the animation of the image switcher showed!
		tai_left = new TranslateAnimation(imageSwitcher.getWidth(), 0, 0, 0);
		// Animations are rebuilt on each call from the switcher's current width. For a left move
		// the new image slides in from x = width to 0 while the old one slides out to -width; the
		// right pair mirrors this.
		tao_left = new TranslateAnimation(0, -imageSwitcher.getWidth(), 0, 0);
		tai_right = new TranslateAnimation(-imageSwitcher.getWidth(), 0, 0, 0);
		tao_right = new TranslateAnimation(0, imageSwitcher.getWidth(), 0, 0);
		//define the length of animation.
		tai_left.setDuration(VALUE_ANIME_SPD);//ms
		tai_left.setInterpolator(new AccelerateDecelerateInterpolator());
		tao_left.setDuration(VALUE_ANIME_SPD);//ms
		tao_left.setInterpolator(new AccelerateDecelerateInterpolator());
		tai_right.setDuration(VALUE_ANIME_SPD);//ms
		tai_right.setInterpolator(new AccelerateDecelerateInterpolator());
		tao_right.setDuration(VALUE_ANIME_SPD);//ms
		tao_right.setInterpolator(new AccelerateDecelerateInterpolator());
		switch(direction)
		{
			case VALUE_LEFT_DIRECTION:
		        // Moving left advances to the next image and wraps past the end: with 5 images,
		        // index 4 becomes 0.
		        imgidx++;
			    if(imgidx >= listImages.size()) 
				{
					imgidx = 0;
				}
				imageSwitcher.setInAnimation(tai_left);
				imageSwitcher.setOutAnimation(tao_left);
				try {
					InputStream in = ast.open(listImages.get(imgidx));
					Drawable d = Drawable.createFromStream(in, listImages.get(imgidx));
					in.close();
					// A failed open logs the error and leaves the previous image up, while imgidx
					// has already moved.
					imageSwitcher.setImageDrawable(d);
				} catch (IOException e) {
					e.printStackTrace();
				} 
				break;
			case VALUE_RIGHT_DIRECTION:
				imgidx--;
				// Moving right goes back and wraps below zero: with 5 images, index 0 becomes 4.
				if(imgidx <0 ) imgidx = listImages.size() -1;	
				imageSwitcher.setInAnimation(tai_right);
				imageSwitcher.setOutAnimation(tao_right);
				try {
					InputStream in = ast.open(listImages.get(imgidx));
					Drawable d = Drawable.createFromStream(in, listImages.get(imgidx));
					in.close();
					imageSwitcher.setImageDrawable(d);
				} catch (IOException e) {
					e.printStackTrace();
				} 
				break;
		}
	}
	
	/**
	 * Downloads the ad config for the app id off the main thread and saves its layout mode and ad
	 * id to preferences. Then, on the main thread, it rebuilds the banner if the saved layout mode
	 * differs from the one on screen.
	 */
	private class AsyncConfigLoader extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params) {
			final String appid = params[0];
			Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "doInBackground, load xml, id=" + appid);
			ParseXml(appid);
			// The result is always null; onPostExecute reads the outcome from preferences instead.
			return null;
		}
		
	    private void ParseXml(String appid){
	        Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "start to ParseConfigXML");
	        try{
	            DocumentBuilderFactory   factory   =   DocumentBuilderFactory.newInstance();
	            // do not expand entities from the downloaded document
	            factory.setExpandEntityReferences(false);
	            DocumentBuilder   builder   =   factory.newDocumentBuilder();
	            // LoadConfigXml returns null when the URL is malformed or the download yields
	            // nothing; parse then throws and the catch below leaves the saved preferences
	            // unchanged.
	            Document   document=builder.parse(LoadConfigXml(appid));
	            Element root   =   document.getDocumentElement();
	            NodeList   dataList   =   root.getChildNodes();
				// Children are taken by position, not by name: the root's first child node is read
				// as the layout mode and the second as the ad id, each value being the text of
				// that node's first child.
				Node layout = dataList.item(0);
				Node adid = dataList.item(1);
				
				Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@",layout.getNodeName() + ":" + layout.getFirstChild().getNodeValue());
				Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@",adid.getNodeName() + ":" + adid.getFirstChild().getNodeValue());
				
				String layoutConfig = layout.getFirstChild().getNodeValue();
				String adidConfig = adid.getFirstChild().getNodeValue();
				
				SharedPreferences settings = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("layoutConfig", layoutConfig);
				editor.putString("adidConfig", adidConfig);
				// commit writes synchronously, which here happens on the background thread.
				editor.commit();
	        }
	        catch(Exception e){
	            e.printStackTrace();
	        }        
	    }

	  private InputStream LoadConfigXml(String appid) 
	  {
		  URL xmlUrl = null;
		  try 
		  {
			  Resources res = getResources();
			  String xmlUrlStr = res.getString(R.string.AdConfigUrl);
			  // The app id is sent as an appid query parameter appended to the configured URL.
			  xmlUrlStr += "?appid=" + appid;
			  xmlUrl = new URL(xmlUrlStr);
		  } catch (MalformedURLException e) 
		  {
			  e.printStackTrace();
			  return null;
		  } 
		  
		  BytesDownloader xmlDownloader = new BytesDownloader(xmlUrl);	  
		  byte[] xmlBytes = xmlDownloader.connectAndGetBytes();
			  
		  // A failed download becomes a null stream rather than an empty one.
		  return (xmlBytes == null)?null:new ByteArrayInputStream(xmlBytes);
	  }    
	    
		@Override
		protected void onPostExecute(Boolean result) {
		        SharedPreferences settings = getPreferences(MODE_PRIVATE);
		        String defaultLayoutConfig = "safe";
		        String layoutConfig = settings.getString("layoutConfig", defaultLayoutConfig);
		        String defaultAdId = getResources().getString(R.string.adid);
		        String adidConfig = settings.getString("adidConfig", defaultAdId);
		        // Only a change of layout mode triggers a rebuild; a new ad id with the same mode
		        // stays saved until the next launch reads it in onCreate.
		        if (!layoutConfig.equalsIgnoreCase(mLayoutConfig)) {
		            Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "(onPostExecute)layout config changed! mLayoutConfig is:" + mLayoutConfig + " new LayoutConfig is:" + layoutConfig);
		            try {
		                // The old banner is removed from the container that held it before
		                // adLayout is switched; an exception here is ignored.
		                adLayout.removeView(adView);
		            }catch (Exception e) {
		            }
		            mLayoutConfig = layoutConfig;
		            adView = new AdView(CuteSerials.this, AdSize.BANNER, adidConfig);
		            if (layoutConfig.equalsIgnoreCase("safe")) {
		                Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "(onPostExecute)set layout to: layout safe");
		                adLayout = findViewById(R.id.b1);
		            } else {
		                Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "(onPostExecute)set layout to: layout ! safe");
		                adLayout = findViewById(R.id.b2);
		            }
		            adLayout.addView(adView);
		            
		            AdRequest req = new AdRequest();
		            adView.loadAd(req);
		            
		            adView.setAdListener(new AdListener() {
		                @Override
		                public void onDismissScreen(Ad ad) {
		                    //ad closed
		                }
		                
		                @Override
		                public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
		                    // Called when an ad could not be received
		                   Log.i("xxxxxxxxxxxxxxxxxxxx", "failed to receive ads, error code is" + errorCode);
		                }
		                
		                @Override
		                public void onLeaveApplication(Ad ad) {
		                   Log.i("xxxxxxxxxxxxxxxxxxxx", "Leave application");
		                   // Same rule as in onCreate: outside "safe" mode the container is hidden
		                   // after the user leaves through the ad.
		                   if (true != mLayoutConfig.equalsIgnoreCase("safe")) {
		                       adLayout.setVisibility(View.GONE);
		                   }
		                }
		                
		                @Override
		                public void onPresentScreen(Ad ad) {
		                }
		                
		                @Override
		                public void onReceiveAd(Ad ad) {
		                    //success to receive an ad
		                   Log.i("xxxxxxxxxxxxxxxxxxxx", "onReceiveAd");
		                }
		             }); 
		        } else {
		            Log.i("@@@@@@@@@@@@@@@@@@@@@@@@@@@@", "layout config not changed");
		        }
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Downloads the album XML from the configured URL; returns null if the URL is malformed or
	 * nothing was downloaded.
	 */
	private InputStream loadXml()
	{
    	URL xmlUrl = null;
		try {
			Resources res = getResources();
			String xmlUrlStr = res.getString(R.string.xmlConfigureUrl);
			xmlUrl = new URL(xmlUrlStr);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}	
		BytesDownloader xmlDownloader = new BytesDownloader(xmlUrl);
		byte[] xmlBytes = xmlDownloader.connectAndGetBytes();

		return (xmlBytes == null)?null:new ByteArrayInputStream(xmlBytes);
	}

	private class AsyncUpdateAlbum extends AsyncTask<String, Void, Boolean>
	{
		/**
		 * Set by doInBackground and read by onPostExecute, which AsyncTask runs after it on the
		 * main thread.
		 */
		private Boolean update = false;
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			// The toast appears only when a newer album version was found.
			if(update){
				Resources res = getResources();
				Toast.makeText(CuteSerials.this, res.getString(R.string.XmlToastInfo), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			InputStream is = loadXml();
			// The stored version defaults to -1, the same value used when no version is read, so
			// with nothing stored and no version, -1 > -1 is false and no update is reported.
			int xmlversion = getPreferences(MODE_PRIVATE).getInt("ver", -1);
			String versionvalue = SeriesListData.getVersionNumFromXml(is);
			
			if(null == versionvalue)
				versionvalue = "-1";
			
			// If the version text is not an integer, the task ends without saving anything.
			int newxmlvalue;
			try {
				newxmlvalue = Integer.parseInt(versionvalue);
			} catch (NumberFormatException e) {
				// update stays false here, so no toast follows.
				return null;
			}
			
			// Example: stored 3 and downloaded 5 set update and save 5; downloaded 2 leaves update
			// false and writes 3 back, so the stored version never decreases.
			if( newxmlvalue > xmlversion )
				update = true;
			else
				update = false;
			
			if( newxmlvalue > xmlversion )
				xmlversion = newxmlvalue;
			
			SharedPreferences uiState = getPreferences(MODE_PRIVATE);
		    SharedPreferences.Editor editor = uiState.edit();
		    
		    editor.putInt("ver", xmlversion);
		    
		    editor.commit();
			
			return null;
		}
	
	}
	/**
	 * Saves the image currently shown.
	 */
	private void SaveFile(){
		saveas(listImages.get(imgidx));
	}
	
	/**
	 * Copies an asset's raw bytes, unchanged, to a file under /sdcard/cuteserials/ named by
	 * GetFilename, creating the folder if needed. Returns false on an open, read or write error,
	 * and true after a toast with the saved path.
	 */
	public boolean saveas(String imagefile){
		InputStream fIn;
		try {
			fIn = ast.open(imagefile);
		} catch (IOException e1) {
			e1.printStackTrace();
			return false;
		} 
		
    	byte[] buffer = null;
    	
    	try {
    		// available() sizes the buffer and a single read fills it.
    		buffer = new byte[fIn.available()];
    		fIn.read(buffer);
    		fIn.close();
		} catch (IOException e) {
			return false;
		}

		String path = "/sdcard/cuteserials/";
		// The name depends only on the bytes, so saving the same image twice writes to the same
		// file.
		String filename = GetFilename(buffer);
		
		boolean exists = (new File(path)).exists(); 
        
		if (!exists) 
		{ 
			new File(path).mkdirs();	
		}  
		
		FileOutputStream save = null;
		try {
			// An existing file with that name is overwritten.
			save = new FileOutputStream(path + filename);
			save.write(buffer);
			save.flush();
			save.close();			
		} 
		catch (FileNotFoundException e) 
		{
			return false;
		} 
		catch (IOException e) 
		{
			try {
				save.close();
			} catch (IOException e2) {
			}
			return false;
		}
		
		Toast.makeText(CuteSerials.this, "File saved:" + path + filename,
				Toast.LENGTH_SHORT).show();	
		return true;
	}
	
	/**
	 * Builds a name from 16 bytes sampled at positions (len-1)/1, (len-1)/2 up to (len-1)/16, each
	 * in hex without padding, plus ".jpg". Example: for 1001 bytes the positions are 1000, 500,
	 * 333, 250 and so on. A byte below 0x10 gives one digit, and a negative byte widened to short
	 * prints as four digits (-1 as ffff), so name length varies.
	 */
	private String GetFilename(byte[] buff){
		int i=0;
		int len = buff.length;
		StringBuilder b = new StringBuilder();
		
		for(; i<16; i++){
			
			short data = buff[(len-1)/(i+1)];
			
			String datas = String.format("%1$x",data);
			b.append(datas);
		}
		b.append(".jpg");
		return b.toString();
	}

}
