/*
 * Shows one chat image message full screen with pinch-zoom, taking it from a local file, a remote
 * URI or a server file id. The fragment is created through newInstance. onCreate restores the
 * message from the arguments, and onCreateView wires tap and long-press handlers on the zoom
 * attacher. onActivityCreated then picks the source, shows the thumbnail and starts loading. Each
 * load path ends by rebuilding the attacher and swapping the thumbnail for the full image. A long
 * press opens a reused popup whose two buttons forward the message or copy the cached image file
 * into a download folder.
 */
package com.calvivik.view.photobrowse;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import com.calvivik.pad.R;
import com.calvivik.view.ResendListActivity;
import com.calvivik.view.util.ActivityUtil;
import com.calvivik.view.util.Constants;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageDetailFragment extends Fragment implements View.OnLongClickListener
{

	/**
	 * Read from the arguments in onCreate and dereferenced in onActivityCreated, so the fragment
	 * must be built through newInstance.
	 */
	private ImageMessage imageMessage;

	private ImageView mImageView;

	private PhotoViewAttacher mAttacher;

	private ProgressBar progressBar;

	private PopupWindow pop;

	private View view;

	private ImageView scale_image;

	private boolean isUrl;

	/**
	 * Chosen in onActivityCreated. SaveImage uses this same string as the cache key, so it must
	 * keep the exact form that was passed to the loaders.
	 */
	String url = "";

	/**
	 * The message goes into the arguments bundle so it survives fragment recreation; isUrl is set
	 * only on the field.
	 */
	public static ImageDetailFragment newInstance(ImageMessage imageMessage, boolean isUrl)
	{
		final ImageDetailFragment f = new ImageDetailFragment();
		f.isUrl = isUrl;
		final Bundle args = new Bundle();
		args.putParcelable("imageMessage", imageMessage);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		imageMessage = getArguments() != null ? (ImageMessage) getArguments().getParcelable("imageMessage") : null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.image_detail_fragment, container, false);
		mImageView = (ImageView) view.findViewById(R.id.image);
		scale_image = (ImageView) view.findViewById(R.id.scale_image);
		progressBar = (ProgressBar) view.findViewById(R.id.loading);

		mAttacher = new PhotoViewAttacher(mImageView);

		// A single tap closes the hosting activity; the null check covers a tap that arrives after
		// the fragment is detached.
		mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
		{

			@Override
			public void onPhotoTap(View view, float x, float y)
			{
				if (ImageDetailFragment.this.getActivity() != null)
				{
					ImageDetailFragment.this.getActivity().finish();
				}
			}
		});

		mAttacher.setOnLongClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The full image stays hidden until a load completes, so until then the user sees the
		// thumbnail and the progress bar.
		mImageView.setVisibility(View.INVISIBLE);
		// The local file is preferred only when it exists and is non-empty. Otherwise the remote
		// URI replaces it, and if there is no remote URI the local path is kept.
		if (imageMessage.getLocalUri() != null)
		{
			url = imageMessage.getLocalUri().getPath();
			File file = new File(url);
			if (file == null || !file.exists() || file.length() == 0)
			{
				if (imageMessage.getRemoteUri() != null)
				{
					url = imageMessage.getRemoteUri().toString();
				}
			}
		}
		else if (imageMessage.getRemoteUri() != null)
		{
			url = imageMessage.getRemoteUri().toString();
		}

		if (imageMessage.getThumUri() != null)
		{
			String scalurl = imageMessage.getThumUri().getPath();
			scale_image.setVisibility(View.VISIBLE);
			scale_image.setImageBitmap(BitmapFactory.decodeFile(scalurl.replace("file:///", "")));
		}

		if (url == null)
		{
			url = "";
		}
		final ImageLoader loader = ImageLoader.getInstance();
		// These prefixes mark the value as a local path, which is handed to the shared image
		// loader as a file URI; any other value is treated as remote.
		if (url.startsWith("/data/") || url.startsWith("//data/") || url.startsWith(Environment.getExternalStorageDirectory().getPath()) || url.startsWith("//storage") || url.startsWith("//mnt/sdcard") || url.startsWith("file:///"))
		{
			if (!url.startsWith("file:///"))
			{
				url = "file:///" + url;
			}
			loader.displayImage(url, mImageView, new ImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String arg0, View arg1)
				{

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
				{

				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1)
				{

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
				{
					// A new attacher is built once the bitmap arrives so that zoom works on the
					// loaded drawable, and its listeners are set again on the new instance. A
					// failed or cancelled load leaves the thumbnail and the progress bar as they
					// are.
					mAttacher = new PhotoViewAttacher(mImageView);

					mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
					{

						@Override
						public void onPhotoTap(View view, float x, float y)
						{
							if (ImageDetailFragment.this.getActivity() != null)
							{
								ImageDetailFragment.this.getActivity().finish();
							}
						}
					});

					mAttacher.setOnLongClickListener(ImageDetailFragment.this);
					scale_image.setVisibility(View.GONE);
					mImageView.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.GONE);
				}
			});
		}
		else
		{
			// A value without an http prefix is treated as a server file id. For example, id abc
			// becomes the server address with /client.do replaced by /download.do, followed by
			// ?fileid=abc.
			if (!url.startsWith("http"))
			{
				url = Constants.serverAdd.replace("/client.do", "/download.do") + "?fileid=" + url;
			}
			final com.calvivik.view.AsynImage.cache.ImageLoader myLoader = com.calvivik.view.AsynImage.cache.ImageLoader.getInstance(getActivity());
			// The app's own loader downloads into its file cache first; onLoaded then passes the
			// cached file to the shared loader for display.
			myLoader.LoadImage(url, new com.calvivik.view.AsynImage.cache.ImageLoader.OnLoadedSuccessListener()
			{
				@Override
				public void onLoaded()
				{
					File file = myLoader.getFileCache().getFile(url);
					loader.displayImage("file:///" + file.getPath(), mImageView, new ImageLoadingListener()
					{
						@Override
						public void onLoadingStarted(String arg0, View arg1)
						{

						}

						@Override
						public void onLoadingFailed(String arg0, View arg1, FailReason arg2)
						{

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1, Bitmap arg2)
						{
							mAttacher = new PhotoViewAttacher(mImageView);

							mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener()
							{

								@Override
								public void onPhotoTap(View view, float x, float y)
								{
									if (ImageDetailFragment.this.getActivity() != null)
									{
										ImageDetailFragment.this.getActivity().finish();
									}
								}
							});

							mAttacher.setOnLongClickListener(ImageDetailFragment.this);
							scale_image.setVisibility(View.GONE);
							mImageView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1)
						{

						}
					});
				}
			}, true);
		}
	}

	/**
	 * Uses the external storage root when it is mounted, else the app's private files directory,
	 * and appends EmobileDownLoad, creating that folder if needed.
	 */
	protected String getFilePath()
	{
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File sdDir = null;
		if (sdCardExist)
		{
			sdDir = Environment.getExternalStorageDirectory();
		}
		String filePath = sdDir != null ? sdDir.toString() : null;
		if (filePath == null)
		{
			File mFile = new File(getActivity().getFilesDir().getPath() + "/EmobileDownLoad");
			mFile.mkdirs();
			filePath = getActivity().getFilesDir().getPath() + "/EmobileDownLoad";
		}
		else
		{
			filePath += "/EmobileDownLoad";
			File mFile = new File(filePath);
			mFile.mkdirs();
		}
		return filePath;
	}

	/**
	 * Copies the already cached file instead of re-encoding the bitmap. It looks up the shared
	 * loader's disk cache by url first, then the app loader's file cache, and streams the bytes in
	 * 8 KB chunks. On success it shows the directory in a toast and returns true; any exception
	 * shows the failure text and returns false.
	 */
	public boolean SaveImage()
	{
		try
		{
			long currentTimeMillis = System.currentTimeMillis();
			String dirPath = getFilePath();
			// The target name is the current time in milliseconds followed by .jpg.
			File f = new File(dirPath, currentTimeMillis + ".jpg");
			if (!f.exists())
			{
				File imageLoadFile = ImageLoader.getInstance().getDiskCache().get(url);
				if (imageLoadFile == null || !imageLoadFile.exists())
				{
					imageLoadFile = com.calvivik.view.AsynImage.cache.ImageLoader.getInstance(getActivity()).getFileCache().getFile(url);
				}
				InputStream is = new FileInputStream(imageLoadFile);
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buffer = new byte[8192];
				int count = 0;

				while ((count = is.read(buffer)) > 0)
				{
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
				String msgContent = getString(R.string.save_to) + " " + dirPath + getString(R.string.outline_title) + getString(R.string.success);
				ActivityUtil.DisplayToast(getActivity(), msgContent);
				return true;
			}
			else
			{
				ActivityUtil.DisplayToast(getActivity(), getString(R.string.save_failure));
				return false;
			}

		}
		catch (Exception e)
		{
			ActivityUtil.DisplayToast(getActivity(), getString(R.string.save_failure));
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onLongClick(View arg0)
	{
		// The popup and its listeners are built on the first long press and reused afterwards.
		if (pop == null)
		{
			// This local view is the popup content; showAtLocation below anchors on the fragment's
			// root view field instead.
			View view = View.inflate(getActivity(), R.layout.rong_conversation_popup, null);
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{
					if (null != pop)
					{
						pop.dismiss();
					}
				}
			});
			// The shared conversation popup layout is reused: the copy row is hidden, the delete
			// button becomes forward and the resend button becomes save.
			view.findViewById(R.id.ll_copy).setVisibility(View.GONE);
			Button forward = ((Button) view.findViewById(R.id.bt_delete_msg));
			forward.setText(getString(R.string.forwarding));
			forward.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (null != pop)
					{
						pop.dismiss();
					}
					Intent intent = new Intent();
					intent.setClass(getActivity(), ResendListActivity.class);
					// The whole message is passed so the list screen can resend it.
					intent.putExtra("content_msg", imageMessage);
					startActivity(intent);
					pop.dismiss();
				}
			});
			Button saveImage = ((Button) view.findViewById(R.id.bt_resend_msg));
			saveImage.setText(getString(R.string.save_image));
			saveImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SaveImage();
					if (null != pop)
					{
						pop.dismiss();
					}
				}
			});
			// Full-screen and focusable; a tap on its content dismisses it through the click
			// listener set above.
			pop = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
			pop.setOutsideTouchable(true);
			pop.setFocusable(true);
			pop.setBackgroundDrawable(new BitmapDrawable());
		}
		pop.showAtLocation(view, Gravity.CENTER, 0, 0);
		// Returning false leaves the long press unconsumed.
		return false;
	}

}
