/*
 * Each public method creates a small task object and calls its start(). start() assembles the
 * request body, attaches a success and an error listener, and adds the request to the inherited
 * mRequestQueue. On a reply, EECError.genError(response) is checked first, and only a null result
 * leads to the OK callback, where RESULT is parsed into data objects. A caller can get three kinds
 * of error: the server's own EECError, EECError.UNKNOWERROR when RESULT cannot be parsed, and an
 * EECError with code 9999 and Volley's message when the request itself fails. The token is read
 * from PreferenceMgr when each body is built, so a token stored later never reaches a request that
 * has already started.
 */
package index.chat.dataAgent;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import index.chat.base.PreferenceMgr;
import index.chat.data.issue.ArticleAttachData;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.CreateIssueInfo;
import index.chat.data.issue.CreateIssueReplyInfo;
import index.chat.data.issue.EditArticleInfo;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueReply;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.CreateArticleReplyRequestParam;
import index.chat.dataAgent.core.requestParam.CreateArticleRequestParam;
import index.chat.dataAgent.core.requestParam.EditArticleRequestParam;
import index.chat.dataAgent.core.requestParam.GetArticleListRequestParam;
import index.chat.dataAgent.core.requestParam.GetArticleReplyRequestParam;
import index.chat.dataAgent.core.requestParam.SearchArticleRequestParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the article (issue board) endpoints. The lists and the search post JSON with the stored
 * token; creating an article or a reply and editing an article post multipart forms, with one
 * file part per attached image. Every call answers once through its callback.
 */
public class ArticleDataAgent extends BaseDataAgent {
    /**
     * Endpoint names; each task passes its name to DataConstants.genUrl to get the address it
     * posts to.
     */
    private static final String apiName_getArticleCate = "article/getArticleCate";
    private static final String apiName_getArticleList = "article/getArticleList";
    private static final String apiName_searchArticle = "article/searchArticle";
    private static final String apiName_getArticleReply = "article/getArticleReply";
    private static final String apiName_createArticle = "article/createArticle";
    private static final String apiName_createArticleReply = "article/createArticleReply";
    private static final String apiName_editArticle = "article/editArticle";

    /**
     * mContext and mRequestQueue, which every task below uses, are not declared in this class and
     * are inherited from BaseDataAgent; the listener is passed on to the superclass unchanged.
     */
    public ArticleDataAgent(Context context, ITokenExpireListener listener) {
        super(context, listener);
    }

    /**
     * The category pair is the only callback pair that does not get its request param back. The
     * other pairs receive it, so a caller with several pages or searches in flight can tell which
     * reply belongs to which request.
     */
    public interface GetArticleCateCallback {
        void onGetArticleCateOK(ArrayList<ArticleCate> cates);
        void onGetArticleCateError(EECError error);
    }

    public interface GetArticleListCallback {
        void onGetArticleListOK(GetArticleListRequestParam requestParam, ArrayList<IssueItem> issues);
        void onGetArticleListError(GetArticleListRequestParam requestParam, EECError error);
    }

    public interface SearchArticleCallback {
        void onSearchArticleOK(SearchArticleRequestParam requestParam, ArrayList<IssueItem> issues);
        void onSearchArticleError(SearchArticleRequestParam requestParam, EECError error);
    }

    public interface GetArticleReplyCallback {
        /**
         * @param totalCount the number of replies the article has in all, not only this page
         */
        void onGetArticleReplyOK(GetArticleReplyRequestParam requestParam, ArrayList<IssueReply> replies, int totalCount);
        void onGetArticleReplyError(GetArticleReplyRequestParam requestParam, EECError error);
    }

    public interface CreateArticleCallback {
        void onCreateArticleOK(CreateArticleRequestParam requestParam, CreateIssueInfo info);
        void onCreateArticleError(CreateArticleRequestParam requestParam, EECError error);
    }

    public interface CreateArticleReplyCallback {
        void onCreateArticleReplyOK(CreateArticleReplyRequestParam requestParam, CreateIssueReplyInfo info);
        void onCreateArticleReplyError(CreateArticleReplyRequestParam requestParam, EECError error);
    }

    public interface EditArticleCallback {
        void onEditArticleOK(EditArticleRequestParam requestParam, EditArticleInfo info);
        void onEditArticleError(EditArticleRequestParam requestParam, EECError error);
    }

