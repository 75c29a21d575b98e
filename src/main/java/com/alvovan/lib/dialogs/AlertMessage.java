/*
 * Dialog fragment with a fixed error message and a single OK button that calls an optional
 * listener.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alvovan.lib.R;

/**
 * Tells that the next game could not be loaded; OK calls the listener.
 */
public class AlertMessage extends DialogFragment
{
	public interface IOnclickListener
	{
		void onClick();
	}

	/**
	 * Held only by this instance, so a fragment the system recreates has no listener until one is
	 * set again.
	 */
	private IOnclickListener mListener;

	public static AlertMessage newInstance()
	{
		return new AlertMessage();
	}

	public void setClickListener(IOnclickListener listener)
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Not cancelable, so back and outside taps do nothing; OK is the only way out, and without
		// a listener it just closes.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity()).setMessage(R.string.auto_download_alert_error_message)
				.setPositiveButton(R.string.views_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mListener != null)
						{
							mListener.onClick();
						}
					}
				}).create();
	}
}
