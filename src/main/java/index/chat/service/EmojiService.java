/*
 * Maps emoji keys to drawable resources in two fixed groups and loads those drawables on request,
 * backed by a small in-memory cache. The constructor builds the cover list, then the
 * key-to-resource maps, then the cache, and every lookup afterwards reads only these structures.
 * getEmoji checks the cache before loading from resources, and stores what it loads. getEmojiList
 * loads every drawable of a group; it reads the cache but never adds to it. Group ids 0 and 1
 * serve both as keys of mEmojiGroups and as positions in the cover list.
 */
package index.chat.service;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

import index.chat.R;
import index.chat.base.ResourceCenter;
import index.chat.data.chat.EmojiData;
import index.chat.data.chat.EmojiGroupData;
import index.chat.dataAgent.IEmojiData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * getInstance creates one instance lazily and then reuses it, and the private constructor stops
 * other classes from building another.
 */
public class EmojiService implements IEmojiData {
  /**
   * Maps a group id to a map from emoji key to drawable resource id. It is filled once: group 0
   * gets keys "01" to "08" and group 1 gets "A01" to "A102", so no key appears in both groups.
   */
  protected Map<Integer, HashMap<String, Integer>> mEmojiGroups = new HashMap<Integer, HashMap<String, Integer>>();
  private ArrayList<EmojiGroupData> mEmojiGroupCoverList = null;
  /**
   * This is static even though the instance sets it. It holds the number of cover entries, which
   * initEmojiGroupCover sets to 2.
   */
  private static int mCurEmojiCount;
  /**
   * Keyed by emoji key alone, without the group id. This works only because the two groups share
   * no keys.
   */
  protected LruCache<String, Drawable> mEmojiCache;
  private static EmojiService mInstance = null;
  
  public static EmojiService getInstance() {
    if(mInstance == null) {
      mInstance = new EmojiService();
    }
    return mInstance;
  }
  
  private EmojiService() {
    initEmojiGroupCover();
    initEmojiGroup();
    // LruCache counts each entry as size 1 unless sizeOf is overridden, so this cache holds at
    // most five drawables. Putting a sixth one evicts the least recently used entry.
    mEmojiCache = new LruCache<String, Drawable>(5);
  }
  
  /**
   * Builds one cover entry per group, using the group's first emoji image as its icon. Entries are
   * added in id order, so each list index equals its mGroupId.
   */
  private void initEmojiGroupCover() {
    mEmojiGroupCoverList = new ArrayList<EmojiGroupData>();
    EmojiGroupData item = new EmojiGroupData();
    item.mGroupId = 0;
    item.mCoverResId = R.drawable.icon_emoji_01;
    
    EmojiGroupData itemA = new EmojiGroupData();
    itemA.mGroupId = 1;
    itemA.mCoverResId = R.drawable.icon_emoji_a_01;
    
    mEmojiGroupCoverList.add(item);
    mEmojiGroupCoverList.add(itemA);
    mCurEmojiCount = mEmojiGroupCoverList.size();
  }
  
