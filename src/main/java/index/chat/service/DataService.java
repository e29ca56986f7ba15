/*
 * Serves as one shared entry point that ties the app's network agents to its local stores. Callers
 * get the single instance through getInstance and call a method with a request param and a
 * callback. Most methods hand the request to one agent and wrap the callback in an adapter that
 * relays each outcome unchanged. A few methods also do work on success before notifying the
 * caller: they write login state to PreferenceMgr, fill or evict the userDataMap and groupDataMap
 * caches, or record downloaded e-book paths through the SQLite helper. The class implements
 * ITokenExpireListener, and onTokenExpire passes that event on to the listener held by
 * BaseService.
 */
package index.chat.service;

import android.content.Context;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader.ImageContainer;
import com.android.volley.toolbox.ImageLoader.ImageListener;

import index.chat.base.BaseService;
import index.chat.base.GCMHandler;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.EECSqliteHelper;
import index.chat.data.LoginInfo;
import index.chat.data.OtherLoginType;
import index.chat.data.advertisement.AdvertisementInfo;
import index.chat.data.advertisement.MarqueeData;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.chat.UserInfo;
import index.chat.data.ebook.EBookListData;
import index.chat.data.group.CreateGroupInfo;
import index.chat.data.group.GroupInfo;
import index.chat.data.issue.ArticleCate;
import index.chat.data.issue.CreateIssueInfo;
import index.chat.data.issue.CreateIssueReplyInfo;
import index.chat.data.issue.EditArticleInfo;
import index.chat.data.issue.IssueItem;
import index.chat.data.issue.IssueReply;
import index.chat.data.profile.UserProfileInfo;
import index.chat.data.register.PreRegisterIsMember;
import index.chat.data.setting.NotifySettingData;
import index.chat.dataAgent.AdvDataAgent;
import index.chat.dataAgent.AdvDataAgent.AddAdvClickCountCallback;
import index.chat.dataAgent.AdvDataAgent.GetAdvMarqueeCallback;
import index.chat.dataAgent.AdvDataAgent.GetAdvertisementCallback;
import index.chat.dataAgent.ArticleDataAgent;
import index.chat.dataAgent.ArticleDataAgent.CreateArticleCallback;
import index.chat.dataAgent.ArticleDataAgent.CreateArticleReplyCallback;
import index.chat.dataAgent.ArticleDataAgent.EditArticleCallback;
import index.chat.dataAgent.ArticleDataAgent.GetArticleCateCallback;
import index.chat.dataAgent.ArticleDataAgent.GetArticleListCallback;
import index.chat.dataAgent.ArticleDataAgent.GetArticleReplyCallback;
import index.chat.dataAgent.ArticleDataAgent.SearchArticleCallback;
import index.chat.dataAgent.BaseDataAgent.ITokenExpireListener;
import index.chat.dataAgent.EBookDataAgent;
import index.chat.dataAgent.EBookDataAgent.AddEbookDownloadCountCallback;
import index.chat.dataAgent.EBookDataAgent.GetEBookCallback;
import index.chat.dataAgent.EBookDataAgent.GetEBookInfoCallback;
import index.chat.dataAgent.GroupDataAgent;
import index.chat.dataAgent.GroupDataAgent.AddGroupMemberCallback;
import index.chat.dataAgent.GroupDataAgent.ChangeGroupAvatarCallback;
import index.chat.dataAgent.GroupDataAgent.CreateGroupCallback;
import index.chat.dataAgent.GroupDataAgent.EditGroupDescCallback;
import index.chat.dataAgent.GroupDataAgent.EditGroupNameCallback;
import index.chat.dataAgent.GroupDataAgent.GetGroupInfoCallback;
import index.chat.dataAgent.GroupDataAgent.LeaveGroupCallback;
import index.chat.dataAgent.GroupDataAgent.RemoveGroupMemberCallback;
import index.chat.dataAgent.ImageLoadingAgent;
import index.chat.dataAgent.InvitationDataAgent;
import index.chat.dataAgent.InvitationDataAgent.GetInviteListCallback;
import index.chat.dataAgent.InvitationDataAgent.JoinGroupCallback;
import index.chat.dataAgent.InvitationDataAgent.RefuseInviteCallback;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.LoginDataAgent.ChangePasswordCallback;
import index.chat.dataAgent.LoginDataAgent.GetFriendCallback;
import index.chat.dataAgent.LoginDataAgent.IsOtherLoginCallback;
import index.chat.dataAgent.LoginDataAgent.LoginCallback;
import index.chat.dataAgent.LoginDataAgent.LogoutCallback;
import index.chat.dataAgent.LoginDataAgent.ResetPasswordCallback;
import index.chat.dataAgent.RegisterDataAgent;
import index.chat.dataAgent.RegisterDataAgent.MemberRegisterCallback;
import index.chat.dataAgent.RegisterDataAgent.PreRegisterCallback;
import index.chat.dataAgent.RegisterDataAgent.RegisterCallback;
import index.chat.dataAgent.RegisterDataAgent.RegisterFBCallback;
import index.chat.dataAgent.StoreDataAgent;
import index.chat.dataAgent.StoreDataAgent.IGetStoreListCallback;
import index.chat.dataAgent.StoreDataAgent.ISearchStoreCallback;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.UserDataAgent.AddUserCallback;
import index.chat.dataAgent.UserDataAgent.ChangeUserAvatarCallback;
import index.chat.dataAgent.UserDataAgent.CheckAppVersionCallback;
import index.chat.dataAgent.UserDataAgent.EditNotifyInfoCallback;
import index.chat.dataAgent.UserDataAgent.EditProfileCallback;
import index.chat.dataAgent.UserDataAgent.EditSelfArcAddrInfoCallback;
import index.chat.dataAgent.UserDataAgent.EditSelfArcInfoCallback;
import index.chat.dataAgent.UserDataAgent.EditUserNameCallback;
import index.chat.dataAgent.UserDataAgent.GetArcAddressInfoCallback;
import index.chat.dataAgent.UserDataAgent.GetNotifyInfoCallback;
import index.chat.dataAgent.UserDataAgent.GetProfileCallback;
import index.chat.dataAgent.UserDataAgent.GetRemitEnableCallback;
import index.chat.dataAgent.UserDataAgent.GetUserInfoCallback;
import index.chat.dataAgent.UserDataAgent.GetUserInfoFromCacheCallback;
import index.chat.dataAgent.UserDataAgent.GetUserPointHistoryCallback;
import index.chat.dataAgent.UserDataAgent.InsertInviteCodeCallback;
import index.chat.dataAgent.UserDataAgent.RemoveUserCallback;
import index.chat.dataAgent.UserDataAgent.SearchUserCallback;
import index.chat.dataAgent.UserDataAgent.UpdateBlockadeCallback;
import index.chat.dataAgent.UserDataAgent.UpdateLocationCallback;
import index.chat.dataAgent.VoucherDataAgent;
import index.chat.dataAgent.VoucherDataAgent.GetVoucherUsefulListCallback;
import index.chat.dataAgent.VoucherDataAgent.IGetVoucherListCallback;
import index.chat.dataAgent.WebLinkDataAgent;
import index.chat.dataAgent.WebLinkDataAgent.GetAgencyLinkCallback;
import index.chat.dataAgent.WebLinkDataAgent.GetFBLinkCallback;
import index.chat.dataAgent.WebLinkDataAgent.GetGameLinkCallback;
import index.chat.dataAgent.WebLinkDataAgent.GetNewsLinkCallback;
import index.chat.dataAgent.WebLinkDataAgent.GetShoppingLinkCallback;
import index.chat.dataAgent.core.EECError;
import index.chat.dataAgent.core.requestParam.AddGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.ChangeGroupAvatarRequestParam;
import index.chat.dataAgent.core.requestParam.ChangePasswordRequestParam;
import index.chat.dataAgent.core.requestParam.CreateArticleReplyRequestParam;
import index.chat.dataAgent.core.requestParam.CreateArticleRequestParam;
import index.chat.dataAgent.core.requestParam.CreateGroupRequestParam;
import index.chat.dataAgent.core.requestParam.EditArticleRequestParam;
import index.chat.dataAgent.core.requestParam.EditGroupDescRequestParam;
import index.chat.dataAgent.core.requestParam.EditGroupNameRequestParam;
import index.chat.dataAgent.core.requestParam.EditNotifyInfoRequestParam;
import index.chat.dataAgent.core.requestParam.EditProfileRequestParam;
import index.chat.dataAgent.core.requestParam.EditSelfArcAddrInfoRP;
import index.chat.dataAgent.core.requestParam.EditSelfArcInfoRequestParam;
import index.chat.dataAgent.core.requestParam.EditUserNameRequestParam;
import index.chat.dataAgent.core.requestParam.GetArticleListRequestParam;
import index.chat.dataAgent.core.requestParam.GetArticleReplyRequestParam;
import index.chat.dataAgent.core.requestParam.GetEBookInfoRequestParam;
import index.chat.dataAgent.core.requestParam.GetSelfVoucherListRP;
import index.chat.dataAgent.core.requestParam.GetStoreListRequestParam;
import index.chat.dataAgent.core.requestParam.JoinGroupRequestParam;
import index.chat.dataAgent.core.requestParam.LoginRequestParam;
import index.chat.dataAgent.core.requestParam.MemberRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.PreRegisterRequestParam;
import index.chat.dataAgent.core.requestParam.RefuseInviteRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterFBRequestParam;
import index.chat.dataAgent.core.requestParam.RegisterRequestParam;
import index.chat.dataAgent.core.requestParam.RemoveGroupMemberRequestParam;
import index.chat.dataAgent.core.requestParam.ResetPasswordRequestParam;
import index.chat.dataAgent.core.requestParam.SearchArticleRequestParam;
import index.chat.dataAgent.core.requestParam.SearchStoreRequestParam;
import index.chat.dataAgent.core.requestParam.SearchUserRequestParam;
import index.chat.dataAgent.core.requestParam.UpdateBlockadeRequestParam;
import index.chat.dataAgent.core.requestParam.remit.GetUserPointHistoryRequestParam;
import index.chat.dataAgent.event.FileTransferAgent;
import index.chat.dataAgent.event.FileTransferAgent.FileTransferCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Only the private constructor creates an instance, so every caller shares the agents, the SQLite
 * helper and both caches. Each agent is given this object as its second constructor argument.
 */
