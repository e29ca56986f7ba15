/*
 * Sends chat-message operations to the server over a shared Volley request queue and reports each
 * outcome through a caller-supplied callback. Every public method builds a private task object and
 * calls start(), which assembles a POST body and adds the request to mRequestQueue, then returns
 * at once. Text, emoji, history, read-marking and read-info calls send JSON bodies carrying the
 * stored token. Images and files go as multipart uploads through MultipartRequest. Each response
 * is first passed to EECError.genError; a null result means success and the payload is parsed,
 * while anything else goes to the error callback.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.MessageData.EmojiMessageData;
import index.chat.data.MessageData.FileMessageData;
import index.chat.data.MessageData.ImageMessageData;
import index.chat.data.MessageData.MessageData;
import index.chat.data.MessageData.MessageDataFactory;
import index.chat.data.MessageData.MessageType;
import index.chat.data.MessageData.TextMessageData;
import index.chat.data.chat.ChatMsgReadInfo;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.ISO8601DateFormat;
import index.chat.dataAgent.core.requestParam.GetChatRoomMsgRequestParam;
import index.chat.dataAgent.core.requestParam.MarkMsgReadRequestParam;
import index.chat.dataAgent.core.requestParam.SendMsgDataRequestParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageDataAgent extends BaseDataAgent {
	
	/**
	 * Endpoint paths, each turned into a full URL by DataConstants.genUrl when a task starts.
	 */
	private final static String apiName_getMessges = "chat/getMessages";
	private final static String apiName_sendTextMessage = "chat/sendTextMessage";
	private final static String apiName_sendEmojiMessage = "chat/sendEmojiMessage";
	private final static String apiName_sendImageMessage = "chat/sendImageMessage";
	private final static String apiName_sendFileMessage = "chat/sendFileMessage";
	private final static String apiName_markMsgRead = "chat/markMessageRead";
	private final static String apiName_getChatRoomReadInfo = "chat/getChatRoomReadInfo";
	private final static String apiName_removeMsgHist = "chat/removeMessageHist";
	
	/**
	 * The context becomes mContext, which every task uses to read the token from PreferenceMgr.
	 */
	public ChatMessageDataAgent(Context context, ITokenExpireListener tokenExpireListener) {
		super(context, tokenExpireListener);
	}
	
	/**
	 * Both methods hand back the original requestParam so a caller with several fetches in flight
	 * can match each result to its request.
	 */
	public interface GetChatRoomMsgCallback{
		void onGetChatRoomMsgOK(GetChatRoomMsgRequestParam requestParam, List<MessageData> results);
		void onGetChatRoomMsgError(GetChatRoomMsgRequestParam requestParam, EECError error);
	};
	
	/**
	 * Returns before any network work finishes; the list or the error arrives later through the
	 * callback.
	 */
	public void getMessages(GetChatRoomMsgRequestParam requestParam, GetChatRoomMsgCallback callback){
		
		new GetChatRoomMsgTask(requestParam, callback).start();
	}
	
	public interface SendMsgDataCallback{
		/**
		 * @param msgDate 发送时间
		 */
		void onSendMsgDataOK(SendMsgDataRequestParam requestParam, String messageId, Date msgDate);
		void onSendDataError(SendMsgDataRequestParam requestParam, EECError error);
	};
	
	/**
	 * Routing uses the exact runtime class, not instanceof, so only a plain ImageMessageData or
	 * FileMessageData takes the multipart path. Every other message, a subclass of either
	 * included, goes to SendMsgDataTask, which then chooses by messageType.
	 */
	public void sendMessage(SendMsgDataRequestParam requestParam, SendMsgDataCallback callback){
		MessageData messageData = requestParam.messageData;
		
		if(messageData.getClass()== ImageMessageData.class){
			new SendImageMsgTask(requestParam, callback).start();
		}
		else if(messageData.getClass() == FileMessageData.class){
			Log.d("test", "SendFileMsgTask............");
			new SendFileMsgTask(requestParam, callback).start();
		}
		else{
			Log.d("test", "SendMsgDataTask............");
			new SendMsgDataTask(requestParam, callback).start();
		}
		
		
	}
	
	/**
	 * Carries the same requestParam back on success and on failure.
	 */
	public interface MarkMsgReadCallback{
		void onMarkMsgReadOK(MarkMsgReadRequestParam requestParam);
		void onMarkMsgReadError(MarkMsgReadRequestParam requestParam, EECError error);
	};
	
	public void markMessageRead(MarkMsgReadRequestParam requestParam, MarkMsgReadCallback callback){
		new MarkMsgReadTask(requestParam, callback).start();
	}
	
	/**
	 * The chat room id is echoed back on both paths so the caller knows which room's history the
	 * result refers to.
	 */
	public interface RemoveMsgHistCallback{
		void onRemoveMsgHistReadOK(String chatRoomId);
		void onRemoveMsgHistError(String chatRoomId, EECError error);
	};
	public void removeMsgHist(String chatRoomId, RemoveMsgHistCallback callback){
		new RemoveMsgHistTask(chatRoomId, callback).start();
	}
	
	/**
	 * The results list holds one ChatMsgReadInfo per entry of the server's RESULT array, in server
	 * order.
	 */
	public interface GetChatRoomReadInfoCallback{
		void onGetChatRoomReadInfoOK(String charRoomId, ArrayList<ChatMsgReadInfo> results);
		void onGetCHatRoomReadInfoError(String charRoomId, EECError error);
	};
	
	public void getChatRoomReadInfo(String chatRoomId, GetChatRoomReadInfoCallback callback){
		new GetChatRoomReadInfoTask(chatRoomId, callback).start();
	}
	
	
	/**
	 * Fetches a page of messages for one room and flags where the calendar date changes between
	 * neighbouring messages.
	 */
	private class GetChatRoomMsgTask{
		private GetChatRoomMsgRequestParam requestParam;
		private GetChatRoomMsgCallback callback;
		
		public GetChatRoomMsgTask(GetChatRoomMsgRequestParam requestParam, GetChatRoomMsgCallback callback){
			this.requestParam = requestParam;
			this.callback = callback;
		}
		
		protected void start(){
			final String url = DataConstants.genUrl(apiName_getMessges);
			
			JSONObject requestDataObj = new JSONObject();
			try {
				// MESSAGEID, ISMORE and COUNT are copied straight from the request parameters;
				// this class does not interpret them.
				requestDataObj.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				requestDataObj.put("CHATROOMID", requestParam.chatRoomId);
				requestDataObj.put("MESSAGEID", requestParam.messageId);
				requestDataObj.put("ISMORE", requestParam.isMore);
				requestDataObj.put("COUNT", requestParam.count);
				
				Log.d("GetChatRoomMsg", " request = " + requestDataObj.toString());
			} catch (Exception ex) {
			}
			
			JsonObjectRequest msgRequest = new JsonObjectRequest(Request.Method.POST, url, requestDataObj, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							Log.d("GetChatRoomMsg", "onResponse response = " + response);
							
							try {
								
								// A non-null error means the server reported a failure, so RESULT
								// is never read in that case.
								EECError error = EECError.genError(response);
								
								if(error == null){
									JSONArray arr = response.getJSONArray("RESULT");
									
									ArrayList<MessageData> messageList = new ArrayList<MessageData>(); 
									// The loop keeps the server's order, and each flag below is
									// judged against the message just before it in that order.
									for(int i=0;i<arr.length();i++){
										JSONObject obj = arr.getJSONObject(i);
										
										MessageData msg = MessageDataFactory.createMessageData(obj);
										// The first message is skipped here, so it keeps whatever
										// isDateStart value MessageDataFactory gave it. For dates
										// 10:00 and 11:00 on one day and then 09:00 the next day,
										// the second message gets false and the third gets true,
										// as judged by ResourceCenter.isSameDate.
										if(messageList.size()>=1)
										{
											if(ResourceCenter.getInstance().isSameDate(messageList.get(messageList.size()-1).date, msg.date)==false){
												msg.isDateStart = true; //不同的时间起点;
											}
											else{
												msg.isDateStart = false;
											}
										}
										
										messageList.add(msg);
									}
									
									callback.onGetChatRoomMsgOK(requestParam, messageList);
								}
								else{
									callback.onGetChatRoomMsgError(requestParam, error);
								}
							} catch(JSONException ex) {
								Log.d("test", "JSONException ex = " + ex);
								callback.onGetChatRoomMsgError(requestParam, EECError.UNKNOWERROR);
							} catch(ParseException ex){
								Log.d("test", "ParseException ex = " + ex);
								callback.onGetChatRoomMsgError(requestParam, EECError.UNKNOWERROR);
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Transport failures such as timeouts or HTTP errors use code 9999
							// with Volley's message, which may be null.
							callback.onGetChatRoomMsgError(requestParam, new EECError(9999, error.getMessage()));
						}
					});
			
			mRequestQueue.add(msgRequest);
		}
	};
	
	/**
	 * Uploads an image as a multipart request and writes the server's file details back into the
	 * message object.
	 */
	private class SendImageMsgTask{
	
		private SendMsgDataRequestParam requestParam;
		private SendMsgDataCallback callback;
		
		public SendImageMsgTask(SendMsgDataRequestParam requestParam, SendMsgDataCallback callback){
			this.requestParam = requestParam;
			this.callback = callback;
		}
		
		protected void start(){
		
			final String url = DataConstants.genUrl(apiName_sendImageMessage);
			
			// The cast holds because sendMessage routes only exact ImageMessageData instances to
			// this task.
			final ImageMessageData imageMsgData = (ImageMessageData) requestParam.messageData; 
			
			// The room id sent is the one stored on the message data, not requestParam.chatRoomId
			// as in the JSON send path.
			MultipartRequest imgRequest = new MultipartRequest(
					Request.Method.POST,
					url,
					imageMsgData.chatRoomId,
					imageMsgData.filePath,
					imageMsgData.fileType,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {

							Log.d("SendImageMsg", "SendImageMsgTask onResponse response = " + response);

							try {

								// The same genError check applies here, so a server-side rejection
								// reaches onSendDataError with the server's own error.
								EECError error = EECError.genError(response);

								if(error == null){
									String msgId = response.getString("MESSAGEID");
									String dateText = "";
									Date msgDate = null;
									dateText = response.getString("DATE");
									msgDate = (Date)((new ISO8601DateFormat()).parse(dateText));

                                    // These fields are written into the caller's own
                                    // ImageMessageData before onSendMsgDataOK runs, so the
                                    // callback can read the file name, links and expiry from it.
                                    imageMsgData.fileName = response.getString("FILENAME");
                                    imageMsgData.fileSnapshotLink = response.getString("FILESNAPSHOTLINK");
                                    imageMsgData.fileLink = response.getString("FILELINK");
                                    String expireDateStr = response.getString("EXPIREDATE");
                                    ISO8601DateFormat dateFormat = new ISO8601DateFormat();
                                    imageMsgData.expireDate = (Date)dateFormat.parse(expireDateStr);

									// If parsing gave no date, the local current time is used so
									// the callback always receives a non-null date.
									msgDate = (msgDate==null) ? new Date() : msgDate;
									callback.onSendMsgDataOK(requestParam, msgId, msgDate);

									//清理temp picture目录;
									ResourceCenter.getInstance().cleanTempPictureDir();
								}
								else{
									callback.onSendDataError(requestParam, error);
									
									//清理temp picture目录;
									ResourceCenter.getInstance().cleanTempPictureDir();
								}
							} catch(JSONException ex) {
								callback.onSendDataError(requestParam, EECError.UNKNOWERROR);

								//清理temp picture目录;
								ResourceCenter.getInstance().cleanTempPictureDir();
							}catch(ParseException ex){
								callback.onSendDataError(requestParam, EECError.UNKNOWERROR);

								//清理temp picture目录;
								ResourceCenter.getInstance().cleanTempPictureDir();
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onSendDataError(requestParam, new EECError(9999, error.getMessage()));
						}
					});

			// Fixed policy: a 15 second timeout on every attempt. Volley calls retry() after a
			// timeout or failure; this version clears the temp picture directory and rethrows, so
			// no further attempt is made and the error listener reports the error once.
			imgRequest.setRetryPolicy(new RetryPolicy() {
				@Override
				public int getCurrentTimeout() {
					return 15000;
				}

				@Override
				public int getCurrentRetryCount() {
					return 1;
				}

				@Override
				public void retry(VolleyError error) throws VolleyError {
					//清理temp picture目录;
					ResourceCenter.getInstance().cleanTempPictureDir();
					throw error;
				}
			});
			
			mRequestQueue.add(imgRequest);
		}
	};

    /**
     * Follows the same upload flow as SendImageMsgTask, but reads no snapshot link, leaves the
     * temp picture directory alone and sets no retry policy, so Volley's default retry policy
     * applies.
     */
    private class SendFileMsgTask{

        private SendMsgDataRequestParam requestParam;
        private SendMsgDataCallback callback;

        public SendFileMsgTask(SendMsgDataRequestParam requestParam, SendMsgDataCallback callback){
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start(){

            final String url = DataConstants.genUrl(apiName_sendFileMessage);

            // The cast holds because only exact FileMessageData instances are routed to this task.
            final FileMessageData fileMsgData = (FileMessageData) requestParam.messageData;

            MultipartRequest fileRequest = new MultipartRequest(
                    Request.Method.POST,
                    url,
                    fileMsgData.chatRoomId,
                    fileMsgData.filePath,
                    fileMsgData.fileType,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            Log.d("SendImageMsg", "SendImageMsgTask onResponse response = " + response);

                            try {

                                EECError error = EECError.genError(response);

                                if(error == null){
                                    String msgId = response.getString("MESSAGEID");
                                    String dateText = "";
                                    Date msgDate = null;
                                    dateText = response.getString("DATE");
                                    msgDate = (Date)((new ISO8601DateFormat()).parse(dateText));

                                    // As with images, the server's file name, link and expiry are
                                    // stored on the caller's message object before the success
                                    // callback.
                                    fileMsgData.fileName = response.getString("FILENAME");
                                    fileMsgData.fileLink = response.getString("FILELINK");
                                    String expireDateStr = response.getString("EXPIREDATE");
                                    ISO8601DateFormat dateFormat = new ISO8601DateFormat();
                                    fileMsgData.expireDate = (Date)dateFormat.parse(expireDateStr);

                                    msgDate = (msgDate==null) ? new Date() : msgDate;
                                    callback.onSendMsgDataOK(requestParam, msgId, msgDate);
                                }
                                else{
                                    callback.onSendDataError(requestParam, error);
                                }
                            } catch(JSONException ex) {
                                callback.onSendDataError(requestParam, EECError.UNKNOWERROR);
                            }catch(ParseException ex){
                                callback.onSendDataError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onSendDataError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    });

			// Transport errors reach the error listener below with code 9999; no cleanup is tied
			// to this request.
			mRequestQueue.add(fileRequest);
        }
    }

	/**
	 * Sends text or emoji messages as JSON; the endpoint and the meaning of CONTENT depend on
	 * messageType.
	 */
	private class SendMsgDataTask{
		private SendMsgDataRequestParam requestParam;
		private SendMsgDataCallback callback;
		
		public SendMsgDataTask(SendMsgDataRequestParam requestParam, SendMsgDataCallback callback){
			this.requestParam = requestParam;
			this.callback = callback;
		}
		
		protected void start(){
			JSONObject requestDataObj = new JSONObject();
			String url = null;
			
			// Only TEXT and EMOJI are handled; the image and file classes were already split off
			// in sendMessage.
			if(requestParam.messageData.messageType == MessageType.TEXT){
				TextMessageData txtMsg = (TextMessageData)requestParam.messageData;
				url = DataConstants.genUrl(apiName_sendTextMessage);
				
				try {
					requestDataObj.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
					// Unlike the multipart tasks, the room id comes from requestParam rather than
					// from the message data.
					requestDataObj.put("CHATROOMID", requestParam.chatRoomId);
					requestDataObj.put("CONTENT", txtMsg.text);
				} catch (Exception ex) {
				}
			}
			else if(requestParam.messageData.messageType == MessageType.EMOJI){
				EmojiMessageData emojiMsg = (EmojiMessageData)requestParam.messageData;
				url = DataConstants.genUrl(apiName_sendEmojiMessage);
				
				try {
					requestDataObj.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
					requestDataObj.put("CHATROOMID", requestParam.chatRoomId);
					// Emoji content is a JSON object serialized to a string and placed in CONTENT,
					// so the server receives a string such as
					// {"EMOJI_GROUP_ID":...,"EMOJI_ID":...}, not a nested object.
					JSONObject emjo = new JSONObject();
					emjo.put("EMOJI_GROUP_ID", emojiMsg.emojiGroupId);
					emjo.put("EMOJI_ID", emojiMsg.emjiId);
					requestDataObj.put("CONTENT", emjo.toString());
				} catch (Exception ex) {
				}
			}
			
			JsonObjectRequest msgRequest = new JsonObjectRequest(Request.Method.POST, url, requestDataObj, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							Log.d("SendMsgData", "onResponse response = " + response);
							try {
								
								EECError error = EECError.genError(response);
								if(error == null){
									String msgId = response.getString("MESSAGEID");
									String dateText = "";
									Date msgDate = null;
									dateText = response.getString("DATE");
									// There is no fallback here for a null date, unlike the
									// multipart tasks; the parsed value goes to the callback as
									// is.
									msgDate = (Date)((new ISO8601DateFormat()).parse(dateText));
									
									callback.onSendMsgDataOK(requestParam, msgId, msgDate);
								}
								else{
									callback.onSendDataError(requestParam, error);
								}
							} catch(JSONException ex) {
								callback.onSendDataError(requestParam, EECError.UNKNOWERROR);
							}catch(ParseException ex){
								callback.onSendDataError(requestParam, EECError.UNKNOWERROR);
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onSendDataError(requestParam, new EECError(9999, error.getMessage()));
						}
					});
			
			mRequestQueue.add(msgRequest);
		}
	};
	
	/**
	 * Reports to the server that the messages in a room have been read up to the given MESSAGEID;
	 * success carries no payload beyond the echoed request.
	 */
	private class MarkMsgReadTask{
		
		private MarkMsgReadRequestParam requestParam;
		private MarkMsgReadCallback callback;
		
		public MarkMsgReadTask(MarkMsgReadRequestParam requestParam, MarkMsgReadCallback callback){
			this.requestParam = requestParam;
			this.callback = callback;
		}
		
		protected void start(){
			String url = DataConstants.genUrl(apiName_markMsgRead);
			JSONObject requestDataObj = new JSONObject();
			
			try {
				requestDataObj.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				requestDataObj.put("CHATROOMID", requestParam.chatRoomId);
				requestDataObj.put("MESSAGEID", requestParam.messageId);
				
				Log.d("MarkMsgRead", "request = " + requestDataObj.toString());
			} catch (Exception ex) {
			}
			
			JsonObjectRequest markRequest = new JsonObjectRequest(Request.Method.POST, url, requestDataObj, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							Log.d("MarkMsgRead", "onResponse response = " + response);
							
							try {
								// Only genError can throw here, since a successful reply is not
								// parsed further.
								EECError error = EECError.genError(response);
								if(error == null){
									
									callback.onMarkMsgReadOK(requestParam);
								}
								else{
									callback.onMarkMsgReadError(requestParam, error);
								}
							} catch (JSONException e) {
								callback.onMarkMsgReadError(requestParam, EECError.UNKNOWERROR);
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onMarkMsgReadError(requestParam, new EECError(9999, error.getMessage()));
						}
					});
			
			mRequestQueue.add(markRequest);
		}
	};
	
	/**
	 * Asks the server to remove a room's message history and echoes the room id to the callback.
	 */
	private class RemoveMsgHistTask{
		
		private String chatRoomId;
		private RemoveMsgHistCallback callback;
		
		public RemoveMsgHistTask(String chatRoomId, RemoveMsgHistCallback callback){
			this.chatRoomId = chatRoomId;
			this.callback = callback;
		}
		
		protected void start(){
			String url = DataConstants.genUrl(apiName_removeMsgHist);
			JSONObject requestDataObj = new JSONObject();
			
			try {
				requestDataObj.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				requestDataObj.put("CHATROOMID", chatRoomId);
			} catch (Exception ex) {
			}
			
			JsonObjectRequest removeMsgTask = new JsonObjectRequest(Request.Method.POST, url, requestDataObj, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							Log.d("test", "RemoveMsgHistTask onResponse response = " + response);
							try {
								EECError error = EECError.genError(response);
								
								if(error == null){
									callback.onRemoveMsgHistReadOK(chatRoomId);
								}
								else{
									callback.onRemoveMsgHistError(chatRoomId, error);
								}
								
							} catch (JSONException e) {
								callback.onRemoveMsgHistError(chatRoomId, EECError.UNKNOWERROR);
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// Unlike the other tasks, transport failures here are reported as
							// UNKNOWERROR, dropping Volley's message.
							callback.onRemoveMsgHistError(chatRoomId, EECError.UNKNOWERROR);
						}
					});
			
			mRequestQueue.add(removeMsgTask);
		}
	};
	
	/**
	 * Fetches per-message read information for a room and builds one ChatMsgReadInfo per RESULT
	 * entry.
	 */
	private class GetChatRoomReadInfoTask{
		private String chatRoomId;
		private GetChatRoomReadInfoCallback callback;
		
		public GetChatRoomReadInfoTask(String chatRoomId, GetChatRoomReadInfoCallback callback){
			this.chatRoomId = chatRoomId;
			this.callback = callback;
		}
		
		protected void start(){
			
			String url = DataConstants.genUrl(apiName_getChatRoomReadInfo);
			JSONObject requestDataObj = new JSONObject();
			
			try {
				requestDataObj.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
				requestDataObj.put("CHATROOMID", chatRoomId);
			} catch (Exception ex) {
			}
			
			JsonObjectRequest getInfoTask = new JsonObjectRequest(Request.Method.POST, url, requestDataObj, 
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							
							Log.d("GetChatRoomReadInfoTask", "onResponse response = " + response);
							
							try {
								EECError error = EECError.genError(response);
								
								if(error == null){
									JSONArray arr = response.getJSONArray("RESULT");
									
									ArrayList<ChatMsgReadInfo> infos = new ArrayList<ChatMsgReadInfo>();
									for(int i=0;i<arr.length();i++){ 
										JSONObject obj = arr.getJSONObject(i);
										// Each entry is parsed by the ChatMsgReadInfo constructor;
										// a failure there ends the loop and reports JSONPASEERROR
										// instead of a partial list.
										ChatMsgReadInfo info = new ChatMsgReadInfo(obj);
										infos.add(info);
									}
									
									callback.onGetChatRoomReadInfoOK(chatRoomId, infos);
								}
								else{
									callback.onGetCHatRoomReadInfoError(chatRoomId, error);
								}

							} catch(JSONException ex) {
								Log.d("GetChatRoomReadInfoTask", "JSONException ex = " + ex);
								// Both JSON and date parse failures report JSONPASEERROR here,
								// while the message fetch task uses UNKNOWERROR for the same
								// cases.
								callback.onGetCHatRoomReadInfoError(chatRoomId, EECError.JSONPASEERROR);
							} catch(ParseException ex){
								Log.d("GetChatRoomReadInfoTask", "ParseException ex = " + ex);
								callback.onGetCHatRoomReadInfoError(chatRoomId, EECError.JSONPASEERROR);
							}
						}
					}, 
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callback.onGetCHatRoomReadInfoError(chatRoomId, new EECError(9999, error.getMessage()));
						}
					});
			
			mRequestQueue.add(getInfoTask);
			
		}
	};
	
	/**
	 * Volley request that posts a multipart body with the file plus TOKEN and CHATROOMID text
	 * parts, and parses the reply as a JSONObject for the success listener.
	 */
	private class MultipartRequest extends Request<JSONObject> {
		
		private HttpEntity mHttpEntity;
	    /**
	     * Kept as a raw Listener; deliverResponse passes it the parsed JSONObject.
	     */
	    private Response.Listener mListener;

	    public MultipartRequest(
	    		int method,
	    		String url,
                String chatRoomId,
	    		String imgPath,
	    		String fileType,
	    		Response.Listener<JSONObject> listener, 
	    		Response.ErrorListener errorListener) { 
	    	
	        // Volley keeps the error listener and calls it on timeout, HTTP error or a ParseError
	        // from parseNetworkResponse.
	        super(method, url, errorListener);
	        
	        this.mListener = listener;

	        // The entity is built once here, which also fixes the multipart boundary; getBody and
	        // getBodyContentType both read this same entity, so they agree.
	        mHttpEntity = buildMultipartEntity(imgPath, fileType, chatRoomId);
	    }

	    private HttpEntity buildMultipartEntity(String imgPath, String fileType, String chatRoomId) {
	        
	        // Wraps the path in a File; the file's bytes are read when the entity is written in
	        // getBody, not at this point.
	        return buildMultipartEntity(new File(imgPath), fileType, chatRoomId);
	    }

	    private HttpEntity buildMultipartEntity(File imgFile, String fileType, String chatRoomId) {
	        
	        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
	        
	        // STRICT mode writes standards-conformant multipart headers for each part.
	        builder.setMode(HttpMultipartMode.STRICT);
	        
	        String fileName = imgFile.getName();
	        // The part name sent is the file's own name on disk. The content type is taken as
	        // given from fileType, or generic binary when fileType is null.
	        builder.addBinaryBody("FILE", imgFile, contentTypeOf(fileType), fileName);
	        
	        // The token and room id travel as plain text parts under the same field names the JSON
	        // requests use.
	        builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());

            builder.addTextBody("CHATROOMID", chatRoomId);
	        
	        return builder.build();
	    }

	    @Override
	    public String getBodyContentType() {
	        // The content type carries the boundary generated by the builder, which the server
	        // needs to split the parts.
	        return mHttpEntity.getContentType().getValue();
	    }

	    @Override
	    public byte[] getBody() throws AuthFailureError {
	        // The whole entity, file included, is buffered in memory because Volley expects the
	        // body as a byte array.
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
	        try {
	            mHttpEntity.writeTo(bos);
	        } catch (IOException e) {
	            Log.e("test", "IOException writing to ByteArrayOutputStream");
	        }
	        return bos.toByteArray();
	    }

	    @Override
	    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
	        
	    	// The charset comes from the response Content-Type header, and Volley's parser falls
	    	// back to ISO-8859-1 when none is given.
	    	try {
	            String json = new String(
	                    response.data,
	                    HttpHeaderParser.parseCharset(response.headers));
	            
	            // Cache headers are passed along so Volley can apply its normal response caching.
	            return Response.success(
	                    new JSONObject(json),
	                    HttpHeaderParser.parseCacheHeaders(response));
	        } catch (UnsupportedEncodingException e) {
	            // Decoding or JSON failures become ParseError, which Volley sends to the error
	            // listener, so the tasks report them as code 9999.
	            return Response.error(new ParseError(e));
	        } catch (JSONException e) {
	            return Response.error(new ParseError(e));
	        }
	    }

	    @Override
	    protected void deliverResponse(JSONObject response) {
	        // Called by Volley only for successful parses.
	        mListener.onResponse(response);
	    }
	}

    /**
     * Looks up a MIME type from the extension at the end of the given path or URL, for example
     * "photo.jpg" gives "jpg" and then "image/jpeg". It returns null when the extension is missing
     * or not known to Android's MimeTypeMap.
     */
    static public String getMimeType(String url) {

        String type = null;

        // MimeTypeMap.getFileExtensionFromUrl returns an empty string rather than null when it
        // finds no extension, and the empty extension then maps to a null type.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);

        if (extension != null) {
            type =  MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

}
