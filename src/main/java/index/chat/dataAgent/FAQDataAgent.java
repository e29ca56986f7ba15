/*
 * Wraps the FAQ and customer-service question endpoints as asynchronous POST calls that report
 * back through callback interfaces. Each public method builds a one-shot private task holding its
 * inputs and callback, and the task's start() does the work. start() puts the stored token and the
 * request fields into a JSON body, posts it to DataConstants.genUrl(endpoint), and adds the
 * request to the inherited mRequestQueue. In the Volley listener, EECError.genError first checks
 * the reply for a server error. If there is none, the RESULT array (or QUESTIONID) is parsed into
 * data objects and the OK method of the matching callback runs; otherwise the callback's error
 * method gets an EECError.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.net.ParseException;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.customservice.QAInfo;
import index.chat.data.customservice.QuestionCategory;
import index.chat.data.customservice.QuestionInfo;
import index.chat.data.faq.FAQCategoryInfo;
import index.chat.data.faq.FAQListData;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateQuestionRequestParam;
import index.chat.dataAgent.core.requestParam.GetFAQListRequestParam;
import index.chat.dataAgent.core.requestParam.GetQAListRequestParam;
import index.chat.dataAgent.core.requestParam.GetQuestionListRequestParam;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FAQDataAgent extends BaseDataAgent {
	/**
	 * Endpoint paths, each passed to DataConstants.genUrl by exactly one task below.
	 */
	private static final String apiName_getFAQCategory = "user/getFAQCategory";
	private static final String apiName_getFAQList = "user/getFAQList";
	private static final String apiName_createQuestion = "question/createQuestion";
	private static final String apiName_getQuestionList = "question/getQuestionList";
	private static final String apiName_getQAList = "question/getQAList";
	private static final String apiName_getQuestionCateList = "question/getQuestionCateList";
	private static final String apiName_markQuestionRead = "question/markQuestionRead";
	private static final String apiName_sendQuestion = "question/sendQuestion";
	/**
	 * The context and token-expiry listener go to the base class; mContext and mRequestQueue,
	 * which every task uses, are inherited from there.
	 */
	public FAQDataAgent(Context context, ITokenExpireListener listener) {
		super(context, listener);
	}
	/**
	 * Each public method returns at once and the result arrives later through the callback. A new
	 * task object is made per call, so overlapping calls never share inputs or callbacks.
	 */
	public void getFAQCategory(GetFAQCategoryCallback callback)
	{
		new GetFAQCategoryTask(callback).start();
	}
	public void getFAQList(GetFAQListRequestParam params, GetFAQListCallback callback)
	{
		new GetFAQListTask(params, callback).start();
	}
	/**
	 * On success the callback gets the server-assigned QUESTIONID, the same key that
	 * markQuestionRead, sendQuestion and getQAList send.
	 */
	public void createCustomServiceQuestion(CreateQuestionRequestParam params
			, CreateQuestionCallback callback)
	{
		new CreateCustomServiceQuestionTask(params, callback).start();
	}
	/**
	 * Paged by offset and count; the count is sent under the key SIZE, not COUNT.
	 */
	public void getQuestionList(GetQuestionListRequestParam params
			, GetQuestionListCallback callback)
	{
		new GetQuestionListTask(params, callback).start();
	}
	public void getQAList(GetQAListRequestParam params
			, GetQAListCallback callback)
	{
		new GetQAListTask(params, callback).start();
	}
	public void getQuestionCategoryList(GetQuestionCategoryCallback callback)
	{
		new GetQuestionCategoryTask(callback).start();
	}
	/**
	 * The success callback carries no data; the outcome is only whether genError found an error.
	 */
	public void markQuestionRead(int questionID, MarkQuestionReadCallback callback)
	{
		new MarkQuestionReadTask(questionID, callback).start();
	}
	public void sendQuestion(int questionID, String msg, SendQuestionCallback callback)
	{
		new SendQuestionTask(questionID, msg, callback).start();
	}
	
	// Request body as text for logging, with the token left out
	private static String toLogString(JSONObject params)
	{
		JSONObject copy;
		try {
			// Round-tripping through toString gives an independent copy, so removing TOKEN below
			// leaves the posted params untouched. Example: {"TOKEN":"abc","OFFSET":0} is logged as
			// {"OFFSET":0}.
			copy = new JSONObject(params.toString());
		} catch (JSONException e) {
			// If the text can't be re-parsed, the log gets an empty body rather than the original
			// text, which still holds the token.
			return "";
		}
		copy.remove("TOKEN");
		return copy.toString();
	}
	
	/**
	 * One-shot request for the FAQ category list; the body carries only the token.
	 */
	private class GetFAQCategoryTask
	{
		private GetFAQCategoryCallback callback;
		
		public GetFAQCategoryTask(GetFAQCategoryCallback callback) {
			this.callback = callback;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_getFAQCategory);
			JSONObject params = new JSONObject();
			try {
				// The token is fetched from PreferenceMgr on each start(), not once when the agent
				// is built.
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
			} catch (Exception e) {
				callback.onGetFAQCategoryError(EECError.UNKNOWERROR);
			}
			// With POST, JsonObjectRequest sends params as the JSON body. Volley then calls the
			// first listener with the parsed reply, or the ErrorListener on a network, HTTP or
			// response-parse failure.
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("GetFAQCategoryTask", "onResponse response = " + response);
					try {
			    		// A null from genError is the only case treated as success; any non-null
			    		// error goes to the callback as it is.
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
			    			try {
	    						// RESULT must be a JSON array. A missing key or a different type
	    						// throws JSONException, which the outer catch reports as
	    						// UNKNOWERROR. An empty array yields an empty list passed to the
	    						// OK method.
	    						JSONArray jArray = response.getJSONArray("RESULT");
	    						ArrayList<FAQCategoryInfo> categoryList = new ArrayList<FAQCategoryInfo>();
	    						for(int i = 0; i < jArray.length(); i ++)
	    						{
	    							// The FAQCategoryInfo constructor can throw
	    							// java.text.ParseException, which the second catch reports.
	    							// The list keeps the order of RESULT.
	    							categoryList.add(new FAQCategoryInfo(jArray.getJSONObject(i)));
	    						}
	    						callback.onGetFAQCategoryOK(categoryList);
	    					} catch (ParseException e) {
	    						callback.onGetFAQCategoryError(EECError.JSONPASEERROR);
	    					} catch (java.text.ParseException e) {
	    						e.printStackTrace();
	    						callback.onGetFAQCategoryError(EECError.JSONPASEERROR);
	    					}
			    		}
			    		else
			    		{
			    			callback.onGetFAQCategoryError(error);
			    		}
						}catch (JSONException e) {
							callback.onGetFAQCategoryError(EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					// Transport and HTTP failures become an EECError with code 9999 and Volley's
					// message; getMessage() can be null for some VolleyErrors.
					callback.onGetFAQCategoryError(new EECError(9999, error.getMessage()));
				}
				
			});
			// Adding the request to the queue is what sends it; nothing goes out before this line.
			mRequestQueue.add(req);
		}
	}
	/**
	 * Receives either the parsed categories or an EECError from the server reply, from parsing, or
	 * from the network.
	 */
	public interface GetFAQCategoryCallback
	{
		public void onGetFAQCategoryOK(ArrayList<FAQCategoryInfo> categories);
		public void onGetFAQCategoryError(EECError err);
	}
	
	/**
	 * One page of FAQ entries for one category, built as FAQListData objects.
	 */
	private class GetFAQListTask
	{
		private GetFAQListRequestParam requestParam;
		private GetFAQListCallback callback;
		
		public GetFAQListTask(GetFAQListRequestParam requestParam, GetFAQListCallback callback) {
			super();
			this.requestParam = requestParam;
			this.callback = callback;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_getFAQList);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				// CATEGORYID, OFFSET and COUNT come straight from requestParam. This endpoint
				// names the page size COUNT, while the question endpoints below use SIZE.
				params.put("CATEGORYID", requestParam.categoryId);
				params.put("OFFSET", requestParam.offset);
				params.put("COUNT", requestParam.count);
			} catch (Exception e) {
				callback.onGetFAQListError(requestParam
						, EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("GetFAQListTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
			    			try {
	    						JSONArray jArray = response.getJSONArray("RESULT");
	    						ArrayList<FAQListData> faqList = new ArrayList<FAQListData>();
	    						for(int i = 0; i < jArray.length(); i ++)
	    						{
	    							// The FAQListData constructor may throw
	    							// java.text.ParseException, reported by the second catch as
	    							// JSONPASEERROR.
	    							faqList.add(new FAQListData(jArray.getJSONObject(i)));
	    						}
	    						callback.onGetFAQListOK(faqList);
	    					} catch (ParseException e) {
	    						callback.onGetFAQListError(requestParam, EECError.JSONPASEERROR);
	    					} catch (java.text.ParseException e) {
	    						e.printStackTrace();
	    						callback.onGetFAQListError(requestParam, EECError.JSONPASEERROR);
	    					}
			    		}
			    		else
			    		{
			    			// Every error path in this task passes back the original requestParam
			    			// object.
			    			callback.onGetFAQListError(requestParam, error);
			    		}
						}catch (JSONException e) {
							callback.onGetFAQListError(requestParam, EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onGetFAQListError(requestParam, new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	/**
	 * The error method gets the same requestParam the request was built from, so the caller can
	 * tell which category and page failed; the OK method does not get it.
	 */
	public interface GetFAQListCallback
	{
		public void onGetFAQListOK(ArrayList<FAQListData> faqList);
		public void onGetFAQListError(GetFAQListRequestParam requestParam, EECError err);
	}
	
	/**
	 * Opens a new customer-service question with the user's contact details, a category and a
	 * first message.
	 */
	private class CreateCustomServiceQuestionTask
	{
		private CreateQuestionRequestParam requestParam;
		private CreateQuestionCallback callback;
		
		public CreateCustomServiceQuestionTask(
				CreateQuestionRequestParam requestParam,
				CreateQuestionCallback callback) {
			super();
			this.callback = callback;
			this.requestParam = requestParam;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_createQuestion);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				// Name, phone, category and message are sent as given, with no local checks on
				// empty values.
				params.put("USERNAME", requestParam.userName);
				params.put("USERPHONE", requestParam.userPhone);
				params.put("QUESTIONCATE", requestParam.category);
				params.put("MSG", requestParam.msg);
			} catch (Exception e) {
				callback.onCreateCustomServiceQuestionError(EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("CreateQuestionTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
			    			try {
	    						// This reply carries QUESTIONID at top level instead of a RESULT
	    						// array. getInt throws JSONException if the key is missing or not
	    						// numeric, and the outer catch turns that into UNKNOWERROR.
	    						int questionID = response.getInt("QUESTIONID");
	    						callback.onCreateCustomServiceQuestionOK(questionID);
	    					} catch (ParseException e) {
	    						callback.onCreateCustomServiceQuestionError(EECError.JSONPASEERROR);
	    					}
			    		}
			    		else
			    		{
			    			callback.onCreateCustomServiceQuestionError(error);
			    		}
						}catch (JSONException e) {
							callback.onCreateCustomServiceQuestionError(EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onCreateCustomServiceQuestionError(new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	public interface CreateQuestionCallback
	{
		public void onCreateCustomServiceQuestionOK(int questionID);
		public void onCreateCustomServiceQuestionError(EECError err);
	}
	
	/**
	 * One page of the user's questions, in an order chosen by orderType.
	 */
	private class GetQuestionListTask
	{
		private GetQuestionListRequestParam requestParam;
		private GetQuestionListCallback callback;
		
		public GetQuestionListTask(
				GetQuestionListRequestParam requestParam,
				GetQuestionListCallback callback) {
			super();
			this.requestParam = requestParam;
			this.callback = callback;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_getQuestionList);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				params.put("OFFSET", requestParam.offset);
				// requestParam.count goes out under SIZE; ORDERTYPE is passed through unchanged.
				params.put("SIZE", requestParam.count);
				params.put("ORDERTYPE", requestParam.orderType);
				// Logged through toLogString so the token is left out of the log line.
				Log.d("GetQuestionListTask", "request = " + toLogString(params));
			} catch (Exception e) {
				callback.onGetQuestionListError(EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("GetQuestionListTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
			    			try {
	    						JSONArray jArray = response.getJSONArray("RESULT");
	    						ArrayList<QuestionInfo> questionList = new ArrayList<QuestionInfo>();
	    						for(int i = 0; i < jArray.length(); i ++)
	    						{
	    							try {
										questionList.add(new QuestionInfo(jArray.getJSONObject(i)));
									} catch (java.text.ParseException e) {
										e.printStackTrace();
										callback.onGetQuestionListError(EECError.JSONPASEERROR);
									}
	    						}
	    						// The list keeps the order of the RESULT array; an empty array
	    						// reaches the OK method as an empty list.
	    						callback.onGetQuestionListOK(questionList);
	    					} catch (ParseException e) {
	    						callback.onGetQuestionListError(EECError.JSONPASEERROR);
	    					}
			    		}
			    		else
			    		{
			    			callback.onGetQuestionListError(error);
			    		}
						}catch (JSONException e) {
							callback.onGetQuestionListError( EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onGetQuestionListError(new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	/**
	 * Unlike GetFAQListCallback, the error method here carries no request parameters.
	 */
	public interface GetQuestionListCallback
	{
		public void onGetQuestionListOK(ArrayList<QuestionInfo> questionList);
		public void onGetQuestionListError(EECError err);
	}
	
	/**
	 * One page of the entries of a single question, picked by questionId and built as QAInfo
	 * objects.
	 */
	private class GetQAListTask
	{
		private GetQAListRequestParam requestParam;
		private GetQAListCallback callback;
		
		public GetQAListTask(
				GetQAListRequestParam requestParam,
				GetQAListCallback callback) {
			super();
			this.requestParam = requestParam;
			this.callback = callback;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_getQAList);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				params.put("OFFSET", requestParam.offset);
				params.put("SIZE", requestParam.count);
				// QUESTIONID selects which question's entries come back; OFFSET and SIZE page
				// within them.
				params.put("QUESTIONID", requestParam.questionId);
				Log.d("GetQAListTask", "request = " + toLogString(params));
			} catch (Exception e) {
				callback.onGetQAListError(EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("GetQAListTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
			    			try {
	    						JSONArray jArray = response.getJSONArray("RESULT");
	    						ArrayList<QAInfo> qaList = new ArrayList<QAInfo>();
	    						for(int i = 0; i < jArray.length(); i ++)
	    						{
	    							try {
	    								qaList.add(new QAInfo(jArray.getJSONObject(i)));
									} catch (java.text.ParseException e) {
										e.printStackTrace();
										callback.onGetQAListError(EECError.JSONPASEERROR);
									}
	    						}
	    						// The entries reach the callback in the order of the RESULT array.
	    						callback.onGetQAListOK(qaList);
	    					} catch (ParseException e) {
	    						callback.onGetQAListError(EECError.JSONPASEERROR);
	    					}
			    		}
			    		else
			    		{
			    			callback.onGetQAListError(error);
			    		}
						}catch (JSONException e) {
							// JSONException from genError or from a missing RESULT array is
							// reported as UNKNOWERROR.
							callback.onGetQAListError( EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onGetQAListError(new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	public interface GetQAListCallback
	{
		public void onGetQAListOK(ArrayList<QAInfo> qaList);
		public void onGetQAListError(EECError err);
	}
	
	/**
	 * Fetches the categories a new question can be filed under; like GetFAQCategoryTask, the body
	 * holds only the token.
	 */
	private class GetQuestionCategoryTask
	{
		private GetQuestionCategoryCallback callback;
		
		public GetQuestionCategoryTask(GetQuestionCategoryCallback callback) {
			this.callback = callback;
		}
		
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_getQuestionCateList);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
			} catch (Exception e) {
				callback.onGetQuestionCategoryError(EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("GetQuestionCategoryTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
			    			try {
	    						JSONArray jArray = response.getJSONArray("RESULT");
	    						ArrayList<QuestionCategory> categoryList = new ArrayList<QuestionCategory>();
	    						for(int i = 0; i < jArray.length(); i ++)
	    						{
	    							try {
										categoryList.add(new QuestionCategory(jArray.getJSONObject(i)));
									} catch (java.text.ParseException e) {
										e.printStackTrace();
										callback.onGetQuestionCategoryError(EECError.JSONPASEERROR);
									}
	    						}
	    						// The categories arrive as QuestionCategory objects in RESULT
	    						// order.
	    						callback.onGetQuestionCategoryOK(categoryList);
	    					} catch (ParseException e) {
	    						callback.onGetQuestionCategoryError(EECError.JSONPASEERROR);
	    					}
			    		}
			    		else
			    		{
			    			callback.onGetQuestionCategoryError(error);
			    		}
						}catch (JSONException e) {
							callback.onGetQuestionCategoryError(EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onGetQuestionCategoryError(new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	public interface GetQuestionCategoryCallback
	{
		/**
		 * The typeList parameter holds the same QuestionCategory list built in
		 * GetQuestionCategoryTask.
		 */
		public void onGetQuestionCategoryOK(ArrayList<QuestionCategory> typeList);
		public void onGetQuestionCategoryError(EECError err);
	}
	/**
	 * Marks one question as read; the body holds the token and QUESTIONID.
	 */
	private class MarkQuestionReadTask
	{
		private MarkQuestionReadCallback callback;
		private int questionID;
		public MarkQuestionReadTask(int questionID
				, MarkQuestionReadCallback callback) {
			super();
			this.callback = callback;
			this.questionID = questionID;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_markQuestionRead);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				params.put("QUESTIONID", questionID);
				// Logged through toLogString so the token stays out of the log.
				Log.d("MarkQuestionReadTask", "request = " + toLogString(params));
			} catch (Exception e) {
				callback.onMarkQuestionReadError(EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("MarkQuesitonReadTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		// No RESULT is read here, so a reply counts as success as soon as genError
			    		// finds no error.
			    		if(error == null)
			    		{
	    					callback.onMarkQuestionReadOK();
			    		}
			    		else
			    		{
			    			callback.onMarkQuestionReadError(error);
			    		}
						}catch (JSONException e) {
							callback.onMarkQuestionReadError( EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					// Same 9999 transport-error mapping as the other tasks.
					callback.onMarkQuestionReadError(new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	/**
	 * The OK method carries no data, because the task reads nothing from a successful reply.
	 */
	public interface MarkQuestionReadCallback
	{
		public void onMarkQuestionReadOK();
		public void onMarkQuestionReadError(EECError err);
	}
	/**
	 * Posts a further message to an existing question, picked by questionID.
	 */
	private class SendQuestionTask
	{
		private SendQuestionCallback callback;
		private int questionID;
		private String msg;
		public SendQuestionTask(
				int questionID, String msg, SendQuestionCallback callback) 
		{
			this.callback = callback;
			this.questionID = questionID;
			this.msg = msg;
		}
		protected void start()
		{
			String url = DataConstants.genUrl(apiName_sendQuestion);
			JSONObject params = new JSONObject();
			try {
				params.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				params.put("QUESTIONID", questionID);
				// msg is sent as given, with no length or empty check on this side.
				params.put("MSG", msg);
				Log.d("SendQuestionTask", "request = " + toLogString(params));
			} catch (Exception e) {
				callback.onSendCustomServiceQuestionError(EECError.UNKNOWERROR);
			}
			JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

				@Override
				public void onResponse(JSONObject response) {
					Log.d("SendQuestionTask", "onResponse response = " + response);
					try {
			    		EECError error = EECError.genError(response);
			    		if(error == null)
			    		{
	    					// Success carries no data: no message ID or echo is read from the
	    					// reply, only genError's verdict.
	    					callback.onSendCustomServiceQuestionOK();
			    		}
			    		else
			    		{
			    			callback.onSendCustomServiceQuestionError(error);
			    		}
						}catch (JSONException e) {
							callback.onSendCustomServiceQuestionError( EECError.UNKNOWERROR);
						}
				}
				
			}
			, new Response.ErrorListener()
			{

				@Override
				public void onErrorResponse(VolleyError error) {
					// Network and HTTP failures reach the callback as code 9999 with Volley's
					// message, as in every task here.
					callback.onSendCustomServiceQuestionError(new EECError(9999, error.getMessage()));
				}
				
			});
			mRequestQueue.add(req);
		}
	}
	/**
	 * Paired with SendQuestionTask; both methods are called only from that task's Volley listeners
	 * or from its body-building catch.
	 */
	public interface SendQuestionCallback
	{
		public void onSendCustomServiceQuestionOK();
		public void onSendCustomServiceQuestionError(EECError err);
	}
}
