/*
 * Wraps the server's group endpoints as asynchronous Volley calls: create, leave, rename, edit
 * description, fetch info, add and remove members, and change avatar. Each public method builds a
 * one-shot task, and its start() assembles the body with the stored token, adds the request to the
 * agent's request queue and returns at once; the result comes back through a callback interface
 * for that operation. Six operations send a JSON body through a stock JsonObjectRequest.
 * Create-group and change-avatar use a custom Request subclass that sends a multipart body, so an
 * image file can go with the text fields. Every response handler first asks EECError.genError
 * whether the reply carries an error; a JSONException while reading the reply becomes UNKNOWERROR,
 * and Volley failures become an EECError with code 9999.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.group.CreateGroupInfo;
import index.chat.data.group.GroupInfo;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.AddGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.ChangeGroupAvatarRequestParam;
import index.chat.dataAgent.core.requestParam.CreateGroupRequestParam;
import index.chat.dataAgent.core.requestParam.EditGroupDescRequestParam;
import index.chat.dataAgent.core.requestParam.EditGroupNameRequestParam;
import index.chat.dataAgent.core.requestParam.RemoveGroupMemberRequestParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组相关的接口调用
 * 
 */
public class GroupDataAgent extends BaseDataAgent {

	/**
	 * Relative endpoint paths; each task passes one to DataConstants.genUrl to form the URL it
	 * POSTs to. The texts must match the server's routes exactly, including editGroupDest for the
	 * description edit.
	 */
	private static final String apiName_createGroup = "user/addGroup2";
	private static final String apiName_leaveGroup = "user/leaveGroup";
	private static final String apiName_editGroupName = "user/editGroupName";
	private static final String apiName_editGroupDest = "user/editGroupDest";
	private static final String apiName_getGroupInfo = "user/getGroupInfo";
	private static final String apiName_addGroupMember = "user/addGroupMember";
	private static final String apiName_removeGroupMember = "user/removeGroupMember";
	private static final String apiName_changeGroupAvatar = "user/changeGroupAvatar";

	/**
	 * Both arguments go straight to BaseDataAgent; the tasks below use the context and request
	 * queue that this agent inherits.
	 */
	public GroupDataAgent(Context context, ITokenExpireListener tokenExpireListener) {
		super(context, tokenExpireListener);
	}

	/**
	 * 创建群组
	 * 
	 * @param param
	 */
	public void createGroup(CreateGroupRequestParam param, CreateGroupCallback callback) {
		// Returns at once; the request runs on Volley's threads and the outcome arrives later
		// through the callback, which gets the same param object back on error.
		new CreateGroupTask(param, callback).start();
	}

	/**
	 * 退出群组
	 * 
	 * @param groupId
	 * @param callback
	 */
	public void leaveGroup(int groupId, LeaveGroupCallback callback) {
		// Only the id is sent. On failure it is echoed back as the first argument of
		// onLeaveGroupError, while onLeaveGroupOK gets nothing, so a caller that needs the id on
		// success must keep it itself.
		new LeaveGroupTask(groupId, callback).start();
	}

	/**
	 * 编辑群名称
	 * 
	 * @param param
	 * @param callback
	 */
	public void editGroupName(EditGroupNameRequestParam param, EditGroupNameCallback callback) {
		new EditGroupNameTask(param, callback).start();
	}

	/**
	 * 编辑群描述
	 * 
	 * @param param
	 * @param callback
	 */
	public void editGroupDesc(EditGroupDescRequestParam param, EditGroupDescCallback callback) {
		new EditGroupDescTask(param, callback).start();
	}

	/**
	 * 获取群信息
	 * 
	 * @param param
	 * @param callback
	 */
	public void getGroupInfo(int param, GetGroupInfoCallback callback) {
		// The int is the group id; it is sent as GROUPID and echoed back on error.
		new GetGroupInfoTask(param, callback).start();
	}

	/**
	 * 添加群成员
	 * 
	 * @param param
	 * @param callback
	 */
	public void addGroupMemeber(AddGroupMemberRequestParam param, AddGroupMemberCallback callback) {
		new AddGroupMemberTask(param, callback).start();
	}