    /**
     * A new task object per call keeps each request's callback apart from any other call in
     * flight. The method returns as soon as the request is queued.
     */
    public void getArticleCate(GetArticleCateCallback callback) {
        new GetArticleCateTask(callback).start();
    }

    public void getArticleList(GetArticleListRequestParam requestParam, GetArticleListCallback callback) {
        new GetArticleListTask(requestParam, callback).start();
    }

    public void searchArticle(SearchArticleRequestParam requestParam, SearchArticleCallback callback) {
        new SearchArticleTask(requestParam, callback).start();
    }

    public void getArticleReplyList(GetArticleReplyRequestParam requestParam, GetArticleReplyCallback callback) {
        new GetArticleReplyTask(requestParam, callback).start();
    }

    public void createArticle(CreateArticleRequestParam requestParam, CreateArticleCallback callback) {
        new CreateArticleTask(requestParam, callback).start();
    }

    public void createArticleReply(CreateArticleReplyRequestParam requestParam, CreateArticleReplyCallback callback) {
        new CreateArticleReplyTask(requestParam, callback).start();
    }

    public void editArticle(EditArticleRequestParam requestParam, EditArticleCallback callback) {
        new EditArticleTask(requestParam, callback).start();
    }

    /**
     * Categories take only the token. Each entry of the reply's RESULT array becomes one
     * ArticleCate, in the order the server sends them.
     */
    private class GetArticleCateTask {
        private GetArticleCateCallback callback;

        public GetArticleCateTask(GetArticleCateCallback callback) {
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getArticleCate);

            JSONObject jsonParams = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so when no token is stored the
                // body goes out without TOKEN rather than with a null.
                jsonParams.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
            } catch (Exception ex) {
                // do nothing
            }

