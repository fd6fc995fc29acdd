/*
 * A dialog that shows one feed item and, when tapped, opens a fixed store URL and closes. The
 * constructor starts HttpRequestAsyn only when a network is connected and a specific package is
 * not installed, and registers the dialog itself as the listener. getThedata picks the item at the
 * saved "count" index and forwards the array to the SetOnDataListnerShow listener. onCreate binds
 * the views and show() fills them from the picked item, so show() depends on getThedata having set
 * jsonObject. Images load through one Picasso instance kept in a static field.
 */
package com.example.psdk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionDialog extends Dialog implements HttpRequestAsyn.SetOnDataListner{

	public TextView nameTextView,followerCountView,msgTextView,pubDateTextView;
	public ImageView itemImageView,coverPageImage,wishlistBtn,likeBtn;
	private JSONObject jsonObject;
	private static Picasso picasso;
	public LinearLayout upparLayout;
	private SetOnDataListnerShow setOnDataListnerShow;

	public SetOnDataListnerShow getSetOnDataListnerShow() {
		return setOnDataListnerShow;
	}

	public void setSetOnDataListnerShow(SetOnDataListnerShow setOnDataListnerShow) {
		this.setOnDataListnerShow = setOnDataListnerShow;
	}

	public interface SetOnDataListnerShow
	{
		public void getThedata(JSONArray jsonArray);
	}

	public PromotionDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		Log.e("PromoDebug","PromotionDialog outside "+checkInternet(context));
		// If either check fails, no request is made, getThedata never runs, and jsonObject stays
		// null.
		if (checkInternet(context) && !isAppInstalled(context)) {
			Log.e("PromoDebug","PromotionDialog");
			HttpRequestAsyn httpRequestAsyn = new HttpRequestAsyn(context);
			httpRequestAsyn.setSetOnDataListner(this);
			httpRequestAsyn.execute();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.promotion_dialog_layout);
		nameTextView = findViewById(R.id.name_text);
		itemImageView = findViewById(R.id.item_image);
		followerCountView = findViewById(R.id.follower_count_text);
		msgTextView = findViewById(R.id.msg_text);
		pubDateTextView = findViewById(R.id.pub_date);
		coverPageImage = findViewById(R.id.cover_page_image);
		wishlistBtn = findViewById(R.id.wishlist_btn);
		likeBtn = findViewById(R.id.like_btn);
		upparLayout = findViewById(R.id.uppar_layout);

		// The whole parent layout is a single tap target. It opens the URL with ACTION_VIEW and
		// then dismisses the dialog.
		findViewById(R.id.parentLayout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse("https://play.google.com/store/apps/details?id=com.fun.thefunify"));
				getContext().startActivity(intent);
				dismiss();
			}
		});
	}


	@Override
	public void show() {
		// super.show() comes first because Dialog runs onCreate on its first show, so the view
		// fields are bound before they are filled below.
		super.show();
		String id = jsonObject.optString("feed_id");
		nameTextView.setText(decodeHtml(jsonObject.optString("page_name")));
		
		// Only the part of "feed_id" before the first "_" goes into the picture URL. For example,
		// "123_456" gives "123".
		String coverImage = "http://graph.facebook.com/"+id.substring(0,id.indexOf("_"))+"/picture?type=square";
		String itemImage = jsonObject.optString("full_picture");
		picasso = getPicassoObj(getContext());
		picasso.load(coverImage).placeholder(R.drawable.profilepicplaceholder).error(R.drawable.profilepicplaceholder).into(coverPageImage);

		// optLong returns 0 when "social_likes" is missing. In that case the view keeps whatever
		// text the layout gives it.
		Long followerCount = jsonObject.optLong("social_likes");

		if (followerCount != 0) {
			followerCountView.setText(followerCount+"");
		}

		// When there is no "full_picture", GONE removes the image view and the space it takes up.
		if(TextUtils.isEmpty(itemImage))
		{
			itemImageView.setVisibility(View.GONE);    		
		}else{
			itemImageView.setVisibility(View.VISIBLE);
			picasso.load(itemImage).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(itemImageView);
		}
		msgTextView.setText(decodeHtml(jsonObject.optString("message")));
		pubDateTextView.setText(dateConvert(jsonObject.optLong("pub_date")));
		// The whole item is attached as the tag of upparLayout.
		upparLayout.setTag(jsonObject);
	}

	@Override
	public void getThedata(JSONArray jsonArray) {
		// This reads "count" after doInBackground has already advanced or reset it. opt() returns
		// null for an index outside the array; a failed fetch gives no array at all.
		int count = TFPreferences.getInt(getContext(), "count");

		if (jsonArray != null) {
			// The cast assumes each element of the array is a JSON object.
			jsonObject = (JSONObject) jsonArray.opt(count);
		}

		// The listener receives the whole array, not the chosen item, and receives null when the
		// fetch failed.
		getSetOnDataListnerShow().getThedata(jsonArray);
	}

	/**
	 * The instance is built once with an OkHttpDownloader. Later calls return that same instance
	 * whatever context they pass.
	 */
	public static Picasso getPicassoObj(Context mContext){
	    if(picasso == null)
	        picasso = new Picasso.Builder(mContext).downloader(new OkHttpDownloader(mContext)).build();
	    return picasso;
	}

	/* Date Format Conversion */
	
	public static String dateConvert(long pubDate)
	{
		String finalString="";
		try{  
			Date date = new Date(pubDate);  
			// Formats epoch milliseconds with a 12-hour clock and an AM/PM marker, in the default
			// locale and time zone. For example, 0 in UTC gives "01-Jan-1970 12:00 AM". Any
			// exception leaves the empty string.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy hh:mm aa");  
			finalString = dateFormat.format(date);
		}catch (Exception e) {
			e.printStackTrace();
		}

		return finalString;
	}

	
	public boolean checkInternet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = manager.getActiveNetworkInfo();

		// Returns true only when an active network exists and reports itself connected.
		if(networkInfo != null && networkInfo.isConnected())
		{
			return true;
		}
		return false;
	}

	public String decodeHtml(String tagEncodedString) {
		// Turns HTML entities back into characters, so "&amp;" becomes "&".
		return StringEscapeUtils.unescapeHtml4(tagEncodedString);
	}

	private boolean isAppInstalled(Context context)
	{
		PackageManager pm=context.getPackageManager();
		boolean app_installed = false;
		List<PackageInfo> packageList = pm.getInstalledPackages(PackageManager.GET_ACTIVITIES);

		// Scans every installed package for a case-insensitive match on one fixed package name and
		// stops at the first match.
		for (PackageInfo packageInfo : packageList)
		{
			if (packageInfo.applicationInfo.packageName != null && packageInfo.applicationInfo.packageName.equalsIgnoreCase("com.fun.thefunify"))
			{
				app_installed = true;
				break;
			}
		}
		return app_installed;
	}
}
