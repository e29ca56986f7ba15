/*
 * Runs the main screen: a pager of four child tabs with a sliding tab strip, a title bar whose
 * left and right docks are filled by the selected child, a rotating advertisement pager and a
 * store-link popup. onCreate reads the launch arguments and may query a remit order. onCreateView
 * binds and sizes the views from screen dimensions and builds the tabs, or finishes the activity
 * and logs out when the stored user id is -1. Each onResume refreshes the chat badge, registers
 * for unread changes, and requests advertisements and a version check; their callbacks fill the ad
 * list, start the rotation handler or show a blocking update dialog.
 */
package index.chat.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import index.chat.R;
import index.chat.activity.login.LoginActivity;
import index.chat.activity.remit.profile.RemitProfileActivity;
import index.chat.activity.remit.receipt.RemitReceiptActivity;
import index.chat.adapter.MainViewPagerAdapter;
import index.chat.app.EECApplication;
import index.chat.base.BaseFragment;
import index.chat.base.PreferenceMgr;
import index.chat.base.ResourceCenter;
import index.chat.data.NotifyPayloadType;
import index.chat.data.PageItem;
import index.chat.data.advertisement.AdvType;
import index.chat.data.advertisement.AdvertisementInfo;
import index.chat.data.advertisement.AdvertisementItem;
import index.chat.data.remit.RemitOrderItem;
import index.chat.dataAgent.AdvDataAgent;
import index.chat.dataAgent.RemitDataAgent;
import index.chat.dataAgent.UserDataAgent;
import index.chat.dataAgent.core.EECError;
import index.chat.fragment.chat.ChatListFragment;
import index.chat.fragment.friend.FriendListFragment;
import index.chat.fragment.issue.IssueFragment;
import index.chat.service.ChatService;
import index.chat.service.DataService;
import index.chat.service.RemitService;
import index.chat.widget.PagerSlidingTab;
import index.chat.widget.dialog.EECDialog;
import index.chat.widget.dialog.EECDialogFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class MainFragment extends BaseFragment implements View.OnClickListener, ChatService.IChatRoomUnReadChangeListener, ViewPager.OnPageChangeListener, RemitDataAgent.QuerySingleRemitOrderCallback, AdvDataAgent.GetAdvertisementCallback, UserDataAgent.CheckAppVersionCallback {

    private static final int LAYOUT_MAIN_FRAGMENT = R.layout.fragment_main;
    private static final int ID_LOGIN = R.id.id_main_title_bar_login;
    private static final int ID_AVATAR = R.id.id_main_title_bar_avatar;
    private static final int ID_MAIN_TITLE_BAR = R.id.id_main_title_bar;
    private static final int ID_SLIDE_TAB = R.id.id_main_slidingTab;
    private static final int ID_VIEW_PAGER = R.id.id_main_viewpager;
    private static final int ID_AD_IMAGE_VIEW = R.id.id_ad_image_view;
    private static final int TAB_FRIEND_LIST = R.string.main_tab_item_friend_list;
    private static final int TAB_CHAT_LIST = R.string.main_tab_item_chat_list;
    private static final int TAB_ISSUE_LIST = R.string.main_tab_item_issue_list;
    private static final int TAB_MORE = R.string.main_tab_item_more_page;
    private static final int ID_TITLE_TOOL_BAR_RIGHT_ITEM_DOCK = R.id.id_main_title_bar_right_item_dock;
    private static final int ID_TITLE_TOOL_BAR_LEFT_ITEM_DOCK = R.id.id_main_title_bar_left_item_dock;
    private static final int ID_REMITECH_INDEX_POPUP_OVERLAY = R.id.id_remitech_index_popup_overlay;
    private static final int ID_REMITECH_INDEX_POPUP_CONTENT = R.id.id_remitech_index_popup_content;
    private static final int ID_REMITECH_INDEX_POPUP_CLOSE = R.id.id_remitech_index_popup_close;
    private static final String REMITECH_INDEX_MARKET_URL = "market://details?id=com.index.remitech";
    private static final String REMITECH_INDEX_PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.index.remitech";

    private ViewGroup mRootView = null;
    private Button mLogin = null;
    private RelativeLayout mMainTitleBar = null;
    private ImageView mAvatarBtn;
    private ViewPager mViewPager = null;
    private PagerSlidingTab mSlidingTab = null;
    private MainViewPagerAdapter mPageAdapter = null;
    /**
     * Launch notification type; createMoreMainFragment forwards it to the More tab for some types
     * and then clears it, so a later rebuild of the tabs does not receive it again.
     */
    private NotifyPayloadType mIntentType;
    private FrameLayout mTitleToolbarRightItemDock = null;
    private FrameLayout mTitleToolbarLeftItemDock = null;
    private View mRemitechIndexPopupOverlay = null;
    private View mRemitechIndexPopupContent = null;
    private ImageView mRemitechIndexPopupClose = null;
    // ad image
    MyAdapter mViewAdapter;
    protected ViewPager mAdImageView;
    //表示目前位置
    private int mAdvIndex  = 0;
    /**
     * Holds only the items of the REMIT-type advertisement group; created in onCreate, then
     * cleared and refilled by each successful response, and MyAdapter's page count is its size.
     */
    protected List<AdvertisementItem> mAdvDataList;
    /**
     * Created once by startShowBanner; its self-reposting message drives the ad rotation until
     * onDestroy removes it.
     */
    private Handler mHandler;
    /**
     * A canceled Timer accepts no new tasks, which is why onPause replaces it with a fresh
     * instance.
     */
    private Timer mAdvTimer = null;
    private boolean mIsFirstIn = true;

    /**
     * Ad pager size set by resizeAdDock: full screen width and a quarter of the screen height.
     */
    int mAdvWidth, mAdvHigh;

    /**
     * The application context is set here only if still null, because MainChildFragment inflates
     * its toolbar view through it. The ad list is created before any view exists, since MyAdapter
     * reads it as soon as the pager gets its adapter.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(ResourceCenter.getInstance().getApplicationContext() == null) {
            ResourceCenter.getInstance().setApplicationContext(mContext);
        }

        showNotificationIfNeed();
        mAdvDataList = new ArrayList<AdvertisementItem>();
        mAdvTimer = new Timer();
    }

    @Override
    public void onPause() {
        super.onPause();
        mAdvTimer.cancel();
        // A new Timer replaces the canceled one for the next resume.
        mAdvTimer = new Timer();
    }

    /**
     * For the REMIT type it starts a query for the order in the ID argument; other types stay in
     * mIntentType for createMoreMainFragment. Without arguments or a TYPE value nothing happens.
     */
    private void showNotificationIfNeed() {
        Bundle bundle = getArguments();
        if(bundle != null) {
            String notificationTypeStr = bundle.getString("TYPE");
            if(notificationTypeStr != null) {
                // TYPE holds the type's value (getValue), e.g. "QUESTION"; an unknown one gives null.
                mIntentType = NotifyPayloadType.getFromValue(notificationTypeStr);
                if(mIntentType == NotifyPayloadType.REMIT) {
                    showRemitActivity(bundle.getString("ID"));
                }
            }
        }
    }

    /**
     * Opens no screen itself: the query answers through onQuerySingleRemitOrderOK or
     * onQuerySingleRemitOrderError on this fragment.
     */
    private void showRemitActivity(String id) {
        RemitService.getInstance(getContext()).querySingleRemitOrder(id, this);
    }

    /**
     * Sizes are fractions of the screen, e.g. on 1080x1920: login button 1920/20 = 96 px high and
     * 1080/5 = 216 px wide, tab strip 192 px, title bar 160 px. The LayoutParams objects are
     * changed in place, which takes effect because this runs in onCreateView before the first
     * layout pass.
     */
    private void resizeViews() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mLogin.getLayoutParams();
        params.height = ResourceCenter.getInstance().getScreenHeight() / 20;
        params.width = ResourceCenter.getInstance().getScreenWidth() / 5;

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)mSlidingTab.getLayoutParams();
        params2.height = ResourceCenter.getInstance().getScreenHeight() / 10;

        RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams)mMainTitleBar.getLayoutParams();
        params3.height = ResourceCenter.getInstance().getScreenHeight() / 12;
    }

    /**
     * On a 1080x1920 screen the ad pager becomes 1080 px wide and 1920/4 = 480 px high; the same
     * width is requested for each ad image in updateViewWithBanner.
     */
    private void resizeAdDock() {
        mAdvHigh = ResourceCenter.getInstance().getScreenHeight() / 4;
        mAdvWidth = ResourceCenter.getInstance().getScreenWidth();

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mAdImageView.getLayoutParams();
        params.height = mAdvHigh;
        params.width = mAdvWidth;
    }

    /**
     * Requested on every resume; the answer arrives in onGetAdvertisementOK or
     * onGetAdvertisementError.
     */
    private void initAdvData() {
        DataService.getInstance(mContext).getAdvertisementList(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge is set from the current total first, so it is right before any change callback
        // arrives.
        mSlidingTab.updateBadgeCount(ChatService.getInstance(mContext).getTotalUnReadCount(), 1);
        ChatService.getInstance(mContext).addChatRoomUnReadCountChangeListener(this);
        initAdvData();
        checkAppVersion();
        if(mIsFirstIn) {
            mIsFirstIn = false;
        }
    }

    /**
     * Unregistering and removing all handler messages stops the unread callbacks and the ad
     * rotation loop from reaching this fragment once it is destroyed.
     */
    @Override
    public void onDestroy() {
        ChatService.getInstance(mContext).removeChatRoomUnReadCountChangeListener(this);
        if(mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    /**
     * The view lookups must all come before resizeViews, resizeAdDock and initViewPager, which
     * read these fields. Each call builds a new view tree and a new ad adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup)inflater.inflate(LAYOUT_MAIN_FRAGMENT, null);
        mLogin = (Button)mRootView.findViewById(ID_LOGIN);
        mMainTitleBar = (RelativeLayout)mRootView.findViewById(ID_MAIN_TITLE_BAR);
        mAvatarBtn = (ImageView)mRootView.findViewById(ID_AVATAR);
        mViewPager = (ViewPager)mRootView.findViewById(ID_VIEW_PAGER);
        mSlidingTab = (PagerSlidingTab)mRootView.findViewById(ID_SLIDE_TAB);
        mTitleToolbarRightItemDock = (FrameLayout)mRootView.findViewById(ID_TITLE_TOOL_BAR_RIGHT_ITEM_DOCK);
        mTitleToolbarLeftItemDock = (FrameLayout)mRootView.findViewById(ID_TITLE_TOOL_BAR_LEFT_ITEM_DOCK);
        mRemitechIndexPopupOverlay = mRootView.findViewById(ID_REMITECH_INDEX_POPUP_OVERLAY);
        mRemitechIndexPopupContent = mRootView.findViewById(ID_REMITECH_INDEX_POPUP_CONTENT);
        mRemitechIndexPopupClose = (ImageView)mRootView.findViewById(ID_REMITECH_INDEX_POPUP_CLOSE);
        mLogin.setOnClickListener(this);
        mAvatarBtn.setOnClickListener(this);
        mRemitechIndexPopupContent.setOnClickListener(this);
        mRemitechIndexPopupClose.setOnClickListener(this);

        // ad image
        mAdImageView = (ViewPager)mRootView.findViewById(ID_AD_IMAGE_VIEW);
        mViewAdapter = new MyAdapter();
        mAdImageView.setAdapter(mViewAdapter);
        mAdImageView.setCurrentItem(0);
        // Tracks the ad page the user lands on; the automatic rotation itself reads getCurrentItem
        // instead.
        mAdImageView.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Positions run from 0 to getCount() - 1, which is the list size, so the modulo
                // leaves them unchanged.
                mAdvIndex = position % mAdvDataList.size();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        resizeViews();
        resizeAdDock();
        initViewPager();

        // A stored id of -1 means no signed-in user; in that case initViewPager has already
        // finished the activity.
        if(PreferenceMgr.getInstance(mContext).getUserId() != -1) {
            mLogin.setVisibility(View.GONE);
            mAvatarBtn.setVisibility(View.VISIBLE);
        } else {
            mLogin.setVisibility(View.VISIBLE);
            mAvatarBtn.setVisibility(View.GONE);
        }

        // Posted to run after the current pass of the view's message queue, so the overlay is
        // shown each time the view is created.
        mRootView.post(new Runnable() {
            @Override
            public void run() {
                showRemitechIndexPopup();
            }
        });

        return mRootView;
    }

    /**
     * Tabs are added as friends, chats, issues, more, giving positions 0 to 3, so
     * getDefaultItemIfNeed's 3 opens the More tab. handlePageSelected is also posted for the
     * starting tab, so the toolbar docks are filled without depending on a page-change callback.
     */
    private void initViewPager() {
        int currentPosi;
        ArrayList<PageItem> items = new ArrayList<PageItem>();
        Log.d("MainFragment", "User Id : " + PreferenceMgr.getInstance(mContext).getUserId());
        if(PreferenceMgr.getInstance(mContext).getUserId() != -1) {
            currentPosi = getDefaultItemIfNeed();
            PageItem friendItem  = new PageItem(mContext.getResources().getString(TAB_FRIEND_LIST),  R.drawable.icon_tab_friend_list,  new FriendListFragment());
            PageItem chatItem    = new PageItem(mContext.getResources().getString(TAB_CHAT_LIST),    R.drawable.icon_tab_chat_list,    new ChatListFragment());
            PageItem issueItem   = new PageItem(mContext.getResources().getString(TAB_ISSUE_LIST),   R.drawable.icon_tab_issue,        new IssueFragment());
            PageItem moreItem    = new PageItem(mContext.getResources().getString(TAB_MORE), R.drawable.icon_tab_more, createMoreMainFragment());
            items.add(friendItem);
            items.add(chatItem);
            items.add(issueItem);
            items.add(moreItem);
            mPageAdapter = new MainViewPagerAdapter(mContext, getChildFragmentManager(), items);
            mViewPager.setAdapter(mPageAdapter);
            mSlidingTab.setViewPager(mViewPager);

            mViewPager.addOnPageChangeListener(this);
            final int finalCurPosi = currentPosi;
            mViewPager.setCurrentItem(currentPosi);
            mViewPager.post(new Runnable() {
                @Override
                public void run() {
                    handlePageSelected(finalCurPosi);
                }
            });
        } else {
            // Without a user no tabs are built and mPageAdapter stays null; the activity is
            // finished and the application logs out.
            getActivity().finish();
            ((EECApplication)getActivity().getApplication()).doLogout();
        }
    }

    private void checkAppVersion() {
        DataService.getInstance(getContext()).checkAppVersion(this);
    }

    /**
     * Position of the More tab in initViewPager's list.
     */
    private int getDefaultItemIfNeed() {
        return 3;
    }

    /**
     * Passes the type on as a TYPE argument holding getValue() only for SHIPPING, CHAT or VOUCHER.
     * REMIT is handled by showNotificationIfNeed instead, and mIntentType is cleared for every
     * type.
     */
    private MoreMainFragment createMoreMainFragment() {
        MoreMainFragment fragment = new MoreMainFragment();
        if(mIntentType != null) {
            if(mIntentType == NotifyPayloadType.SHIPPING || mIntentType == NotifyPayloadType.CHAT || mIntentType == NotifyPayloadType.VOUCHER) {
                Bundle bundle = new Bundle();
                bundle.putString("TYPE", mIntentType.getValue());
                fragment.setArguments(bundle);
            }
        }

        mIntentType =  null;
        return fragment;
    }

    /**
     * The host activity is finished after the login screen starts, so back does not return to it.
     */
    private void handleLoginButtonClick() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Starts the profile screen with an empty extras bundle under request code 1002.
     */
    private void handleAvatarButtonClick() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), RemitProfileActivity.class);
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        startActivityForResult(intent, 1002);
    }

    /**
     * The overlay stays visible until the close view is tapped; tapping the content opens the
     * store link and does not hide it.
     */
    private void showRemitechIndexPopup() {
        if(mRemitechIndexPopupOverlay != null) {
            mRemitechIndexPopupOverlay.setVisibility(View.VISIBLE);
        }
    }

    private void hideRemitechIndexPopup() {
        if(mRemitechIndexPopupOverlay != null) {
            mRemitechIndexPopupOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * The market: link opens an installed store app; if no activity handles it, the Play Store web
     * page is opened instead.
     */
    private void handleRemitechIndexPopupClick() {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(REMITECH_INDEX_MARKET_URL));
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(REMITECH_INDEX_PLAY_STORE_URL));
            startActivity(intent);
        }
    }

    /**
     * One listener serves the login button, the avatar and the popup's content and close views,
     * all wired in onCreateView; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch(id) {
            case ID_LOGIN:
                handleLoginButtonClick();
                break;
            case ID_AVATAR:
                handleAvatarButtonClick();
                break;
            case ID_REMITECH_INDEX_POPUP_CONTENT:
                handleRemitechIndexPopupClick();
                break;
            case ID_REMITECH_INDEX_POPUP_CLOSE:
                hideRemitechIndexPopup();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean onBackPressed() {
        return false;
    }

    /**
     * Same update as in onResume, with the count reported by ChatService.
     */
    @Override
    public void onChatRoomUnReadCountChange(int unReadCount) {
        if(mSlidingTab != null) {
            mSlidingTab.updateBadgeCount(unReadCount, 1);
        }
    }

    /**
     * One ImageView per entry of mAdvDataList, tagged with its item so the click handler can read
     * the link. Views are added to the container in instantiateItem and removed in destroyItem,
     * and isViewFromObject holds because the view itself is the page key.
     */
    class MyAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mAdvDataList.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
       }

        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // An empty list yields a blank ImageView that is not added to the container.
            if(mAdvDataList.size() != 0) {
                ImageView mImage = new ImageView(getContext());
                updateViewWithBanner(mAdvDataList.get(position), mImage);
                mImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A null tag means updateViewWithBanner got no item, so the click does
                        // nothing.
                        if(view.getTag() == null) {
                            return;
                        }

                        AdvertisementItem item = (AdvertisementItem)view.getTag();
                        handleAdvertisementClicked(item.enLink);
                    }
                });
                container.addView(mImage);
                return mImage;
            }

            return new ImageView(getContext());
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View)object);
        }

        // update view
        private void updateViewWithBanner(AdvertisementItem advItem, final ImageView imageView) {
            if(advItem != null) {
                // override ad tag
                imageView.setTag(advItem);
                // Setting the tag before the load starts lets a click work even while the image is
                // still loading.
                DataService.getInstance(mContext).loadAdvertisment(advItem.imageUrl, ResourceCenter.getInstance().getScreenWidth(), 0, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley's ImageLoader can call onResponse with a null bitmap before the
                        // image arrives, so only non-null results are shown.
                        if (response.getBitmap() != null) {
                            WeakReference<Bitmap> bitmap = new WeakReference<>(response.getBitmap());
                            if (imageView != null) {
                                imageView.setImageBitmap(bitmap.get());
                            }
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            }
        }
    }

    // start ad banner
    private void startShowBanner(){
        // The handler is created only once, so repeated advertisement responses do not start extra
        // loops. Every 7000 ms it moves the ad pager one page forward and wraps at the end: with 3
        // ads, item 2 becomes (2+1) % 3 = 0. It posts itself again even while the list is empty
        // and stops only when onDestroy removes its messages.
        if(mHandler == null){
            mHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    int currentItem = mAdImageView.getCurrentItem();
                    Log.d("test", "ad currentItem" + currentItem + ", mBannerList = " + mAdvDataList.size());
                    if(mAdvDataList.size() > 0){
                        mAdvIndex = (++currentItem) % mAdvDataList.size();
                        mAdImageView.setCurrentItem(mAdvIndex);
                        Log.d("test", "ad move to position" + mAdvIndex);
                    }
                    mHandler.sendEmptyMessageDelayed(0, 7000);
                }
            };
            mHandler.sendEmptyMessageDelayed(0, 7000);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Each switch of the main tabs swaps the toolbar docks to the new tab's items.
     */
    @Override
    public void onPageSelected(int position) {
        handlePageSelected(position);
    }

    private void handlePageSelected(int position) {
        // Every tab must be a MainChildFragment, or this cast fails.
        MainChildFragment fragment = (MainChildFragment)mPageAdapter.getItem(position);
        // Both docks are cleared here before the new tab's items are added.
        mTitleToolbarRightItemDock.removeAllViews();
        mTitleToolbarLeftItemDock.removeAllViews();
        // The left view is the cached view from MainChildFragment, so it may still sit in a
        // parent, which addViewToToolbarDock handles.
        View rightItemView = fragment.getToolbarRightItemView();
        View leftItemView = fragment.getToolbarLeftItemView();
        addViewToToolbarDock(mTitleToolbarRightItemDock, rightItemView);
        addViewToToolbarDock(mTitleToolbarLeftItemDock, leftItemView);
    }

    /**
     * A view can have only one parent, so an attached view is first freed by emptying its current
     * parent. The view fills the dock's height and wraps its width, and a null view leaves the
     * dock empty.
     */
    private void addViewToToolbarDock(FrameLayout dockLayout, View view) {
        if(view != null) {
            if(view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeAllViews();
            }

            dockLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Answer to the launch-time order query: opens the receipt screen with the order under the
     * extra key shown.
     */
    @Override
    public void onQuerySingleRemitOrderOK(RemitOrderItem item) {
        Log.d("test", "onQuerySingleRemitOrderOK ");
        Intent intent = new Intent();
        intent.setClass(getContext(), RemitReceiptActivity.class);
        intent.putExtra("com.index.ser.remit.order.info", item);
        startActivity(intent);
    }

    /**
     * The service's error message is shown as a short toast.
     */
    @Override
    public void onQuerySingleRemitOrderError(EECError error) {
        Log.d("test", "onQuerySingleRemitOrderError ");
        Toast.makeText(getContext(), error.errMsg, Toast.LENGTH_SHORT).show();
    }

    // advertisement click
    private void handleAdvertisementClicked(String url) {
        // An empty or null link does nothing, and a link that no app can open is only logged.
        if(TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("test", "no activity for ad link " + url);
        }
    }

    /**
     * Only the REMIT-type group is kept: if several match, the last one wins, and if none match
     * the list stays empty. The adapter is notified after the refill, then the rotation is
     * started, which happens only on the first response.
     */
    @Override
    public void onGetAdvertisementOK(ArrayList<AdvertisementInfo> infoList) {
        if(infoList != null && mAdvDataList != null) {
            mAdvDataList.clear();
            AdvertisementInfo adInfo = null;
            for(AdvertisementInfo temp : infoList) {
                if(temp.advType.equals(AdvType.REMIT)) {
                   adInfo = temp;
                }
            }

            if(adInfo != null) {
                for (AdvertisementItem itemInfo : adInfo.advList) {
                    mAdvDataList.add(itemInfo);
                }
            }

            mViewAdapter.notifyDataSetChanged();
            startShowBanner();
        }
    }

    @Override
    public void onGetAdvertisementError(EECError error) {

    }

    /**
     * An accepted version needs no action beyond the log line.
     */
    @Override
    public void oCheckAppVersionOK() {
        Log.d("test", "oCheckAppVersionOK");
    }

    /**
     * Only USE_VERSION_ERR shows the update dialog, and other errors are only logged. The dialog
     * cannot be canceled and its close button is hidden, so the OK button is the only control; it
     * opens this app's store page by market: link, else the web page, and leaves the dialog in
     * place.
     */
    @Override
    public void onCheckAppVersionError(EECError error) {
        Log.d("test", "onCheckAppVersionError " + error.errMsg);
        if(error == EECError.USE_VERSION_ERR) {
            LayoutInflater inflater = this.getLayoutInflater();
            LinearLayout versionUpdateView = (LinearLayout)inflater.inflate(R.layout.widget_version_update_dialog, null);
            EECDialog updateDialog = EECDialogFactory.createDialog(this.getContext(), versionUpdateView);
            updateDialog.setCloseBtnVisible(View.INVISIBLE);
            updateDialog.setCancelable(false);
            Button okBtn = (Button)versionUpdateView.findViewById(R.id.id_is_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String appPackageName = getContext().getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            updateDialog.show();
        }
    }
}
