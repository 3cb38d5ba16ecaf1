/*
 * Picks a message category id by matching the message text against keywords held in the
 * sms-mms-category provider. getMatchedCategoryId reads the static matchAll flag, shared by all
 * callers, and dispatches to the AND or OR matcher. Both matchers load categories through
 * queryCategorys, which runs one keyword query per category and keeps at most three keywords each.
 * They then choose the category whose qualifying keyword appears earliest in the text.
 */
package com.elnovex.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class MmsSmsUtils {
	private static final Uri BASE_URI = Uri.parse("content://sms-mms-category");
	// 查询里面所有的数据
	public static final Uri QUERY_ALL_CATEGORY = Uri.withAppendedPath(BASE_URI,
			"configuration");
	public static final Uri QUERY_ALL_KEYWORDS = Uri.withAppendedPath(BASE_URI,
			"category2keywords");

	public static final String[] CATEGORY_PROJECT = new String[] { "_id",
			"name" };
	public static final String[] KEYWORDS_PROJECT = new String[] { "_id",
			"c_id", "keywords" };

	/**
	 * AND matching holds until setMatchStrategy(false) is called.
	 */
	private static boolean matchAll = true;
	/**
	 * 获得匹配的分组号码
	 */
	public static long getMatchedCategoryId(Context context, String smsBody) {
		long categoryId;
		if (matchAll == true) {
			categoryId = getMatchedAndCategoryId(context, smsBody);
		} else {
			categoryId = getMatcherOrCategoryId(context, smsBody);
		}
		return categoryId;
	}

	/**
	 * 获得匹配的分组号码
	 */
	public static long getMatchedAndCategoryId(Context context, String smsBody) {
		// The result is -1 when categories cannot be loaded or none matches.
		long categoryId = -1;
		// 传入对象进入比较
		List<GroupCategory> groupCategoryList = queryCategorys(context);
		if (groupCategoryList != null) {
			categoryId = matchAndOneMmssms(smsBody, groupCategoryList);
		}
		return categoryId;
	}

	/**
	 * 根据短信内容或关键字来匹配分组
	 */
	public static long getMatcherOrCategoryId(Context context, String smsBody) {
		Log.i("MmsSmsUtils", "MmssmsUtils() getMatcherOrCategoryId***Or");
		long categoryId = -1;
		List<GroupCategory> groupCategoryList = queryCategorys(context);
		if (groupCategoryList != null) {
			categoryId = matchOrOneMmssms(smsBody, groupCategoryList);
		}
		return categoryId;
	}

	/**
	 * 通过分组id查询关键字，返回一个关键字集合
	 */
	public static List<String> queryKey(Context context, String id) {
		// Reads column 2 of the projection, "keywords", from category2keywords/<id>?name=true. A
		// null cursor gives an empty list, and an exception mid-read keeps the keywords read so
		// far.
		List<String> keywordList = new ArrayList<String>();
		Uri keyword = Uri.withAppendedPath(QUERY_ALL_KEYWORDS, id);
		keyword = keyword.buildUpon().appendQueryParameter("name", "true")
				.build();
		Cursor cursor = context.getContentResolver().query(keyword,
				KEYWORDS_PROJECT, null, null, null);
		if (cursor != null) {
			try {
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					keywordList.add(cursor.getString(2));
				}
			} catch (Exception e) {
			} finally {
				close(cursor);
			}
		}
		return keywordList;
	}

	/**
	 * 更新数据或查询数据时改变匹配条件
	 * 
	 * @param isAll
	 *            true and ; false or
	 */
	public void setMatchStrategy(boolean isAll) {
		// Though called on an instance, this writes the static flag, so the choice applies to
		// every later getMatchedCategoryId call in the process.
		matchAll = isAll;
	}

	/**
	 * 关闭游标
	 */
	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * 此方法用来查询分组及其关键字的信息，方便与短信内容的匹配
	 */
	public static List<GroupCategory> queryCategorys(Context context) {
		// The result is null when the cursor is null or empty, and otherwise holds one entry per
		// category row. An exception mid-loop returns the entries built so far.
		List<GroupCategory> smsCategoryList = null;
		Cursor cursor = context.getContentResolver().query(QUERY_ALL_CATEGORY,
				CATEGORY_PROJECT, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			try {
				smsCategoryList = new ArrayList<GroupCategory>();
				cursor.moveToFirst();
				boolean flag;
				do {
					long id = cursor.getLong(0);
					List<String> keywordList = queryKey(context,
							String.valueOf(id));
					if (keywordList != null) {
						GroupCategory smsCategory = new GroupCategory();
						smsCategory.setId(id);
						// Keywords beyond the third are dropped. A category with no keywords keeps
						// null keywords and never matches in either matcher.
						int i = 0;
						for (String key : keywordList) {
							if (i == 0) {
								smsCategory.setKeyword1(key);
							} else if (i == 1) {
								smsCategory.setKeyword2(key);
							} else if (i == 2) {
								smsCategory.setKeyword3(key);
							}
							i++;
						}
						smsCategoryList.add(smsCategory);
					}
					flag = cursor.moveToNext();
				} while (flag);
			} catch (Exception e) {
			} finally {
				close(cursor);
			}
		} else {
			close(cursor);
		}
		return smsCategoryList;
	}
	/**
	 * 将短信与传入进来的分组及其对应的关键字进行匹配，所有关键字都能在短信中匹配上才能执行此方法
	 */
	public static long matchAndOneMmssms(String content,
			List<GroupCategory> groupCategoryList) {
		long groupId = -1;
		if (!TextUtils.isEmpty(content) && groupCategoryList != null
				&& groupCategoryList.size() > 0) {
			List<GroupCategory> containGroups = new ArrayList<GroupCategory>();
			for (GroupCategory group : groupCategoryList) {
				boolean isContain = false;
				int keyIndex1;
				int keyIndex2 = -1;
				int keyIndex3 = -1;
				int minIndex;
				// Keywords are checked in order, and the chain stops at the first empty one: an
				// empty keyword2 lets keyword1 alone match and leaves keyword3 unchecked. keyword1
				// is only null-checked, so an empty keyword1 is found at index 0.
				keyIndex1 = group.getKeyword1() == null ? -1 : content.indexOf(group.getKeyword1());
				if (keyIndex1 > -1) {
					if (!TextUtils.isEmpty(group.getKeyword2())) {
						keyIndex2 = content.indexOf(group.getKeyword2());
						if (keyIndex2 > -1) {
							if (!TextUtils.isEmpty(group.getKeyword3())) {
								keyIndex3 = content.indexOf(group.getKeyword3());
								if (keyIndex3 > -1) {
									isContain = true;
								}
							} else {
								isContain = true;
							}
						}
					} else {
						isContain = true;
					}
				}
				// The group's score is the earliest position among its checked keywords. In "pay
				// your bill now", "bill" is at 9 and "pay" at 0, so the score is 0. It is stored
				// on the caller's GroupCategory object.
				if (isContain) {
					if (keyIndex2 > -1) {
						if (keyIndex3 > -1) {
							minIndex = min(keyIndex1, keyIndex2, keyIndex3);
						} else {
							minIndex = Math.min(keyIndex1, keyIndex2);
						}
					} else {
						minIndex = keyIndex1;
					}
					if (minIndex > -1) {
						group.setIndex(minIndex);
						containGroups.add(group);
					}
				}
			}
			// The lowest score wins, and because the comparison is strict, a tie keeps the group
			// listed first.
			if (containGroups.size() > 0) {
				int size = containGroups.size();
				GroupCategory minGroup = containGroups.get(0);
				minGroup.getIndex();
				for (int i = 1; i < size; i++) {
					GroupCategory temp = containGroups.get(i);
					if (minGroup.getIndex() > temp.getIndex()) {
						minGroup = temp;
					}
				}
				groupId = minGroup.getId();
			}
		}
		return groupId;
	}

	/**
	 * 将短信与传入进来的多个分组进行匹配，只要有一个关键字能在短信中匹配上即为匹配上
	 */
	public static long matchOrOneMmssms(String content,
			List<GroupCategory> groupCategoryList) {
		// The result is 0, not -1, when nothing matches or the input is empty.
		long groupId = 0;
		if (!TextUtils.isEmpty(content) && groupCategoryList != null
				&& groupCategoryList.size() > 0) {
			List<KeyWordInGroup> keyWordContainList = new ArrayList<KeyWordInGroup>();
			for (GroupCategory group : groupCategoryList) {
				String keyword1 = group.getKeyword1();
				// Only groups with a non-empty keyword1 are checked. Each of their keywords found
				// in the text becomes a separate candidate.
				if (!TextUtils.isEmpty(keyword1)) {
					KeyWordInGroup keyWordContainGroup1 = keywordMatchOr(
							content, group.getKeyword1(), group.getId());
					if (keyWordContainGroup1 != null) {
						keyWordContainList.add(keyWordContainGroup1);
					}
					KeyWordInGroup keyWordContainGroup2 = keywordMatchOr(
							content, group.getKeyword2(), group.getId());
					if (keyWordContainGroup2 != null) {
						keyWordContainList.add(keyWordContainGroup2);
					}
					KeyWordInGroup keyWordContainGroup3 = keywordMatchOr(
							content, group.getKeyword3(), group.getId());
					if (keyWordContainGroup3 != null) {
						keyWordContainList.add(keyWordContainGroup3);
					}
				}
			}
			if (keyWordContainList != null && keyWordContainList.size() > 0) {
				int size = keyWordContainList.size();
				KeyWordInGroup minGroup = keyWordContainList
						.get(0);
				// The candidate with the smallest index wins, and ties go to the earlier one. In
				// "pay bill", "pay" at 0 beats "bill" at 4, whichever groups hold them.
				for (int i = 1; i < size; i++) {
					KeyWordInGroup temp = keyWordContainList.get(i);
					if (minGroup.index > temp.index) {
						minGroup = temp;
					}
				}
				groupId = minGroup.groupId;
			}
		}
		return groupId;
	}

	/**
	 * Returns null for an empty keyword or no occurrence; otherwise it returns the first
	 * occurrence index tagged with the group id.
	 */
	private static KeyWordInGroup keywordMatchOr(String content, String keyword, long groupId) {
		if (!TextUtils.isEmpty(keyword)) {
			int index3 = content.indexOf(keyword);
			if (index3 > -1) {
				KeyWordInGroup keyWordInGroup = new KeyWordInGroup();
				keyWordInGroup.groupId = groupId;
				keyWordInGroup.index = index3;
				return keyWordInGroup;
			}
		}
		return null;
	}

	public static int min(int a, int b, int c) {
		return Math.min(a, Math.min(b, c));
	}

	/**
	 * mIndex holds the match score, which only matchAndOneMmssms writes.
	 */
	public static class GroupCategory {
		long mId;
		String mKeyword1;
		String mKeyword2;
		String mKeyword3;
		int mIndex;

		public long getId() {
			return mId;
		}

		public void setId(long mId) {
			this.mId = mId;
		}

		public String getKeyword1() {
			return mKeyword1;
		}

		public void setKeyword1(String keyword1) {
			mKeyword1 = keyword1;
		}

		public String getKeyword2() {
			return mKeyword2;
		}

		public void setKeyword2(String keyword2) {
			mKeyword2 = keyword2;
		}

		public String getKeyword3() {
			return mKeyword3;
		}

		public void setKeyword3(String keyword3) {
			mKeyword3 = keyword3;
		}

		public int getIndex() {
			return mIndex;
		}

		public void setIndex(int index) {
			mIndex = index;
		}

	}

	/**
	 * One keyword hit in the OR matcher: the owning group and the keyword's first position in the
	 * text. index stays -1 only until keywordMatchOr sets it.
	 */
	public static class KeyWordInGroup {
		public long groupId;
		public int index = -1;
	}
}
