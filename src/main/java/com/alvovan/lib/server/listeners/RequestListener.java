package com.alvovan.lib.server.listeners;

import com.android.volley.VolleyError;

/**
 * Answer of a server call, on the main thread. Failed: the server answered an error; Volley
 * error: no answer (network, HTTP status).
 */
public interface RequestListener
{
	void onRequestSucceed(Object object);

	void onRequestFailed(String errorMessage);

	void onRequestGetsVolleyError(VolleyError error);
}