	/**
	 * 删除群成员
	 * 
	 * @param param
	 * @param callback
	 */
	public void removeGroupMemeber(RemoveGroupMemberRequestParam param, RemoveGroupMemberCallback callback) {
		new RemoveGroupMemberTask(param, callback).start();
	}

	/**
	 * 设置群头像
	 * 
	 * @param param
	 * @param callback
	 */
	public void changeGroupAvatar(ChangeGroupAvatarRequestParam param, ChangeGroupAvatarCallback callback) {
		// The avatar goes up as a multipart file part, unlike the JSON-bodied calls above.
		new ChangeGroupAvatarTask(param, callback).start();
	}

	/**
	 * 创建群组
	 * 
	 */
	private class CreateGroupTask {
		/**
		 * Inputs kept on the task so the anonymous listeners created in start() can hand them back
		 * to the callback.
		 */
		private CreateGroupRequestParam requestParam;
		private CreateGroupCallback callback;

		public CreateGroupTask(CreateGroupRequestParam requestParam, CreateGroupCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		/**
		 * Builds the multipart request, which assembles its whole body in its constructor, then
		 * queues it; start() does not wait for the reply.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_createGroup);
			CreateGroupRequest request = new CreateGroupRequest(Method.POST, url, requestParam,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("changeUserAvatar", "onResponse response = " + response);
					try {
						// genError returns null when the reply carries no error; a non-null result
						// goes to the callback unchanged.
						EECError error = EECError.genError(response);
						if (error == null) {
							try {
								// CreateGroupInfo reads the whole reply object, not a RESULT
								// sub-object as GetGroupInfoTask does; a ParseException from it is
								// reported as UNKNOWERROR.
								CreateGroupInfo creategroupinfo = new CreateGroupInfo(response);
								callback.onCreateGroupOK(requestParam, creategroupinfo);
							} catch (ParseException e) {
								callback.onCreateGroupError(requestParam, EECError.UNKNOWERROR);
							}

						} else {
							callback.onCreateGroupError(requestParam, error);
						}
					} catch (JSONException e) {
						callback.onCreateGroupError(requestParam, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// Transport failures, HTTP error statuses and the ParseError raised by
					// parseNetworkResponse all land here and are wrapped with code 9999;
					// getMessage() can be null, for example on a Volley timeout.
					callback.onCreateGroupError(requestParam, new EECError(9999, error.getMessage()));
				}
			});
			// Adding to the queue is what sends the request; until then nothing goes over the
			// network.
			mRequestQueue.add(request);

		}

	}

	/**
	 * Outcome of createGroup; both methods get back the param that was sent, so callers can match
	 * replies to requests.
	 */
	public interface CreateGroupCallback {
		void onCreateGroupOK(CreateGroupRequestParam requestParam, CreateGroupInfo creategroupinfo);

		void onCreateGroupError(CreateGroupRequestParam requestParam, EECError error);

	}

	/**
	 * A custom Volley request is needed because JsonObjectRequest can only send a JSON body, while
	 * creating a group may upload an avatar file alongside the text fields.
	 */
	private class CreateGroupRequest extends Request<JSONObject> {
		/**
		 * Volley's base Request stores only the error listener, so the success listener is held
		 * here and called from deliverResponse.
		 */
		private Listener mListener;
		/**
		 * Built once in the constructor and reused, so the boundary named in getBodyContentType
		 * matches the one written by getBody.
		 */
		private HttpEntity mHttpEntity;

		public CreateGroupRequest(int method, String url, CreateGroupRequestParam params, Listener<JSONObject> listener,
				ErrorListener errorListener) {
			super(method, url, errorListener);
			mListener = listener;
			// Building here runs on the caller's thread and reads the token now, not when the
			// request is actually sent.
			mHttpEntity = buildCreateArticleEntity(params);
		}

		private HttpEntity buildCreateArticleEntity(CreateGroupRequestParam params) {
			return buildMultipartEntity(params);
		}

		/**
		 * Produces the parts TOKEN, NAME, DES and USERS, plus AVATAR when an image path is given.
		 */
		private HttpEntity buildMultipartEntity(CreateGroupRequestParam params) {
			String filename = null;
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			// STRICT mode keeps the part headers to the standard MIME multipart form.
			entityBuilder.setMode(HttpMultipartMode.STRICT);
			entityBuilder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
			// ContentType.APPLICATION_JSON carries a UTF-8 charset, so a name or description in
			// any script is encoded as UTF-8, whereas TOKEN and USERS use the builder's default
			// plain-text type.
			entityBuilder.addTextBody("NAME", params.groupName, ContentType.APPLICATION_JSON);
			entityBuilder.addTextBody("DES", params.groupDescription, ContentType.APPLICATION_JSON);

			// USERS travels as the text of a JSON array: a list holding the integers 3 and 7 gives
			// [3,7], and an empty list gives [].
			JSONArray userarray = new JSONArray();
			for (int idx = 0; idx < params.users.size(); idx++) {
				userarray.put(params.users.get(idx));
			}
			entityBuilder.addTextBody("USERS", userarray.toString());

			// With no avatar path the request simply has no AVATAR part.
			if (params.groupAvatar != null) {
				File f = new File(params.groupAvatar.toString());
				// getFileExtensionFromUrl works on the path text only; a path with no recognisable
				// extension gives an empty string, and the avatar part is then added as generic
				// binary when the lookup finds no MIME type for it.
				filename = MimeTypeMap.getFileExtensionFromUrl(params.groupAvatar);
				if (filename != null) {
					// Example: a path ending in photo.jpg gives extension jpg, MIME type
					// image/jpeg and part filename photo.jpg. The file itself is read only when
					// the entity is written in getBody.
					entityBuilder.addBinaryBody(
							"AVATAR",
							f,
							contentTypeOf(MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename)),
							f.getName());
				}
			}
			return entityBuilder.build();
		}

		@Override
		public String getBodyContentType() {
			// Returns multipart/form-data with its boundary parameter; Volley sends this as the
			// Content-Type header, and the server needs the boundary to split the parts.
			return mHttpEntity.getContentType().getValue();
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			// Volley calls this when sending, possibly again on a retry; each call writes the
			// whole entity, file included, into memory.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				mHttpEntity.writeTo(bos);
			} catch (IOException e) {
				// An IOException, such as an unreadable avatar file, is only logged here; getBody
				// then returns whatever was written before it.
				Log.e("test", "e:" + e.getMessage());

			}
			return bos.toByteArray();
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// Decodes the raw bytes with the charset from the Content-Type header, or Volley's
				// default when the header names none.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

				// Runs on a Volley worker thread; a body that is not a JSON object becomes a
				// ParseError below, which reaches the error listener rather than onResponse.
				return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException je) {
				return Response.error(new ParseError(je));
			}
		}

