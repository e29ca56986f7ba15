/*
 * Part of the stand-in for the app's server (which cannot be had here): the issues board (article/*),
 * ads, news and web links, stores, FAQ and customer-service questions, shipping (cargo) orders,
 * vouchers and e-books. What a server holds comes from content.json; what users make is kept here.
 * One method per call.
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubserver.Db.User;
import stubserver.StubServer.ApiError;
import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

class ContentApi {

    static class Article {
        int id, userId;
        String category, title, content;
        JSONArray attach;
        long created, updated;
        List<Reply> replies = new ArrayList<Reply>();
    }

    static class Reply {
        int id, userId;
        String content;
        JSONArray attach;
        long created;
    }

    static class Question {
        int id, userId;
        String userName, phone, cate;
        List<JSONObject> msgs = new ArrayList<JSONObject>();
        long questionDate, answerDate;
        boolean read = true;
    }

    private final Db mDb;
    private final List<Article> mArticles = new ArrayList<Article>();
    private final List<Question> mQuestions = new ArrayList<Question>();
    private final List<JSONObject> mShipping = new ArrayList<JSONObject>();
    private final Map<Integer, Integer> mAdClicks = new HashMap<Integer, Integer>();
    private final Map<Integer, Integer> mDownloads = new HashMap<Integer, Integer>();

    ContentApi(Db db) throws Exception {
        mDb = db;
        JSONArray seed = db.mContent.optJSONArray("articles");
        for (int i = 0; seed != null && i < seed.length(); i++) {
            JSONObject o = seed.getJSONObject(i);
            Article a = new Article();
            a.id = db.nextId("article");
            a.userId = o.getInt("USERID");
            a.category = o.getString("CATEGORY");
            a.title = o.getString("TITLE");
            a.content = o.getString("CONTENT");
            a.attach = o.optJSONArray("ATTACHINFO") == null ? new JSONArray() : o.getJSONArray("ATTACHINFO");
            a.created = a.updated = db.mStarted - o.optInt("AGEHOURS") * Db.HOUR;
            mArticles.add(0, a);
        }
    }

    void register(Map<String, Handler> r) {
        r.put("article/getArticleCate", this::getArticleCate);
        r.put("article/getArticleList", this::getArticleList);
        r.put("article/searchArticle", this::searchArticle);
        r.put("article/getArticleReply", this::getArticleReply);
        r.put("article/createArticle", this::createArticle);
        r.put("article/createArticleReply", this::createArticleReply);
        r.put("article/editArticle", this::editArticle);
        r.put("ad/getAdList", this::getAdList);
        r.put("ad/addAdClickCount", this::addAdClickCount);
        r.put("ad/appGetMarquee", req -> item(req, "marquee"));
        r.put("news/getNewsWebList", req -> result(req, byPosition(mDb.mContent.getJSONArray("newsLinks"))));
        r.put("game/getGameWebList", req -> result(req, byPosition(mDb.mContent.getJSONArray("gameLinks"))));
        r.put("shopping/getShopping", req -> result(req, mDb.mContent.getJSONObject("shopping")));
        r.put("fb/getFB", req -> result(req, mDb.mContent.getJSONObject("fb")));
        r.put("agency/getAgency", req -> result(req, mDb.mContent.getJSONObject("agency")));
        r.put("store/getStoreList", this::getStoreList);
        r.put("store/searchStore", this::searchStore);
        r.put("user/getFAQCategory", req -> result(req, mDb.mContent.getJSONArray("faqCategories")));
        r.put("user/getFAQList", this::getFAQList);
        r.put("question/getQuestionCateList", req -> result(req, mDb.mContent.getJSONArray("questionCategories")));
        r.put("question/createQuestion", this::createQuestion);
        r.put("question/getQuestionList", this::getQuestionList);
        r.put("question/getQAList", this::getQAList);
        r.put("question/markQuestionRead", this::markQuestionRead);
        r.put("question/sendQuestion", this::sendQuestion);
        r.put("shipping/getShippingOrderUnReadCount", this::getShippingOrderUnReadCount);
        r.put("shipping/getBoxsizes", req -> result(req, mDb.mContent.getJSONArray("boxSizes")));
        r.put("shipping/createShippingOrder", this::createShippingOrder);
        r.put("shipping/getShippingOrderList", this::getShippingOrderList);
        r.put("shipping/getShippingOrderDetail", this::getShippingOrderDetail);
        r.put("shipping/markShippingOrderRead", this::markShippingOrderRead);
        r.put("voucher/getSelfUsefulVoucherList", this::getSelfUsefulVoucherList);
        r.put("voucher/getSelfVoucherList", this::getSelfVoucherList);
        r.put("ebook/getEBookList", this::getEBookList);
        r.put("ebook/getEBookInfo", this::getEBookInfo);
        r.put("ebook/addDownloadCount", this::addDownloadCount);
    }

    /** {RESULT: value} for a signed-in user. */
    private Object result(Req r, Object value) throws Exception {
        mDb.me(r);
        return new JSONObject().put("RESULT", value);
    }

    private Object item(Req r, String contentKey) throws Exception {
        mDb.me(r);
        return mDb.mContent.getJSONObject(contentKey);
    }

    private static JSONArray byPosition(JSONArray items) throws Exception {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            list.add(items.getJSONObject(i));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optInt("POSITION") - b.optInt("POSITION");
            }
        });
        return new JSONArray(list);
    }

    // ---- issues board (titles and contents travel URL-encoded; dates are Taipei time labelled Z)

    private Object getArticleCate(Req r) throws Exception {
        return result(r, byPosition(mDb.mContent.getJSONArray("articleCategories")));
    }

    private Object getArticleList(Req r) throws Exception {
        return articles(r, null);
    }

    /** KEYWORD arrives URL-encoded; it is looked for in titles and contents. */
    private Object searchArticle(Req r) throws Exception {
        return articles(r, Db.urlDecode(r.need("KEYWORD")).trim().toLowerCase());
    }

    private Object articles(Req r, String keyword) throws Exception {
        User me = mDb.me(r);
        String category = r.str("CATEGORY", "ALL");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Article a : mArticles) {
            if ((category.equals("ALL") || category.equals(a.category)) && (keyword == null
                    || a.title.toLowerCase().contains(keyword) || a.content.toLowerCase().contains(keyword))) {
                found.add(issueJson(me, a));
            }
        }
        return new JSONObject().put("RESULT", UserApi.page(found, r.num("OFFSET", 0), r.num("COUNT", 10)));
    }

    private JSONObject issueJson(User viewer, Article a) throws Exception {
        User author = mDb.user(a.userId);
        return new JSONObject().put("ARTICLEID", a.id).put("USERID", a.userId).put("CATEGORY", a.category)
                .put("CREATEDATE", Db.isoTaipei(a.created)).put("UPDATEDATE", Db.isoTaipei(a.updated))
                .put("REPLYCOUNT", a.replies.size()).put("ARTICLETITLE", Db.urlEncode(a.title))
                .put("CONTENT", Db.urlEncode(a.content)).put("NAME", mDb.userJson(viewer, author).getString("NAME"))
                .put("ATTACHINFO", a.attach);
    }

    /** Replies after FROMID (-1: from the first), oldest first, with TOTALCOUNT. */
    private Object getArticleReply(Req r) throws Exception {
        User me = mDb.me(r);
        Article a = article(r.num("ARTICLEID"));
        int from = r.num("FROMID", -1);
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Reply rep : a.replies) {
            if (rep.id > from) {
                User u = mDb.user(rep.userId);
                JSONObject view = mDb.userJson(me, u);
                found.add(new JSONObject().put("REPLYID", rep.id).put("ARTICLEID", a.id)
                        .put("CREATEDATE", Db.isoTaipei(rep.created)).put("UPDATEDATE", Db.isoTaipei(rep.created))
                        .put("CONTENT", Db.urlEncode(rep.content)).put("USERID", u.id).put("GENDER", u.gender)
                        .put("NAME", view.get("NAME")).put("ISBLOCKADE", view.get("ISBLOCKADE"))
                        .put("ISFRIEND", view.get("ISFRIEND")).put("ATTACHINFO", rep.attach));
            }
        }
        return new JSONObject().put("RESULT", UserApi.page(found, 0, r.num("COUNT", 20)))
                .put("TOTALCOUNT", a.replies.size());
    }

    /** Multipart: TITLE, CONTENT (URL-encoded), CATEGORY, ATTACHINFO, FILE1..n. */
    private Object createArticle(Req r) throws Exception {
        User me = mDb.me(r);
        Article a = new Article();
        a.id = mDb.nextId("article");
        a.userId = me.id;
        a.category = category(r.need("CATEGORY"));
        a.title = Db.urlDecode(r.need("TITLE"));
        a.content = Db.urlDecode(r.need("CONTENT"));
        a.attach = attachments(r);
        a.created = a.updated = System.currentTimeMillis();
        mArticles.add(0, a);
        return new JSONObject().put("RESULT", new JSONObject().put("ARTICLEID", a.id)
                .put("ARTICLETITLE", Db.urlEncode(a.title)).put("ARTICLECONTENT", Db.urlEncode(a.content))
                .put("CATEGORY", a.category).put("CREATEDATE", Db.isoTaipei(a.created))
                .put("UPDATEDATE", Db.isoTaipei(a.updated)).put("ATTACHINFO", a.attach));
    }

    private Object createArticleReply(Req r) throws Exception {
        User me = mDb.me(r);
        Article a = article(r.num("ARTICLEID"));
        Reply rep = new Reply();
        rep.id = mDb.nextId("reply");
        rep.userId = me.id;
        rep.content = Db.urlDecode(r.need("CONTENT"));
        rep.attach = attachments(r);
        rep.created = System.currentTimeMillis();
        a.replies.add(rep);
        return new JSONObject().put("RESULT", new JSONObject().put("ARTICLEREPLYID", rep.id).put("ARTICLEID", a.id)
                .put("USERID", me.id).put("REPLYCONTENT", Db.urlEncode(rep.content))
                .put("CREATEDATE", Db.isoTaipei(rep.created)).put("UPDATEDATE", Db.isoTaipei(rep.created))
                .put("ATTACHINFO", rep.attach));
    }

    /** Only the author may edit (401). ORIIMAGE/ORIYOUTUBE entries keep their URLs. Dates in UTC here. */
    private Object editArticle(Req r) throws Exception {
        User me = mDb.me(r);
        Article a = article(r.num("ARTICLEID"));
        if (a.userId != me.id) {
            throw new ApiError(401, "permission denied");
        }
        a.title = Db.urlDecode(r.need("TITLE"));
        a.content = Db.urlDecode(r.need("CONTENT"));
        a.category = category(r.str("CATEGORY", a.category));
        a.attach = attachments(r);
        a.updated = System.currentTimeMillis();
        return new JSONObject().put("RESULT", new JSONObject().put("ARTICLEID", a.id)
                .put("ARTICLETITLE", Db.urlEncode(a.title)).put("ARTICLECONTENT", Db.urlEncode(a.content))
                .put("CATEGORY", a.category).put("CREATEDATE", Db.iso(a.created)).put("UPDATEDATE", Db.iso(a.updated))
                .put("ATTACHINFO", a.attach));
    }

    private Article article(int id) throws ApiError {
        for (Article a : mArticles) {
            if (a.id == id) {
                return a;
            }
        }
        throw new ApiError(404, "no such article " + id);
    }

    private String category(String category) throws Exception {
        JSONArray cates = mDb.mContent.getJSONArray("articleCategories");
        for (int i = 0; i < cates.length(); i++) {
            if (cates.getJSONObject(i).getString("CATEGORY").equals(category) && !category.equals("ALL")) {
                return category;
            }
        }
        throw new ApiError(400, "no such category " + category);
    }

    /** ATTACHINFO [{TYPE YOUTUBE|ORIYOUTUBE|ORIIMAGE, URL} | {TYPE IMAGE, KEY FILEn}] → [{TYPE YOUTUBE|IMAGE, URL}]. */
    private JSONArray attachments(Req r) throws Exception {
        JSONArray in = r.arr("ATTACHINFO"), out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = in.getJSONObject(i);
            String type = o.getString("TYPE");
            if (type.equals("IMAGE")) {
                String url = mDb.keep(r.file(o.getString("KEY")));
                if (url == null) {
                    throw new ApiError(400, "missing " + o.getString("KEY"));
                }
                out.put(new JSONObject().put("TYPE", "IMAGE").put("URL", url));
            } else {
                out.put(new JSONObject().put("TYPE", type.endsWith("IMAGE") ? "IMAGE" : "YOUTUBE").put("URL", o.getString("URL")));
            }
        }
        return out;
    }

    // ---- ads

    /** The content's ads that run now, by PRIORITY. */
    private Object getAdList(Req r) throws Exception {
        mDb.me(r);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        JSONArray groups = mDb.mContent.getJSONArray("ads"), result = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray ads = groups.getJSONObject(i).getJSONArray("Ads");
            List<JSONObject> running = new ArrayList<JSONObject>();
            for (int j = 0; j < ads.length(); j++) {
                JSONObject ad = ads.getJSONObject(j);
                if (iso.parse(ad.getString("STARTTIME")).getTime() <= now && now < iso.parse(ad.getString("ENDTIME")).getTime()) {
                    running.add(ad);
                }
            }
            Collections.sort(running, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return a.optInt("PRIORITY") - b.optInt("PRIORITY");
                }
            });
            result.put(new JSONObject().put("TYPE", groups.getJSONObject(i).getString("TYPE")).put("Ads", new JSONArray(running)));
        }
        return new JSONObject().put("RESULT", result);
    }

    private Object addAdClickCount(Req r) throws Exception {
        mDb.me(r);
        int id = r.num("ADID");
        mAdClicks.put(id, mAdClicks.containsKey(id) ? mAdClicks.get(id) + 1 : 1);
        return null;
    }

    // ---- stores

    /** With HASGEO, nearest to LAN (latitude) / LNG first; else in the content's order. */
    private Object getStoreList(Req r) throws Exception {
        mDb.me(r);
        List<JSONObject> stores = list(mDb.mContent.getJSONArray("stores"));
        if (r.bool("HASGEO", false)) {
            final double lat = r.dbl("LAN", 0), lng = r.dbl("LNG", 0);
            Collections.sort(stores, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject a, JSONObject b) {
                    return Double.compare(distance(a, lat, lng), distance(b, lat, lng));
                }
            });
        }
        return new JSONObject().put("RESULT", UserApi.page(stores, r.num("OFFSET", 0), r.num("COUNT", 20)));
    }

    private static double distance(JSONObject store, double lat, double lng) {
        double dLat = store.optDouble("LAT", 0) - lat, dLng = store.optDouble("LNG", 0) - lng;
        return dLat * dLat + dLng * dLng;
    }

    private Object searchStore(Req r) throws Exception {
        mDb.me(r);
        String key = r.need("KEY").trim().toLowerCase();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject s : list(mDb.mContent.getJSONArray("stores"))) {
            for (String field : new String[]{"TITLE", "TWTITLE", "ENTITLE", "ADDRESS", "TWADDRESS", "ENADDRESS"}) {
                if (s.optString(field).toLowerCase().contains(key)) {
                    found.add(s);
                    break;
                }
            }
        }
        return new JSONObject().put("RESULT", UserApi.page(found, r.num("OFFSET", 0), r.num("COUNT", 20)));
    }

    private static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    // ---- FAQ and customer-service questions

    private Object getFAQList(Req r) throws Exception {
        mDb.me(r);
        int category = r.num("CATEGORYID");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject faq : list(mDb.mContent.getJSONArray("faqs"))) {
            if (faq.getInt("CATEGORYID") == category) {
                found.add(faq);
            }
        }
        return new JSONObject().put("RESULT", UserApi.page(found, r.num("OFFSET", 0), r.num("COUNT", 20)));
    }

    private Object createQuestion(Req r) throws Exception {
        User me = mDb.me(r);
        Question q = new Question();
        q.id = mDb.nextId("question");
        q.userId = me.id;
        q.userName = r.str("USERNAME", me.name);
        q.phone = r.str("USERPHONE", me.mobile);
        q.cate = r.need("QUESTIONCATE");
        mQuestions.add(q);
        addQA(q, "Q", r.need("MSG"), me.name);
        return new JSONObject().put("QUESTIONID", q.id);
    }

    private void addQA(Question q, String type, String msg, String name) throws Exception {
        long now = System.currentTimeMillis();
        q.msgs.add(new JSONObject().put("TYPE", type).put("MSGID", mDb.nextId("qa")).put("MSG", msg)
                .put("ANSWERNAME", name).put("CREATEDATE", Db.iso(now)));
        if (type.equals("Q")) {
            q.questionDate = now;
        } else {
            q.answerDate = now;
            q.read = false;
        }
    }

    /** ORDERTYPE "Q": by the latest question, "A": by the latest answer. */
    private Object getQuestionList(Req r) throws Exception {
        User me = mDb.me(r);
        final boolean byAnswer = "A".equals(r.str("ORDERTYPE"));
        List<Question> mine = new ArrayList<Question>();
        for (Question q : mQuestions) {
            if (q.userId == me.id) {
                mine.add(q);
            }
        }
        Collections.sort(mine, new Comparator<Question>() {
            @Override
            public int compare(Question a, Question b) {
                return Long.compare(byAnswer ? b.answerDate : b.questionDate, byAnswer ? a.answerDate : a.questionDate);
            }
        });
        List<JSONObject> out = new ArrayList<JSONObject>();
        for (Question q : mine) {
            JSONObject cate = questionCategory(q.cate);
            int answers = 0;
            for (JSONObject m : q.msgs) {
                answers += m.getString("TYPE").equals("A") ? 1 : 0;
            }
            out.add(new JSONObject().put("CATE", q.cate).put("CATETITLEEN", cate.optString("ENTITLE", q.cate))
                    .put("CATETITLETW", cate.optString("TITLETW", q.cate)).put("USERNAME", q.userName)
                    .put("QUESTIONID", q.id).put("APPLYTOTAL", answers).put("ISREAD", q.read ? 1 : 0)
                    .put("STATUS", answers > 0 ? 1 : 0)
                    .put("AUPDTEDATE", q.answerDate == 0 ? JSONObject.NULL : Db.isoTaipei(q.answerDate))
                    .put("QUPDTEDATE", Db.isoTaipei(q.questionDate)));
        }
        return new JSONObject().put("RESULT", UserApi.page(out, r.num("OFFSET", 0), r.num("SIZE", 20)));
    }

    private JSONObject questionCategory(String cate) throws Exception {
        for (JSONObject c : list(mDb.mContent.getJSONArray("questionCategories"))) {
            if (c.optString("CATE").equals(cate)) {
                return c;
            }
        }
        return new JSONObject();
    }

    private Question question(Req r, User me) throws ApiError {
        int id = r.num("QUESTIONID");
        for (Question q : mQuestions) {
            if (q.id == id && q.userId == me.id) {
                return q;
            }
        }
        throw new ApiError(404, "no such question " + id);
    }

    private Object getQAList(Req r) throws Exception {
        User me = mDb.me(r);
        return new JSONObject().put("RESULT", UserApi.page(question(r, me).msgs, r.num("OFFSET", 0), r.num("SIZE", 30)));
    }

    private Object markQuestionRead(Req r) throws Exception {
        User me = mDb.me(r);
        question(r, me).read = true;
        return null;
    }

    private Object sendQuestion(Req r) throws Exception {
        User me = mDb.me(r);
        addQA(question(r, me), "Q", r.need("MSG"), me.name);
        return null;
    }

    // ---- shipping (cargo) orders

    private Object getShippingOrderUnReadCount(Req r) throws Exception {
        User me = mDb.me(r);
        int count = 0;
        for (JSONObject o : mShipping) {
            count += o.getInt("USER") == me.id && o.getInt("ISREAD") == 0 ? 1 : 0;
        }
        return new JSONObject().put("COUNT", count);
    }

    /** Multipart (UTF-8 text parts), optional IMG. Dates yyyy/MM/dd. */
    private Object createShippingOrder(Req r) throws Exception {
        User me = mDb.me(r);
        JSONObject country = null, box = null;
        for (JSONObject c : list(mDb.mContent.getJSONArray("boxSizes"))) {
            if (c.optString("COUNTRY").equals(r.need("COUNTRY"))) {
                country = c;
                for (JSONObject b : list(c.getJSONArray("BOXS"))) {
                    if (b.optString("BOXSIZE").equals(r.need("BOXSIZE"))) {
                        box = b;
                    }
                }
            }
        }
        if (country == null || box == null) {
            throw new ApiError(400, "no such country or box size");
        }
        int id = mDb.nextId("shipping");
        long now = System.currentTimeMillis();
        mShipping.add(0, new JSONObject().put("USER", me.id).put("ISREAD", 1).put("SHIPPINGID", id)
                .put("USERNAME", r.need("USERNAME")).put("USERPHONE", r.need("USERPHONE")).put("USERNO", r.str("USERNO", me.idNum))
                .put("COUNTRY", country.getString("COUNTRY")).put("BOXSIZE", box.getString("BOXSIZE"))
                .put("BOXCOUNT", r.num("BOXCOUNT", 1)).put("ADDRESS", r.need("ADDRESS")).put("IMG", Db.orNull(mDb.keep(r.file("IMG"))))
                .put("ORDERNO", "S" + Db.format(now, "yyyyMMdd", "Asia/Taipei") + String.format("%04d", id)).put("STATUS", 0)
                .put("COUNTRY_TITLETW", country.optString("TITLETW")).put("COUNTRY_TITLEEN", country.optString("TITLEEN"))
                .put("BOXSIZE_TITLE", box.optString("TITLE")).put("MESSAGE", r.str("MESSAGE", ""))
                .put("RECEIVEDATE", Db.isoDay(r.str("RECEIVEDATE"))).put("CONTACTDATE", Db.isoDay(r.str("CONTACTDATE")))
                .put("CREATEDATE", Db.isoTaipei(now)).put("SENDDATE", JSONObject.NULL));
        return null;
    }

    private Object getShippingOrderList(Req r) throws Exception {
        User me = mDb.me(r);
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject o : mShipping) {
            if (o.getInt("USER") == me.id) {
                mine.add(new JSONObject().put("SHIPPINGID", o.get("SHIPPINGID")).put("ISREAD", o.get("ISREAD"))
                        .put("CREATEDATE", o.get("CREATEDATE")).put("STATUS", o.get("STATUS")));
            }
        }
        return new JSONObject().put("RESULT", UserApi.page(mine, r.num("OFFSET", 0), r.num("SIZE", 20)));
    }

    private JSONObject shipping(Req r, User me) throws Exception {
        int id = r.num("SHIPPINGID");
        for (JSONObject o : mShipping) {
            if (o.getInt("SHIPPINGID") == id && o.getInt("USER") == me.id) {
                return o;
            }
        }
        throw new ApiError(404, "no such shipping order " + id);
    }

    private Object getShippingOrderDetail(Req r) throws Exception {
        JSONObject detail = new JSONObject(shipping(r, mDb.me(r)).toString());
        detail.remove("USER");
        return detail;
    }

    private Object markShippingOrderRead(Req r) throws Exception {
        shipping(r, mDb.me(r)).put("ISREAD", 1);
        return null;
    }

    // ---- vouchers

    private Object getSelfUsefulVoucherList(Req r) throws Exception {
        return vouchers(r, false, 0, Integer.MAX_VALUE);
    }

    private Object getSelfVoucherList(Req r) throws Exception {
        return vouchers(r, r.bool("FORCEEXPIRE", false), r.num("OFFSET", 0), r.num("COUNT", Integer.MAX_VALUE));
    }

    /** My vouchers; unused and unexpired ones only unless withSpent. ENDDATE is Taipei time. */
    private Object vouchers(Req r, boolean withSpent, int offset, int count) throws Exception {
        User me = mDb.me(r);
        long now = System.currentTimeMillis();
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Db.Voucher v : mDb.mVouchers) {
            boolean expired = v.end <= now;
            if (v.userId == me.id && (withSpent || !(v.used || expired))) {
                found.add(new JSONObject().put("VOUCHERID", v.id).put("NAME", v.name).put("PRICE", v.price)
                        .put("ISUSED", v.used ? 1 : 0).put("ISEXPIRE", expired ? 1 : 0)
                        .put("ENDDATE", Db.format(v.end, "yyyy-MM-dd'T'HH:mm:ss", "Asia/Taipei")));
            }
        }
        return new JSONObject().put("RESULT", UserApi.page(found, offset, count));
    }

    // ---- e-books

    private Object getEBookList(Req r) throws Exception {
        mDb.me(r);
        JSONArray cats = new JSONArray(mDb.mContent.getJSONArray("ebooks").toString());
        for (int i = 0; i < cats.length(); i++) {
            JSONArray books = cats.getJSONObject(i).getJSONArray("TIM");
            for (int j = 0; j < books.length(); j++) {
                withDownloads(books.getJSONObject(j));
            }
        }
        return new JSONObject().put("RESULT", cats);
    }

    private JSONObject withDownloads(JSONObject book) throws Exception {
        Integer n = mDownloads.get(book.getInt("TIMID"));
        return book.put("TIMCNTDOWNLOAD", book.optInt("TIMCNTDOWNLOAD") + (n == null ? 0 : n));
    }

    private Object getEBookInfo(Req r) throws Exception {
        mDb.me(r);
        JSONArray ids = r.arr("TIMIDS"), result = new JSONArray();
        JSONArray cats = mDb.mContent.getJSONArray("ebooks");
        for (int k = 0; k < ids.length(); k++) {
            for (int i = 0; i < cats.length(); i++) {
                JSONArray books = cats.getJSONObject(i).getJSONArray("TIM");
                for (int j = 0; j < books.length(); j++) {
                    if (books.getJSONObject(j).getInt("TIMID") == ids.getInt(k)) {
                        result.put(withDownloads(new JSONObject(books.getJSONObject(j).toString())));
                    }
                }
            }
        }
        return new JSONObject().put("RESULT", result);
    }

    private Object addDownloadCount(Req r) throws Exception {
        mDb.me(r);
        int id = r.num("TIMID");
        mDownloads.put(id, mDownloads.containsKey(id) ? mDownloads.get(id) + 1 : 1);
        return null;
    }
}