  /**
   * Each group is built in its own block so its local map stays scoped. Group 0 gets 8 entries and
   * group 1 gets 102.
   */
  private void initEmojiGroup() {
    // default group0.
    {
      HashMap<String, Integer> group0 = new HashMap<String, Integer>();
      
      group0.put("01", R.drawable.icon_emoji_01);
      group0.put("02", R.drawable.icon_emoji_02);
      group0.put("03", R.drawable.icon_emoji_03);
      group0.put("04", R.drawable.icon_emoji_04);
      group0.put("05", R.drawable.icon_emoji_05);
      group0.put("06", R.drawable.icon_emoji_06);
      group0.put("07", R.drawable.icon_emoji_07);
      group0.put("08", R.drawable.icon_emoji_08);
      mEmojiGroups.put(0, group0);
    }
    
    {
      HashMap<String, Integer> group1 = new HashMap<String, Integer>();
      group1.put("A01", R.drawable.icon_emoji_a_01);
      group1.put("A02", R.drawable.icon_emoji_a_02);
      group1.put("A03", R.drawable.icon_emoji_a_03);
      group1.put("A04", R.drawable.icon_emoji_a_04);
      group1.put("A05", R.drawable.icon_emoji_a_05);
      group1.put("A06", R.drawable.icon_emoji_a_06);
      group1.put("A07", R.drawable.icon_emoji_a_07);
      group1.put("A08", R.drawable.icon_emoji_a_08);
      group1.put("A09", R.drawable.icon_emoji_a_09);
      group1.put("A10", R.drawable.icon_emoji_a_10);
      group1.put("A11", R.drawable.icon_emoji_a_11);
      group1.put("A12", R.drawable.icon_emoji_a_12);
      group1.put("A13", R.drawable.icon_emoji_a_13);
      group1.put("A14", R.drawable.icon_emoji_a_14);
      group1.put("A15", R.drawable.icon_emoji_a_15);
      group1.put("A16", R.drawable.icon_emoji_a_16);
      group1.put("A17", R.drawable.icon_emoji_a_17);
      group1.put("A18", R.drawable.icon_emoji_a_18);
      group1.put("A19", R.drawable.icon_emoji_a_19);
      group1.put("A20", R.drawable.icon_emoji_a_20);
      group1.put("A21", R.drawable.icon_emoji_a_21);
      group1.put("A22", R.drawable.icon_emoji_a_22);
      group1.put("A23", R.drawable.icon_emoji_a_23);
      group1.put("A24", R.drawable.icon_emoji_a_24);
      group1.put("A25", R.drawable.icon_emoji_a_25);
      group1.put("A26", R.drawable.icon_emoji_a_26);
      group1.put("A27", R.drawable.icon_emoji_a_27);
      group1.put("A28", R.drawable.icon_emoji_a_28);
      group1.put("A29", R.drawable.icon_emoji_a_29);
      group1.put("A30", R.drawable.icon_emoji_a_30);
      group1.put("A31", R.drawable.icon_emoji_a_31);
      group1.put("A32", R.drawable.icon_emoji_a_32);
      group1.put("A33", R.drawable.icon_emoji_a_33);
      group1.put("A34", R.drawable.icon_emoji_a_34);
      group1.put("A35", R.drawable.icon_emoji_a_35);
      group1.put("A36", R.drawable.icon_emoji_a_36);
      group1.put("A37", R.drawable.icon_emoji_a_37);
      group1.put("A38", R.drawable.icon_emoji_a_38);
      group1.put("A39", R.drawable.icon_emoji_a_39);
      group1.put("A40", R.drawable.icon_emoji_a_40);
      group1.put("A41", R.drawable.icon_emoji_a_41);
      group1.put("A42", R.drawable.icon_emoji_a_42);
      group1.put("A43", R.drawable.icon_emoji_a_43);
      group1.put("A44", R.drawable.icon_emoji_a_44);
      group1.put("A45", R.drawable.icon_emoji_a_45);
      group1.put("A46", R.drawable.icon_emoji_a_46);
      group1.put("A47", R.drawable.icon_emoji_a_47);
      group1.put("A48", R.drawable.icon_emoji_a_48);
      group1.put("A49", R.drawable.icon_emoji_a_49);
      group1.put("A50", R.drawable.icon_emoji_a_50);
      group1.put("A51", R.drawable.icon_emoji_a_51);
      group1.put("A52", R.drawable.icon_emoji_a_52);
      group1.put("A53", R.drawable.icon_emoji_a_53);
      group1.put("A54", R.drawable.icon_emoji_a_54);
      group1.put("A55", R.drawable.icon_emoji_a_55);
      group1.put("A56", R.drawable.icon_emoji_a_56);
      group1.put("A57", R.drawable.icon_emoji_a_57);
      group1.put("A58", R.drawable.icon_emoji_a_58);
      group1.put("A59", R.drawable.icon_emoji_a_59);
      group1.put("A60", R.drawable.icon_emoji_a_60);
      group1.put("A61", R.drawable.icon_emoji_a_61);
      group1.put("A62", R.drawable.icon_emoji_a_62);
      group1.put("A63", R.drawable.icon_emoji_a_63);
      group1.put("A64", R.drawable.icon_emoji_a_64);
      group1.put("A65", R.drawable.icon_emoji_a_65);
      group1.put("A66", R.drawable.icon_emoji_a_66);
      group1.put("A67", R.drawable.icon_emoji_a_67);
      group1.put("A68", R.drawable.icon_emoji_a_68);
      group1.put("A69", R.drawable.icon_emoji_a_69);
      group1.put("A70", R.drawable.icon_emoji_a_70);
      group1.put("A71", R.drawable.icon_emoji_a_71);
      group1.put("A72", R.drawable.icon_emoji_a_72);
      group1.put("A73", R.drawable.icon_emoji_a_73);
      group1.put("A74", R.drawable.icon_emoji_a_74);
      group1.put("A75", R.drawable.icon_emoji_a_75);
      group1.put("A76", R.drawable.icon_emoji_a_76);
      group1.put("A77", R.drawable.icon_emoji_a_77);
      group1.put("A78", R.drawable.icon_emoji_a_78);
      group1.put("A79", R.drawable.icon_emoji_a_79);
      group1.put("A80", R.drawable.icon_emoji_a_80);
      group1.put("A81", R.drawable.icon_emoji_a_81);
      group1.put("A82", R.drawable.icon_emoji_a_82);
      group1.put("A83", R.drawable.icon_emoji_a_83);
      group1.put("A84", R.drawable.icon_emoji_a_84);
      group1.put("A85", R.drawable.icon_emoji_a_85);
      group1.put("A86", R.drawable.icon_emoji_a_86);
      group1.put("A87", R.drawable.icon_emoji_a_87);
      group1.put("A88", R.drawable.icon_emoji_a_88);
      group1.put("A89", R.drawable.icon_emoji_a_89);
      group1.put("A90", R.drawable.icon_emoji_a_90);
      group1.put("A91", R.drawable.icon_emoji_a_91);
      group1.put("A92", R.drawable.icon_emoji_a_92);
      group1.put("A93", R.drawable.icon_emoji_a_93);
      group1.put("A94", R.drawable.icon_emoji_a_94);
      group1.put("A95", R.drawable.icon_emoji_a_95);
      group1.put("A96", R.drawable.icon_emoji_a_96);
      group1.put("A97", R.drawable.icon_emoji_a_97);
      group1.put("A98", R.drawable.icon_emoji_a_98);
      group1.put("A99", R.drawable.icon_emoji_a_99);
      group1.put("A100", R.drawable.icon_emoji_a_100);
      group1.put("A101", R.drawable.icon_emoji_a_101);
      group1.put("A102", R.drawable.icon_emoji_a_102);
      
      mEmojiGroups.put(1, group1);
    }
  }
  
