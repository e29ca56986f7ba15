package index.chat.fragment;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import index.chat.R;
import index.chat.activity.cargo.CargoHtmlActivity;
import index.chat.activity.chat.ChatRoomActivity;
import index.chat.activity.customservice.CustomServiceActivity;
import index.chat.activity.issue.IssueActivity;
import index.chat.activity.news.DetailWebViewActivity;
import index.chat.activity.news.NewsActivity;
import index.chat.activity.remit.RemitHomeActivity;
import index.chat.activity.remit.point.PVActivity;
import index.chat.activity.setting.SettingActivity;
import index.chat.activity.store.StoreActivity;
import index.chat.base.ResourceCenter;
import index.chat.data.LanguageType;
import index.chat.data.NotifyPayloadType;
import index.chat.data.chat.ChatRoom;
import index.chat.data.chat.ChatRoomInfo;
import index.chat.data.chat.Group;
import index.chat.data.chat.User;
import index.chat.data.group.GroupType;
import index.chat.data.setting.LocalChangeData;
import index.chat.data.weblink.FBWebLink;
import index.chat.dataAgent.CargoDataAgent;
import index.chat.dataAgent.ChatRoomListDataAgent;
import index.chat.dataAgent.LoginDataAgent;
import index.chat.dataAgent.WebLinkDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.service.CargoService;
import index.chat.service.ChatService;
import index.chat.service.DataService;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

