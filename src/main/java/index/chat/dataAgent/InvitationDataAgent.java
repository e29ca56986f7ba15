/*
 * Wraps three POST calls on the invitation API: fetch pending friend and group invitations, join a
 * group, and refuse an invitation. Each public method builds a task whose start method puts the
 * saved login token and any parameters into a JSON body. The task queues a JsonObjectRequest on
 * the inherited request queue and turns the reply into one callback. EECError.genError yields null
 * for a successful reply. A non-null error, a malformed body or a network failure each go to the
 * matching error callback, and network failures carry code 9999.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.JoinGroupRequestParam;
import index.chat.dataAgent.core.requestParam.RefuseInviteRequestParam;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationDataAgent extends BaseDataAgent {

	/**
	 * Endpoint paths, which DataConstants.genUrl turns into full URLs when each task starts.
	 */
	private static final String apiName_getInviteList = "user/getInviteList";
	private static final String apiName_joinGroup = "user/joinGroup";
	private static final String apiName_refuseInvite = "user/refuseInvite";

	public InvitationDataAgent(Context context,
			BaseDataAgent.ITokenExpireListener tokenExpireListener) {
		super(context, tokenExpireListener);

	}

	/**
	 * Success delivers the inviting users and the inviting groups as two separate lists, either of
	 * which may be empty.
	 */
	public interface GetInviteListCallback {
		public void onGetInviteListOK(List<User> invitingFriends,
				List<Group> groups);

		public void onGetInviteListError(EECError error);

	}

	/**
	 * Returns at once; the callback runs later from the Volley response listeners.
	 */
	public void getInviteList(GetInviteListCallback callback) {
		getInviteListTask task = new getInviteListTask(callback);
		task.start();
	}

	/**
	 * Holds the callback so the anonymous listeners can still reach it through
	 * getInviteListTask.this after start returns.
	 */
	private class getInviteListTask {
		private GetInviteListCallback callback;

		public getInviteListTask(GetInviteListCallback callback) {
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_getInviteList);

			JSONObject request = new JSONObject();
			try {
				// The token is read on every call, so a token saved after the agent was built is
				// still used.
				request.put("TOKEN", PreferenceMgr
						.getInstance(InvitationDataAgent.this.mContext)
						.getToken());

				Log.d("getInviteListTask", "request =  " + request.toString());
			} catch (Exception e) {
				this.callback
						.onGetInviteListError(EECError.UNKNOWERROR);
			}

			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
					request, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("getInviteListTask", "onResponse response = "
									+ response);

							try {
								// genError returns null when the reply carries no error; otherwise
								// its error object is passed on unchanged.
								EECError error = EECError.genError(response);
								if (error == null) {
									// ok
									JSONArray userNode = response
											.getJSONArray("USERS");
									// USERS and GROUPS must both be present as arrays. If either
									// is missing, getJSONArray throws and the caller gets
									// UNKNOWERROR instead of partial lists.
									JSONArray groupNode = response
											.getJSONArray("GROUPS");

									ArrayList<User> lsFriends = new ArrayList<User>();
									ArrayList<Group> lsGroups = new ArrayList<Group>();

									// The lists keep the order in which entries appear in the
									// reply.
									for (int i = 0; i < userNode.length(); i++) {
										JSONObject node = userNode
												.getJSONObject(i);
										User User = new User(node);
										lsFriends.add(User);
									}

									for (int i = 0; i < groupNode.length(); i++) {
										JSONObject node = groupNode
												.getJSONObject(i);
										Group Group = new Group(node);
										lsGroups.add(Group);
									}

									getInviteListTask.this.callback.onGetInviteListOK(lsFriends,
											lsGroups);
								} else {
									// error
									getInviteListTask.this.callback.onGetInviteListError(error);
								}
							} catch (JSONException e) {
								getInviteListTask.this.callback
										.onGetInviteListError(EECError.UNKNOWERROR);
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Network and HTTP failures have no server error code, so 9999 is used
							// with Volley's message, which can be null.
							getInviteListTask.this.callback
									.onGetInviteListError(new EECError(9999,
											error.getMessage()));
						}
					});

			mRequestQueue.add(req);

		}
	}

	/**
	 * Both outcomes hand back the same request parameter object, so a caller with several joins in
	 * flight can tell which one finished.
	 */
	public interface JoinGroupCallback {
		public void onJoinGroupOK(JoinGroupRequestParam requestParam);

		public void onJoinGroupError(JoinGroupRequestParam requestParam,
				EECError error);
	}

	public void joinGroup(JoinGroupRequestParam requestParam,
			JoinGroupCallback callback) {
		JoinGroupTask task = new JoinGroupTask(requestParam, callback);
		task.start();
	}

	private class JoinGroupTask {
		private JoinGroupRequestParam requestParam;
		private JoinGroupCallback callback;

		public JoinGroupTask(JoinGroupRequestParam requestParam,
				JoinGroupCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_joinGroup);

			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr
						.getInstance(InvitationDataAgent.this.mContext)
						.getToken());
				// The group id goes into the body as GROUPID, next to the token.
				request.put("GROUPID", requestParam.groupId);

				Log.d("joinGroupTask", "request =  " + request.toString());
			} catch (Exception e) {
				this.callback.onJoinGroupError(this.requestParam,
						EECError.UNKNOWERROR);
			}

			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
					request, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("joinGroupTask", "onResponse response = "
									+ response);

							try {
								EECError error = EECError.genError(response);
								// A successful join returns no data, so only the original
								// parameter is reported.
								if (error == null) {

									// callback
									JoinGroupTask.this.callback
											.onJoinGroupOK(JoinGroupTask.this.requestParam);

								} else {
									// error
									JoinGroupTask.this.callback.onJoinGroupError(
											JoinGroupTask.this.requestParam, error);
								}
							} catch (JSONException e) {
								JoinGroupTask.this.callback.onJoinGroupError(JoinGroupTask.this.requestParam,
										EECError.UNKNOWERROR);
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							JoinGroupTask.this.callback.onJoinGroupError(JoinGroupTask.this.requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			mRequestQueue.add(req);

		}
	}

	/**
	 * Unlike a join, success here carries no parameter; only the error path returns the request
	 * parameter.
	 */
	public interface RefuseInviteCallback {
		public void onRefuseInviteOK();

		public void onRefuseInviteError(RefuseInviteRequestParam requestParam,
				EECError error);
	}

	public void refuseInvite(RefuseInviteRequestParam requestParam,
			RefuseInviteCallback callback) {
		RefuseInviteTask task = new RefuseInviteTask(requestParam, callback);
		task.start();
	}

	private class RefuseInviteTask {
		private RefuseInviteRequestParam requestParam;
		private RefuseInviteCallback callback;

		public RefuseInviteTask(RefuseInviteRequestParam requestParam,
				RefuseInviteCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_refuseInvite);

			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr
						.getInstance(InvitationDataAgent.this.mContext)
						.getToken());
				// TYPE and TARID are copied from the parameter without checks.
				request.put("TYPE", requestParam.type);
				request.put("TARID", requestParam.tarId);

				Log.d("RefuseInviteTask", "request =  " + request.toString());
			} catch (Exception e) {
				this.callback.onRefuseInviteError(this.requestParam,
						EECError.UNKNOWERROR);
			}

			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url,
					request, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("getInviteListTask", "onResponse response = "
									+ response);

							try {
								EECError error = EECError.genError(response);
								if (error == null) {

									// callback
									RefuseInviteTask.this.callback.onRefuseInviteOK();

								} else {
									// error
									RefuseInviteTask.this.callback.onRefuseInviteError(RefuseInviteTask.this.requestParam, error);
								}
							} catch (JSONException e) {
								RefuseInviteTask.this.callback.onRefuseInviteError(RefuseInviteTask.this.requestParam,
										EECError.UNKNOWERROR);
							}

						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							RefuseInviteTask.this.callback.onRefuseInviteError(RefuseInviteTask.this.requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			mRequestQueue.add(req);

		}
	}
}