  /**
   * On a cache hit, returns the cached drawable. Otherwise it resolves key in the group's map,
   * loads that resource through the application context, caches it and returns it. A key missing
   * from the group yields null. group must be 0 or 1, the only ids that have a map.
   */
  @Override
  public Drawable getEmoji(int group, String key, OnEmojiReady ready) {
    Drawable wp_emoji = new WeakReference<Drawable>(mEmojiCache.get(key)).get();
    if(wp_emoji == null) {
      //get from originally res.
      int resId = 0;
      // Example: group 1 with key "A03" resolves to R.drawable.icon_emoji_a_03. Group 0 with "A03"
      // gets null here, so the method skips the load and returns null.
      Integer resIdInteger = mEmojiGroups.get(group).get(key);
      if(resIdInteger != null) {
        resId = resIdInteger.intValue();
        Drawable emoji = ResourceCenter.getInstance().getApplicationContext().getResources().getDrawable(resId);
        mEmojiCache.put(key, emoji);
        return emoji;
      }
    }
    
    return wp_emoji;
  }

  /**
   * Builds one EmojiData per key in the group. Each drawable comes from the cache when present;
   * otherwise it is loaded from resources without being cached. Listing group 1 can therefore load
   * up to 102 drawables and leaves the five-entry cache unchanged.
   */
  @Override
  public List<EmojiData> getEmojiList(int group) {
    HashMap<String, Integer> map = mEmojiGroups.get(group);
    ArrayList<EmojiData> ls = new ArrayList<EmojiData>();
    // HashMap iteration order is unspecified, so the list does not come out as "01" to "08".
    // Callers that need key order must sort it.
    for(String key : map.keySet()) {
      EmojiData ed = new EmojiData();
      Drawable ed_drawable  = mEmojiCache.get(key);
      if(ed_drawable == null) {
        // map.get(key) is non-null here because key came from this same map's keySet.
        ed_drawable = ResourceCenter.getInstance().getApplicationContext().getResources().getDrawable(map.get(key));
      }
      ed.groupId = group;
      ed.key = key;
      ed.drawable = ed_drawable;
      ls.add(ed);
    }
    return ls;
  }

  @Override
  public int getCurrentEmojiCount() {
    return mCurEmojiCount;
  }

  @Override
  public List<EmojiGroupData> getEmojiGroupCoverList() {
    return mEmojiGroupCoverList;
  }

  @Override
  public EmojiGroupData getEmojiGroup(int index) {
    return mEmojiGroupCoverList.get(index);
  }

}
