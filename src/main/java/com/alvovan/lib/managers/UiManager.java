package com.alvovan.lib.managers;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvovan.lib.dialogs.SaveGameDialog;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.ConnectionManager;

/**
 * Dialogs shown over any screen.
 */
public class UiManager
{
	private static final UiManager sInstance = new UiManager();

	public static UiManager getInstance()
	{
		return sInstance;
	}

	/**
	 * A dialog holding a WebView with the page; links open inside it, back closes it.
	 */
	public void openWebviewDialog(Context context, String url)
	{
		Dialog dialog = new Dialog(context);
		WebView webView = new WebView(context);
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(ConnectionManager.resolveUrl(url));
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * context must be a FragmentActivity; parentView is not needed by the dialog.
	 */
	public void showSaveGamePopup(Context context, ViewGroup parentView, Game game)
	{
		SaveGameDialog.newInstance(MutableGame.gameWithGame(game)).show(((FragmentActivity) context).getSupportFragmentManager(), "SaveGameDialog");
	}
}