		@Override
		protected void deliverResponse(JSONObject response) {
			// Volley calls this with the parsed object; it forwards to the task's listener, where
			// genError decides between OK and error.
			mListener.onResponse(response);
		}
	}

	/**
	 * 退出群聊
	 * 
	 */
	private class LeaveGroupTask {
		private int groupId;
		private LeaveGroupCallback callback;

		public LeaveGroupTask(int groupId, LeaveGroupCallback callback) {
			this.groupId = groupId;
			this.callback = callback;
		}

		/**
		 * Sends a JSON body such as {"TOKEN": ..., "GROUPID": 12} through a stock
		 * JsonObjectRequest, which posts it as application/json and parses the reply as a JSON
		 * object.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_leaveGroup);
			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				request.put("GROUPID", groupId);
			} catch (Exception e) {
				callback.onLeaveGroupError(groupId, EECError.JSONPASEERROR);
			}
			Log.d("LeaveGroupTask", "request groupId = " + groupId);
			JsonObjectRequest leaveGroupRequest = new JsonObjectRequest(Method.POST, url, request,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("LeaveGroupTask", "onResponse response = " + response);
					try {
						EECError error = EECError.genError(response);
						if (error == null) {
							// Success carries no data; only the error check from genError matters
							// here.
							callback.onLeaveGroupOK();
						} else {
							callback.onLeaveGroupError(groupId, error);
						}
					} catch (JSONException e) {
						callback.onLeaveGroupError(groupId, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onLeaveGroupError(groupId, new EECError(9999, error.getMessage()));
				}
			});
			mRequestQueue.add(leaveGroupRequest);

		}

	}

	public interface LeaveGroupCallback {
		void onLeaveGroupOK();

		void onLeaveGroupError(int idCode, EECError error);
	}

	/**
	 * 编辑群名称
	 * 
	 */
	private class EditGroupNameTask {
		private EditGroupNameRequestParam requestParam;
		private EditGroupNameCallback callback;

		public EditGroupNameTask(EditGroupNameRequestParam requestParam, EditGroupNameCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		/**
		 * Same pattern as LeaveGroupTask, with the new name added under NAME.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_editGroupName);
			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				request.put("GROUPID", requestParam.groupId);
				request.put("NAME", requestParam.name);
			} catch (Exception e) {
				callback.onEditGroupNameError(requestParam, EECError.JSONPASEERROR);
			}
			JsonObjectRequest editGroupTaskRequest = new JsonObjectRequest(Method.POST, url, request,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("EditGroupTask", "onResponse response = " + response);
					try {
						EECError error = EECError.genError(response);
						if (error == null) {
							callback.onEditGroupNameOK();
						} else {
							callback.onEditGroupNameError(requestParam, error);
						}
					} catch (JSONException e) {
						callback.onEditGroupNameError(requestParam, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onEditGroupNameError(requestParam, new EECError(9999, error.getMessage()));
				}
			});
			mRequestQueue.add(editGroupTaskRequest);

		}

	}

	public interface EditGroupNameCallback {
		void onEditGroupNameOK();

		void onEditGroupNameError(EditGroupNameRequestParam param, EECError error);
	}

	/**
	 * 编辑群描述
	 * 
	 */
	private class EditGroupDescTask {
		private EditGroupDescRequestParam requestParam;
		private EditGroupDescCallback callback;

		public EditGroupDescTask(EditGroupDescRequestParam requestParam, EditGroupDescCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		/**
		 * The description is sent under the key DEST, matching the editGroupDest endpoint name.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_editGroupDest);
			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				request.put("GROUPID", requestParam.groupId);
				request.put("DEST", requestParam.dest);
			} catch (Exception e) {
				callback.onEditGroupDescError(requestParam, EECError.JSONPASEERROR);
			}
			JsonObjectRequest editGroupTaskRequest = new JsonObjectRequest(Method.POST, url, request,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("EditGroupDescTask", "onResponse response = " + response);
					try {
						EECError error = EECError.genError(response);
						if (error == null) {
							callback.onEditGroupDescOK();
						} else {
							callback.onEditGroupDescError(requestParam, error);
						}
					} catch (JSONException e) {
						callback.onEditGroupDescError(requestParam, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onEditGroupDescError(requestParam, new EECError(9999, error.getMessage()));
				}
			});
			mRequestQueue.add(editGroupTaskRequest);

		}

	}

	public interface EditGroupDescCallback {
		void onEditGroupDescOK();

		void onEditGroupDescError(EditGroupDescRequestParam param, EECError error);
	}

	/**
	 * 获取群信息
	 * 
	 */
	private class GetGroupInfoTask {
		private int groupId;
		private GetGroupInfoCallback callback;

		public GetGroupInfoTask(int groupId, GetGroupInfoCallback callback) {
			this.groupId = groupId;
			this.callback = callback;
		}

		/**
		 * Fetches a group's details; the body holds only TOKEN and GROUPID.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_getGroupInfo);
			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				request.put("GROUPID", groupId);
			} catch (Exception e) {
				callback.onGetGroupInfoError(groupId, EECError.JSONPASEERROR);
			}
			JsonObjectRequest getGroupInfoRequest = new JsonObjectRequest(Method.POST, url, request,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("getGroupInfo", "onResponse response = " + response);
					try {
						EECError error = EECError.genError(response);
						if (error == null) {
							// The details sit under RESULT; if that key is missing or not an
							// object, getJSONObject throws and the outer catch reports
							// UNKNOWERROR.
							JSONObject respObject = response.getJSONObject("RESULT");
							try {
								GroupInfo groupInfo = new GroupInfo(respObject);
								callback.onGetGroupInfoOK(groupInfo);
							} catch (ParseException e) {
								// A GroupInfo parse failure is reported as JSONPASEERROR, unlike
								// the UNKNOWERROR used for a missing RESULT.
								callback.onGetGroupInfoError(groupId, EECError.JSONPASEERROR);
							}

						} else {
							callback.onGetGroupInfoError(groupId, error);
						}
					} catch (JSONException e) {
						callback.onGetGroupInfoError(groupId, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onGetGroupInfoError(groupId, new EECError(9999, error.getMessage()));
				}
			});
			mRequestQueue.add(getGroupInfoRequest);

		}

	}

	/**
	 * The error method gets the group id as an int, as LeaveGroupCallback does, rather than a
	 * param object.
	 */
	public interface GetGroupInfoCallback {
		void onGetGroupInfoOK(GroupInfo groupInfo);

		void onGetGroupInfoError(int idCode, EECError error);
	}

	/**
	 * 添加群成员
	 * 
	 */
	private class AddGroupMemberTask {
		private AddGroupMemberRequestParam requestParam;
		private AddGroupMemberCallback callback;

		public AddGroupMemberTask(AddGroupMemberRequestParam requestParam, AddGroupMemberCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		/**
		 * Here USERS is a real nested JSON array inside the JSON body, not the stringified text
		 * part that CreateGroupRequest sends.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_addGroupMember);
			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				request.put("GROUPID", requestParam.groupId);
				// Users 3 and 7 give "USERS": [3,7] inside the request object; an empty list gives
				// an empty array.
				JSONArray userjsonarray = new JSONArray();
				for (int idx = 0; idx < requestParam.users.size(); idx++) {
					userjsonarray.put(requestParam.users.get(idx));
				}
				request.put("USERS", userjsonarray);

			} catch (Exception e) {
				callback.onAddGroupMemberError(requestParam, EECError.JSONPASEERROR);
			}
			JsonObjectRequest addMembertaskRequest = new JsonObjectRequest(Method.POST, url, request,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("AddGroupMemberTask", "onResponse response = " + response);
					try {
						EECError error = EECError.genError(response);
						if (error == null) {
							callback.onAddGroupMemberOK();
						} else {
							callback.onAddGroupMemberError(requestParam, error);
						}
					} catch (JSONException e) {
						callback.onAddGroupMemberError(requestParam, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onAddGroupMemberError(requestParam, new EECError(9999, error.getMessage()));
				}
			});
			mRequestQueue.add(addMembertaskRequest);

		}

	}

	public interface AddGroupMemberCallback {
		void onAddGroupMemberOK();

		void onAddGroupMemberError(AddGroupMemberRequestParam param, EECError error);
	}

	/**
	 * 删除群成员
	 * 
	 */
	private class RemoveGroupMemberTask {
		private RemoveGroupMemberRequestParam requestParam;
		private RemoveGroupMemberCallback callback;

		public RemoveGroupMemberTask(RemoveGroupMemberRequestParam requestParam, RemoveGroupMemberCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		/**
		 * Removes one member per request: MEMBERID takes a single id, so removing several members
		 * needs several calls.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_removeGroupMember);
			JSONObject request = new JSONObject();
			try {
				request.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				request.put("GROUPID", requestParam.groupId);
				request.put("MEMBERID", requestParam.memberId);
			} catch (Exception e) {
				callback.onRemoveGroupMemberError(requestParam, EECError.JSONPASEERROR);
			}
			JsonObjectRequest addMembertaskRequest = new JsonObjectRequest(Method.POST, url, request,

			new Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("RemoveGroupMemberTask", "onResponse response = " + response);
					try {
						EECError error = EECError.genError(response);
						if (error == null) {
							callback.onRemoveGroupMemberOK();
						} else {
							callback.onRemoveGroupMemberError(requestParam, error);
						}
					} catch (JSONException e) {
						callback.onRemoveGroupMemberError(requestParam, EECError.UNKNOWERROR);
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onRemoveGroupMemberError(requestParam, new EECError(9999, error.getMessage()));
				}
			});
			mRequestQueue.add(addMembertaskRequest);

		}

	}

	public interface RemoveGroupMemberCallback {
		void onRemoveGroupMemberOK();

		void onRemoveGroupMemberError(RemoveGroupMemberRequestParam param, EECError error);
	}

	/**
	 * 修改群头像
	 * 
	 */
	private class ChangeGroupAvatarTask {
		private ChangeGroupAvatarRequestParam requestParam;
		private ChangeGroupAvatarCallback callback;

		public ChangeGroupAvatarTask(ChangeGroupAvatarRequestParam requestParam, ChangeGroupAvatarCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		/**
		 * Uses the multipart ChangeGroupAvatarRequest so the image file can be uploaded; the body
		 * is assembled when that request is constructed.
		 */
		protected void start() {
			String url = DataConstants.genUrl(apiName_changeGroupAvatar);
			ChangeGroupAvatarRequest request = new ChangeGroupAvatarRequest(Method.POST, url, requestParam,
					new Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("changeGroupAvatar", "onResponse response = " + response);
							try {
								EECError error = EECError.genError(response);
								if (error == null) {
									// On success the reply's top-level AVATAR string goes to the
									// callback; if it is absent, getString throws and the catch
									// reports UNKNOWERROR.
									String url = response.getString("AVATAR");
									callback.onChangeGroupAvatarOK(url);
								} else {
									callback.onChangeGroupAvatarError(requestParam, error);
								}
							} catch (JSONException e) {
								callback.onChangeGroupAvatarError(requestParam, EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("changeGroupAvatar", "onErrorResponse: " + error.getMessage());
							callback.onChangeGroupAvatarError(requestParam, new EECError(9999, error.getMessage()));
						}
					});
			mRequestQueue.add(request);

		}

	}

	public interface ChangeGroupAvatarCallback {
		void onChangeGroupAvatarOK(String avatar);

		void onChangeGroupAvatarError(ChangeGroupAvatarRequestParam param, EECError error);

	}
	/**
	 * Same mechanics as CreateGroupRequest, but the only parts are TOKEN, GROUPID and the optional
	 * AVATAR file.
	 */
	private class ChangeGroupAvatarRequest extends Request<JSONObject> {
		private Listener mListener;
		private HttpEntity mHttpEntity;

		public ChangeGroupAvatarRequest(int method, String url, ChangeGroupAvatarRequestParam params, Listener<JSONObject> listener,
				ErrorListener errorListener) {
			super(method, url, errorListener);
			mListener = listener;
			// As in CreateGroupRequest, the entity and the token in it are fixed at construction
			// time.
			mHttpEntity = buildCreateArticleEntity(params);
		}

		private HttpEntity buildCreateArticleEntity(ChangeGroupAvatarRequestParam params) {
			return buildMultipartEntity(params);
		}

		private HttpEntity buildMultipartEntity(ChangeGroupAvatarRequestParam params) {
			String filename = null;
			MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
			entityBuilder.setMode(HttpMultipartMode.STRICT);
			entityBuilder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
			// Multipart text parts take strings, so the id is sent as its decimal text: 42 becomes
			// "42".
			entityBuilder.addTextBody("GROUPID", String.valueOf(params.groupId));
			// A null filePath yields a request with no AVATAR part, which is still sent to the
			// server.
			if (params.filePath != null) {
				File f = new File(params.filePath.toString());
				// The extension lookup works on the path text as in CreateGroupRequest; the part
				// filename is the last path segment from File.getName().
				filename = MimeTypeMap.getFileExtensionFromUrl(params.filePath);
				if (filename != null) {
					entityBuilder.addBinaryBody(
							"AVATAR",
							f,
							contentTypeOf(MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename)),
							f.getName());
				}
			}
			return entityBuilder.build();
		}

		@Override
		public String getBodyContentType() {
			// Carries the boundary of the same entity that getBody writes.
			return mHttpEntity.getContentType().getValue();
		}

		@Override
		public byte[] getBody() throws AuthFailureError {
			// Writes the full entity into memory on each call, reading the image file at that
			// point.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				mHttpEntity.writeTo(bos);
			} catch (IOException e) {
				Log.e("test", "e:" + e.getMessage());

			}
			return bos.toByteArray();
		}

		@Override
		protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
			try {
				// The charset comes from the reply's Content-Type header, with Volley's default
				// when none is named.
				String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

				return Response.success(new JSONObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
			} catch (UnsupportedEncodingException e) {
				return Response.error(new ParseError(e));
			} catch (JSONException je) {
				// Non-JSON replies become a ParseError, which the task's error listener reports
				// with code 9999.
				return Response.error(new ParseError(je));
			}
		}

		@Override
		protected void deliverResponse(JSONObject response) {
			// Hands the parsed reply to the task's listener, which reads AVATAR on success.
			mListener.onResponse(response);
		}
	}

}
