package com.alvovan.lib.repository;

import android.os.AsyncTask;

import java.util.Observable;

/**
 * An object that loads asynchronously. Observers hear every state change and every progress step.
 */
public abstract class StateObservable extends Observable
{
	public enum State
	{
		NOT_LOADED,
		LOADING,
		LOADED,
		LoadingFAILED
	}

	private State currentState = State.NOT_LOADED;
	protected float currentProgress;

	public State getCurrentState()
	{
		return currentState;
	}

	public void setCurrentState(State state)
	{
		currentState = state;
		setChanged();
		notifyObservers(state);
	}

	/**
	 * The task that loads this object, or null when there is nothing to load.
	 */
	protected abstract LoadingTask createLoadingTask();

	protected void startLoading()
	{
		LoadingTask task = createLoadingTask();
		if (task != null)
		{
			setCurrentState(State.LOADING);
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Runs load() off the main thread; progress and the result reach observers on the main thread.
	 */
	public abstract class LoadingTask extends AsyncTask<Void, Float, Boolean>
	{
		protected abstract boolean load() throws Exception;

		protected void progress(float value)
		{
			publishProgress(value);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				return load();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Float... values)
		{
			currentProgress = values[0];
			setChanged();
			notifyObservers(currentState);
		}

		@Override
		protected void onPostExecute(Boolean loaded)
		{
			if (loaded)
			{
				currentProgress = 1;
			}
			setCurrentState(loaded ? State.LOADED : State.LoadingFAILED);
		}
	}
}
