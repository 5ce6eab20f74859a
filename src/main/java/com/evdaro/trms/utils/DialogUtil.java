/*
 * Builds and shows the app's two confirmation dialogs. Each helper fills a
 * CommonDialogFragment.DialogParams with a tag and localized cancel, confirm and message strings,
 * passes it to a new fragment with setParams, then shows that fragment on the given activity.
 */
package com.evdaro.trms.utils;

import android.support.v4.app.FragmentActivity;

import com.evdaro.trms.R;
import com.evdaro.trms.fragment.CommonDialogFragment;

public class DialogUtil {

	/**
	 * A private constructor keeps the class from being instantiated, so only its static helpers
	 * are used.
	 */
	private DialogUtil() {
	}

	/*
	 *============================= DIALOG ==============================
	 */
	public static final String DIALOG_CHECK_NEW = "dialog_checknew";
	/**
	 * Each show method sets its matching constant as params.tag, and that tag is the only field
	 * that tells the two dialogs apart.
	 */
	public static final String DIALOG_DELETE_FILE = "dialog_deletefile";

	/**显示检查新版本dialog*/
	public static void showCheckNewDialog(FragmentActivity activity) {
		CommonDialogFragment.DialogParams params = new CommonDialogFragment.DialogParams();
		params.tag = DIALOG_CHECK_NEW;
		params.btnLeftText = activity.getString(R.string.cancel_option);
		params.btnRightText = activity.getString(R.string.update_now);
		params.contentText = activity.getString(R.string.getNewVersion);
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setParams(params);
		dialog.show(activity);
	}

	public static void showDeleteFileDialog(FragmentActivity activity) {
		CommonDialogFragment.DialogParams params = new CommonDialogFragment.DialogParams();
		params.tag = DIALOG_DELETE_FILE;
		params.btnLeftText = activity.getString(R.string.cancel_option);
		params.btnRightText = activity.getString(R.string.delete_ok);
		params.contentText = activity.getString(R.string.delete_content);
		CommonDialogFragment dialog = new CommonDialogFragment();
		dialog.setParams(params);
		dialog.show(activity);

	}
}
