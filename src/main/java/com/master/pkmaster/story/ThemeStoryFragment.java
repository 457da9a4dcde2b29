/*
 * Shows a category of themes as a two-column card grid and drives each card through download,
 * progress and ready-to-use states. The theme list is loaded from cached category JSON in
 * resetState: the "What's New" file for category 0, the category's own file otherwise. That list
 * is copied into themeItems, and each item's state is worked out from files on disk and from the
 * shared download queue in AdUtils. Taps go to onThemeClicked, which either shows an update
 * prompt, queues a download and starts the download service, or applies a theme that is already on
 * disk. Download callbacks find the item by asset file name and then redraw only the visible card
 * whose tagged index matches it.
 */
package com.master.pkmaster.story;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import ch.halcyon.squareprogressbar.SquareProgressBar;

import com.master.pkmaster.MyApplication;
import com.master.pkmaster.R;
import com.master.pkmaster.activity.UnityPlayerActivity;
import com.master.pkmaster.data.ThemeDataLoader;
import com.master.pkmaster.data.ThemeDownloader;
import com.master.pkmaster.data.ThemeUseCounter;
import com.master.pkmaster.fragment.LazyFragment;
import com.master.pkmaster.model.DownloadInfo;
import com.master.pkmaster.model.DownloadState;
import com.master.pkmaster.model.ThemeItem;
import com.master.pkmaster.service.TheameDownloadService;
import com.master.pkmaster.support.AdUtils;
import com.master.pkmaster.support.AppLogger;
import com.master.pkmaster.support.JsonFileStore;
import com.master.pkmaster.support.PrefsHelper;
import com.master.pkmaster.support.AppInitializer;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class ThemeStoryFragment extends LazyFragment
{
	/**
	 * Static, so one value is shared by every page. It is only read here, in a log line in
	 * onDownloadProgress.
	 */
	public static int visiblePage=-1;
        
	public ThemeStoryFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Values passed here are saved in onSaveInstanceState and restored in onCreate, because a page
	 * the system re-creates comes back through the empty constructor.
	 */
	public ThemeStoryFragment(String categoryName,int categoryIndex)
	{
		this();
		this.categoryName = categoryName;
		this.categoryIndex=categoryIndex;
	}

	/**
	 * Category 0 is the "What's New" page in resetState. Any other index loads the category named
	 * by categoryName.
	 */
	public int categoryIndex=-1;

	/**
	 * Static and set in onAttach. refreshDownloadStates and migrateOldDownloads read it, so they
	 * need the fragment to have been attached first.
	 */
	public static PrefsHelper prefs = null;

	private String categoryName;

	String[] categoryNames= {"Problem"};
	/**
	 * The list the adapter shows. It holds the same ThemeItem objects as sourceItems, so a flag
	 * set on an item is seen through both lists.
	 */
	public ArrayList<ThemeItem> themeItems = new ArrayList<>();
	/**
	 * Parsed straight from the category JSON. syncItems copies it into themeItems.
	 */
	public ArrayList<ThemeItem> sourceItems = new ArrayList<>();
	private boolean refreshing = false;

	/**
	 * -1 means the installed version has not been parsed yet. onThemeClicked fills it once and
	 * then reuses it.
	 */
	float appVersion =-1;
	String pendingUrl;
	public GridLayoutManager layoutManager;
	private boolean offline=true;
	public Context context;

	LinearLayout retryLayout;
	ImageButton retryButton;

	RelativeLayout blankLayout;
	// 0 when the list holds a single item, so every card matches index 0
	int singleItemMode = -1;
	ThemeDataLoader networkChecker = new ThemeDataLoader();
	TextView whoopsText;
	TextView noInternetText;

	private AlertDialog progressDialog;
	int themeId;
	private RecyclerView recyclerView;
	AlertDialog  updateDialog;

	ThemeAdapter adapter;

	/**
	 * Redraws the progress of the visible card for list position index. For each visible adapter
	 * position i, the matching view is child (i - first). For example, with the first visible
	 * position at 4, position 6 is child 2. The card's own index is read from the Integer[] tag on
	 * tv_counter, and only the card whose index matches gets its download button hidden and its
	 * square bar set to progress.
	 */
	private void updateCardProgress(int index,float progress)
	{
		AppLogger.logDebug("UUU","B IF index = "+index+" progress = "+progress);

		int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
		int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			AppLogger.logDebug("UUU","VV VisibleIdx = "+i);
			int form=(i-firstVisibleIndex);
			AppLogger.logDebug("UUU","VV FORM = "+form);

			try
			{
				// Placeholder items are skipped. If themeItems is empty the modulo throws, and the
				// empty catch lets the loop go on to the view lookup.
				if (themeItems.get(i%themeItems.size()).isPlaceholder()) {
					AppLogger.logDebug("UUU", "if : " + themeItems.get(i % themeItems.size()).isPlaceholder());
					continue;
				} else
					{
					AppLogger.logDebug("UUU", "Else : " + themeItems.get(i % themeItems.size()).isPlaceholder());
				}
			} catch (Exception e)
			{
			}
			AppLogger.logDebug("UUU","VV VisibleIdx = "+i);
			AppLogger.logDebug("UUU","VV FORM = "+form);

			View itemView = recyclerView.getChildAt((i - firstVisibleIndex));
			if (itemView != null)
			{
				TextView textView = itemView.findViewById(R.id.tv_counter);
				if (itemView != null && textView != null)
				{
					AppLogger.logDebug("UUU","VV Updatecard != null");

					Integer[] tags = (Integer[]) itemView.findViewById(R.id.tv_counter).getTag();
					int idx= tags[0];

					AppLogger.logDebug("UUU","VV TAG = "+idx);
					AppLogger.logDebug("UUU","VV index = "+index);

					// In single-item mode every card is treated as index 0, so an update for index
					// 0 reaches it whatever its tag says.
					if(singleItemMode==0)idx=singleItemMode;
					if(idx==index)
					{
						itemView.findViewById(R.id.rl_download).setVisibility(View.GONE);
						SquareProgressBar subi2 = (SquareProgressBar) itemView.findViewById(R.id.subi2);
						subi2.setOpacity(true);
						subi2.showProgress(true);
						subi2.setProgress(progress);
					}
				}
				else
					{
					AppLogger.logDebug("UUU","VV Updatecard == null");
				}
			}
		}

	}

	/**
	 * Clears the app's selected images, then builds the six-field launch string and counts one use
	 * of the theme before showAdThenRun takes over with that string.
	 */
	private void applyTheme(ThemeItem item)
	{
		MyApplication.getInstance().clearSelectedImages((Activity) context);
		// Joins six fields with '?', name?anim?sound?images?height?width, which is passed on
		// to showAdThenRun.
		pendingUrl = item.getThemeName()+"?"+item.getAnimFilePath()+"?"+item.getSoundFilePath()+"?"
				+item.getNoOfImages()+"?"+item.getHeight()+"?"+item.getWidth();
		// themeId must be set before countThemeUse reads it here.
		themeId = item.getThemeId();

		ThemeUseCounter.countThemeUse(themeId,UnityPlayerActivity.instance,1);

		MyApplication.getInstance().showAdThenRun(pendingUrl,0);
	}

	/**
	 * Only one queued download is allowed: any pending entry in AdUtils.downloadStates shows
	 * "Please Wait." and returns. Otherwise the item is marked as downloading and a
	 * ThemeDownloader for it is added to AdUtils.themeItems. A matching DownloadState starting at
	 * progress 0 is also added, and then TheameDownloadService is started.
	 */
	private void queueDownload(ThemeItem item)
	{
		if(AdUtils.downloadStates.size()>0)
		{
			Toast.makeText(getActivity(),"Please Wait.",Toast.LENGTH_SHORT).show();
			return;
		}

		boolean AlreadyInQue=false;

		String AssetFileNameFind=item.getAssetFileName();

		AppLogger.logDebug("TTT","AssetFileNameFind = "+AssetFileNameFind);

		AppLogger.logDebug("TTT","mPrgModelTheame Loop");
		// Checks by asset file name that this theme is not already in the queue, so one theme
		// never gets two entries.
		for(int k=0;k<AdUtils.downloadStates.size();k++)
		{
			AppLogger.logDebug("TTT","mPrgModelTheame("+k+")"+AdUtils.downloadStates.get(k).assetFileName);

			if(AdUtils.downloadStates.get(k).assetFileName.equals(AssetFileNameFind))
			{
				AlreadyInQue=true;
				break;
			}
		}

		AppLogger.logDebug("TTT","AlreadyInQue = "+AlreadyInQue);

		if(!AlreadyInQue)
		{
			item.setDownloading(true);
			item.setAvailableOffline(false);
			adapter.notifyDataSetChanged();

			MyApplication.themeDownloadPage=1;

			ThemeDownloader themeDownloader = new ThemeDownloader(getActivity());
			themeDownloader.categoryIndex=categoryIndex;
			// buildDownloadInfo returns null when either URL is malformed, so the downloader can
			// be handed a null request.
			themeDownloader.setRequest(buildDownloadInfo(getActivity(),item),item.getAssetFileName());
			AdUtils.themeItems.add(themeDownloader);

			AppLogger.logDebug("TTT","START SIZ = "+AdUtils.themeItems.size());

			DownloadState downloadState=new DownloadState();
			downloadState.assetFileName=item.getAssetFileName();
			downloadState.downloading=true;
			downloadState.availableOffline=false;
			downloadState.progress=0;
			// This entry is what refreshDownloadStates later reads to override the on-disk state
			// while the download runs.
			AdUtils.downloadStates.add(downloadState);

			Intent intent=new Intent(getActivity(),TheameDownloadService.class);
			getActivity().startService(intent);
		}
	}


	/**
	 * Same visible-card walk as updateCardProgress, but it sets the matching card's bar back to 0
	 * while still showing it. onDownloadStarted uses it so a new download starts from an empty
	 * bar.
	 */
	private void resetCardProgress(int index)
	{
		int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
		int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			AppLogger.logDebug("UUU","VV VisibleIdx = "+i);
			int form=(i-firstVisibleIndex);
			AppLogger.logDebug("UUU","VV FORM = "+form);

			try
			{
				if (themeItems.get(i%themeItems.size()).isPlaceholder())
				{
					AppLogger.logDebug("UUU", "if : " + themeItems.get(i % themeItems.size()).isPlaceholder());
					continue;
				}
				else
				{
					AppLogger.logDebug("UUU", "Else : " + themeItems.get(i % themeItems.size()).isPlaceholder());
				}
			} catch (Exception e)
			{
			}

			View itemView = recyclerView.getChildAt((i - firstVisibleIndex));
			if (itemView != null)
			{
				TextView textView = itemView.findViewById(R.id.tv_counter);
				if (itemView != null && textView != null)
				{
					AppLogger.logDebug("UUU","VV Updatecard != null");

					Integer[] tags = (Integer[]) itemView.findViewById(R.id.tv_counter).getTag();
					int idx= tags[0];

					AppLogger.logDebug("UUU","VV TAG = "+idx);
					AppLogger.logDebug("UUU","VV index = "+index);

					if(singleItemMode==0)idx=singleItemMode;
					if(idx==index)
					{
						itemView.findViewById(R.id.rl_download).setVisibility(View.GONE);
						SquareProgressBar subi2 = (SquareProgressBar) itemView.findViewById(R.id.subi2);
						subi2.setOpacity(true);
						subi2.showProgress(true);
						subi2.setProgress(0);
					}
				}
			}
		}
	}

	/**
	 * A tap checks connectivity again. When the network is back it clears the offline flag, shows
	 * the blank layout and hides the retry row. It does not load any data itself. When there is
	 * still no network it shows a toast and keeps the retry row visible.
	 */
	private void setupRetryButton()
	{
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (networkChecker.isNetworkAvailable(getActivity()))
				{
					offline = false;
					blankLayout.setVisibility(View.VISIBLE);
					retryLayout.setVisibility(View.GONE);
				}
				else
				{
					Toast.makeText(context, "No Internet Connection!", Toast.LENGTH_SHORT).show();
					blankLayout.setVisibility(View.GONE);
					retryLayout.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Offers the store page for this package, then dismisses the dialog either way.
	 */
	private void showUpdateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppAlertDialog);
		builder.setMessage("Update Application to use this them.");
		builder.setPositiveButton("Update", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent;
				// The market: scheme is tried first. If no activity handles it,
				// ActivityNotFoundException falls back to the web store URL.
				try
				{
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?" + "id=" + context.getPackageName()));
					startActivity(intent);
				}
				catch (ActivityNotFoundException e)
				{
					intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://play.google.com/store/apps/details?" + "id=" + context.getPackageName()));
					startActivity(intent);
				}
				updateDialog.dismiss();
			}
		});
		builder.setNegativeButton("Later", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				updateDialog.dismiss();
			}
		});

		updateDialog = builder.create();
		updateDialog.show();
	}

	/**
	 * Marks the first non-placeholder item whose asset file name equals animFileName as downloaded
	 * and available offline. It returns that item's index, or -1 when nothing matches or the
	 * adapter is not set up yet. The adapter is refreshed here only in single-item mode; otherwise
	 * the caller is left to redraw the card.
	 */
	public int markAvailable(int progressIndex,String animFileName, String result)
	{

		int itemRunning = -1;

		if (adapter != null)
		{
			AppLogger.logDebug("FFF","mAdapter != null");
			AppLogger.logDebug("FFF","mMusicDatas.size() = "+themeItems.size());

			for (int i = 0; i < themeItems.size(); i++)
			{
				if(!themeItems.get(i).isPlaceholder())
				{
					AppLogger.logDebug("FFF","mMusicDatas.get("+i+").AssetFileName = "+themeItems.get(i).getAssetFileName());
					AppLogger.logDebug("FFF"," AnimFileName = "+animFileName);

					if (themeItems.get(i).getAssetFileName().equals(animFileName))
					{
						themeItems.get(i).setDownloading(false);
						themeItems.get(i).setAvailableOffline(true);
						itemRunning = i;
						AppLogger.logDebug("FFF","Found At idx = "+i);
						break;
					}
				}
			}
			if(singleItemMode==0)
			{
				adapter.notifyDataSetChanged();
			}
		}
		else
			{
				AppLogger.logDebug("FFF","mAdapter == null");

		}

		return itemRunning;
	}

	/**
	 * Copies the sound and bundle locations, URLs and expected sizes from the item into a
	 * DownloadInfo for ThemeDownloader. Either URL failing to parse makes it print the stack trace
	 * and return null.
	 */
	public DownloadInfo buildDownloadInfo(Context context, ThemeItem item)
	{
		DownloadInfo info;
		try
		{
			info = new DownloadInfo();
			info.setContext(context);

			info.setSoundFile(new File(item.getSoundFilePath()));
			info.setSoundUrl(new URL(item.getSoundUrl()));
			info.setSoundFileName(item.getSoundFileName());
			info.setSoundFileSize(item.getSoundSize());

			info.setAnimUrl(new URL(item.getBundleUrl()));
			info.setAnimFileSize(item.getBundleSize());
			info.setAnimFile(new File(item.getAnimFilePath()));

			info.setAssetFileName(item.getAssetFileName());
			return info;
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Loading is deferred to this LazyFragment callback, which runs resetState.
	 */
	@Override
	protected void onFirstVisible()
	{
		resetState();
	}

	/**
	 * Called when a download completes. The visible card for index switches to the "use theme"
	 * state: its download button and progress bar are hidden, the image is tagged "1", and any
	 * progress dialog is dismissed.
	 */
	public void showUseThemeButton(int index)
	{
		AppLogger.logDebug("BF", "doCompleteRefresh("+index+") called");

		int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
		int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			AppLogger.logDebug("UUU","VV VisibleIdx = "+i);
			int form=(i-firstVisibleIndex);
			AppLogger.logDebug("UUU","VV FORM = "+form);

			try
			{
				if (themeItems.get(i%themeItems.size()).isPlaceholder()) {
					AppLogger.logDebug("UUU", "if : " + themeItems.get(i % themeItems.size()).isPlaceholder());
					continue;
				} else {
					AppLogger.logDebug("UUU", "Else : " + themeItems.get(i % themeItems.size()).isPlaceholder());
				}
			} catch (Exception e)
			{
			}
			View itemView = recyclerView.getChildAt((i - firstVisibleIndex));
			if (itemView != null)
			{
				TextView textView = itemView.findViewById(R.id.tv_counter);
				if (itemView != null && textView != null)
				{
					AppLogger.logDebug("UUU","VV Updatecard != null");

					Integer[] tags = (Integer[]) itemView.findViewById(R.id.tv_counter).getTag();
					int idx= tags[0];

					AppLogger.logDebug("UUU","VV TAG = "+idx);
					AppLogger.logDebug("UUU","VV index = "+index);

					if(singleItemMode==0)idx=singleItemMode;
					if(idx==index)
					{
						itemView.findViewById(R.id.rl_download).setVisibility(View.GONE);
						itemView.findViewById(R.id.tv_use_theme).setVisibility(View.VISIBLE);
						SquareProgressBar subi2 = (SquareProgressBar) itemView.findViewById(R.id.subi2);
						subi2.setOpacity(false);
						subi2.showProgress(false);
						subi2.setProgress(0);
						subi2.getImageView().setTag("1");

						if(progressDialog!=null)progressDialog.dismiss();
					}
				}
				else
					{
					AppLogger.logDebug("UUU","VV Updatecard == null");

				}
			}

		}



	}

	/**
	 * Finds the item by asset file name, stores the progress truncated to an int (42.7 becomes 42)
	 * and passes the float value to the visible card.
	 */
	public void onDownloadProgress(int index,String animeFileName,float progressP)
	{
		AppLogger.logDebug("BF", "onProgress() called cat_idx = "+index+" VisiablePage = "+visiblePage);

		AppLogger.logDebug("MMM","updateProgress()");
		AppLogger.logDebug("MMM","AnimFileName = "+animeFileName);
		AppLogger.logDebug("MMM","prg = "+progressP);

		for(int i=0;i<themeItems.size();i++)
		{
			if(themeItems.get(i).isPlaceholder())continue;

			if(themeItems.get(i).getAssetFileName().equals(animeFileName))
			{
				AppLogger.logDebug("MMM","IDX = "+i);
				themeItems.get(i).setProgress((int)progressP);

				updateCardProgress(i,progressP);
				break;
			}
		}
	}

	/**
	 * Scrolls to the tapped card first. The theme's required app version is then compared as a
	 * float with the installed versionName; for example, "1.5" against "1.4" shows the update
	 * dialog instead of acting. Both version strings must parse as floats, or parseFloat throws.
	 */
	public void onThemeClicked(ThemeItem themeItem,boolean download,int pos)
	{
		MyApplication.isCreating=false;

		if (null != recyclerView) {
			recyclerView.smoothScrollToPosition(pos);
		}

		boolean alert = false;
		float TheameAppVersion = Float.parseFloat(themeItem.getAppVersion());

		try
		{
			if(appVersion==-1)
			{
				appVersion = Float.parseFloat(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
			}
			AppLogger.logDebug("VER","TheameAppVersion = "+TheameAppVersion);
			AppLogger.logDebug("VER","CurrentAppVersion = "+appVersion);
			if (TheameAppVersion > appVersion) {
				alert = true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		if (alert)
		{
			showUpdateDialog();
		}
		else
			{
			if(download)
			{
				// When isOnline returns false nothing happens here, so any message to the user is
				// left to that call.
				if (networkChecker.isOnline(this.context,true))
				{
					// Only the premium value "1" skips setting MyApplication.isLoading. Free
					// themes set it before queueing, so a second free download is refused with a
					// toast while it stays true.
					boolean premiumFlag=themeItem.getPremiumFlag().equals("1");

					if(premiumFlag)
					{
						if(!MyApplication.isLoading)
						{
							queueDownload(themeItem);
						}
						else
							{
								Toast.makeText(this.context,"Please wait until,another theme download finished!",Toast.LENGTH_LONG).show();
						}
					}
					else
						{
						if(!MyApplication.isLoading)
						{
							MyApplication.isLoading=true;
							queueDownload(themeItem);
						}
						else
							{
								Toast.makeText(this.context,"Please wait until,another theme download finished!",Toast.LENGTH_LONG).show();
						}
					}

				}
			}
			else
			{
				// With download false the theme is applied directly, with no connectivity check.
				applyTheme(themeItem);
			}
		}
	}

	/**
	 * Marks the matching item as downloading and not available offline, then resets its visible
	 * card to an empty bar.
	 */
	public void onDownloadStarted(String fAssetName)
	{
		AppLogger.logDebug("BF", "onProgress() called AnimFileName = "+fAssetName);

		for(int i=0;i<themeItems.size();i++)
		{
			if(themeItems.get(i).isPlaceholder())continue;

			if(themeItems.get(i).getAssetFileName().equals(fAssetName))
			{
				AppLogger.logDebug("MMM","IDX = "+i);
				themeItems.get(i).setDownloading(true);
				themeItems.get(i).setAvailableOffline(false);

				resetCardProgress(i);

				break;
			}
		}

	}

	/**
	 * Deletes the file only if it exists and its length differs from the expected size. For
	 * example, a 4800-byte file expected at 5000 bytes is removed, while a missing file is left
	 * alone.
	 */
	public void deleteIfSizeMismatch(String filePath, long downloadedSize)
	{
		File f = new File(filePath);
		boolean fullyDownloaded = f.length() == downloadedSize;
		if (f.exists() && !fullyDownloaded)
		{
			f.delete();
		}
	}

	/**
	 * Undoes a failed or cancelled download for the item with this asset name and returns its
	 * index, or -1. The sound file is removed only when its size is wrong, but the animation file
	 * is deleted whatever its size, so the bundle is always fetched again.
	 */
	public int clearThemeFiles(String AnimFileName)
	{
		int itemRunning = -1;

		if(progressDialog!=null)progressDialog.dismiss();

		if (adapter != null)
		{
			AppLogger.logDebug("FFF","mAdapter != null");
			AppLogger.logDebug("FFF","mMusicDatas.size() = "+themeItems.size());

			for (int i = 0; i < themeItems.size(); i++)
			{
				if(!themeItems.get(i).isPlaceholder())
				{
					AppLogger.logDebug("FFF","mMusicDatas.get("+i+").AssetFileName = "+themeItems.get(i).getAssetFileName());
					AppLogger.logDebug("FFF"," AnimFileName = "+AnimFileName);

					if (themeItems.get(i).getAssetFileName().equals(AnimFileName))
					{
						themeItems.get(i).setDownloading(false);
						themeItems.get(i).setAvailableOffline(false);
						deleteIfSizeMismatch(themeItems.get(i).getSoundFilePath(),themeItems.get(i).getSoundSize());

						deleteFile(themeItems.get(i).getAnimFilePath());

						AppLogger.logDebug("FFF","Found At idx = "+i);

						return i;
					}
				}
			}
		}
		else
		{
			AppLogger.logDebug("FFF","mAdapter == null");

		}
		return itemRunning;
	}

	/**
	 * Category 0 always reloads "What's New" from its JSON. Other categories load their cached
	 * file only while the list is empty; after that they just rebuild the adapter from the items
	 * already held.
	 */
	public void resetState()
	{
		if (categoryIndex == 0)
		{
			loadNewThemes();
		}
		else
			{
			if(themeItems!=null && themeItems.size()==0)
			{
				loadOfflineCategory();
			}
			else
				{
				setupAdapter();
				blankLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Mirror of showUseThemeButton: shows the download button, hides "use theme", and tags the image
	 * "0".
	 */
	public void resetCardToDownload(int index)
	{
		// Same visible-card walk and index matching as showUseThemeButton.
		int firstVisibleIndex = layoutManager.findFirstVisibleItemPosition();
		int lastVisibleIndex = layoutManager.findLastVisibleItemPosition();
		for (int i = firstVisibleIndex; i <= lastVisibleIndex; i++)
		{
			AppLogger.logDebug("UUU","VV VisibleIdx = "+i);
			int form=(i-firstVisibleIndex);
			AppLogger.logDebug("UUU","VV FORM = "+form);

			try
			{
				if (themeItems.get(i%themeItems.size()).isPlaceholder())
				{
					AppLogger.logDebug("UUU", "if : " + themeItems.get(i % themeItems.size()).isPlaceholder());
					continue;
				}
				else
				{
					AppLogger.logDebug("UUU", "Else : " + themeItems.get(i % themeItems.size()).isPlaceholder());
				}
			} catch (Exception e)
			{
			}

			View itemView = recyclerView.getChildAt((i - firstVisibleIndex));
			if (itemView != null)
			{
				TextView textView = itemView.findViewById(R.id.tv_counter);
				if (itemView != null && textView != null)
				{
					AppLogger.logDebug("UUU","VV Updatecard != null");

					Integer[] tags = (Integer[]) itemView.findViewById(R.id.tv_counter).getTag();
					int idx= tags[0];

					AppLogger.logDebug("UUU","VV TAG = "+idx);
					AppLogger.logDebug("UUU","VV index = "+index);

					if(singleItemMode==0)idx=singleItemMode;
					if(idx==index)
					{
						itemView.findViewById(R.id.rl_download).setVisibility(View.VISIBLE);
						itemView.findViewById(R.id.tv_use_theme).setVisibility(View.GONE);
						SquareProgressBar subi2 = (SquareProgressBar) itemView.findViewById(R.id.subi2);
						subi2.setOpacity(false);
						subi2.showProgress(false);
						subi2.setProgress(0);
						subi2.getImageView().setTag("0");
					}
				}
				else
					{
					AppLogger.logDebug("UUU","VV Updatecard == null");

				}
			}
		}

	}

	/**
	 * Reads the fixed "What's New" file and parses it under the "WhatsNew" key. A missing file
	 * changes nothing. If the file exists but parses to null, sourceItems is left empty while
	 * themeItems and the grid keep their old contents.
	 */
	public void loadNewThemes()
	{
		AppLogger.logDebug("EEE","setNewTheamePage() called");
		AppLogger.logDebug("EEE","CategoryName = "+categoryName);

		String catName="What's New";

		String NTJson = JsonFileStore.readStoryCatJson(catName);

		if(NTJson!=null)
		{
			if (sourceItems == null)sourceItems = new ArrayList<>();
			sourceItems.clear();

			AppLogger.logDebug("EEE","CategoryName = "+categoryName);
			AppLogger.logDebug("EEE","WhatsNew Json = "+NTJson);

			ArrayList<ThemeItem> NTRead = JsonFileStore.parseThemeList(NTJson,"WhatsNew");

			if(NTRead==null)
			{
				AppLogger.logDebug("EEE","NTRead==null");

			}
			else
				{
				AppLogger.logDebug("EEE","NTRead!=null");

				sourceItems.addAll(NTRead);
				syncItems();
				blankLayout.setVisibility(View.GONE);
				setupAdapter();
			}
		}
	}

	/**
	 * Removes the file at filePath if it is present; missing files are ignored.
	 */
	public void deleteFile(String filePath)
	{
		File file = new File(filePath);
		if (file.exists()) file.delete();
	}

	/**
	 * Loads the category's cached JSON under the "data" key. If parsing gives null, the list
	 * becomes empty, setupAdapter returns without an adapter, and the blank layout is still
	 * hidden.
	 */
	public void loadOfflineCategory()
	{
		AppLogger.logDebug("WWW","manageOfflineCatData() called");

		String catJson = JsonFileStore.readStoryCatJson(categoryName);

		if(catJson!=null)
		{
			if (sourceItems == null)sourceItems = new ArrayList<>();
			sourceItems.clear();

			ArrayList<ThemeItem> cacheRead = JsonFileStore.parseThemeList(catJson,"data");
			if (cacheRead != null) sourceItems.addAll(cacheRead);
			syncItems();
			blankLayout.setVisibility(View.GONE);
			setupAdapter();
		}
	}

	/**
	 * Rebuilds themeItems in the same order as sourceItems, adding the same objects rather than
	 * copies.
	 */
	public void syncItems()
	{

		try
		{
			if (themeItems == null)
			{
				themeItems = new ArrayList<>();
			}

			themeItems.clear();
			for (int k = 0; k < sourceItems.size(); k++)
			{
				themeItems.add(sourceItems.get(k));
			}
		} catch (Exception ex)
		{
		}
	}

	/**
	 * Does nothing for an empty list. Item states are refreshed before the adapter is built, so
	 * each card starts in its download, progress or ready state. The adapter is only built while
	 * context is set, that is, between onAttach and onDetach.
	 */
	public void setupAdapter()
	{
		AppLogger.logDebug("TTT","settingAdapter() called");

		if (themeItems.size() == 0) return;
		if (1 == themeItems.size())
		{
			singleItemMode = 0;
		}

		refreshDownloadStates();
		if (null != context)
		{
			AppLogger.logDebug("TTT","settingAdapter -->> mMusicDatas Loop");

			for (int i = 0; i < themeItems.size(); i++)
			{
				AppLogger.logDebug("TTT","mMusicDatas("+i+")");
				AppLogger.logDebug("TTT","AssetFileName = "+themeItems.get(i).getAssetFileName());
				AppLogger.logDebug("TTT","isDownloading = "+ themeItems.get(i).isDownloading());
				AppLogger.logDebug("TTT","isAvailableOffline = "+themeItems.get(i).isAvailableOffline());
			}

			// Two columns, which SpacingDecoration relies on to tell left cells from right cells.
			layoutManager= new GridLayoutManager(context, 2);

			recyclerView.setLayoutManager(layoutManager);
			recyclerView.addItemDecoration(new SpacingDecoration(20));
			recyclerView.setItemAnimator(new DefaultItemAnimator());

			adapter = new ThemeAdapter(themeItems, this);
			adapter.setSelection(categoryName, categoryIndex);
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * Works out each item's flags. A theme counts as available offline only when both the sound
	 * file and the bundle exist with exactly the expected byte sizes. Otherwise it is marked not
	 * downloading and not offline. The "[name]" marker in prefs is only logged here and does not
	 * change the result.
	 */
	public void refreshDownloadStates()
	{
		// Runs first so that existing complete downloads are recorded in prefs before they are
		// checked here.
		migrateOldDownloads();
		String prefData = prefs.getString("pref_key_download_done", "");
		boolean inPrefs = false;
		for (int k = 0; k < themeItems.size(); k++)
		{
			if (!themeItems.get(k).isPlaceholder())
			{
				File soundFile = new File(themeItems.get(k).getSoundFilePath());
				File animFile = new File(themeItems.get(k).getAnimFilePath());

				AppLogger.logDebug("TTT","SoundFile = "+soundFile.getAbsolutePath());
				AppLogger.logDebug("TTT","AnimFile = "+animFile.getAbsolutePath());

				if (prefData.contains("[" + themeItems.get(k).getAssetFileName() + "]")) {
					inPrefs = true;
				}

				AppLogger.logDebug("TTT","[" + themeItems.get(k).getAssetFileName() + "] IsInPref == " + inPrefs);


				if ((soundFile.exists() && soundFile.length() == themeItems.get(k).getSoundSize())) {
					AppLogger.logDebug("TTT","SoundFile.exists() && IsInPref == " + inPrefs);

					if (((animFile.exists() && animFile.length() == themeItems.get(k).getBundleSize())))
					{
						AppLogger.logDebug("TTT","AnimFile.exists() && IsInPref == " + inPrefs);

						themeItems.get(k).setDownloading(false);
						themeItems.get(k).setAvailableOffline(true);
					}
					else
						{
						AppLogger.logDebug("TTT","AnimFile.exists() NOT");
						themeItems.get(k).setDownloading(false);
						themeItems.get(k).setAvailableOffline(false);
					}
				}
				else
					{
					AppLogger.logDebug("TTT","SoundFile.exists() NOT");
					themeItems.get(k).setDownloading(false);
					themeItems.get(k).setAvailableOffline(false);
				}

				// downloads still queued override the state found on disk
				if (AdUtils.downloadStates!= null && AdUtils.downloadStates.size() > 0)
				{
					for (int j = 0; j < AdUtils.downloadStates.size(); j++)
					{

						if (AdUtils.downloadStates.get(j).assetFileName.equals(themeItems.get(k).getAssetFileName()))
						{
							themeItems.get(k).setDownloading(AdUtils.downloadStates.get(j).downloading);
							themeItems.get(k).setAvailableOffline(AdUtils.downloadStates.get(j).availableOffline);
						}
					}
				}
			}
		}
	}

	/**
	 * Runs only while the pref_key_download_done string is empty. For every theme whose sound and
	 * bundle files are both present at full size, it appends "[assetFileName]" to that pref. Two
	 * complete themes a and b give "[a][b]". Once the string is non-empty this does nothing.
	 */
	public void migrateOldDownloads()
	{
		AppLogger.logDebug("TTT","checkOldVersionDownloadedTheame() called");

		String prefData = prefs.getString("pref_key_download_done", "");


		if(prefData.equals(""))
		{
			AppLogger.logDebug("TTT","PrefData Is Null = >>"+prefData+"<<");

			for (int k = 0; k < themeItems.size(); k++)
			{
				if (!themeItems.get(k).isPlaceholder())
				{
					AppLogger.logDebug("TTT","********** LOOP START **********");

					File soundFile = new File(themeItems.get(k).getSoundFilePath());
					File animFile = new File(themeItems.get(k).getAnimFilePath());

					AppLogger.logDebug("TTT","SoundFile = "+soundFile);
					AppLogger.logDebug("TTT","AnimFile  = "+animFile);

					if ((soundFile.exists() && soundFile.length() == themeItems.get(k).getSoundSize()))
					{
						AppLogger.logDebug("TTT","SoundFile.exists() with full length");

						if ((animFile.exists() && animFile.length() == themeItems.get(k).getBundleSize()))
						{
							AppLogger.logDebug("TTT","AnimFile.exists() with full length");
							String AnimFileName=themeItems.get(k).getAssetFileName();
							// The pref is re-read inside the loop, so each append builds on the
							// markers written for earlier items.
							prefData=prefs.getString("pref_key_download_done","");
							prefData+="["+AnimFileName+"]";

							prefs.putString("pref_key_download_done",prefData);
						}
						else
							{
							AppLogger.logDebug("TTT","AnimFile.exists() NOT");

						}
					}
					else
						{
						AppLogger.logDebug("TTT","SoundFile.exists() NOT");

					}
					AppLogger.logDebug("TTT","********** LOOP END **********");
				}
			}
		}
		else
			{

			AppLogger.logDebug("TTT","PrefData Not Null = >>"+prefData+"<<");

		}
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.context = context;
		// PrefsHelper is looked up on every attach, and the static field is replaced each time.
		this.prefs = PrefsHelper.getSlideshowPrefs(this.context);

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A page that the system re-creates comes back through the empty constructor.
		if (savedInstanceState != null)
		{
			categoryName = savedInstanceState.getString("categoryName");
			categoryIndex = savedInstanceState.getInt("categoryIndex");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("categoryName", categoryName);
		outState.putInt("categoryIndex", categoryIndex);
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		View v = inflater.inflate(R.layout.fragment_theame_page_story, container, false);

		this.blankLayout = v.findViewById(R.id.rl_load_sound_blank);
		recyclerView = (RecyclerView) v.findViewById(R.id.rv_recycler_view);
		this.retryLayout = v.findViewById(R.id.llRetry);
		this.retryButton = v.findViewById(R.id.btnRetry);

		this.whoopsText = v.findViewById(R.id.tvWhoops);
		this.noInternetText = v.findViewById(R.id.tvNoInternet);

		AppInitializer.applyFont(getActivity(), whoopsText);
		AppInitializer.applyFont(getActivity(), noInternetText);

		// On a drag it asks the parent not to intercept, so the grid keeps the vertical scroll
		// instead of an outer scrolling container. Returning false leaves normal RecyclerView
		// handling in place.
		recyclerView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener()
		{
			@Override
			public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept)
			{
				//unused
			}

			@Override
			public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
			{
				if (motionEvent.getAction() == MotionEvent.ACTION_MOVE)
				{
					recyclerView.getParent().requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}

			@Override
			public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
			{
				//unused
			}

		});
		this.setupRetryButton();

		return v;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so that setupAdapter skips building an adapter while the fragment is detached.
		this.context = null;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Spacing for the two-column grid. With spacing 20, an even position gets left 20 and right
	 * 10, and an odd position gets left 10 and right 20. That leaves 20 between the columns, 20 at
	 * the outer edges and 20 below each row.
	 */
	public class SpacingDecoration extends RecyclerView.ItemDecoration
	{

		private int spacing;

		public SpacingDecoration(int spacing)
		{
			this.spacing = spacing;
		}

		@Override
		public void getItemOffsets(Rect outRect, View view,
				RecyclerView parent, RecyclerView.State state)
		{
			// Uses the layout position, so the even or odd test follows where the card is placed
			// in the grid, not its adapter position.
			int itemPosition = parent.getChildLayoutPosition(view);
			int space = spacing;
			outRect.bottom = space;

			// two columns: the inner edge of each cell gets half the spacing
			if (itemPosition % 2 == 0)
			{
				outRect.left = space;
				space = space / 2;
			}
			else
				{
				outRect.left = space / 2;
			}

			outRect.right = space;
		}
	}
}