public class MoreMainFragment extends MainChildFragment implements View.OnClickListener,
        CargoDataAgent.GetShippingOrderUnReadCountCallback, LoginDataAgent.GetFriendCallback{
    private static final String REMITECH_INDEX_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.index.remitech";
    private static final String REMITECH_INDEX_MARKET_URL = "market://details?id=com.index.remitech";

    private static final int LAYOUT_MORE_MAIN = R.layout.fragment_more_main;
    private static final int ID_NEWS_BTN = R.id.id_more_item_news;
    private static final int ID_SHOPPING_BTN = R.id.id_more_item_shopping;
    private static final int ID_PROMO_BTN = R.id.id_more_item_promo;
    private static final int ID_CARGO_BTN = R.id.id_more_item_eec_cargo;
    private  static final int ID_CARGO_DOCK = R.id.id_more_item_eec_cargo_dock;
    private static final int ID_STORE = R.id.id_more_item_store;
    private static final int ID_REMIT = R.id.id_more_item_remit;
    private static final int ID_SETUP = R.id.id_more_item_setup;
    private static final int ID_ANNOUCEMENT = R.id.id_more_item_announcement;
    private static final int ID_CUSTOM_SERVICE_BTN =R.id.id_more_item_custom_service;
    private static final int ID_CARGO_NOTIFY_DOT = R.id.id_more_item_eec_cargo_notify_dot;
    private static final int ID_PV_BTN = R.id.id_more_item_pv;
    private static final int ID_REMIT_APP = R.id.id_more_remit_app;




    private ViewGroup mRootView = null;
    private ImageView mNewsBtn = null;
    private ImageView mShoppingBtn = null;
    private ImageView mPromoBtn = null;
    private ImageView mStoreBtn = null;
    private ImageView mSetupBtn = null;
    private ImageView mCargoBtn = null;
    private ImageView mAnnoncementBtn =null;

    private ImageView mCustomService = null;
    private TextView mCargoNotifyDot = null;
    private ImageView mPVBtn;

    protected Group mOfficeGroup;
    private boolean mIsChatRoomOpen = false;
    private ImageView mRemitApp;
    private ImageView mRemit;
    boolean isFirstIn = true;

    private BroadcastReceiver mLanguageReceiver = null;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getShippingOrderUnReadCount();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initLogoutActionReceive();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            mIsChatRoomOpen = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(LAYOUT_MORE_MAIN, null);

        mNewsBtn = (ImageView) mRootView.findViewById(ID_NEWS_BTN);
        mShoppingBtn = (ImageView) mRootView.findViewById(ID_SHOPPING_BTN);
        mPromoBtn = (ImageView) mRootView.findViewById(ID_PROMO_BTN);
        mCargoBtn = (ImageView) mRootView.findViewById(ID_CARGO_BTN);
        mStoreBtn = (ImageView) mRootView.findViewById(ID_STORE);
        mRemit = (ImageView) mRootView.findViewById(ID_REMIT);
        mSetupBtn = (ImageView) mRootView.findViewById(ID_SETUP);
        mCustomService = (ImageView) mRootView.findViewById(ID_CUSTOM_SERVICE_BTN);
        mCargoNotifyDot = (TextView) mRootView.findViewById(ID_CARGO_NOTIFY_DOT);
        mPVBtn = (ImageView)mRootView.findViewById(ID_PV_BTN);
        mAnnoncementBtn =(ImageView)mRootView.findViewById(ID_ANNOUCEMENT);
        mRemitApp = (ImageView)mRootView.findViewById(ID_REMIT_APP);

        mNewsBtn.setOnClickListener(this);
        mShoppingBtn.setOnClickListener(this);
        mPromoBtn.setOnClickListener(this);
        mCargoBtn.setOnClickListener(this);
        mCustomService.setOnClickListener(this);
        mStoreBtn.setOnClickListener(this);
        mSetupBtn.setOnClickListener(this);
        mRemit.setOnClickListener(this);
        mPVBtn.setOnClickListener(this);
        mAnnoncementBtn.setOnClickListener(this);
        mRemitApp.setOnClickListener(this);

        initViewWithBundle();

        return mRootView;
    }

    private void initViewWithBundle() {
        Bundle bundle = getArguments();
        if(bundle == null){
            return;
        }
        String noteType = bundle.getString("TYPE");
        if(noteType == null){
            return;
        }

        NotifyPayloadType type = NotifyPayloadType.valueOf(noteType);
        if(type== NotifyPayloadType.SHIPPING){
            handleCargoClick();
        }else if(type == NotifyPayloadType.CHAT){
            handlePrompBtnClick();
        }else if(type == NotifyPayloadType.VOUCHER){
            handlePVBtnClick(true);
        }
    }


    @Override
    public void onResume() {
        super.onResume();   //注册广播
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mMessageReceiver, new IntentFilter("cargo_notify"), Context.RECEIVER_NOT_EXPORTED);
        }else {
            mContext.registerReceiver(mMessageReceiver, new IntentFilter("cargo_notify"));
        }
        handleIconsMatchLanguage();
        getShippingOrderUnReadCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        mContext.unregisterReceiver(mMessageReceiver);    //取消注册
    }


    @Override
    public void onDestroy() {
        mNewsBtn.setImageBitmap(null);
        mShoppingBtn.setImageBitmap(null);
        mPromoBtn.setImageBitmap(null);
        mStoreBtn.setImageBitmap(null);
        mRemit.setImageBitmap(null);
        mSetupBtn.setImageBitmap(null);

        mNewsBtn = null;
        mShoppingBtn = null;
        mPromoBtn = null;
        mStoreBtn = null;
        mRemit = null;
        mSetupBtn = null;

        if (mLanguageReceiver != null) {
            getActivity().unregisterReceiver(mLanguageReceiver);
            mLanguageReceiver = null;
        }
        super.onDestroy();
    }


    @Override
    public View getToolbarRightItemView() {
        return null;
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    private void getShippingOrderUnReadCount() {
        CargoService.getInstance().getShippingOrderUnreadCount(this);
    }

    @Override
    public void onGetShippingOrderUnReadOK(int count) {
        if (count > 0) {
            mCargoNotifyDot.setVisibility(View.VISIBLE);
            if (count > 9) {
                mCargoNotifyDot.setText("9+");
            } else {
                mCargoNotifyDot.setText(String.valueOf(count));
            }
        } else {
            mCargoNotifyDot.setText(String.valueOf(0));
            mCargoNotifyDot.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onGetShippingOrderUnReadError(EECError error) {

    }

    private void handleIconsMatchLanguage() {
        ResourceCenter resourceCenter = ResourceCenter.getInstance();
        LanguageType languageType = resourceCenter.getAppCurrentLanguage();
        if (languageType.equals(LanguageType.ZH)) {
            mNewsBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_news_tw)).get());
            mShoppingBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_shopping_tw)).get());
            mPromoBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_promo_tw)).get());
            mStoreBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_store_tw)).get());
            mRemit.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_remit_tw)).get());
            mSetupBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_setup_tw)).get());
            mCargoBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_cargo_tw)).get());
            mCustomService.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_customer_service_tw)).get());
            mPVBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_pv_tw)).get());
            mAnnoncementBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_announcement_tw)).get());
        } else if (languageType.equals(LanguageType.IN)) {
            mNewsBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_news_en)).get());
            mShoppingBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_shopping_en)).get());
            mPromoBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_promo)).get());
            mStoreBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_store_en)).get());
            mRemit.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_remit_en)).get());
            mSetupBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_setup_en)).get());
            mCargoBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_cargo_en)).get());
            mCustomService.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_customer_service_en)).get());
            mPVBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_pv)).get());
            mAnnoncementBtn.setImageDrawable(new WeakReference<>(mContext.getResources().getDrawable(R.drawable.icon_announcement_en)).get());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {

            //点击资讯
            case ID_NEWS_BTN:
                handleNewsBtnClicked();
                break;
            //点击购物
            case ID_SHOPPING_BTN:
                handleShoppingBtnClicked();
                break;
            case ID_PROMO_BTN:
                handlePrompBtnClick();
                break;
            //点击物流
            case ID_CARGO_BTN:
                handleCargoClick();
                break;


            //点击售后
            case ID_CUSTOM_SERVICE_BTN:
                handleCustomServiceClick();
                break;

            //点击门店
            case ID_STORE:
                handleStoreClicked();
                break;
            //点击设置
            case ID_SETUP:
                handleSetupClicked();
                break;

            //点击 remit
            case ID_REMIT:
                handleRemitClick();
                break;

            //点击点数
            case ID_PV_BTN:
                handlePVBtnClick(false);
                break;

            //点击公告消息
            case ID_ANNOUCEMENT:
                handleAnnoucementBtnClick();
                break;

            case ID_REMIT_APP:
                handleRemitAppClick();
                break;
            default:
                break;
        }

    }

    private void handleAdvertisementClicked(String url) {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), DetailWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.index.ser.url", url);
        bundle.putString("com.index.title", getResources().getString(R.string.advertisement_title));
        intent.putExtras(bundle);
        startActivityForResult(intent, 1014);
    }

    private void handleNewsBtnClicked() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), NewsActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, 1013);
    }


    private void handleShoppingBtnClicked() {
        //请求url
        WebLinkDataAgent.GetShoppingLinkCallback callback = new WebLinkDataAgent.GetShoppingLinkCallback() {
            @Override
            public void onGetShoppingLinkOK(String url) {
                startIntentShopping(url);
            }

            @Override
            public void onGetShoppingLinkError(EECError error) {

            }
        };

        DataService.getInstance(null).getShoppingLink(callback);
    }

    private void startIntentShopping(String url) {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), DetailWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.index.ser.url", url);
        bundle.putString("com.index.title", getResources().getString(R.string.news_shopping_title));
        intent.putExtras(bundle);
        startActivityForResult(intent, 1014);

    }


    private void handlePrompBtnClick() {
        if (mOfficeGroup == null) {
            DataService.getInstance(mContext).getFriends(this);
        } else {
            showOfficeChatRoom();
        }
    }

    private void showOfficeChatRoom() {
        ChatService.getInstance(mContext).requestGetChatRoomInfo(mOfficeGroup.chatRoomId, new ChatRoomListDataAgent.GetChatRoomInfoCallback() {
            @Override
            public void onGetChatRoomInfoOk(String chatRoomId, ChatRoomInfo info) {
                startChatRoomActivityWithOfficialGroup(info);
            }

            @Override
            public void onGetChatRoomError(String chatRoomId, EECError error) {

            }
        });

    }

    private void startChatRoomActivityWithOfficialGroup(ChatRoom chatRoom) {
        if (chatRoom == null) {
            return;
        }

        if (mIsChatRoomOpen) {
            return;
        }

        mIsChatRoomOpen = true;
        Intent intent = new Intent();
        intent.setClass(mContext, ChatRoomActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("com.index.ser.chatroom", chatRoom);
        bundle.putSerializable("com.index.ser.group.type", true);

        Group group = DataService.getInstance(mContext).getGroupInfoByChatRoomIdFromCache(chatRoom.chatRoomId);
        if (group != null && group.avatar != null) {
            bundle.putSerializable("com.index.ser.group.avatar", group.avatar);
        }

        intent.putExtras(bundle);
        startActivityForResult(intent, 1001);
    }


    private Intent getOpenFacebookIntent(Context context, FBWebLink fblink) {
        String url = fblink.website;
        try {
            int versionCode = this.getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0).versionCode;
            boolean  enabled =  this.getContext().getPackageManager().getApplicationInfo("com.facebook.katana", 0).enabled;
            if (enabled && versionCode >= 3002850) {
                Uri uri = Uri.parse("fb://page/" + fblink.pageId);
                return new Intent(Intent.ACTION_VIEW, uri);
            } else {
                return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + fblink.pageId));

            }
        } catch (Exception e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }

    }

    private void handleCargoClick() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), CargoHtmlActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }
    private void handleAnnoucementBtnClick() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), IssueActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void handleRemitAppClick() {
        try{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(REMITECH_INDEX_MARKET_URL)));
        }catch(ActivityNotFoundException anfe){
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(REMITECH_INDEX_PLAY_STORE_URL)));
        }
    }

    private void handleRemitClick() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), RemitHomeActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void handlePVBtnClick(boolean flagFromVoucher){
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), PVActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("VOUCHER",flagFromVoucher);
        intent.putExtras(bundle);
        startActivity(intent);
    }


    private void handleCustomServiceClick() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), CustomServiceActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void initLogoutActionReceive() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.changelanguage");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getActivity().registerReceiver(mLanguageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intentLogout) {
                        LocalChangeData locale = (LocalChangeData) intentLogout.getExtras().get("com.index.ser.change.locale");
                        if (locale != null) {
                            changeLanguage(locale.languageCode, locale.country, locale.languageType);
                        }
                    }

                }, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(mLanguageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intentLogout) {
                        LocalChangeData locale = (LocalChangeData) intentLogout.getExtras().get("com.index.ser.change.locale");
                        if (locale != null) {
                            changeLanguage(locale.languageCode, locale.country, locale.languageType);
                        }
                    }

                }, intentFilter);
            }
        }
    }

    private void changeLanguage(String languageCode, String country, LanguageType languageType) {
        String currentLanguage = Locale.getDefault().getLanguage();
        Locale locale = new Locale(languageCode, country);

        Resources resources = mContext.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;

        ResourceCenter resourceCenter = ResourceCenter.getInstance();
        resourceCenter.setLanguageType(languageType);
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();

        mContext.getResources().updateConfiguration(configuration, dm);
    }


    private void startIntentAgency(String url) {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), DetailWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("com.index.ser.url", url);
        bundle.putString("com.index.title", getResources().getString(R.string.more_item_agency));
        intent.putExtras(bundle);
        startActivityForResult(intent, 1014);
    }

    private void handleStoreClicked() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), StoreActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, 1016);
    }

    private void handleSetupClicked() {
        Intent intent = new Intent();
        intent.setClass(this.getActivity(), SettingActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onGetFriendCallback(List<User> users, List<Group> groups) {
        for (Group group : groups) {
            if (group.groupType == GroupType.Official) {
                mOfficeGroup = group;
                break;
            }
        }

        if (this.mOfficeGroup != null) {
            showOfficeChatRoom();
        }
    }

    @Override
    public void onGetFriendError(EECError error) {
        Toast.makeText(getContext(), "error :" + error.errMsg, Toast.LENGTH_SHORT).show();

    }
}
