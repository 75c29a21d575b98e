/*
 * Dialog fragment that asks a question given by the caller, with Yes and No buttons, each passed
 * on to an optional listener.
 */
package com.alvovan.lib.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.alvovan.lib.R;

/**
 * A question with Yes and No.
 */
public class TwoButtonsAlertMessage extends DialogFragment
{
	public interface IOnclickListener
	{
		void onPositiveClick();

		void onNegativeClick();
	}

	private static final String MESSAGE = "message";
	private IOnclickListener mListener;

	/**
	 * The message goes into the arguments, so it survives recreation; the listener does not and
	 * has to be set again.
	 */
	public static TwoButtonsAlertMessage newInstance(String message)
	{
		TwoButtonsAlertMessage dialog = new TwoButtonsAlertMessage();
		Bundle args = new Bundle();
		args.putString(MESSAGE, message);
		dialog.setArguments(args);
		return dialog;
	}

	public void setClickListener(IOnclickListener listener)
	{
		mListener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Not cancelable, so the dialog can only be closed with Yes or No.
		setCancelable(false);
		return new AlertDialog.Builder(getActivity()).setMessage(getArguments().getString(MESSAGE))
				.setPositiveButton(R.string.views_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mListener != null)
						{
							mListener.onPositiveClick();
						}
					}
				}).setNegativeButton(R.string.views_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (mListener != null)
						{
							mListener.onNegativeClick();
						}
					}
				}).create();
	}
}
