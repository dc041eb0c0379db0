/*
 * Builds and runs the campaign dialog. onCreateView reads the campaign data from the
 * "key_campaign_item" argument, reports the show event, fills in the title, message and three
 * buttons, and starts background downloads for the optional icon and image. Results come back on
 * the main thread through ImageLoadTask.Listener objects that write to the public image views, and
 * the button listeners dismiss the dialog and broadcast the choice. Cancel and dismiss are passed
 * on to the host activity when it implements OnDialogCloseListener.
 */
package jp.co.weltalin.android.lib.powerconnect.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.weltalin.android.lib.powerconnect.Const;
import jp.co.weltalin.android.lib.powerconnect.PowerConnectManager;
import jp.co.weltalin.android.lib.powerconnect.R;
import jp.co.weltalin.android.lib.powerconnect.model.PowerConnectData;
import jp.co.weltalin.android.lib.utils.BitmapUtils;
import jp.co.weltalin.android.lib.utils.URLConnectionUtils;

public class PowerConnectDialogFragment extends DialogFragment {
	static final String TAG = PowerConnectDialogFragment.class.getSimpleName();
	public ImageView campaignImage;
	public ImageView dialogIcon;
	/**
	 * Taken from PowerConnectManager in onCreate, so init must have run before this fragment is
	 * created; the button listeners use it to broadcast taps.
	 */
	PowerConnectManager manager;

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (getActivity() instanceof OnDialogCloseListener) {
			((OnDialogCloseListener)getActivity()).onCancel();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLoaderManager();
		manager = PowerConnectManager.getInstance();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int dialogTheme = R.style.AppTheme_Dialog_PowerConnectLib;
		Dialog dialog = new Dialog(getActivity(), dialogTheme);
		// Touches outside the dialog do not close it, so the user has to pick a button or press
		// back.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		PowerConnectData data = (PowerConnectData)args.getSerializable("key_campaign_item");

		// The show event is sent each time the view is built, including every recreation of the
		// fragment.
		manager.sendBroadcastDialogShow(data.id);
		View view = inflater.inflate(R.layout.dialog_campaign, null);
		campaignImage = (ImageView)view.findViewById(R.id.ImageCampaign);
		dialogIcon = (ImageView)view.findViewById(R.id.DialogIcon);
		TextView body = (TextView)view.findViewById(R.id.DialogMessage);
		TextView title = (TextView)view.findViewById(R.id.DialogTitle);
		title.setText(data.dialog.title);
		body.setText(data.dialog.message);
		// The icon is fetched only when a URL is given; otherwise the icon view stays as inflated.
		if(!TextUtils.isEmpty(data.dialog.iconUrl)){
			ImageLoadTask iconTask = new ImageLoadTask(getActivity(), new IconLoadListener(this));
			iconTask.execute(new String[] { data.dialog.iconUrl });
		}
		Button positiveButton = (Button)view.findViewById(R.id.DialogPositiveButton);
		positiveButton.setText(data.dialog.positiveText);
		positiveButton.setOnClickListener(new PositiveClickListener(this, data));
		Button neutralButton = (Button)view.findViewById(R.id.DialogNeutralButton);
		neutralButton.setText(data.dialog.neutralText);
		neutralButton.setOnClickListener(new NeutralClickListener(this, data));
		Button negativeButton = (Button)view.findViewById(R.id.DialogNegativeButton);
		negativeButton.setText(data.dialog.negativeText);
		negativeButton.setOnClickListener(new NegativeClickListener(this, data));
		ImageLoadTask task = new ImageLoadTask(getActivity(), new CampaignImageListener(this));
		// Without an image URL the image area is hidden at once rather than after a failed
		// download.
		if(!TextUtils.isEmpty(data.dialog.imageUrl)) {
			task.execute(new String[] { data.dialog.imageUrl });
		}else {
			this.campaignImage.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		if (getActivity() instanceof OnDialogCloseListener) {
			((OnDialogCloseListener)getActivity()).onDismiss();
		}
	}

	public void show(FragmentManager manager) {
		show(manager, "tag_campaign_dialog");
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// commitAllowingStateLoss lets the dialog be added even after the activity has saved its
		// state, although that addition can be lost if the activity is later restored.
		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		transaction.commitAllowingStateLoss();
	}

	public interface OnDialogCloseListener {
		public abstract void onCancel();

		public abstract void onDismiss();
	}

	/**
	 * Downloads one image to a file on a background thread, decodes it, and hands the bitmap or
	 * null to its listener on the main thread. The activity is held weakly, so a pending download
	 * does not keep a closed screen alive.
	 */
	static class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {
		private WeakReference<Activity> activityRef;
		private Listener listener;

		public ImageLoadTask(Activity activity, Listener listener) {
			this.activityRef = new WeakReference<Activity>(activity);
			this.listener = listener;
		}

		/**
		 * Returns null when the activity is gone or finishing, when no URL is passed, or when the
		 * download or the decode throws; only the first argument is used. The local file name is
		 * the URL's last path segment, so a path ending in /img/banner.png gives banner.png.
		 */
		protected Bitmap loadImage(String... args) {
			Activity activity = (Activity)this.activityRef.get();
			if (activity == null) {
				return null;
			}

			if (activity.isFinishing()) {
				return null;
			}

			if (args.length > 0) {
				Bitmap bitmap = null;
				String imageUrl = args[0];
				if (Const.isDebug()) Log.d(PowerConnectDialogFragment.TAG, "imageUrl:" + imageUrl);
				String fileName = Uri.parse(imageUrl).getLastPathSegment();
				if (Const.isDebug()) Log.d(PowerConnectDialogFragment.TAG, "fileName:" + fileName);

				try {
					File imageFile = URLConnectionUtils.getRemoteFile((Context)this.activityRef.get(), "GET", imageUrl, fileName);
					if (Const.isDebug()) Log.d(PowerConnectDialogFragment.TAG, "imageFile:" + imageFile.getAbsolutePath() + " imageFile.length:" + imageFile.length());
					bitmap = BitmapUtils.decodeFile(imageFile);
				} catch (Exception e) {
					if (Const.isDebug()) Log.d(PowerConnectDialogFragment.TAG, "loadInBackground Error:", e);
				}

				return bitmap;
			}
			return null;
		}

		/**
		 * A null bitmap from any of these paths becomes onFailure, so listeners get a single
		 * failure signal.
		 */
		protected void deliverResult(Bitmap data) {
			super.onPostExecute(data);
			if (data == null) {
				this.listener.onFailure();
			} else {
				this.listener.onSuccess(data);
			}
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			return loadImage(args);
		}

		@Override
		protected void onPostExecute(Bitmap data) {
			deliverResult(data);
		}

		public interface Listener {
			public abstract void onFailure();

			public abstract void onSuccess(Bitmap paramBitmap);
		}
	}
}