public class DataService extends BaseService implements ITokenExpireListener{

    /**
     * A static flag shared by all code in the process. It is set true only after login or loginFB
     * succeeds and false in clearLoginData. The register, registerFB and memberRegister success
     * paths store credentials but leave this flag unchanged.
     */
    public static Boolean isLogined = false;

    /**
     * Assigned from requestParam.account at the start of login and loginFB, before the server
     * answers. It therefore holds the last attempted account even when that attempt fails.
     * clearLoginData does not reset it.
     */
    public String mAccount;

    /**
     * The field initializer runs before the constructor body and takes the application context
     * from ResourceCenter. It is used for every PreferenceMgr and GCMHandler call, and the
     * constructor also passes it to the advertisement and voucher agents.
     */
    protected Context mContext = ResourceCenter.getInstance().getApplicationContext();

    /**
     * Each agent field is created once in the constructor and never reassigned in this class. The
     * public methods below forward their requests to these agents.
     */
    protected LoginDataAgent m_loginDA;

    /**
     * Public, so code outside this class can reach the e-book path table directly. It is built
     * with null as its second argument. In this class it records, reads, updates and deletes local
     * e-book file paths keyed by book id.
     */
    public EECSqliteHelper mSqlHelper;

    protected UserDataAgent m_userDA;

    protected GroupDataAgent m_groupDA;

    protected InvitationDataAgent m_inviteDA;

    protected ArticleDataAgent m_articleDA;

    protected RegisterDataAgent m_registerDA;

    protected ImageLoadingAgent m_imageLoadingDA;
    
    protected EBookDataAgent m_ebookDA;
    
    /**
     * Only downloadFile is called on this agent here, from downloadEbook.
     */
    protected FileTransferAgent m_fileTransDA;

    protected StoreDataAgent m_storeDA;

    protected WebLinkDataAgent m_webLinkDA;

    protected AdvDataAgent m_AdvertisementDA;

    protected VoucherDataAgent m_voucherDA;

    /**
     * Cache of User objects keyed by user id. getFriends overwrites entries, and
     * getUserInfoFromServer inserts only when no entry exists. addUser and removeUser evict
     * entries on success. Neither logout nor clearLoginData clears it, so entries outlive a
     * session within the process.
     */
    protected HashMap<Integer, User> userDataMap;

    /**
     * Cache of Group objects keyed by chatRoomId. Only a successful getFriends fills it, so
     * getGroupInfoByChatRoomIdFromCache returns null until that has happened.
     */
    protected HashMap<String, Group> groupDataMap;

    /**
     * Created lazily by the first getInstance call and kept for the rest of the process.
     */
    private static DataService m_instance = null;

