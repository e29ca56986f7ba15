/*
 * Fetches and searches stores on the chat backend and returns lists of Store objects through
 * callbacks. Each public method creates a one-shot task. The task puts the saved TOKEN from
 * PreferenceMgr into a JSON body, lets the request parameter add its own fields through
 * genJsonObject, and posts the body through the inherited request queue. Replies pass through
 * EECError.genError, and on success the RESULT array is turned into Store objects one element at a
 * time. A failure while building the body gives UNKNOWERROR, a Store parse failure gives
 * JSONPASEERROR, and a transport failure gives a code 9999 error.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.store.Store;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.GetStoreListRequestParam;
import index.chat.dataAgent.core.requestParam.SearchStoreRequestParam;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDataAgent extends BaseDataAgent {

	private static final String apiName_getStoreList = "store/getStoreList";
	private static final String apiName_searchStoreList = "store/searchStore";

	public StoreDataAgent(Context context,
			ITokenExpireListener expireListener) {
		super(context, expireListener);
	}

	public void getStoreList(GetStoreListRequestParam requestParam,
			IGetStoreListCallback callback) {
		new GetStoreListTask(requestParam, callback).start();
	}
	
	public void searchStore(SearchStoreRequestParam requestParam,
			ISearchStoreCallback callback) {
		new SearchStoreTask(requestParam, callback).start();
	}

	private class GetStoreListTask {
		private IGetStoreListCallback callback;
		private GetStoreListRequestParam requestParam;

		public GetStoreListTask(GetStoreListRequestParam requestParam,
				IGetStoreListCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_getStoreList);

			JSONObject requestJson = new JSONObject();
			// The token goes in first, so genJsonObject receives a body that already holds it. Its
			// return value replaces requestJson, so whatever it returns is what gets posted.
			try {
				requestJson.put("TOKEN",
						PreferenceMgr.getInstance(mContext).getToken());
				requestJson = requestParam.genJsonObject(requestJson);
			} catch (Exception e) {
				callback.onGetStoreListError(requestParam,
						EECError.UNKNOWERROR);
				// Returning here stops the task from sending a request after a failed body build,
				// so the callback sees only this one error.
				return;
			}

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
					requestJson, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							
							try {
								EECError e = EECError.genError(response);

								if (e == null) {
									try {

										// An empty RESULT array gives an empty list, which is
										// still reported as success. A missing RESULT key, or an
										// element that is not an object, throws JSONException and
										// ends in UNKNOWERROR instead.
										List<Store> result = new ArrayList<Store>();

										JSONArray resultObjs = response
												.getJSONArray("RESULT");

										for (int i = 0; i < resultObjs.length(); i++) {
											JSONObject jsonObj = resultObjs
													.getJSONObject(i);

											// The list keeps the order of the RESULT array. A
											// single Store whose constructor throws ParseException
											// aborts the whole list with JSONPASEERROR instead of
											// skipping that entry.
											result.add(new Store(jsonObj));
										}

										callback.onGetStoreListOK(
												requestParam, result);
									} catch (ParseException e1) {
										callback.onGetStoreListError(
												requestParam,
												EECError.JSONPASEERROR);
									}
								} else {
									callback.onGetStoreListError(requestParam,
											e);
								}
							} catch (JSONException e) {// 非法格式
								callback.onGetStoreListError(requestParam,
										EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							// Network and HTTP failures are wrapped with code 9999 and Volley's
							// message, so they never go through genError.
							callback.onGetStoreListError(requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			mRequestQueue.add(request);
		}

	}

	/**
	 * Receives the parsed store list or an error, each together with the request that produced it.
	 */
	public interface IGetStoreListCallback {
		void onGetStoreListOK(GetStoreListRequestParam requestParam,
				List<Store> storeList);

		void onGetStoreListError(GetStoreListRequestParam requestParam,
				EECError e);
	}
	
	/**
	 * Same pipeline as GetStoreListTask, but aimed at the searchStore endpoint; it also logs the
	 * raw reply.
	 */
	private class SearchStoreTask {
		private ISearchStoreCallback callback;
		private SearchStoreRequestParam requestParam;

		public SearchStoreTask(SearchStoreRequestParam requestParam,
				ISearchStoreCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_searchStoreList);

			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("TOKEN",
						PreferenceMgr.getInstance(mContext).getToken());
				// genJsonObject adds the search fields to the token-bearing body, and its result
				// is what gets posted.
				requestJson = requestParam.genJsonObject(requestJson);
			} catch (Exception e) {
				callback.onSearchStoreError(requestParam,
						EECError.UNKNOWERROR);
				return;
			}

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
					requestJson, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("SearchStoreTask", "onResponse response = "
									+ response);

							try {
								EECError e = EECError.genError(response);

								if (e == null) {
									try {

										List<Store> result = new ArrayList<Store>();

										JSONArray resultObjs = response
												.getJSONArray("RESULT");

										// Builds the result list from RESULT in array order; any
										// Store parse failure drops the whole result and reports
										// JSONPASEERROR.
										for (int i = 0; i < resultObjs.length(); i++) {
											JSONObject jsonObj = resultObjs
													.getJSONObject(i);

											result.add(new Store(jsonObj));
										}

										callback.onSearchStoreOK(
												requestParam, result);
									} catch (ParseException e1) {
										callback.onSearchStoreError(
												requestParam,
												EECError.JSONPASEERROR);
									}
								} else {
									callback.onSearchStoreError(requestParam, e);
								}
							} catch (JSONException e) {// 非法格式
								callback.onSearchStoreError(requestParam,
										EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							callback.onSearchStoreError(requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			mRequestQueue.add(request);
		}

	}

	/**
	 * Receives the matching stores or an error for a searchStore call, each together with its
	 * request parameter.
	 */
	public interface ISearchStoreCallback {
		void onSearchStoreOK(SearchStoreRequestParam requestParam,
				List<Store> storeList);

		void onSearchStoreError(SearchStoreRequestParam requestParam,
				EECError e);
	}

}