            // Any exception while the body is filled is swallowed, and the request is still sent
            // with whatever keys were put before it.
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetArticleCate", "onResponse response = " + response);
                            try {
                                // A null result from genError is what marks success; any other
                                // value is handed to the caller as it is.
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    // getJSONArray throws when RESULT is missing or is not an
                                    // array, which ends in the catch and reports UNKNOWERROR. An
                                    // empty array gives an empty list and still counts as success.
                                    JSONArray jsonArray = response.getJSONArray("RESULT");
                                    ArrayList<ArticleCate> cates = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        cates.add(new ArticleCate(jsonArray.getJSONObject(i)));
                                    }
                                    callback.onGetArticleCateOK(cates);
                                } else {
                                    callback.onGetArticleCateError(eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("GetArticleCate", "parse error " + ex);
                                callback.onGetArticleCateError(EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures, timeouts, non-success HTTP statuses and a body
                            // that cannot be parsed as a JSON object all arrive here. The code is
                            // always 9999, and the message may be null.
                            callback.onGetArticleCateError(new EECError(9999, error.getMessage()));
                        }
                    }
            );

            // Queuing is the last step; the listeners above run only when Volley has finished the
            // request.
            mRequestQueue.add(request);
        }
    }

    private class GetArticleListTask {
        private GetArticleListRequestParam requestParam;
        private GetArticleListCallback callback;

        public GetArticleListTask(GetArticleListRequestParam requestParam, GetArticleListCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getArticleList);

            JSONObject jsonParams = new JSONObject();
            try {
                // The same null-token rule as for categories applies: with no stored token there
                // is no TOKEN key.
                jsonParams.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                // The list is paged by OFFSET and COUNT, whereas replies are paged by FROMID.
                jsonParams.put("CATEGORY", requestParam.category);
                jsonParams.put("OFFSET", requestParam.offset);
                jsonParams.put("COUNT", requestParam.count);
            } catch (Exception ex) {
                // do nothing
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetArticleList", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    // IssueItem looks its CATEGORY up in ResourceCenter's category
                                    // list, so getArticleCate must have answered first.
                                    callback.onGetArticleListOK(requestParam, parseIssueItems(response));
                                } else {
                                    callback.onGetArticleListError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("GetArticleList", "parse error " + ex);
                                callback.onGetArticleListError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetArticleListError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    /**
     * The body is the same as for the list, plus KEYWORD. The reply goes through the same
     * parseIssueItems, so search results and list results arrive as the same IssueItem type.
     */
    private class SearchArticleTask {
        private SearchArticleRequestParam requestParam;
        private SearchArticleCallback callback;

        public SearchArticleTask(SearchArticleRequestParam requestParam, SearchArticleCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_searchArticle);

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                jsonParams.put("CATEGORY", requestParam.category);
                // If keyword is null, put removes the key, so KEYWORD is left out rather than sent
                // empty.
                jsonParams.put("KEYWORD", requestParam.keyword);
                jsonParams.put("OFFSET", requestParam.offset);
                jsonParams.put("COUNT", requestParam.count);
            } catch (Exception ex) {
                // do nothing
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("SearchArticle", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    callback.onSearchArticleOK(requestParam, parseIssueItems(response));
                                } else {
                                    callback.onSearchArticleError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("SearchArticle", "parse error " + ex);
                                callback.onSearchArticleError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onSearchArticleError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    private class GetArticleReplyTask {
        private GetArticleReplyRequestParam requestParam;
        private GetArticleReplyCallback callback;

        public GetArticleReplyTask(GetArticleReplyRequestParam requestParam, GetArticleReplyCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_getArticleReply);

            JSONObject jsonParams = new JSONObject();
            try {
                jsonParams.put("TOKEN", PreferenceMgr.getInstance(mContext).getToken());
                jsonParams.put("ARTICLEID", requestParam.articleId);
                // -1 asks for the first page; otherwise the replies after this REPLYID.
                jsonParams.put("FROMID", requestParam.fromId);
                jsonParams.put("COUNT", requestParam.count);
            } catch (Exception ex) {
                // do nothing
            }

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    url,
                    jsonParams,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("GetArticleReply", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    // Replies keep the order of the RESULT array.
                                    JSONArray jsonArray = response.getJSONArray("RESULT");
                                    ArrayList<IssueReply> replies = new ArrayList<>();
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        replies.add(new IssueReply(jsonArray.getJSONObject(i)));
                                    }
                                    // Without TOTALCOUNT the page size stands in for the total.
                                    int totalCount = response.optInt("TOTALCOUNT", replies.size());
                                    // optInt also falls back when TOTALCOUNT is not a number, and
                                    // it accepts numeric strings. With 20 replies, a TOTALCOUNT of
                                    // "57" gives 57, and a TOTALCOUNT of "n/a" gives 20.
                                    callback.onGetArticleReplyOK(requestParam, replies, totalCount);
                                } else {
                                    callback.onGetArticleReplyError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("GetArticleReply", "parse error " + ex);
                                callback.onGetArticleReplyError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onGetArticleReplyError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    }
            );

            mRequestQueue.add(request);
        }
    }

    /**
     * An article is created from TITLE, CONTENT and CATEGORY as text parts plus the attachments as
     * file parts. MultipartRequest adds the token itself, so this task does not.
     */
    private class CreateArticleTask {
        private CreateArticleRequestParam requestParam;
        private CreateArticleCallback callback;

        public CreateArticleTask(CreateArticleRequestParam requestParam, CreateArticleCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_createArticle);

            // Title and content arrive URL-encoded from the request param.
            Map<String, String> textParts = new LinkedHashMap<>();
            // A LinkedHashMap keeps the parts in insertion order, so the form lists TITLE, CONTENT
            // and CATEGORY in that order after TOKEN.
            textParts.put("TITLE", requestParam.title);
            textParts.put("CONTENT", requestParam.content);
            // With no category object the value is null, and buildMultipartEntity then leaves out
            // the CATEGORY part instead of sending an empty field.
            textParts.put("CATEGORY", requestParam.category == null ? null : requestParam.category.category);

            // attachList and attachFiles travel separately. The first becomes the ATTACHINFO JSON
            // part and the second becomes the binary parts.
            MultipartRequest request = new MultipartRequest(
                    Request.Method.POST,
                    url,
                    textParts,
                    requestParam.attachList,
                    requestParam.attachFiles,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("CreateArticle", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    // Here RESULT must be a JSON object, unlike in the list calls;
                                    // an array or a missing RESULT throws and becomes UNKNOWERROR.
                                    CreateIssueInfo info = new CreateIssueInfo(response.getJSONObject("RESULT"));
                                    callback.onCreateArticleOK(requestParam, info);
                                } else {
                                    callback.onCreateArticleError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("CreateArticle", "parse error " + ex);
                                callback.onCreateArticleError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onCreateArticleError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    });

            // The entity was built in the constructor, so the token is already fixed. The attached
            // files are read only when Volley asks for the body, so they must still exist on disk
            // until the request is sent.
            mRequestQueue.add(request);
        }
    }

    /**
     * A reply carries only ARTICLEID and CONTENT, with no title or category, but it has the same
     * attachment parts as an article.
     */
    private class CreateArticleReplyTask {
        private CreateArticleReplyRequestParam requestParam;
        private CreateArticleReplyCallback callback;

        public CreateArticleReplyTask(CreateArticleReplyRequestParam requestParam, CreateArticleReplyCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_createArticleReply);

            Map<String, String> textParts = new LinkedHashMap<>();
            // Multipart text parts take strings, so the id is turned into text; an article id of
            // 42 is sent as the text 42.
            textParts.put("ARTICLEID", String.valueOf(requestParam.articleId));
            textParts.put("CONTENT", requestParam.content);

            MultipartRequest request = new MultipartRequest(
                    Request.Method.POST,
                    url,
                    textParts,
                    requestParam.attachList,
                    requestParam.attachFiles,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("CreateArticleReply", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    // The created reply's details come back in RESULT as an object
                                    // and become a CreateIssueReplyInfo.
                                    CreateIssueReplyInfo info = new CreateIssueReplyInfo(response.getJSONObject("RESULT"));
                                    callback.onCreateArticleReplyOK(requestParam, info);
                                } else {
                                    callback.onCreateArticleReplyError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("CreateArticleReply", "parse error " + ex);
                                callback.onCreateArticleReplyError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onCreateArticleReplyError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    });

            mRequestQueue.add(request);
        }
    }

    /**
     * An edit resends the full article: ARTICLEID selects it, and TITLE, CONTENT and CATEGORY
     * follow as on create. The same rule applies, so a null value leaves its part out.
     */
    private class EditArticleTask {
        private EditArticleRequestParam requestParam;
        private EditArticleCallback callback;

        public EditArticleTask(EditArticleRequestParam requestParam, EditArticleCallback callback) {
            this.requestParam = requestParam;
            this.callback = callback;
        }

        protected void start() {
            String url = DataConstants.genUrl(apiName_editArticle);

            Map<String, String> textParts = new LinkedHashMap<>();
            textParts.put("ARTICLEID", String.valueOf(requestParam.articleId));
            textParts.put("TITLE", requestParam.title);
            textParts.put("CONTENT", requestParam.content);
            textParts.put("CATEGORY", requestParam.category == null ? null : requestParam.category.category);

            MultipartRequest request = new MultipartRequest(
                    Request.Method.POST,
                    url,
                    textParts,
                    requestParam.attachList,
                    requestParam.attachFiles,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.d("EditArticle", "onResponse response = " + response);
                            try {
                                EECError eecError = EECError.genError(response);
                                if (eecError == null) {
                                    // RESULT must again be an object; if it is missing or an
                                    // array, the edit is reported as UNKNOWERROR even when the
                                    // server accepted it.
                                    EditArticleInfo info = new EditArticleInfo(response.getJSONObject("RESULT"));
                                    callback.onEditArticleOK(requestParam, info);
                                } else {
                                    callback.onEditArticleError(requestParam, eecError);
                                }
                            } catch (JSONException | ParseException ex) {
                                Log.d("EditArticle", "parse error " + ex);
                                callback.onEditArticleError(requestParam, EECError.UNKNOWERROR);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            callback.onEditArticleError(requestParam, new EECError(9999, error.getMessage()));
                        }
                    });

            mRequestQueue.add(request);
        }
    }

    /**
     * RESULT must be an array; one entry that fails to parse fails the whole list.
     */
    private ArrayList<IssueItem> parseIssueItems(JSONObject response) throws JSONException, ParseException {
        // getJSONArray throws JSONException when RESULT is missing or is not an array, and
        // getJSONObject throws when an entry is not an object. Either case makes the calling task
        // report UNKNOWERROR.
        JSONArray jsonArray = response.getJSONArray("RESULT");
        ArrayList<IssueItem> issues = new ArrayList<>();
        // Entries keep the server's order. An empty RESULT array returns an empty list, which
        // callers receive as a successful empty page.
        for (int i = 0; i < jsonArray.length(); i++) {
            issues.add(new IssueItem(jsonArray.getJSONObject(i)));
        }
        return issues;
    }

    /**
     * Volley request that posts a multipart form: TOKEN, the given text parts (a null value is left
     * out), ATTACHINFO (the attachment descriptors as a JSON array) and one binary part per key of
     * attachFiles ("FILE1".."FILEn"), and parses the reply as a JSON object. The entity is built once,
     * in the constructor.
     */
    private class MultipartRequest extends Request<JSONObject> {

        /**
         * The entity is built once so that the boundary named in getBodyContentType and the bytes
         * from getBody always match. Building a second entity would generate a different random
         * boundary.
         */
        private HttpEntity mHttpEntity;
        /**
         * Volley's Request keeps only the error listener, so the success listener is held here and
         * called from deliverResponse.
         */
        private Response.Listener<JSONObject> mListener;

        public MultipartRequest(
                int method,
                String url,
                Map<String, String> textParts,
                List<JSONObject> attachList,
                HashMap<String, ArticleAttachData> attachFiles,
                Response.Listener<JSONObject> listener,
                Response.ErrorListener errorListener) {

            super(method, url, errorListener);

            this.mListener = listener;

            // Because the entity is built in the constructor, the token is read now, on the thread
            // that creates the request, and not when the queue sends it.
            mHttpEntity = buildMultipartEntity(textParts, attachList, attachFiles);
        }

        private HttpEntity buildMultipartEntity(Map<String, String> textParts, List<JSONObject> attachList,
                                                HashMap<String, ArticleAttachData> attachFiles) {

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setMode(HttpMultipartMode.STRICT);

            // TOKEN is always the first part. It is read from PreferenceMgr here rather than
            // passed in, which is why the three multipart tasks never add it.
            builder.addTextBody("TOKEN", PreferenceMgr.getInstance(mContext).getToken());

            for (Map.Entry<String, String> entry : textParts.entrySet()) {
                if (entry.getValue() != null) {
                    // addTextBody with only a name and a value uses the library's default
                    // plain-text type in ISO-8859-1. Text outside that charset therefore has to be
                    // encoded before it reaches this builder.
                    builder.addTextBody(entry.getKey(), entry.getValue());
                }
            }

            // A null attachList becomes an empty array, so ATTACHINFO is always sent: "[]" when
            // nothing is attached, or a two-element JSON array when there are two descriptors.
            JSONArray attachInfo = new JSONArray(attachList == null ? new ArrayList<JSONObject>() : attachList);
            // Unlike the other text parts, this part is labelled application/json.
            builder.addTextBody("ATTACHINFO", attachInfo.toString(), ContentType.APPLICATION_JSON);

            if (attachFiles != null) {
                // HashMap iteration order is unspecified, so the FILE parts can come out in any
                // order; each file is identified only by its part name, not by its position.
                for (Map.Entry<String, ArticleAttachData> entry : attachFiles.entrySet()) {
                    ArticleAttachData attach = entry.getValue();
                    // A null entry, or one with no filePath, is skipped without notice; its
                    // descriptor in ATTACHINFO is not removed.
                    if (attach == null || attach.filePath == null) {
                        continue;
                    }
                    File file = new File(attach.filePath);
                    // The part name is the map key and the filename is the file's own name. The
                    // file's contents are read only when the entity is written, in getBody.
                    builder.addBinaryBody(entry.getKey(), file, contentTypeOf(attach.fileType), file.getName());
                }
            }

            return builder.build();
        }

        @Override
        public String getBodyContentType() {
            // Returns multipart/form-data with this entity's boundary, which Volley sends as the
            // Content-Type header.
            return mHttpEntity.getContentType().getValue();
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // The whole body, attached files included, is held in memory as one byte array.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                // An IOException, such as an attached file that no longer exists, is only logged.
                // The bytes written up to that point are then returned as the body.
                mHttpEntity.writeTo(bos);
            } catch (IOException e) {
                Log.e("ArticleDataAgent", "IOException writing to ByteArrayOutputStream");
            }
            return bos.toByteArray();
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
            try {
                // HttpHeaderParser.parseCharset takes the charset from the Content-Type header and
                // falls back to ISO-8859-1 when the header names none.
                String json = new String(
                        response.data,
                        HttpHeaderParser.parseCharset(response.headers));

                // Only a top-level JSON object succeeds. An array or plain text throws
                // JSONException, becomes a ParseError and reaches the task's error listener as
                // code 9999.
                return Response.success(
                        new JSONObject(json),
                        HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            } catch (JSONException e) {
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(JSONObject response) {
            // Runs the task's success listener, where EECError.genError still decides between the
            // OK and the error callback.
            mListener.onResponse(response);
        }
    }
}