    /**
     * The context argument is not used. The instance is built from ResourceCenter's application
     * context, and later calls return the same object whatever context they pass.
     */
    public static final DataService getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new DataService(ResourceCenter.getInstance().getApplicationContext());
        }
        return m_instance;
    }

    /**
     * Builds every agent from the given context and this object, then starts both caches empty.
     * The advertisement and voucher agents receive mContext instead. getInstance passes the same
     * ResourceCenter application context, so all agents end up with that context.
     */
    private DataService(Context context) {
        m_loginDA = new LoginDataAgent(context, this);
        mSqlHelper = new EECSqliteHelper(context, null);
        m_userDA = new UserDataAgent(context, this);
        m_groupDA = new GroupDataAgent(context, this);
        m_inviteDA = new InvitationDataAgent(context, this);
        m_articleDA = new ArticleDataAgent(context, this);
        m_registerDA = new RegisterDataAgent(context, this);
        m_imageLoadingDA = new ImageLoadingAgent(context, this);
        m_ebookDA = new EBookDataAgent(context, this);
        m_fileTransDA = new FileTransferAgent(context, this);
        m_storeDA = new StoreDataAgent(context, this);
        m_webLinkDA = new WebLinkDataAgent(context, this);
        m_AdvertisementDA = new AdvDataAgent(mContext, this);
        m_voucherDA = new VoucherDataAgent(mContext, this);

        userDataMap = new HashMap<Integer, User>();
        groupDataMap = new HashMap<String, Group>();
    }

    /**
     * Sends the credentials through the login agent. On success it writes the returned identity to
     * PreferenceMgr, sets the avatar on ResourceCenter, marks the session as logged in, relays the
     * result and then registers for GCM. On error nothing is stored and earlier preference values
     * stay in place.
     */
    public void login(final LoginRequestParam requestParam, final LoginCallback callback) {
        mAccount = requestParam.account;
        m_loginDA.login(requestParam, new LoginCallback() {
            // The preferences and the isLogined flag are written before the caller's callback
            // runs, so code in that callback that reads PreferenceMgr sees the new user id and
            // token. The stored password comes from the request param, because the LoginInfo
            // fields used here carry no password.
            @Override
            public void onLoginOK(final LoginInfo info) {
                PreferenceMgr.getInstance(mContext).setUserId(info.userId);
                PreferenceMgr.getInstance(mContext).setToken(info.token);
                // false marks this session as an account login. loginFB stores true here instead.
                PreferenceMgr.getInstance(mContext).setISFb(false);
                PreferenceMgr.getInstance(mContext).setUserPassword(requestParam.password);
                PreferenceMgr.getInstance(mContext).setAccount(info.account);
                PreferenceMgr.getInstance(mContext).setRemitUUID(info.remitUUId);
                ResourceCenter.getInstance().setUserAvatar(info.avatar);
                isLogined = true;

                // The caller is notified before GCM registration starts. If the caller's onLoginOK
                // throws, registerGCM on the next line is not reached.
                callback.onLoginOK(info);
                GCMHandler.getInstance(DataService.this.mContext).registerGCM();
            }

            @Override
            public void onLoginError(LoginRequestParam param, EECError e) {
                callback.onLoginError(param, e);
            }
        });
    }

    /**
     * Same flow as login, but it goes through the agent's loginFB and stores true for ISFb. The
     * order is the same: preferences, isLogined, caller callback, then GCM registration.
     */
    public void loginFB(final LoginRequestParam requestParam, final LoginCallback callback) {
        mAccount = requestParam.account;
        m_loginDA.loginFB(requestParam, new LoginCallback() {
            @Override
            public void onLoginOK(final LoginInfo info) {
                PreferenceMgr.getInstance(mContext).setUserId(info.userId);
                PreferenceMgr.getInstance(mContext).setToken(info.token);
                PreferenceMgr.getInstance(mContext).setISFb(true);
                PreferenceMgr.getInstance(mContext).setAccount(info.account);
                PreferenceMgr.getInstance(mContext).setUserPassword(requestParam.password);
                PreferenceMgr.getInstance(mContext).setRemitUUID(info.remitUUId);
                ResourceCenter.getInstance().setUserAvatar(info.avatar);
                isLogined = true;

                callback.onLoginOK(info);
                GCMHandler.getInstance(DataService.this.mContext).registerGCM();
            }

            @Override
            public void onLoginError(LoginRequestParam param, EECError e) {
                callback.onLoginError(param, e);
            }
        });
    }

    /**
     * Resets the stored login state to its logged-out values: user id -1, null account, token,
     * password and remit UUID, false for ISFb, and false for isLogined. It leaves mAccount, the
     * ResourceCenter avatar, both caches and the SQLite e-book records unchanged.
     */
    public void clearLoginData() {
        PreferenceMgr.getInstance(mContext).setUserId(-1);
        PreferenceMgr.getInstance(mContext).setAccount(null);
        PreferenceMgr.getInstance(mContext).setToken(null);
        PreferenceMgr.getInstance(mContext).setISFb(false);
        PreferenceMgr.getInstance(mContext).setUserPassword(null);
        PreferenceMgr.getInstance(mContext).setRemitUUID(null);
        isLogined = false;
    }

    /**
     * Hands the logout request to the login agent with a relay adapter, then clears local login
     * data straight away.
     */
    public void logout(final LogoutCallback callback) {
        m_loginDA.logout(new LogoutCallback() {
            @Override
            public void onLogoutOK() {
                callback.onLogoutOK();
            }

            @Override
            public void onLogoutError(EECError e) {
                callback.onLogoutError(e);
            }
        });
        // This runs right after the request is handed off, not inside the callbacks. Local
        // credentials are therefore cleared whether the server reports success or failure. If the
        // agent answers asynchronously, they are cleared before the caller hears either outcome.
        clearLoginData();
    }

    /**
     * Relays the OtherLoginType result or the error for the given account. Nothing is stored.
     */
    public void isOtherLogin(String account,final IsOtherLoginCallback callback) {
        m_loginDA.isOtherLogin(account, new IsOtherLoginCallback() {
            @Override
            public void onIsOtherLoginResult(OtherLoginType type) {
                callback.onIsOtherLoginResult(type);
            }

            @Override
            public void onIsOtherLoginError(EECError error) {
                callback.onIsOtherLoginError(error);
            }
        });
    }

    /**
     * Relays success, or the error with the param the agent reports. Preferences are not touched.
     */
    public void resetPassword(final ResetPasswordRequestParam param, final ResetPasswordCallback callback) {
        m_loginDA.resetPassword(param, new ResetPasswordCallback() {
            @Override
            public void onResetPasswordSuccess() {
                callback.onResetPasswordSuccess();
            }

            @Override
            public void onResetPasswordError(ResetPasswordRequestParam requestParam, EECError e) {
                callback.onResetPasswordError(requestParam, e);
            }
        });
    }

    /**
     * Forwards a GCM registration id to the login agent. No callback is taken, so the caller gets
     * no result.
     */
    public void registerGCM(String registrationId) {
        m_loginDA.registerGCM(registrationId);
    }

    /**
     * A cache hit calls the callback at once on the calling thread. A miss goes through
     * getUserInfoFromServer, which caches the user, and then returns the map entry rather than the
     * UserInfo. Example: the first call for id 42 fetches from the server, stores User 42 and
     * returns it, while a second call returns the stored User without a request.
     */
    public void getUserInfoFromCache(final int userId, final GetUserInfoFromCacheCallback callback) {
        final User cacheData = userDataMap.get(userId);
        if (cacheData != null) {
            callback.onGetUserInfoFromCacheOK(cacheData);
        }
        else {
            getUserInfoFromServer(userId, new GetUserInfoCallback() {
                @Override
                public void onGetUserInfoOK(UserInfo info) {
                    // The result is read back from the map. If the server returned null info, or
                    // building the User threw JSONException, there is no entry, and the callback
                    // receives null.
                    callback.onGetUserInfoFromCacheOK(userDataMap.get(userId));
                }

                @Override
                public void onGetUserInfoError(int userId, EECError e) {
                    callback.onGetUserInfoFromError(userId, e);
                }
            });
        }
    }

    /**
     * Synchronous lookup that returns null for any chatRoomId that no earlier getFriends success
     * has stored.
     */
    public Group getGroupInfoByChatRoomIdFromCache(String chatRoomId) {
        return groupDataMap.get(chatRoomId);
    }

    /**
     * Relays success or the error for the name change. userDataMap and the preferences are not
     * changed here.
     */
    public void editUserName(final EditUserNameRequestParam param, final EditUserNameCallback callback) {
        m_userDA.editUserName(param, new EditUserNameCallback() {
            @Override
            public void onEditUserNameOK() {
                callback.onEditUserNameOK();
            }

            @Override
            public void onEditUserNameError(EditUserNameRequestParam requestParam, EECError e) {
                callback.onEditUserNameError(requestParam, e);
            }
        });
    }

    /**
     * The caller's callback goes straight to the agent with no adapter. Longitude is the first
     * argument and latitude the second.
     */
    public void updateLocation(double longitude, double latitude, UpdateLocationCallback callback) {
        m_userDA.updateLocation(longitude, latitude, callback);
    }

    /**
     * On success, if info is non-null and no User exists yet for userId, it builds a User from
     * info's fields and caches it. An existing entry is never overwritten here, so a User cached
     * by getFriends keeps its data. The caller's callback then runs with info, including when info
     * is null or caching failed.
     */
    public void getUserInfoFromServer(final int userId, final GetUserInfoCallback callback) {
        m_userDA.getUserInfo(userId, new GetUserInfoCallback() {
            @Override
            public void onGetUserInfoOK(UserInfo info) {
                if (info != null) {
                    User cacheData = userDataMap.get(userId);
                    if (cacheData == null) {
                        try {
                            // Per the catch below, creating the User can throw JSONException. In
                            // that case no entry is cached, the stack trace is printed and the
                            // caller is still notified.
                            User userData = new User(null);
                            userData.id = info.id;
                            userData.name = info.name;
                            userData.isFriend = info.isFriend;
                            userData.isBlockade = info.isBlockade;
                            userData.des = info.dest;
                            userData.gender = info.gender;
                            // The key is the id copied from info, not the userId argument.
                            userDataMap.put(userData.id, userData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                callback.onGetUserInfoOK(info);
            }

            @Override
            public void onGetUserInfoError(int userId, EECError e) {
                callback.onGetUserInfoError(userId, e);
            }
        });
    }

    /**
     * On success the new password from the request is stored before the caller is told, so the
     * stored credential matches the server. The current-password, confirm and same-as-old
     * outcomes, and the generic error, are relayed without touching preferences.
     */
    public void changePassword(final ChangePasswordRequestParam requestParam, final ChangePasswordCallback callback) {
        m_loginDA.changePassword(requestParam, new ChangePasswordCallback() {
            @Override
            public void onChangePasswordOK() {
                PreferenceMgr.getInstance(mContext).setUserPassword(requestParam.newPwd);
                callback.onChangePasswordOK();
            }

            @Override
            public void onChangePasswordCurrentPasswordError() {
                callback.onChangePasswordCurrentPasswordError();
            }

            @Override
            public void onChangePasswordConfirmError() {
                callback.onChangePasswordConfirmError();
            }

            @Override
            public void onNewPasswordSameAsOldPassword() {
                callback.onNewPasswordSameAsOldPassword();
            }

            @Override
            public void onChangePasswordError(ChangePasswordRequestParam param, EECError e) {
                callback.onChangePasswordError(param, e);
            }
        });
    }

    /**
     * Relays success or the error for the blockade change. Cached User entries are left as they
     * are.
     */
    public void updateBlockade(UpdateBlockadeRequestParam param, UpdateBlockadeCallback callback) {
        m_userDA.updateBlockade(param, new UpdateBlockadeCallback() {
            @Override
            public void onUpdateBlockadeSuccess() {
                callback.onUpdateBlockadeSuccess();
            }

            @Override
            public void onUpdateBlockadeError(UpdateBlockadeRequestParam requestParam, EECError e) {
                callback.onUpdateBlockadeError(requestParam, e);
            }
        });
    }

    /**
     * On success it writes the returned account, token, user id and remit UUID to PreferenceMgr,
     * with ISFb set true, before relaying the result. Unlike loginFB it does not set isLogined,
     * set the avatar or register for GCM.
     */
    public void registerFB(RegisterFBRequestParam param, RegisterFBCallback callback) {
        m_registerDA.registerFB(param, new RegisterFBCallback() {
            @Override
            public void onRegisterFBOK(RegisterFBRequestParam requestParam, LoginInfo info) {
                PreferenceMgr.getInstance(mContext).setAccount(info.account);
                PreferenceMgr.getInstance(mContext).setToken(info.token);
                PreferenceMgr.getInstance(mContext).setISFb(true);
                PreferenceMgr.getInstance(mContext).setUserId(info.userId);
                PreferenceMgr.getInstance(mContext).setRemitUUID(info.remitUUId);
                PreferenceMgr.getInstance(mContext).setUserPassword(info.account);

                callback.onRegisterFBOK(requestParam, info);
            }

            @Override
            public void onRegisterFBError(RegisterFBRequestParam requestParam, EECError e) {
                callback.onRegisterFBError(requestParam, e);
            }
        });
    }

    /**
     * Relays one of three outcomes: already a member (with PreRegisterIsMember data), not a
     * member, or an error. Nothing is stored for any of them.
     */
    public void preRegister(PreRegisterRequestParam param, PreRegisterCallback callback) {
        m_registerDA.preRegister(param, new PreRegisterCallback() {
            @Override
            public void onPreRegisterIsMember(PreRegisterRequestParam requestParam, PreRegisterIsMember pre) {
                callback.onPreRegisterIsMember(requestParam, pre);
            }

            @Override
            public void onPreRegisterNonMember(PreRegisterRequestParam requestParam) {
                callback.onPreRegisterNonMember(requestParam);
            }

            @Override
            public void onPreRegisterError(PreRegisterRequestParam requestParam, EECError e) {
                callback.onPreRegisterError(requestParam, e);
            }
        });
    }

    /**
     * On success it stores the returned account, token, user id and remit UUID, with ISFb false
     * and the password from the request, then relays the result. isLogined and GCM registration
     * are left to other paths.
     */
    public void register(RegisterRequestParam param, RegisterCallback callback) {
        m_registerDA.register(param, new RegisterCallback() {
            @Override
            public void onRegisterOK(RegisterRequestParam requestParam, LoginInfo info) {
                PreferenceMgr.getInstance(mContext).setAccount(info.account);
                PreferenceMgr.getInstance(mContext).setToken(info.token);
                PreferenceMgr.getInstance(mContext).setISFb(false);
                PreferenceMgr.getInstance(mContext).setUserId(info.userId);
                PreferenceMgr.getInstance(mContext).setRemitUUID(info.remitUUId);
                PreferenceMgr.getInstance(mContext).setUserPassword(requestParam.password);

                callback.onRegisterOK(requestParam, info);
            }

            @Override
            public void onRegisterError(RegisterRequestParam requestParam, EECError e) {
                callback.onRegisterError(requestParam, e);
            }
        });
    }

    /**
     * Same storage as register, with ISFb false and the password taken from the
     * MemberRegisterRequestParam, done before the caller's success callback.
     */
    public void memberRegister(MemberRegisterRequestParam param, MemberRegisterCallback callback) {
        m_registerDA.memberRegister(param, new MemberRegisterCallback() {
            @Override
            public void onMemberRegisterOK(MemberRegisterRequestParam requestParam, LoginInfo info) {
                PreferenceMgr.getInstance(mContext).setAccount(info.account);
                PreferenceMgr.getInstance(mContext).setToken(info.token);
                PreferenceMgr.getInstance(mContext).setISFb(false);
                PreferenceMgr.getInstance(mContext).setUserId(info.userId);
                PreferenceMgr.getInstance(mContext).setRemitUUID(info.remitUUId);
                PreferenceMgr.getInstance(mContext).setUserPassword(requestParam.password);

                callback.onMemberRegisterOK(requestParam, info);
            }

            @Override
            public void onMemberRegisterError(MemberRegisterRequestParam requestParam, EECError e) {
                callback.onMemberRegisterError(requestParam, e);
            }
        });
    }

    /**
     * Relays the UserProfileInfo or the error. Nothing is cached.
     */
    public void getUserProfile(final GetProfileCallback callback) {
        m_userDA.getUserProfile(new GetProfileCallback(){
            @Override
            public void onGetProfileSuccess(UserProfileInfo info) {
                callback.onGetProfileSuccess(info);
            }
            @Override
            public void onGetProfileError(EECError e) {
                callback.onGetProfileError(e);
            }
        });

    }
    /**
     * The caller's callback goes straight to the user agent, so results arrive exactly as the
     * agent delivers them.
     */
    public void getArcAddressInfo(final GetArcAddressInfoCallback callback) {
        m_userDA.getArcAddressInfo(callback);
    }

    /**
     * Passes the code and callback straight to the user agent.
     */
    public void insertInviteCode(String Code, InsertInviteCodeCallback callback) {
        m_userDA.insertInviteCode(Code, callback);
    }
    
    /**
     * Direct pass-through of the request param and callback to the user agent.
     */
    public void getUserPointHistory(GetUserPointHistoryRequestParam requestParam,
            GetUserPointHistoryCallback callback){
        m_userDA.getUserPointHistory(requestParam, callback);
    }
    
    /**
     * Routed to the voucher agent, not the user agent. The callback is passed on unwrapped.
     */
    public void getSelfVoucherList(GetSelfVoucherListRP rp, IGetVoucherListCallback callback) {
        m_voucherDA.getSelfVoucherList(rp, callback);
    }
    
    /**
     * Direct pass-through to the voucher agent.
     */
    public void getSelfUsefulVoucherList(GetVoucherUsefulListCallback callback){
        m_voucherDA.getSelfUsefulVoucherList(callback);
    }

    /**
     * Relays success or the error with the param the agent reports. Nothing is cached.
     */
    public void editUserProfile(final EditProfileRequestParam param, final EditProfileCallback callback){
        m_userDA.editUserProfile(param, new EditProfileCallback() {
            @Override
            public void onEditProfileSuccess() {
                callback.onEditProfileSuccess();
            }
            @Override
            public void onEditProfileError(EditProfileRequestParam requestParam, EECError e) {
                callback.onEditProfileError(requestParam, e);
            }
        });
    }

    /**
     * The returned users go to the caller only and are not added to userDataMap.
     */
    public void searchUser(SearchUserRequestParam param, SearchUserCallback callback) {
        m_userDA.searchUser(param, new SearchUserCallback() {
            @Override
            public void onSearchUserOK(SearchUserRequestParam requestParam, List<User> userList) {
                callback.onSearchUserOK(requestParam, userList);
            }

            @Override
            public void onSearchUserError(SearchUserRequestParam requestParam, EECError e) {
                callback.onSearchUserError(requestParam, e);
            }
        });
    }

    /**
     * On success it evicts the cached User for the id the agent reports, so the next
     * getUserInfoFromCache for that id fetches from the server instead of returning the stored
     * copy.
     */
    public void addUser(final int userId, AddUserCallback callback) {
        m_userDA.addUser(userId, new AddUserCallback() {
            @Override
            public void onAddUserOK(int userId) {
                // This userId is the callback's own parameter, which shadows the method's
                // argument.
                userDataMap.remove(userId);
                callback.onAddUserOK(userId);
            }

            @Override
            public void onAddUserError(int userId, EECError e) {
                callback.onAddUserError(userId, e);
            }
        });
    }

    /**
     * Pass-through to the agent's editSelfArcInfo, with the caller's callback unwrapped.
     */
    public void editUserArcInfo(final EditSelfArcInfoRequestParam param, final EditSelfArcInfoCallback callback){
        m_userDA.editSelfArcInfo(param, callback);
    }

    /**
     * Pass-through to the user agent, with the caller's callback unwrapped.
     */
    public void editSelfArcAddrInfo(final EditSelfArcAddrInfoRP rp, final EditSelfArcAddrInfoCallback callback){
        m_userDA.editSelfArcAddrInfo(rp, callback);
    }

    /**
     * Relays the new attachment path on success, or the file name and error on failure.
     */
    public void changeUserAvatar(final String fileName, final ChangeUserAvatarCallback callback) {
        m_userDA.changeUserAvatar(fileName, new ChangeUserAvatarCallback() {
            @Override
            public void onChangeAvatarOK(String attachmentPath) {
                callback.onChangeAvatarOK(attachmentPath);
            }

            @Override
            public void onChangeAvatarError(String fileName, EECError e) {
                callback.onChangeAvatarError(fileName, e);
            }
        });
    }

    /**
     * Relays the NotifySettingData or the error. Nothing is stored locally.
     */
    public void getNotifySettingInfo(final GetNotifyInfoCallback callback) {
        m_userDA.getNotifySettingInfo(new GetNotifyInfoCallback() {
            @Override
            public void onGetNotifyInfoOK(NotifySettingData data) {
                callback.onGetNotifyInfoOK(data);
            }

            @Override
            public void onGetNotifyInfoError(EECError e) {
                callback.onGetNotifyInfoError(e);
            }
        });
    }

    /**
     * Relays the outcome of the settings change. Nothing is stored locally.
     */
    public void editNotifySettingInfo(EditNotifyInfoRequestParam param, final EditNotifyInfoCallback callback) {
        m_userDA.editNotifySettingInfo(param, new EditNotifyInfoCallback() {
            @Override
            public void onEditNotifyInfoOK() {
                callback.onEditNotifyInfoOK();
            }

            @Override
            public void onEditNotifyInfoError(EECError e) {
                callback.onEditNotifyInfoError(e);
            }
        });
    }

    /**
     * The success callback carries no id, so eviction uses this method's final userId argument. On
     * error the cache is left as it was.
     */
    public void removeUser(final int userId, final RemoveUserCallback callback) {
        m_userDA.removeUser(userId, new RemoveUserCallback() {
            @Override
            public void onRemoveUserOK() {
                // Removing the entry makes a later getUserInfoFromCache call go to the server for
                // this user.
                userDataMap.remove(userId);
                callback.onRemoveUserOK();
            }

            @Override
            public void onRemoveUserError(int userId, EECError e) {
                callback.onRemoveUserError(userId, e);
            }
        });
    }

    /**
     * On success it puts every friend into userDataMap by id and every group into groupDataMap by
     * chatRoomId, replacing entries with the same key, and then relays the same lists. Cached
     * entries that are missing from the new lists are not removed.
     */
    public void getFriends(final GetFriendCallback callback) {
        m_loginDA.getFriends(new GetFriendCallback() {
            @Override
            public void onGetFriendCallback(List<User> friends, List<Group> groups) {
                for (User friend : friends) {
                    userDataMap.put(friend.id, friend);
                }
                for (Group group : groups) {
                    groupDataMap.put(group.chatRoomId, group);
                }
                callback.onGetFriendCallback(friends, groups);
            }

            @Override
            public void onGetFriendError(EECError e) {
                callback.onGetFriendError(e);
            }
        });
    }

    /**
     * Relays the CreateGroupInfo or the error. groupDataMap is not updated, so the new group
     * appears in the cache only after a later getFriends.
     */
    public void createGroup(CreateGroupRequestParam param, CreateGroupCallback callback) {
        m_groupDA.createGroup(param, new CreateGroupCallback() {
            @Override
            public void onCreateGroupOK(CreateGroupRequestParam requestParam, CreateGroupInfo info) {
                callback.onCreateGroupOK(requestParam, info);
            }

            @Override
            public void onCreateGroupError(CreateGroupRequestParam requestParam, EECError e) {
                callback.onCreateGroupError(requestParam, e);
            }
        });
    }

    /**
     * Routed through the invitation agent rather than the group agent.
     */
    public void joinGroup(JoinGroupRequestParam param, JoinGroupCallback callback) {
        m_inviteDA.joinGroup(param, new JoinGroupCallback() {
            @Override
            public void onJoinGroupOK(JoinGroupRequestParam requestParam) {
                callback.onJoinGroupOK(requestParam);
            }

            @Override
            public void onJoinGroupError(JoinGroupRequestParam requestParam, EECError e) {
                callback.onJoinGroupError(requestParam, e);
            }
        });
    }

    /**
     * Relays the new avatar URL on success, or the request param and error.
     */
    public void changeGroupAvatar(ChangeGroupAvatarRequestParam param, ChangeGroupAvatarCallback callback) {
        m_groupDA.changeGroupAvatar(param, new ChangeGroupAvatarCallback() {
            @Override
            public void onChangeGroupAvatarOK(String avatarUrl) {
                callback.onChangeGroupAvatarOK(avatarUrl);
            }

            @Override
            public void onChangeGroupAvatarError(ChangeGroupAvatarRequestParam requestParam, EECError e) {
                callback.onChangeGroupAvatarError(requestParam, e);
            }
        });
    }

    /**
     * Routed to the invitation agent's refuseInvite, relaying success or the error.
     */
    public void refuseInvte(RefuseInviteRequestParam param, RefuseInviteCallback callback) {
        m_inviteDA.refuseInvite(param, new RefuseInviteCallback() {
            @Override
            public void onRefuseInviteOK() {
                callback.onRefuseInviteOK();
            }

            @Override
            public void onRefuseInviteError(RefuseInviteRequestParam requestParam, EECError e) {
                callback.onRefuseInviteError(requestParam, e);
            }
        });
    }

    /**
     * Takes a numeric group id. groupDataMap is keyed by chatRoomId and is not touched here.
     */
    public void leaveGroup(int groupId, LeaveGroupCallback callback) {
        m_groupDA.leaveGroup(groupId, new LeaveGroupCallback() {
            @Override
            public void onLeaveGroupOK() {
                callback.onLeaveGroupOK();
            }

            @Override
            public void onLeaveGroupError(int groupId, EECError e) {
                callback.onLeaveGroupError(groupId, e);
            }
        });
    }

    /**
     * Relays the GroupInfo or the error for the numeric group id. Nothing is cached.
     */
    public void getGroupInfo(int groupId, GetGroupInfoCallback callback) {
        m_groupDA.getGroupInfo(groupId, new GetGroupInfoCallback() {
            @Override
            public void onGetGroupInfoOK(GroupInfo info) {
                callback.onGetGroupInfoOK(info);
            }

            @Override
            public void onGetGroupInfoError(int groupId, EECError e) {
                callback.onGetGroupInfoError(groupId, e);
            }
        });
    }

    /**
     * Relays the outcome of the name change. The cached Group is not changed.
     */
    public void editGroupName(EditGroupNameRequestParam param, EditGroupNameCallback callback) {
        m_groupDA.editGroupName(param, new EditGroupNameCallback() {
            @Override
            public void onEditGroupNameOK() {
                callback.onEditGroupNameOK();
            }

            @Override
            public void onEditGroupNameError(EditGroupNameRequestParam requestParam, EECError e) {
                callback.onEditGroupNameError(requestParam, e);
            }
        });
    }

    /**
     * Forwards to the agent's addGroupMemeber, spelled as the agent declares it, and relays the
     * outcome.
     */
    public void addGroupMember(AddGroupMemberRequestParam param, AddGroupMemberCallback callback) {
        m_groupDA.addGroupMemeber(param, new AddGroupMemberCallback() {
            @Override
            public void onAddGroupMemberOK() {
                callback.onAddGroupMemberOK();
            }

            @Override
            public void onAddGroupMemberError(AddGroupMemberRequestParam requestParam, EECError e) {
                callback.onAddGroupMemberError(requestParam, e);
            }
        });
    }

    /**
     * Forwards to the agent's removeGroupMemeber and relays success or the error.
     */
    public void removeGroupMember(RemoveGroupMemberRequestParam param, RemoveGroupMemberCallback callback) {
        m_groupDA.removeGroupMemeber(param, new RemoveGroupMemberCallback() {
            @Override
            public void onRemoveGroupMemberOK() {
                callback.onRemoveGroupMemberOK();
            }

            @Override
            public void onRemoveGroupMemberError(RemoveGroupMemberRequestParam requestParam, EECError e) {
                callback.onRemoveGroupMemberError(requestParam, e);
            }
        });
    }

    /**
     * Relays the outcome of the description change. Nothing is cached.
     */
    public void editGroupDesc(EditGroupDescRequestParam param, EditGroupDescCallback callback) {
        m_groupDA.editGroupDesc(param, new EditGroupDescCallback() {
            @Override
            public void onEditGroupDescOK() {
                callback.onEditGroupDescOK();
            }

            @Override
            public void onEditGroupDescError(EditGroupDescRequestParam requestParam, EECError e) {
                callback.onEditGroupDescError(requestParam, e);
            }
        });
    }

    /**
     * Relays the pending user and group invitations as two separate lists. Neither cache is
     * filled.
     */
    public void getInviteList(final GetInviteListCallback callback) {
        m_inviteDA.getInviteList(new GetInviteListCallback() {
            @Override
            public void onGetInviteListOK(List<User> users, List<Group> groups) {
                callback.onGetInviteListOK(users, groups);
            }

            @Override
            public void onGetInviteListError(EECError e) {
                callback.onGetInviteListError(e);
            }
        });
    }

    /**
     * Relays the ArticleCate list or the error.
     */
    public void getArticleCate(final GetArticleCateCallback callback) {
        m_articleDA.getArticleCate(new GetArticleCateCallback() {
            @Override
            public void onGetArticleCateOK(ArrayList<ArticleCate> cates) {
                callback.onGetArticleCateOK(cates);
            }

            @Override
            public void onGetArticleCateError(EECError e) {
                callback.onGetArticleCateError(e);
            }
        });
    }

    /**
     * Relays the IssueItem list together with the request param, so a caller can match the
     * response to its request.
     */
    public void getArticleList(GetArticleListRequestParam param, GetArticleListCallback callback) {
        m_articleDA.getArticleList(param, new GetArticleListCallback() {
            @Override
            public void onGetArticleListOK(GetArticleListRequestParam requestParam, ArrayList<IssueItem> issues) {
                callback.onGetArticleListOK(requestParam, issues);
            }

            @Override
            public void onGetArticleListError(GetArticleListRequestParam requestParam, EECError e) {
                callback.onGetArticleListError(requestParam, e);
            }
        });
    }

    /**
     * Calls the agent's getArticleReplyList. The repliesSize count is passed along beside the
     * reply list.
     */
    public void getArticleReply(GetArticleReplyRequestParam param, GetArticleReplyCallback callback) {
        m_articleDA.getArticleReplyList(param, new GetArticleReplyCallback() {
            @Override
            public void onGetArticleReplyOK(GetArticleReplyRequestParam requestParam, ArrayList<IssueReply> replies, int repliesSize) {
                callback.onGetArticleReplyOK(requestParam, replies, repliesSize);
            }

            @Override
            public void onGetArticleReplyError(GetArticleReplyRequestParam requestParam, EECError e) {
                callback.onGetArticleReplyError(requestParam, e);
            }
        });
    }

    /**
     * Relays the CreateIssueInfo or the error together with the request param.
     */
    public void createArticle(CreateArticleRequestParam param, CreateArticleCallback callback) {
        m_articleDA.createArticle(param, new CreateArticleCallback() {
            @Override
            public void onCreateArticleOK(CreateArticleRequestParam requestParam, CreateIssueInfo info) {
                callback.onCreateArticleOK(requestParam, info);
            }

            @Override
            public void onCreateArticleError(CreateArticleRequestParam requestParam, EECError e) {
                callback.onCreateArticleError(requestParam, e);
            }
        });
    }

    /**
     * Relays the CreateIssueReplyInfo or the error together with the request param.
     */
    public void createArticleReply(CreateArticleReplyRequestParam param, CreateArticleReplyCallback callback) {
        m_articleDA.createArticleReply(param, new CreateArticleReplyCallback() {
            @Override
            public void onCreateArticleReplyOK(CreateArticleReplyRequestParam requestParam, CreateIssueReplyInfo info) {
                callback.onCreateArticleReplyOK(requestParam, info);
            }

            @Override
            public void onCreateArticleReplyError(CreateArticleReplyRequestParam requestParam, EECError e) {
                callback.onCreateArticleReplyError(requestParam, e);
            }
        });
    }

    /**
     * Relays the matching IssueItem list or the error.
     */
    public void searchArticle(SearchArticleRequestParam param, SearchArticleCallback callback) {
        m_articleDA.searchArticle(param, new SearchArticleCallback() {
            @Override
            public void onSearchArticleOK(SearchArticleRequestParam requestParam, ArrayList<IssueItem> info) {
                callback.onSearchArticleOK(requestParam, info);
            }

            @Override
            public void onSearchArticleError(SearchArticleRequestParam requestParam, EECError e) {
                callback.onSearchArticleError(requestParam, e);
            }
        });
    }

    /**
     * Relays the EditArticleInfo or the error together with the request param.
     */
    public void editArticle(EditArticleRequestParam param, EditArticleCallback callback) {
        m_articleDA.editArticle(param, new EditArticleCallback() {
            @Override
            public void onEditArticleOK(EditArticleRequestParam requestParam, EditArticleInfo info) {
                callback.onEditArticleOK(requestParam, info);
            }

            @Override
            public void onEditArticleError(EditArticleRequestParam requestParam, EECError e) {
                callback.onEditArticleError(requestParam, e);
            }
        });
    }

    /**
     * Forwards to the agent's getEbookList and relays the EBookListData list or the error.
     */
    public void getEBookList(GetEBookCallback callback) {
        m_ebookDA.getEbookList(new GetEBookCallback() {
            @Override
            public void onGetEbookOK(ArrayList<EBookListData> data) {
                callback.onGetEbookOK(data);
            }

            @Override
            public void onGetEbookError(EECError error) {
                callback.onGetEbookError(error);
            }
        });
    }

    /**
     * Relays success, or the book id and error from the agent's addDownloadCount.
     */
    public void addEbookDownloadCount(int bookId, final AddEbookDownloadCountCallback callback) {
        m_ebookDA.addDownloadCount(bookId, new AddEbookDownloadCountCallback() {
            @Override
            public void onAddEbookDownloadCountOK() {
                callback.onAddEbookDownloadCountOK();
            }

            @Override
            public void onAddEbookDownloadCountError(int bookId, EECError error) {
                callback.onAddEbookDownloadCountError(bookId, error);
            }
        });
    }

    /**
     * Routed to the agent's loadAdvertisement. Per Volley's ImageListener contract, the
     * isImmediate flag tells the caller whether the response arrived during the request call or
     * later, so it is passed through unchanged.
     */
    public void loadAdvertisment(String url, int maxWidth, int maxHeight, final ImageListener callback) {
        m_imageLoadingDA.loadAdvertisement(url, maxWidth, maxHeight, new ImageListener() {
            @Override
            public void onResponse(ImageContainer container, boolean isImmediate) {
                callback.onResponse(container, isImmediate);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onErrorResponse(error);
            }
        });
    }

    /**
     * Relays the outcome of counting one click for the given advertisement id.
     */
    public void addAdvClickCount(int advId, AddAdvClickCountCallback callback) {
        m_AdvertisementDA.addAdvClickCount(advId, new AddAdvClickCountCallback() {
            @Override
            public void onAddAdvClickOK() {
                callback.onAddAdvClickOK();
            }

            @Override
            public void onAddAdvClickError(EECError e) {
                callback.onAddAdvClickError(e);
            }
        });
    }

    /**
     * Same relay as loadAdvertisment, but through the agent's general loadImage.
     */
    public void loadImage(String url, int maxWidth, int maxHeight, final ImageListener callback) {
        m_imageLoadingDA.loadImage(url, maxWidth, maxHeight, new ImageListener() {
            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                callback.onResponse(response, isImmediate);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onErrorResponse(error);
            }
        });
    }

    /**
     * Downloads the file at url under fileName. On success it records the path for book_id in
     * SQLite before relaying it, so isBookExist and getEBookPath already see the book when the
     * caller's callback runs. On error nothing is recorded.
     */
    public void downloadEbook(final int book_id, String url, String fileName, FileTransferCallback callback) {
        m_fileTransDA.downloadFile(url, fileName, new FileTransferCallback() {

            // Upload outcomes are not expected from a download, so both upload methods do nothing
            // and the caller never hears about them.
            @Override
            public void onUploadFileOK() {
            }

            @Override
            public void onUploadFileError(EECError error) {
            }

            @Override
            public void onDownloadFileOK(String path) {
                mSqlHelper.saveEBookFilePath(book_id, path);
                callback.onDownloadFileOK(path);
            }

            @Override
            public void onDownloadFileError(EECError error) {
                callback.onDownloadFileError(error);
            }
        });
    }

    /**
     * Answers from the local SQLite records only, without a network call.
     */
    public boolean isBookExist(int bookId) {
        return mSqlHelper.isBookExist(bookId);
    }
    /**
     * Returns true only when a path is stored, the file at that path is deleted, and the helper
     * then reports the record deleted. Example: if the stored path names a file that is already
     * gone, File.delete returns false, the record is kept and the result is false.
     */
    public boolean removeBookFromLocal(int bookId) {
        String _path = mSqlHelper.getEBookFilePath(bookId);
        boolean isRemoveBook = false;
        if (_path != null) {
            // The record is removed only after the file is gone, so a failed file delete keeps the
            // path available for a retry.
            if (new File(_path).delete()) {
                isRemoveBook = mSqlHelper.deleteEBook(bookId);
            }

        }
        return isRemoveBook;
    }
    /**
     * Reads the stored path. removeBookFromLocal treats a null result as a book with no local
     * file.
     */
    public String getEBookPath(int bookId){
        return mSqlHelper.getEBookFilePath(bookId);
        
    }
    /**
     * Returns whatever the helper's updateEBookFilePath returns for this book id and new path.
     */
    public String updateEBookPath(int bookId,String path){
        
        return mSqlHelper.updateEBookFilePath(bookId, path);
        
    }
    /**
     * Direct pass-through of the request param and callback to the e-book agent.
     */
    public void getEbookInfoList(GetEBookInfoRequestParam param, GetEBookInfoCallback callback) {
        m_ebookDA.getEbookInfoList(param, callback);
        
    }

    /**
     * Returns the list of locally stored book ids from the SQLite helper.
     */
    public ArrayList<Integer> getLocalAllBooks() {
        return mSqlHelper.getLocalBooks();

    }
    
    /**
     * Relays the AdvertisementInfo list or the error. Nothing is cached.
     */
    public void getAdvertisementList(final GetAdvertisementCallback callback) {
        m_AdvertisementDA.getAdvertisementList(new GetAdvertisementCallback() {
            @Override
            public void onGetAdvertisementOK(ArrayList<AdvertisementInfo> infos) {
                callback.onGetAdvertisementOK(infos);
            }

            @Override
            public void onGetAdvertisementError(EECError e) {
                callback.onGetAdvertisementError(e);
            }
        });
    }

    /**
     * Relays the MarqueeData or the error from the advertisement agent.
     */
    public void getMarquee(final GetAdvMarqueeCallback callback) {
        m_AdvertisementDA.getMarquee(new GetAdvMarqueeCallback() {
            @Override
            public void onGetMarqueeOK(MarqueeData data) {
                callback.onGetMarqueeOK(data);
            }

            @Override
            public void onGetMarqueeError(EECError e) {
                callback.onGetMarqueeError(e);
            }
        });
    }

    /**
     * The caller's callback goes straight to the store agent.
     */
    public void getStoreList(GetStoreListRequestParam param, IGetStoreListCallback callback) {
        m_storeDA.getStoreList(param, callback);
    }

    /**
     * Direct pass-through of the search param and callback to the store agent.
     */
    public void searchStore(SearchStoreRequestParam param, ISearchStoreCallback callback) {
        m_storeDA.searchStore(param, callback);
    }

    /**
     * Direct pass-through to the web link agent. The same pattern serves the game, FB, agency and
     * shopping links below.
     */
    public void getNewsLink(GetNewsLinkCallback callback) {
        m_webLinkDA.getNewsLink(callback);
    }

    public void getGameLink(GetGameLinkCallback callback) {
        m_webLinkDA.getGameLink(callback);
    }

    public void getFBLink(GetFBLinkCallback callback) {
        m_webLinkDA.getFBLink(callback);
    }

    /**
     * Maps to the agent's getAgencyWebsite.
     */
    public void getAgencyLink(GetAgencyLinkCallback callback) {
        m_webLinkDA.getAgencyWebsite(callback);
    }

    /**
     * Maps to the agent's getShoppingWebsite.
     */
    public void getShoppingLink(GetShoppingLinkCallback callback) {
        m_webLinkDA.getShoppingWebsite(callback);
    }

    /**
     * Direct pass-through to the user agent.
     */
    public void checkAppVersion(CheckAppVersionCallback callback){
        m_userDA.checkAppVersion(callback);
    }

    /**
     * Direct pass-through to the user agent.
     */
    public void getRemitEnable(GetRemitEnableCallback callback){
        m_userDA.getRemitEnable(callback);
    }

    /**
     * Called on this instance, which each agent received as its constructor argument. It forwards
     * to mTokenExpireListener, inherited from BaseService, when one is set, and otherwise drops
     * the event. Login data is not cleared here.
     */
    @Override
    public void onTokenExpire() {
        if (mTokenExpireListener != null) {
            mTokenExpireListener.onTokenExpire();
        }
    }
}
