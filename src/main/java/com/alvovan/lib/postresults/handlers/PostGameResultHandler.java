/*
 * Keeps a queue of game results not yet posted to a server, stored through ComplexPreferences
 * under one key so it outlives the process. putResult appends an entry and saves the list;
 * postResults hands a task to one background thread that posts each entry through
 * ConnectionManager. An entry leaves the queue, and the list is saved again, only when the reply
 * is JSON whose "result" is "success". The class lock guards the list in the synchronized methods
 * and while the task copies it.
 */
package com.alvovan.lib.postresults.handlers;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.server.ConnectionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class PostGameResultHandler {
    private static final String RESULTS_LIST = "results_list";
    /**
     * Read once when the class loads; it is null when nothing is stored yet, and the static block
     * then puts an empty list in its place.
     */
    private static ArrayList<ResultEntity> notPostedResultsList = ComplexPreferences
            .getInstance().getObject(RESULTS_LIST,
                    new TypeToken<ArrayList<ResultEntity>>() {
                    }.getType());

    /**
     * Made on the first postResults call that finds entries; its single thread runs the batches
     * one after another, in submission order.
     */
    private static ExecutorService mExecutorService;

    static {
        if (notPostedResultsList == null) {
            notPostedResultsList = new ArrayList<ResultEntity>();
        }
    }

    private static void saveNotPostedResultsList() {
        ComplexPreferences.getInstance().putObject(RESULTS_LIST, notPostedResultsList);
        ComplexPreferences.getInstance().commit();
    }

    /**
     * remove goes by ResultEntity.equals, so the first queued entry with the same "report" value
     * goes; nothing is saved when no entry matched.
     */
    private static synchronized void removePostedResultEntity(ResultEntity entity) {
        if (entity != null && notPostedResultsList.remove(entity)) {
            saveNotPostedResultsList();
        }
    }

    public static synchronized void putResult(ResultEntity result) {
        if (result != null) {
            notPostedResultsList.add(result);
            saveNotPostedResultsList();
        }
    }

    public static boolean isSuccessResponse(String response) {
    	boolean success = false;
        try {
            if (response != null) {
                JSONObject jsonObject = new JSONObject(response);
                // A missing "result" key or a body that is not JSON ends in the catch, so the
                // entry stays queued. Example: {"result":"SUCCESS"} counts as success.
                if (jsonObject.getString("result").equalsIgnoreCase("success")) {
                	success = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public static void postResults() {
        if (notPostedResultsList == null || notPostedResultsList.isEmpty()) {
            return;
        }
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }

        mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                // iterate over a copy, posted entries are removed from the list
                ArrayList<ResultEntity> copy;
                synchronized (PostGameResultHandler.class) {
                    copy = new ArrayList<ResultEntity>(notPostedResultsList);
                }
                for (ResultEntity result : copy) {
                    HashMap<String, String> data = result.mData;
                    String response = ConnectionManager.performPostTo(result.mUrl, data);
                    if (isSuccessResponse(response)) {
                        removePostedResultEntity(result);
                    }

                }
            }
        });

    }

    public static class ResultEntity {

        @Expose
        private String mUrl;
        @Expose
        private HashMap<String, String> mData;

        public ResultEntity(String url, HashMap<String, String> data) {
            mUrl = url;
            mData = data;
        }

        @Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			if (o == null)
				return false;
			if (!(o instanceof ResultEntity))
				return false;

			// Equality rests only on the "report" value of mData, not on the URL; entries lacking
			// "report" equal only themselves.
			ResultEntity oth = (ResultEntity) o;
			String report = mData != null ? mData.get("report") : null;
			String oReport = oth.mData != null ? oth.mData.get("report") : null;

			return oReport != null && report != null ? oReport.equals(report)
					: false;
		}

		@Override
		public int hashCode() {
			return mUrl.hashCode() * mData.hashCode();
		}
    }
}
