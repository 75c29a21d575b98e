/*
 * Builds and resumes the launcher activity under Robolectric and waits until the repository has
 * finished loading, whether it succeeded or failed. It then lays out the window at a fixed pixel
 * size, prints the status text and each games-list adapter item, and renders the same window into
 * a PNG. Nothing is asserted; the output is meant to be read.
 */
package com.alvovan.lib.start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.TestSupport;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.StateObservable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, with the server stand-in: runs the launcher, prints the games it
 * lists and saves a screenshot in target/launcher.png. Not a test (see README, Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class LauncherRun
{
	@Test
	public void start() throws Exception
	{
		System.out.println("Server stand-in: " + TestSupport.serverBase());
		final BaseMainActivity launcher = Robolectric.buildActivity(BaseMainActivity.class).setup().get();
		// The wait ends on either LOADED or LoadingFAILED, so a failed load is still printed and
		// captured.
		TestSupport.waitFor(() -> Repository.getInstance().getCurrentState() == StateObservable.State.LOADED || Repository.getInstance().getCurrentState() == StateObservable.State.LoadingFAILED);
		View root = launcher.getWindow().getDecorView();
		// Measure and then lay out at 1080x1920 px, the same size as the bitmap below, so the
		// drawn window fills the screenshot exactly.
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		System.out.println(((TextView) launcher.findViewById(R.id.status_text)).getText());
		ListView list = (ListView) launcher.findViewById(R.id.games_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			System.out.println("- " + list.getAdapter().getItem(i));
		}
		Bitmap screenshot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		// The relative path resolves against the working directory, and the target folder must
		// already exist or FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/launcher.png");
		screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: target/launcher.png");
	}
}
