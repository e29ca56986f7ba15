/*
 * Holds app-wide state in one lazily created instance: the application context, screen size, the
 * company read from the bundled config.json, and article categories with their icons, which are
 * loaded asynchronously. It also passes user preferences through to PreferenceMgr, builds and
 * creates storage folders under the shared DCIM and Documents directories, and formats dates, dp
 * and pixel values, and emoji. setApplicationContext must run before any method that reads
 * mContext or the company, because those fields stay null until then.
 */
package index.chat.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.data.AppCompany;
import index.chat.data.LanguageType;
import index.chat.data.issue.ArticleCate;
import index.chat.service.DataService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ResourceCenter {
	public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	/**
	 * Created on the first getInstance call and shared by every later caller.
	 */
	private static ResourceCenter mInstance = null;
	private Context mContext = null;
	private int mScreenWidth = 0;
	private int mScreenHeight = 0;
	private String mToken = null;
	private String mUserId = null;
	private AppCompany mAppCompany = null;
	private String mUserAvatar = null;
	private ArrayList<ArticleCate> mArticleCateList = null ;
	/**
	 * Maps each category's category string to its icon bitmap. Entries appear only as image loads
	 * finish, so a lookup made right after setArticleCategory can still miss.
	 */
	private HashMap<String , Bitmap> mArticleCateIcons = null ;
	
	
	private ResourceCenter(){
		
	}
	
	public static ResourceCenter getInstance() {
		if (mInstance == null) {
			mInstance = new ResourceCenter();
		}
		return mInstance;
	}

	/*
	 * 本アプリ初期化
	 */
	public void setApplicationContext(Context context) {
		mContext = context;	
		mScreenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		mScreenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
		// Runs after mContext is set, because reading the config opens the app's assets through
		// the context.
		initAppConfig();
	}
	
	/**
	 * アプリの設置情報を初期化する
	 */
	private void initAppConfig(){
		String json = null;
		try {
			InputStream is = mContext.getAssets().open("config.json");
			// The buffer is sized from available() and filled by a single read(), so the whole
			// asset is treated as one chunk of bytes.
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer);
			JSONObject configJsonObj = new JSONObject(json);
			// The key is spelled "appcompay" in both the config file and here. If the value is not
			// "eec", "index" or "vnex", mAppCompany stays null and getAppCompanyID throws
			// NullPointerException. I/O and JSON errors are printed and swallowed, with the same
			// outcome.
			if(configJsonObj.getString("appcompay").equals("eec")){
				mAppCompany = AppCompany.EEC;
			}else if(configJsonObj.getString("appcompay").equals("index")){
				mAppCompany = AppCompany.INDEX;
			}else if(configJsonObj.getString("appcompay").equals("vnex")){
				mAppCompany = AppCompany.VNEX;
			}
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		return;
	}
	
	
	/*
	 * アプリでのIDを返す。
	 */
	public int getAppCompanyID(){
		return mAppCompany.getValue();
	}
	
	/*
	 * 本アプリで設置されていた言語を返す。
	 */
	public LanguageType getAppCurrentLanguage(){
		String languageType = PreferenceMgr.getInstance(mContext).getLanguage();
		// Only a stored value equal to IN's string gives IN; ZH and any other value give ZH.
		if(languageType.equals(LanguageType.IN.toString())){
			return LanguageType.IN;
		}else if(languageType.equals(LanguageType.ZH.toString())){
			return LanguageType.ZH;
		}else{
			return LanguageType.ZH;
		}
	}
	/**
	 * ユーザーＡｖａｔａｒを更新する
	 * @param updateUserAvatar
	 */
	public void setUserAvatar(String updateUserAvatar){
		PreferenceMgr.getInstance(mContext).setUserAvatar(updateUserAvatar);
	}
	
	/**
	 * ユーザーＡｖａｔａｒを返す
	 * @return Avatar url
	 */
	public String getUserAvatar(){
		return PreferenceMgr.getInstance(mContext).getUserAvatar();
	}
	
	/**
	 * 文章のカテゴリーを設定し、各カテゴリーのアイコンを読み込む。
	 * @param articleCateList
	 */
	public void setArticleCategory(ArrayList<ArticleCate> articleCateList){
		// A null list clears the stored list but keeps the previous icon map unchanged.
		this.mArticleCateList = articleCateList ;
		if(articleCateList != null){
			if(this.mArticleCateIcons != null){
				this.mArticleCateIcons = null;
				Runtime.getRuntime().gc();
			}
			// The callbacks write through the field when they fire, not into a captured map. A
			// load still pending from an earlier call therefore adds its icon to the map created
			// by the latest call.
			this.mArticleCateIcons = new HashMap<String , Bitmap>();
			for (final ArticleCate category : articleCateList) {
				String url = UrlUtil.getInstance().refactorAndEncode(category.imgUrl);
				// Each icon is requested at 100 by 100, with the URL first passed through
				// UrlUtil's refactorAndEncode.
				DataService.getInstance(mContext).loadImage(url,100, 100,
						new ImageLoader.ImageListener() {

							public void onResponse(
									ImageLoader.ImageContainer response, boolean isCached) {
								// Volley can call this first with a null bitmap while the image is
								// still loading; that call is skipped and the later call stores
								// the image.
								if (response.getBitmap() != null) {
									WeakReference<Bitmap> data = new WeakReference<Bitmap>(response.getBitmap());
									// get() is called on the WeakReference at once, so the map
									// ends up holding an ordinary strong reference to the bitmap.
									mArticleCateIcons.put(category.category, data.get());
								}
							}

							public void onErrorResponse(VolleyError error) {
								// 読み込めなかった場合は既定の画像を使う
								WeakReference<Bitmap> data = new WeakReference<Bitmap>(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon_no_image));
								mArticleCateIcons.put(category.category, data.get());
							}

						});
			}
		}
	}
	
	/**
	 * Returns null before any categories have been set, and for a category whose image has not
	 * finished loading.
	 */
	public Bitmap getArticleCategoryIcon(String cateName){
		if(mArticleCateIcons != null){
			return mArticleCateIcons.get(cateName);
		}
		return null;
	}
	
	/**
	 * 設定されていた文章のカテゴリーを返す。
	 */
	public ArrayList<ArticleCate> getArticleCategory(){
		return this.mArticleCateList;
	}
	
	/**
	 * this method to check input string is Chinese or not
	 * @param characters input string
	 * @return Whether string is Chinese or not
	 */
	public boolean isChineseString(String characters){
		if(characters != null){
			for (int i = 0; i < characters.length(); i++) {
				// Returns true as soon as any single character falls in U+4E00 to U+9FA5. For
				// example, "ab中" is true, while "abc", an empty string and null are all false.
				if (characters.substring(i, i + 1).matches("[\\u4E00-\\u9FA5]+")) {
					return true ;
		        }
			}
		}
		return false ;
	}
	
	/*
	 * 本アプリの言語設定を更新する。
	 */
	public void setLanguageType(LanguageType type){
		PreferenceMgr.getInstance(mContext).setLanguage(type) ;
	}

	public Context getApplicationContext(){
		return mContext;
	}

	public int getScreenWidth(){
		return mScreenWidth;
	}
	
	public int getScreenHeight(){
		return mScreenHeight;
	}


	/**
	 * 写真の保存パスを返す
	 * @return 写真の保存パスを返す
	 */
	public String getPictureSavePath(){
		//SD card, picture direction 
		File fState = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Resolves to DCIM/<app_name>/Image. The other save-path methods below follow the same
		// pattern, each with its own last folder.
		File dir = new File(fState.getAbsolutePath() + "/" + mContext.getResources().getString(R.string.app_name) + "/Image");

		if(!dir.exists()){
			// The result of mkdirs is ignored, so the path is returned even if the folder could
			// not be created.
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public String getDownloaFileSavePath(){
		//SD card, picture direction 
		File fState = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File dir = new File(fState.getAbsolutePath() + "/" + mContext.getResources().getString(R.string.app_name) + "/Download");

		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
	
	/**
	 * 一時画像ディレクトリーを返す
	 * @return 一時画像ディレクトリーのパス
	 */
	public String getTempPictureSavePath(){
		//SD card, picture direction 
		File fState = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		// Unlike the other folders, this one sits directly under DCIM and not under the app's
		// name.
		File dir = new File(fState.getAbsolutePath() + "/temp");

		if(!dir.exists()){
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/*
	 * 一時フォルダの中身をリセットする。
	 */
	public void cleanTempPictureDir () {
		String path = getTempPictureSavePath() ;
		File dir = new File(path);
		if(dir.isDirectory()) 
		{ 
			String[] children = dir.list(); 
			for(int i = 0; i < children.length; i++) 
			{
				File temp = new File(dir, children[i]);
				// Only the folder's direct children are deleted; a child folder that is not empty
				// stays, because File.delete cannot remove it.
				temp.delete();
			} 
		} 
	}
	
	public String getEBookSavePath(){
		// E-books go under the shared Documents directory rather than DCIM.
		File fState = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
		String path = fState.getAbsolutePath() + "/" + mContext.getResources().getString(R.string.app_name) +  "/Book";
		File dir = new File(path);
		if(!dir.exists()){
			dir.mkdirs();
		}
		return path;
	}
	
	public String getAvatarSavePath(){
		//SD card, picture direction 
		File fState = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		String path = fState.getAbsolutePath() + "/" + mContext.getResources().getString(R.string.app_name) + "/Avatar";
		File dir = new File(path);

		if(!dir.exists()){
			dir.mkdirs();
		}
		return path;
	}
	
	/*
	 * 一時画像保存フォルダーに画像を保存する。
	 * @return 画像パス
	 */
	public String saveTempImage(Bitmap bitmap){
		Random generator = new Random();
		String root = Environment.getExternalStorageDirectory().toString();
		int n = 10000000;
		// The name uses a random number from 0 to 9999999, for example IMG4821.jpg. A file that
		// already has that name is deleted and replaced.
		n = generator.nextInt(n);
		String fname = ResourceCenter.getInstance().getTempPictureSavePath() + "/IMG"+ n +".jpg";
		File file = new File (fname);
		if (file.exists ()) file.delete (); 
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// The bitmap is recycled once it has been written, so the caller must not draw or
			// reuse it afterwards. If writing fails, null is returned and the bitmap is left as it
			// was.
			bitmap.recycle();
			return fname;
		} catch (Exception e) {
			 e.printStackTrace();
		}
		return null;
	}

	/**
	 * This method converts dp unit to equivalent pixels, depending on device density. 
	 * 
	 * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
	 * @return A float value to represent px equivalent to dp depending on device density
	 */
	public float convertDpToPixel(float dp){
		// Scales by densityDpi / 160. For example, at 480 dpi, 10 dp gives 10 * 3 = 30 px;
		// convertPixelsToDp divides by the same factor.
		float px = dp * (ResourceCenter.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f);
		return px;               
	}

	/**
	 * This method converts device specific pixels to density independent pixels.
	 * 
	 * @param px A value in px (pixels) unit. Which we need to convert into dp
	 * @return A float value to represent dp equivalent to px value
	 */
	public float convertPixelsToDp(float px){
		float dp = px / (ResourceCenter.getInstance().getApplicationContext().getResources().getDisplayMetrics().densityDpi / 160f);
		return dp;
	}
	
	/**
	 * 「Ａ超』とういうポップアップの文章を返す。<br>
	 * createTextCountOverFlowHint(20)==>返すのは「20文字超」
	 * @return 「Ａ超」とういうポップアップの文章を返す。
	 */
	public String createTextCountOverFlowHint(int count){
		return mContext.getResources().getString(R.string.gen_over) + String.valueOf(count) + mContext.getResources().getString(R.string.gen_character);
	}
	
	/**
	 * 時分の文字列を返す。
	 * @param date Date object
	 * @return 時分の文字列、convertDate==null, NULLを返す。
	 */
	public String filterDate(Date date){
		if(date != null){
			@SuppressWarnings("deprecation")
			String convertDate = new SimpleDateFormat("HH:mm").format(date);
			return convertDate;
		}
		return null;
	}

	/**
	 * 日付の文字列を返す（5/10,2013/05/10の）
	 * @param date Date object
	 * @return 日付の文字列、convertDate==null, NULLを返す。
	 */
	@SuppressWarnings("deprecation")
	public String getChatListDivideDate(Date date){
		if(date != null){
			Date nowDate=new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(nowDate);

			int today_year = cal.get(Calendar.YEAR);
			int today_month = cal.get(Calendar.MONTH);
			int today_day = cal.get(Calendar.DATE);

			cal = Calendar.getInstance();
			cal.setTime(date);

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);

			int week = cal.get(Calendar.DAY_OF_WEEK);
			String[] weekNames = new DateFormatSymbols().getShortWeekdays();
			String weekString = weekNames[week];

			String convertDate = new SimpleDateFormat("MM/dd").format(date);
			// Year is checked first, then month, then day. A date in an earlier year gives
			// "yyyy/MM/dd", a date earlier this year gives "MM/dd", and a date from today gives
			// only the time.
			if(today_year != year){
				convertDate = new SimpleDateFormat("yyyy/MM/dd").format(date);
			}else if(today_month != month){
				convertDate = new SimpleDateFormat("MM/dd").format(date);
			}else if(today_day != day){
				convertDate = new SimpleDateFormat("MM/dd").format(date);
			}else{
				// For today's date the 24-hour "HH:mm" pattern is used, so 14:30 shows as 14:30,
				// the same as filterDate.
				String timeString = new SimpleDateFormat("HH:mm").format(date);
				convertDate = timeString ;
			}

			return convertDate ;
		}
		return null;
	}
	
	
	/**
	 * 日付の文字列を返す（一日、週間の該当）
	 * @param date Date object
	 * @return 日付の文字列、convertDate==null, NULLを返す。
	 */
	@SuppressWarnings("deprecation")
	public String getDivideDate(Date date){
		if(date != null){
			Date nowDate=new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(nowDate);

			int today_year = cal.get(Calendar.YEAR);
			int today_month = cal.get(Calendar.MONTH);
			int today_day = cal.get(Calendar.DATE);

			cal = Calendar.getInstance();
			cal.setTime(date);

			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DATE);

			// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. It indexes straight into
			// getShortWeekdays, whose slot 0 is unused, so a Monday in English gives "Mon".
			int week = cal.get(Calendar.DAY_OF_WEEK);
			String[] weekNames = new DateFormatSymbols().getShortWeekdays();
			String weekString = weekNames[week];

			
			// The weekday is added in every case except today, for example "05/10(Fri)". Today is
			// shown as the im_today string resource instead.
			String convertDate = new SimpleDateFormat("MM/dd").format(date) + "(" + weekString + ")";
			if(today_year != year){
				convertDate = new SimpleDateFormat("yyyy/MM/dd").format(date) + "(" + weekString + ")";
			}else if(today_month != month){
				convertDate = new SimpleDateFormat("MM/dd").format(date) + "(" + weekString + ")";
			}else if(today_day != day){
				convertDate = new SimpleDateFormat("MM/dd").format(date) + "(" + weekString + ")";
			}else{
				convertDate = mContext.getResources().getText(R.string.im_today).toString();
			}

			return convertDate ;
		}
		return null;
	}

	/**
	 * convert a emoji from unit
	 * @param unicode A emoji unit
	 * @return A emoji unit which has been convert to character
	 */
	public String getEmijoByUnicode(int unicode){
		// toChars returns a surrogate pair for code points above U+FFFF, so most emoji become a
		// two-char string. An invalid code point throws IllegalArgumentException.
		return new String(Character.toChars(unicode));
	}

	/**
	 * Compares year, month and day of month in the default calendar and time zone; the time of day
	 * is ignored. If either date is null, the result is false.
	 */
	public static boolean isSameDate(Date date1, Date date2) {
		if(date1 != null && date2 != null){
			Calendar cal1 = Calendar.getInstance();
			cal1.setTime(date1);
			Calendar cal2 = Calendar.getInstance();
			cal2.setTime(date2);
			boolean sameDay = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
					cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
					cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
			return sameDay;
		}
		return false ;
	}

}
