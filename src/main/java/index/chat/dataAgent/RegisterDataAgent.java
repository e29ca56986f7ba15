/*
 * Sends the four registration calls to the chat backend as JSON POST requests and reports each
 * outcome through its own callback interface. Each public method builds a one-shot private task.
 * The task copies the request parameters into a JSON body, posts it through the request queue
 * inherited from BaseDataAgent to a URL from DataConstants.genUrl, and then maps the reply. A null
 * result from EECError.genError counts as success, and any other EECError is passed on unchanged.
 * JSON or parse failures become EECError.UNKNOWERROR, and Volley transport failures become a new
 * EECError with code 9999. Every callback gets back the original request parameter object, so the
 * caller can match each reply to its call.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.data.LoginInfo;
import index.chat.data.register.PreRegisterIsMember;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.MemberRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.PreRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterFBRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDataAgent extends BaseDataAgent {

	/**
	 * Endpoint paths relative to the base URL; DataConstants.genUrl turns each one into a full URL
	 * when a task starts.
	 */
	private static final String apiName_registerFB = "user/registerFB";
	private static final String apiName_preRegister = "user/preRegister";
	private static final String apiName_register = "user/register";
	private static final String apiName_memberRegister = "user/memberRegister";

	public RegisterDataAgent(Context context,
			ITokenExpireListener expireListener) {
		super(context, expireListener);
	}

	/**
	 * Returns as soon as the request is queued; the result arrives later through onRegisterFBOK or
	 * onRegisterFBError on the given callback.
	 */
	public void registerFB(RegisterFBRequestParam requestParam,
			RegisterFBCallback callback) {
		new RegisterFBTask(requestParam, callback).start();
	}

	/**
	 * Asynchronous like the other entry points; the callback reports one of three outcomes:
	 * member, non-member or error.
	 */
	public void preRegister(PreRegisterRequestParam requestParam,
			PreRegisterCallback callback) {
		new PreRegisterTask(requestParam, callback).start();
	}

	public void register(RegisterRequestParam requestParam,
			RegisterCallback callback) {
		new RegisterTask(requestParam, callback).start();
	}

	public void memberRegister(MemberRegisterRequestParam requestParam,
			MemberRegisterCallback callback) {
		new MemberRegisterTask(requestParam, callback).start();
	}

	/**
	 * Holds one request parameter and its callback for a single POST; a new instance is made per
	 * call, so tasks share nothing except the agent's request queue.
	 */
	private class RegisterFBTask {
		private RegisterFBCallback callback;
		private RegisterFBRequestParam requestParam;

		public RegisterFBTask(RegisterFBRequestParam requestParam,
				RegisterFBCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_registerFB);

			JSONObject requestJson = new JSONObject();
			// Any exception while filling the body, including a null requestParam, is reported to
			// the callback as UNKNOWERROR.
			try {
				requestJson.put("COMPANYID", requestParam.appCompanyId);
				requestJson.put("USERID", requestParam.userId);
				requestJson.put("NAME", requestParam.name);
				requestJson.put("PHOTO", requestParam.photo);
				Log.d("RegisterTask", "request =  " + requestJson.toString());

			} catch (Exception e) {
				callback.onRegisterFBError(requestParam, EECError.UNKNOWERROR);
			}

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
					requestJson, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("RegisterTask", "onResponse response = "
									+ response);

							try {
								// genError inspects the reply. A null result is treated as
								// success, and any other value is forwarded to the callback as is.
								// A JSONException thrown here or in the success branch is caught
								// by the outer catch.
								EECError e = EECError.genError(response);

								if (e == null) {
									try {
										// LoginInfo is built from the reply plus the userId that
										// was sent, which is passed in rather than read back from
										// the response; a ParseException while building it is
										// reported as UNKNOWERROR.
										LoginInfo loginInfo = new LoginInfo(
												response, requestParam.userId);

										callback.onRegisterFBOK(requestParam,
												loginInfo);
									} catch (ParseException e1) {
										callback.onRegisterFBError(
												requestParam,
												EECError.UNKNOWERROR);
									}

								} else {
									callback.onRegisterFBError(requestParam, e);
								}
							} catch (JSONException e) {
								callback.onRegisterFBError(requestParam,
										EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							// Transport failures such as timeouts, HTTP error statuses or no
							// connection never reach genError; they are wrapped with code 9999 and
							// Volley's message, which may be null.
							callback.onRegisterFBError(requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			// Adding the request to the queue is what sends it; the listeners above run only when
			// the queue delivers a reply or an error.
			mRequestQueue.add(request);
		}
	}

	/**
	 * Receives the result of registerFB together with the parameter object that was passed in.
	 */
	public interface RegisterFBCallback {
		void onRegisterFBOK(RegisterFBRequestParam requestParam,
				LoginInfo loginInfo);

		void onRegisterFBError(RegisterFBRequestParam requestParam, EECError e);
	}

	/**
	 * Posts the user id, birthday, mobile number and company id to the preRegister endpoint, and
	 * splits a successful reply on the ISMEMBER flag.
	 */
	private class PreRegisterTask {
		private PreRegisterCallback callback;
		private PreRegisterRequestParam requestParam;

		public PreRegisterTask(PreRegisterRequestParam requestParam,
				PreRegisterCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_preRegister);

			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("USERID", requestParam.userId);
				requestJson.put("BIRTHDAY", requestParam.birthday);
				requestJson.put("MOBILE", requestParam.mobile);
				requestJson.put("COMPANYID", requestParam.appCompanyId);
				Log.d("PreRegisterTask", "request =  " + requestJson.toString());

			} catch (Exception e) {
				callback.onPreRegisterError(requestParam, EECError.UNKNOWERROR);
			}

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
					requestJson, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("PreRegisterTask", "onResponse response = "
									+ response);

							try {
								EECError e = EECError.genError(response);

								if (e == null) {
									/**
									 * ISMEMBER: 该手机号码关联的用户是否已注册到系统
									 */
									boolean isMember = response
											.getBoolean("ISMEMBER");

									// ISMEMBER must be present in a successful reply. getBoolean
									// throws JSONException if it is missing or not boolean-like,
									// and that ends in UNKNOWERROR. When the flag is true, the
									// reply is parsed into PreRegisterIsMember; when it is false,
									// only the request parameter is reported back.
									if (isMember) {
										try {
											PreRegisterIsMember result = new PreRegisterIsMember(
													response);

											callback.onPreRegisterIsMember(
													requestParam, result);

										} catch (ParseException e1) {
											callback.onPreRegisterError(
													requestParam,
													EECError.UNKNOWERROR);
										}
									} else {
										callback.onPreRegisterNonMember(requestParam);
									}

								} else {
									callback.onPreRegisterError(requestParam, e);
								}
							} catch (JSONException e) {
								callback.onPreRegisterError(requestParam,
										EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							callback.onPreRegisterError(requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			mRequestQueue.add(request);
		}
	}

	/**
	 * Reports the three outcomes of preRegister; only the member case carries a payload, so
	 * onPreRegisterNonMember gets just the request.
	 */
	public interface PreRegisterCallback {
		void onPreRegisterError(PreRegisterRequestParam requestParam, EECError e);

		void onPreRegisterIsMember(PreRegisterRequestParam requestParam,
				PreRegisterIsMember result);

		void onPreRegisterNonMember(PreRegisterRequestParam requestParam);
	}

	/**
	 * Sends the full profile, including password, name and gender, to the register endpoint; on
	 * success it yields a LoginInfo built the same way as in RegisterFBTask.
	 */
	private class RegisterTask {
		private RegisterCallback callback;
		private RegisterRequestParam requestParam;

		public RegisterTask(RegisterRequestParam requestParam,
				RegisterCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_register);

			JSONObject requestJson = new JSONObject();
			// Unlike the registerFB and preRegister bodies, this body, which contains PASSWORD, is
			// not written to the log.
			try {
				requestJson.put("COMPANYID", requestParam.appCompanyId);
				requestJson.put("USERID", requestParam.userId);
				requestJson.put("PASSWORD", requestParam.password);
				requestJson.put("NAME", requestParam.name);
				requestJson.put("GENDER", requestParam.gender);
				requestJson.put("MOBILE", requestParam.mobile);
				requestJson.put("BIRTHDAY", requestParam.birthday);
				requestJson.put("NICKNAME", requestParam.nickname);
				requestJson.put("DEST", requestParam.dest);
				requestJson.put("COUNTRY", requestParam.country);
				requestJson.put("HOMETOWN", requestParam.hometown);
				requestJson.put("WORKPLACE", requestParam.workplace);
				requestJson.put("COMPANY", requestParam.company);

			} catch (Exception e) {
				callback.onRegisterError(requestParam, EECError.UNKNOWERROR);
			}

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
					requestJson, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("RegisterTask", "onResponse response = "
									+ response);

							try {
								EECError e = EECError.genError(response);

								// Same three-way mapping as in RegisterFBTask: a null error leads
								// to the LoginInfo path, any other error is forwarded, and parse
								// or JSON failures become UNKNOWERROR.
								if (e == null) {
									try {
										LoginInfo loginInfo = new LoginInfo(
												response, requestParam.userId);
										callback.onRegisterOK(requestParam,
												loginInfo);
									} catch (ParseException e1) {
										callback.onRegisterError(requestParam,
												EECError.UNKNOWERROR);
									}
								} else {
									callback.onRegisterError(requestParam, e);
								}
							} catch (JSONException e) {
								callback.onRegisterError(requestParam,
										EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							callback.onRegisterError(requestParam, new EECError(
									9999, error.getMessage()));
						}
					});

			mRequestQueue.add(request);
		}
	}

	/**
	 * Receives the result of register; the LoginInfo carries the userId from the request.
	 */
	public interface RegisterCallback {
		void onRegisterOK(RegisterRequestParam requestParam, LoginInfo loginInfo);

		void onRegisterError(RegisterRequestParam requestParam, EECError e);
	}

	/**
	 * Same flow as RegisterTask, but it posts to memberRegister, and its body has no NAME or
	 * GENDER fields.
	 */
	private class MemberRegisterTask {
		private MemberRegisterCallback callback;
		private MemberRegisterRequestParam requestParam;

		public MemberRegisterTask(MemberRegisterRequestParam requestParam,
				MemberRegisterCallback callback) {
			this.requestParam = requestParam;
			this.callback = callback;
		}

		protected void start() {
			String url = DataConstants.genUrl(apiName_memberRegister);

			JSONObject requestJson = new JSONObject();
			try {
				requestJson.put("COMPANYID", requestParam.appCompanyId);
				requestJson.put("USERID", requestParam.userId);
				requestJson.put("PASSWORD", requestParam.password);
				requestJson.put("MOBILE", requestParam.mobile);
				requestJson.put("BIRTHDAY", requestParam.birthday);
				requestJson.put("NICKNAME", requestParam.nickname);
				requestJson.put("DEST", requestParam.dest);
				requestJson.put("COUNTRY", requestParam.country);
				requestJson.put("HOMETOWN", requestParam.hometown);
				requestJson.put("WORKPLACE", requestParam.workplace);
				requestJson.put("COMPANY", requestParam.company);

			} catch (Exception e) {
				callback.onMemberRegisterError(requestParam,
						EECError.UNKNOWERROR);
			}

			JsonObjectRequest request = new JsonObjectRequest(Method.POST, url,
					requestJson, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.d("RegisterTask", "onResponse response = "
									+ response);

							try {
								EECError e = EECError.genError(response);

								if (e == null) {
									try {
										LoginInfo loginInfo = new LoginInfo(
												response, requestParam.userId);

										// On success the caller gets a LoginInfo, just as with
										// register.
										callback.onMemberRegisterOK(
												requestParam, loginInfo);
									} catch (ParseException e1) {
										callback.onMemberRegisterError(
												requestParam,
												EECError.UNKNOWERROR);
									}
								} else {
									callback.onMemberRegisterError(
											requestParam, e);
								}
							} catch (JSONException e) {
								callback.onMemberRegisterError(requestParam,
										EECError.UNKNOWERROR);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {

							callback.onMemberRegisterError(requestParam,
									new EECError(9999, error.getMessage()));
						}
					});

			mRequestQueue.add(request);
		}
	}

	/**
	 * Receives the result of memberRegister along with the parameter object that was passed in.
	 */
	public interface MemberRegisterCallback {
		void onMemberRegisterOK(MemberRegisterRequestParam requestParam,
				LoginInfo loginInfo);

		void onMemberRegisterError(MemberRegisterRequestParam requestParam,
				EECError e);
	}

}
