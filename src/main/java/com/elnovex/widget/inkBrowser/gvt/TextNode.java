/*
 * Stores editable text for a drawing node and computes its on-screen geometry: TextContent holds
 * the characters, a parallel list of recognition candidates per character, an edit rectangle and a
 * line layout given as line start offsets plus per-line left-bottom points. Character widths are
 * measured lazily with one static Paint shared by every TextContent, and hit testing, highlight
 * rectangles and glyph outlines all read those widths together with the layout arrays. The methods
 * here read mLinesStart and mLinesLeftBottom but never fill them, so they must be set before
 * measuring or hit testing. TextNode keeps a cloned TextContent, fires one attribute event per
 * changed field when it is replaced, and uses dirty flags to rebuild its cached outline and
 * transformed edit area on demand.
 */
package com.elnovex.widget.inkBrowser.gvt;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;

import com.elnovex.util.Helper;
import com.elnovex.util.TypefaceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TextNode extends ShapeNode {

	/**
	 * Smallest width and height setEditArea allows for the edit rectangle.
	 */
	public static final float MIN_SIZE 			 = 16;
	/**
	 * Reused by getPrimitiveBounds, so every caller gets this same instance and it is overwritten
	 * on the next call.
	 */
	private RectF bounds = new RectF();

	public static class TextContent implements Cloneable {
		public static final float INVALIDE_SPACING = 888f;

		public static final float DEFAULT_FONT_SIZE 	= 25;
		public static final float DEFAULT_SPACE_MULT 	= 1.3f;
		public static final float DEFAULT_SPACE_ADD  = 3.0f;
		public static final float DEFAULT_FONT_ASCENT  = 0f;
		public static final int  DEFAULT_FONT_STYLE = Typeface.NORMAL;
		public String mFontFamily;
		public float mFontSize = DEFAULT_FONT_SIZE;
		public int mFontStyle = DEFAULT_FONT_STYLE;
		public float mSpacingMult = DEFAULT_SPACE_MULT;
		public float mSpacingAdd = DEFAULT_SPACE_ADD;
		public float mAscent = DEFAULT_FONT_ASCENT;

		/**
		 * 文本区域
		 */
		public RectF mArea;

		/**
		 * 每一行的起始位置
		 */
		public int[] mLinesStart = new int[0];

		/**
		 * 每一行左下角的坐标
		 */
		public float[] mLinesLeftBottom = new float[0];

		/**
		 * 每个字符的宽度
		 */
		float[][] mCharWidths;

		/**
		 * 实际输出的文本
		 */
		private StringBuilder mContent;

		/**
		 * 文本每个字候选
		 */
		private StringBuilder mCandidateText = null;

		/**
		 * 候选每个字的长度
		 */
		private List<Byte> mCandidateTextLength = new ArrayList<Byte>();

		/**
		 * 文本轮廓
		 */
		Path mTextOutline;

		/**
		 * 默认构造器
		 */
		public TextContent() {
			// The typeface goes on the static paint, so it applies to every TextContent, not just
			// this one.
			Typeface typeface = TypefaceUtils.getTypefaceFZKT();
			if (typeface != null)
				s_paint.setTypeface(typeface);
		}

		// The spacing-add argument is added to the scaled font size.
		public static float measureLineHeight(float fontSize, float linespace, float linespacing) {
			// With the defaults a 25 font gives 25 * 1.3 + 3 = 35.5.
			return fontSize * linespace + linespacing;
		}

		public static float measureLineHeight(float fontSize) {
			return measureLineHeight(fontSize,DEFAULT_SPACE_MULT, DEFAULT_SPACE_ADD);
		}

		/**
		 * Inverse of measureLineHeight: (35.5 - 3) / 1.3 gives back a font size of 25.
		 */
		public static float measureTextSize(float lineHeight, float linespace, float linespacing) {
			return (lineHeight - linespacing) / linespace;
		}

		public static float measureTextSize(float lineHeight) {
			return measureTextSize(lineHeight,DEFAULT_SPACE_MULT, DEFAULT_SPACE_ADD);
		}

		/**
		 * 克隆新对象
		 */
		@Override
		public TextContent clone() {
			// super.clone copies fields shallowly, so the clone shares mLinesStart,
			// mLinesLeftBottom and mTextOutline with this object, while area, content and
			// candidates are rebuilt below.
			TextContent c = null;
			try {
				c = (TextContent) super.clone();
				if (mArea != null) {
					c.mArea = new RectF(mArea);
				}
				String content = mContent == null ? null : mContent.toString();
				String candidate = mCandidateText == null ? null : mCandidateText.toString();
				List<Byte> candidateLength =  (mCandidateTextLength == null) ? mCandidateTextLength : new ArrayList<Byte>(mCandidateTextLength);
				// setContent also clears mCharWidths and pads or trims the length list to the
				// content length.
				c.setContent(content, candidate, candidateLength);
			} catch (CloneNotSupportedException e) {
				// Returns null only when cloning fails, which implementing Cloneable makes
				// unexpected.
				e.printStackTrace();
			}
			return c;
		}

		/**
		 * 获得文本内容
		 */
		public String getContent() {
			return mContent == null ? null : mContent.toString();
		}

		/**
		 * 获得候选结果
		 */
		public String getCandidateText() {
			return mCandidateText == null ? null : mCandidateText.toString();
		}

		/**
		 * Copies the live list into an array, one byte per content character.
		 */
		public byte[] getCandidateTextLenghts() {
			byte[] values = new byte[mCandidateTextLength.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = mCandidateTextLength.get(i);
			}
			return values;
		}

		/**
		 * 判断该点是否在输出文本区域上
		 */
		public boolean contains(PointF p) {
			// A point inside the area still misses if it lies left of the first character on the
			// first line or right of the last character on the last line.
			if (mArea.contains(p.x, p.y)) {
				PointF sp = getStartCharLeftBottom();
				if (sp == null)
					return false;
				if (p.x < sp.x && p.y <= sp.y) {
					return false;
				}

				PointF ep = getEndCharLeftBottom();
				// The end point's y is the last baseline, so subtracting the line height tests
				// whether the point is on that last line.
				if (p.x > ep.x && p.y >= ep.y - getLineHeight()) {
					return false;
				}
				return true;
			}
			return false;
		}

		/**
		 * Returns the live list, not a copy; mergeValue appends to it directly.
		 */
		List<Byte> getCandidateTextLengths2() {
			return mCandidateTextLength;
		}

		/**
		 * 设置文字文本内容
		 */
		public void setContent(String content, String candidateText, List<Byte> candidateLengths) {
			// Empty or null content drops text and candidate buffers but leaves the length list as
			// it was.
			mCharWidths = null;
			if (content == null || content.length() == 0) {
				mContent = null;
				mCandidateText = null;
			} else {
				mContent = new StringBuilder(content);
				if (candidateText == null)
					candidateText = "";

				// The list is modified in place to match the text length: "abc" with lengths [2]
				// becomes [2, 0, 0].
				candidateLengths = adjustLengthAt(candidateLengths, content.length());
				mCandidateText = new StringBuilder(candidateText);
				mCandidateTextLength = candidateLengths;
			}
		}

		/**
		 * 获得文本候选开始的起始坐标
		 */
		private int getCandidateStartOffset(int offset) {
			// Prefix sum of candidate lengths: with lengths [2, 0, 3], offset 2 gives 2 and offset
			// 3 gives 5; an offset past the list size throws.
			int id = 0;
			for (int i = 0; i < offset; i++) {
				id += mCandidateTextLength.get(i);
			}
			return id;
		}

		/**
		 * @param start 替换的起始位置
		 * @param end 替换的结束位置
		 * @param text 新内容
		 * @param candidateText 新内容候选
		 * @param candidateLengths 候选长度
		 */
		public void replaceText(int start, int end, String text, String candidateText, List<Byte> candidateLengths) {
			if (start > end)
				return;

			int exist = mContent.length();
			// A start at or past the end turns into an append, and end is ignored.
			if (start >= exist) {
				appendText(text, candidateText, candidateLengths);
			} else {
				mContent.replace(start, end, text);

				if (candidateText == null)
					candidateText = "";
				if (candidateText != null) {
					// Both candidate offsets must be computed before the length entries for the
					// replaced range are removed below, since they describe the old text.
					int a = getCandidateStartOffset(start);
					int b = getCandidateStartOffset(end);
					mCandidateText.replace(a, b, candidateText);
				}

				// Removes end - start entries, always at index start, so the later ones shift down
				// each time.
				for (int i = start; i < end; i++) {
					mCandidateTextLength.remove(start);
				}

				List<Byte> list = adjustLengthAt(candidateLengths, text.length());
				mCandidateTextLength.addAll(start, list);

				// Brings the candidate buffer length and the sum of lengths back into agreement
				// after the splice.
				adjustCandidateData();
				mCharWidths = null;
			}
		}

		/**
		 * If the lengths add up to more than the buffer, the excess is taken from the tail
		 * entries; if less, the buffer is cut. Lengths [2, 3] with a buffer of 4 become [2, 2];
		 * lengths [2, 1] with a buffer of 5 cut the buffer to 3.
		 */
		private void adjustCandidateData() {
			int sum = 0;
			for (int i = 0; i < mCandidateTextLength.size(); i++) {
				sum += mCandidateTextLength.get(i);
			}

			int len = mCandidateText.length();
			if (sum == len)
				return;

			if (sum > len) {
				int remain = sum - len;
				for (int i = mCandidateTextLength.size() - 1; i >= 0; i--) {
					int data = mCandidateTextLength.get(i);
					if (remain <= data) {
						mCandidateTextLength.set(i, (byte) (data - remain));
						break;
					} else {
						mCandidateTextLength.set(i, (byte) 0);
						remain -= data;
					}
				}
			} else {
				mCandidateText.replace(sum, len, "");
			}

		}

		/**
		 * Returns a list with exactly len entries: a null list becomes len zeros, otherwise the
		 * given list is padded with zeros or trimmed from the tail in place.
		 */
		private List<Byte> adjustLengthAt(List<Byte> candidateLengths, int len) {
			if (candidateLengths == null) {
				candidateLengths = new ArrayList<Byte>(len);
				for (int i = 0; i < len; i++) {
					candidateLengths.add((byte) 0);
				}
			} else {
				int r = len - candidateLengths.size();
				if (r > 0) {
					for (int i = 0; i < r; i++) {
						candidateLengths.add((byte)0);
					}
				} else if (r < 0) {
					r = -r;
					for (int i = 0; i < r; i++) {
						// Removing at index len each pass drops the trailing surplus one entry at
						// a time.
						candidateLengths.remove(len);
					}
				}
			}
			return candidateLengths;
		}

		/**
		 * 追加文本
		 */
		public void appendText(String text, String candidateText, List<Byte> candidateLengths) {
			if (text == null || text.length() == 0)
				return;

			// Candidate text is appended only when given, but the lengths are always padded to the
			// text length.
			mContent.append(text);

			if (candidateText != null) {
				mCandidateText.append(candidateText);
			}
			candidateLengths = adjustLengthAt(candidateLengths, text.length());
			mCandidateTextLength.addAll(candidateLengths);

			mCharWidths = null;
		}

		/**
		 * @param offset 插入的起始位置
		 * @param text 新内容
		 * @param candidateText 新内容候选
		 * @param candidateLengths 候选长度
		 */
		public void insertText(int offset, String text, String candidateText, List<Byte> candidateLengths) {
			if (text == null || text.length() == 0)
				return;

			// An empty range makes replaceText a pure insertion at offset.
			replaceText(offset, offset, text, candidateText, candidateLengths);
		}

		/**
		 * 合并文本
		 */
		public TextContent mergeValue(TextContent to) {
			// Works on a clone, so neither this object nor to changes; the result keeps this
			// object's line layout arrays.
			TextContent tc = clone();
			// An empty side (null content) adds nothing, rather than the word null.
			String newValue = (tc.getContent() == null ? "" : tc.getContent())
					+ (to.getContent() == null ? "" : to.getContent());
			String newCandiateValue = (tc.getCandidateText() == null ? "" : tc.getCandidateText())
					+ (to.getCandidateText() == null ? "" : to.getCandidateText());

			List<Byte> newLengths = tc.getCandidateTextLengths2();
			// Appending to the clone's own list makes the lengths of to follow those of this text,
			// matching the concatenated buffers.
			newLengths.addAll(to.getCandidateTextLengths2());
			tc.setContent(newValue, newCandiateValue, newLengths);
			tc.mCharWidths = null;
			return tc;
		}

		/**
		 * 获得指定位置的候选结果
		 * @param offset 指定位置
		 */
		public char[] getCandidate(final int offset) {
			// Returns a new array of the candidates at offset, with the currently shown character
			// swapped to the front: candidates "abc" with 'c' shown give c, b, a.
			if (mCandidateText == null || mCandidateTextLength == null) {
				return null;
			}

			if (offset >= mCandidateTextLength.size())
				return null;

			int start = getCandidateStartOffset(offset);
			if (start == -1)
				return null;

			int len = mCandidateTextLength.get(offset);
			if (len <= 0)
				return null;

			String ret = mCandidateText.substring(start, start + len);
			char[] values = ret.toCharArray();
			char cur = mContent.charAt(offset);
			for (int i = 0; i < values.length; i++) {
				if (cur == values[i]) {
					final char c = values[i];
					values[i] = values[0];
					values[0] = c;
					break;
				}
			}
			return values;
		}

		/**
		 * 选择候选结果
		 * @param offset 指定位置
		 * @param value 新的候选结果
		 */
		public void selectCandidate(int offset, char value) {
			// The content character records the choice; getCandidate already puts the shown
			// character first on its next call.
			mContent.setCharAt(offset, value);
			char[] cdts = getCandidate(offset);
			int index = -1;
			if (cdts != null) {
				for (int i = 0; i < cdts.length; i++) {
					if (value == cdts[i]) {
						index = i;
						break;
					}
				}
			}

			if (index != -1) {
				final char c = cdts[0];
				cdts[0] = value;
				cdts[index] = c;
			}
			mCharWidths = null;
		}

		/**
		 * 设置文字编辑区域
		 */
		public void setEditArea(RectF rect) {
			// The rectangle is copied, then grown to at least MIN_SIZE on each side: a width of 10
			// at left 100 moves right to 116.
			if (mArea == null)
				mArea = new RectF(rect);
			else {
				mArea.set(rect);
			}

			if (mArea.width() < MIN_SIZE) {
				mArea.right = mArea.left + MIN_SIZE;
			}
			if (mArea.height() < MIN_SIZE) {
				mArea.bottom = mArea.top + MIN_SIZE;
			}
			// Clears the cached outline so it is rebuilt against the new area.
			mTextOutline = null;
		}

		/**
		 * Shared by all TextContent objects without locking; getPaint rewrites its text size, so a
		 * returned paint reflects only the latest caller's font size.
		 */
		private static Paint s_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

		/**
		 * 获得输出文本的Paint对象
		 */
		public Paint getPaint() {
			Paint paint = s_paint;
			paint.setTextSize(mFontSize);
			return paint;
		}

		/**
		 * 获得每一行的行高
		 */
		public float getLineHeight() {
			return measureLineHeight(mFontSize, mSpacingMult, mSpacingAdd);
		}

		/**
		 * Measures only when widths are stale, so repeated queries reuse one measurement.
		 */
		public void validateMeasaure() {
			if (mCharWidths == null)
				measure();
		}

		/**
		 * 计算每个字的宽度
		 */
		public void measure() {
			// Assumes the first line starts at 0; line i spans mLinesStart[i] to mLinesStart[i+1]
			// and the last line runs to the end. Ten characters with starts [0, 4] give width
			// arrays of 4 and 6.
			final int lineNum = mLinesStart.length;
			mTextOutline = null;

			// With no lines the widths stay null, so each validateMeasaure call tries again.
			if (lineNum <= 0)
				return;

			Paint paint = getPaint();
			final int len = mContent.length();
			int start = 0;
			ArrayList<float[]> all_widths = new ArrayList<float[]>();
			for (int i = 1; i < lineNum; i++) {
				final int num = mLinesStart[i] - start;
				float[] ret = new float[num];
				paint.getTextWidths(mContent, start, start + num, ret);
				all_widths.add(ret);
				start += num;
			}
			int num = len - start;
			float[] ret = new float[num];
			paint.getTextWidths(mContent, start, start + num, ret);
			all_widths.add(ret);

			mCharWidths = all_widths.toArray(new float[all_widths.size()][]);
		}

		/**
		 * 根据坐标点获得对应文本所在位置
		 */
		public int getOffset(PointF docPoint, boolean forInsert) {
			// Finds the line whose baseline is the first below the point, then the character whose
			// right edge is the first past it. Without forInsert a miss gives -1; with it, points
			// above or left clamp to line or character 0, and points below or right clamp to the
			// last line or last character.
			RectF area = mArea;

			float[] lineBottoms = mLinesLeftBottom;
			int[] lineStarted = mLinesStart;
			float x = docPoint.x - area.left;
			float y = docPoint.y - area.top;
			int line = -1;
			if (y > 0) {
				final int lineNum = lineBottoms.length / 2;
				for (int i = 0; i < lineNum; i++) {
					// This test does not depend on i, so a point below the area breaks on the
					// first pass with line -1, which the forInsert fallback turns into the last
					// line.
					if (y > mArea.height()) {
						if (forInsert)
							line = i - 1;
						break;
					}
					if (y < lineBottoms[i * 2 + 1]) {
						line = i;
						break;
					}
				}
				if (line == -1 && forInsert)
					line = lineNum - 1;
			} else {
				if (forInsert)
					line = 0;
			}
			if (line == -1)
				return -1;

			int char_index = -1;
			if (x > 0) {
				validateMeasaure();
				float start = lineBottoms[line * 2];
				// Widths [10, 12] from a line x of 0 and x = 15: 10 is not past 15, 22 is, so
				// index 1.
				for (int i = 0; i < mCharWidths[line].length; i++) {
					start += mCharWidths[line][i];
					if (x < start) {
						char_index = i;
						break;
					}
				}
				if (char_index == -1 && forInsert) {
					char_index = mCharWidths[line].length - 1;
				}
			} else if (forInsert) {
				char_index = 0;
			}

			if (char_index == -1)
				return -1;

			final int offset = lineStarted[line] + char_index;
			return offset;
		}

		/**
		 * 获得某字符所在行偏移量
		 */
		private PointF getOffestLineLeftBottom(int offset) {
			// Adds the widths of the characters before offset on its line; for offset equal to the
			// content length this gives the right edge of the last character. The point stays
			// relative to the area.
			validateMeasaure();
			float[] lineBottoms = mLinesLeftBottom;
			int line = getLine(offset);
			float y = lineBottoms[line * 2 + 1];
			float x = lineBottoms[line * 2];
			final int char_index = offset - mLinesStart[line];
			for (int j = 0; j < char_index; j++) {
				x += mCharWidths[line][j];
			}
			return new PointF(x, y);
		}

		public PointF getLineBottom(int offset) {
			PointF p = getOffestLineLeftBottom(offset);
			p.x += mArea.left;
			p.y += mArea.top;
			return p;
		}

		/**
		 * Position just after the last character, in document coordinates.
		 */
		public PointF getEndCharLeftBottom() {

			if (mContent == null || mContent.length() < 1)
				return null;

			PointF p = getOffestLineLeftBottom(mContent.length());
			p.x += mArea.left;
			p.y += mArea.top;
			return p;

		}

		public PointF getStartCharLeftBottom() {
			if (mContent == null || mContent.length() < 1)
				return null;
			PointF p = new PointF(mLinesLeftBottom[0], mLinesLeftBottom[1]);
			p.x += mArea.left;
			p.y += mArea.top;
			return p;
		}

		/**
		 * 收集文本区域
		 */
		public void collectTextArea(String key, Collection<RectF> node) {
			// Finds each non-overlapping match of key and adds one rectangle per line it spans,
			// reaching one line height above the baseline.
			final int len = key.length();
			if (mContent == null || len == 0)
				return;

			final float lineHeight = getLineHeight();

			validateMeasaure();
			int start = 0;
			do {
				start = mContent.indexOf(key, start);
				if (start < 0)
					break;
				int line = -1;
				final int end = start + len;
				int lm = start, rm = end;
				for (int i = start; i < end; i++) {
					final int l = getLine(i);
					if (line != l && line != -1) {
						lm -= mLinesStart[line];
						rm = i - mLinesStart[line];

						float y = mLinesLeftBottom[line * 2 + 1] + mArea.top;
						float left = mLinesLeftBottom[line * 2] + mArea.left;
						float right = left;
						int j;
						for (j = 0; j < lm; j++) {
							left += mCharWidths[line][j];
						}
						for (right = left, j = lm; j < rm; j++) {
							right += mCharWidths[line][j];
						}
						RectF area = new RectF(left, y - lineHeight, right, y);
						node.add(area);

						line = l;
						lm = i;
					} else {
						line = l;
					}
				}
				// Emits the last, or only, line segment of the match.
				if (lm < end) {
					rm = end - mLinesStart[line];
					lm -= mLinesStart[line];
					float y = mLinesLeftBottom[line * 2 + 1] + mArea.top;
					float left = mLinesLeftBottom[line * 2] + mArea.left;
					float right;
					int j;
					for (j = 0; j < lm; j++) {
						left += mCharWidths[line][j];
					}
					for (right = left, j = lm; j < rm; j++) {
						right += mCharWidths[line][j];
					}
					RectF area = new RectF(left, y - lineHeight, right, y);
					node.add(area);
				}
				// Skipping past the whole match makes matches non-overlapping: "aa" in "aaaa" is
				// found twice.
				start += len;
			} while (start < mContent.length());
		}

		/**
		 * 获得指定位置字符的区域
		 */
		public RectF getTextArea(int offset) {
			// Reads mCharWidths as last measured and does not call validateMeasaure itself;
			// returns null for an offset before the first line start.
			final int line = getLine(offset);
			if (line < 0) {
				return null;
			}

			final int i = offset - mLinesStart[line];
			final float y = mLinesLeftBottom[line * 2 + 1] + mArea.top;
			float left = mLinesLeftBottom[line * 2] + mArea.left;
			float right;
			int j;
			for (j = 0; j < i; j++) {
				left += mCharWidths[line][j];
			}
			right = left + mCharWidths[line][i];
			RectF area = new RectF(left, y - getLineHeight(), right, y);
			return area;
		}

		/**
		 * 获得输出文本轮廓
		 */
		public Path getTextOutline() {
			// Builds glyph outlines line by line, stopping at the first baseline below the area
			// height. Text is placed at the baseline minus line height plus font size plus ascent:
			// with the defaults, 25 - 35.5 puts it 10.5 above the stored baseline.
			if (mTextOutline != null)
				return mTextOutline;

			Path out_path = new Path();
			int line_count = mLinesStart.length;
			if (line_count > 0) {
				int line = 0;
				final int text_length = mContent.length();

				Path tmp_path = new Path();
				Paint paint = getPaint();
				final String text = getContent();

				final float left = mArea.left;
				final float top =  mArea.top - getLineHeight();
				final float spacing = mFontSize + mAscent;
				
				for (line = 0; line < line_count; line++) {
					int start = mLinesStart[line];
					int end = (line == line_count - 1 ? text_length : mLinesStart[line + 1]);
					float xPos = mLinesLeftBottom[line*2];
					float yPos = mLinesLeftBottom[line*2+1];
					if (yPos > mArea.height())
						break;
					paint.getTextPath(text, start, end, xPos + left, yPos + top + spacing, tmp_path);
					out_path.addPath(tmp_path);
				}

			}
			
			return out_path;
		}
		
		/**
		 * 获得指定下输出文本轮廓
		 */
		public Path getTextOutline(final int s, final int e){
			// Same as the whole-text outline but limited to characters s up to e; the first and
			// last lines are clipped, and each line starts at the x of its first included
			// character.
			int start = s;
			Path out_path = new Path();
			int line_count = mLinesStart.length;

			int line = 0, last = -1;
			
			line = getLine(s);
			// Exclusive upper line index, so the line holding e is included.
			last = getLine(e) + 1;
			final float line_height = getLineHeight();
			if(last > line){
				int line_index = 0;
				final int text_length = mContent.length();

				Path tmp_path = new Path();
				Paint paint = getPaint();
				final String text = getContent();

				final float left = mArea.left;
				final float top =  mArea.top - line_height;
				final float spacing = mFontSize + mAscent;
				for (line_index = line; line_index < last; line_index++) {
					start = mLinesStart[line_index];
					if(start < s){
						start = s;
					}
					
					int end = (line_index == line_count - 1 ? text_length : mLinesStart[line_index + 1]);
					if(end > e){
						end = e;
					}
					PointF pt = getOffestLineLeftBottom(start);
					// pt.y is relative to the area, matching the height test in the whole-text
					// outline.
					if (pt.y > mArea.height())
						break;
					paint.getTextPath(text, start, end, pt.x + left, pt.y + top + spacing, tmp_path);
					out_path.addPath(tmp_path);
				}
			}
			return out_path;
		}
		
		/**
		 * 获得偏移量所在的行号
		 */
		public int getLine(int offset) {
			// Needs ascending starts. Starts [0, 5, 9]: offset 7 gives 1, offset 9 or more gives
			// 2, and an offset below the first start gives -1.
			int[] lines = mLinesStart;
			for (int i = 0; i < lines.length; i++) {
				if (offset < lines[i])
					return i - 1;
			}
			return lines.length - 1;
		}
	}

	/**
	 * One fill paint for all TextNodes; primitivePaint locks it while setting the color and
	 * drawing.
	 */
	private static Paint gPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	static {
		gPaint.setStyle(Paint.Style.FILL);
	}

	private TextContent mTextContent;

	private Path mOutline;

	private RectF mGlobalEditArea;

	static final int DIRTY_GLOBAL_EDIT_AREA = 0x01;

	private static final int DIRTY_OUTLINE = 0x08;

	private static final int DIRTY_PRIMITIVE_BOUNDS = 0x04;

	/**
	 * invalidateGlobleCache sets all three flags, so the outline, primitive bounds and global edit
	 * area are all recomputed after any global change.
	 */
	private static final int DIRTY_MASK = DIRTY_OUTLINE | DIRTY_PRIMITIVE_BOUNDS | DIRTY_GLOBAL_EDIT_AREA;

	public TextNode() {
		mStatus = 0;
	}

	public TextNode(Path p) {
		super(p);
		mStatus = 0;
	}

	@Override
	public int getNodeType() {
		return 7;
	}

	/**
	 * 设置文字内容
	 */
	public void setTextContent(TextContent v) {
		// The first call just stores a clone. Later calls compare each attribute with the held
		// copy, store a clone, then fire one event per changed attribute (two for the text), after
		// the new value is already in place for listeners.
		if (mTextContent == null) {
			mTextContent = v.clone();
			invalidateGlobleCache();
			invalidateGeometryCache();
		} else {
			boolean changed_value = false, changed_a = false, changed_v = false, changed_sm = false, changed_sa = false, changed_ssize = false, changed_ls = false;
			boolean changed_lh = false;
			
			boolean changed_fontsize = false;
			
			boolean changed_fontasc = false;
			if (v.mContent == null) {
				changed_value = (mTextContent.mContent != null);
			} else {
				changed_value = mTextContent.mContent == null
						|| !v.mContent.toString().contentEquals(mTextContent.mContent);
			}

			if (v.mArea == null) {
				changed_a = mTextContent.mArea != null;
			} else {
				// The area and font values are compared through Helper.equals with a 0.1f
				// tolerance; the spacing values use Float.MIN_VALUE.
				changed_a = !Helper.equals(v.mArea, mTextContent.mArea, 0.1f);
			}

			if (v.mFontFamily == null) {
				changed_v = mTextContent.mFontFamily != null;
			} else {
				changed_v = !v.mFontFamily.equals(mTextContent.mFontFamily);
			}

			changed_fontsize |= !Helper.equals(v.mFontSize, mTextContent.mFontSize, 0.1f);
			changed_fontasc |= !Helper.equals(v.mAscent, mTextContent.mAscent, 0.1f);
			changed_ssize  |= (v.mFontStyle != mTextContent.mFontStyle);
			changed_sm = !Helper.equals(v.mSpacingMult, mTextContent.mSpacingMult,
					Float.MIN_VALUE);
			changed_sa = !Helper.equals(v.mSpacingAdd, mTextContent.mSpacingAdd, Float.MIN_VALUE);
			
			if(v.mLinesStart == null){
				changed_ls = true;
			}else if(v.mLinesStart.length != mTextContent.mLinesStart.length){
				changed_ls = true;
			}
			
			if(!changed_ls){
				for(int i = 0; i < v.mLinesStart.length; i++){
					if(v.mLinesStart[i] != mTextContent.mLinesStart[i]){
						changed_ls = true;
						break;
					}
				}
			}
			
			if(v.mLinesLeftBottom == null){
				changed_lh = true;
			}else if(v.mLinesLeftBottom.length != mTextContent.mLinesLeftBottom.length){
				changed_lh = true;
			}
			
			if(!changed_lh){
				// Compares the layout points pair by pair, x and y.
				for(int i = 0; i < v.mLinesLeftBottom.length/2; i++){
					if(!Helper.equals(v.mLinesLeftBottom[i*2], mTextContent.mLinesLeftBottom[i*2], 0.1f) || 
							!Helper.equals(v.mLinesLeftBottom[i*2+1], mTextContent.mLinesLeftBottom[i*2+1], 0.1f)){
						changed_lh = true;
						break;
					}
				}
			}

			// Storing a clone keeps later edits to v's text, area and candidates from reaching
			// this node; the line arrays are still shared.
			mTextContent = v.clone();

			invalidateGlobleCache();

			if (changed_value) {
				fireAttrChangedEvent(576);
				fireAttrChangedEvent(2160);
			}
			if (changed_a) {
				fireAttrChangedEvent(112);
			}

			if (changed_v) {
				fireAttrChangedEvent(688);
			}
			if (changed_fontsize) {
				fireAttrChangedEvent(704);
			}
			if (changed_ssize) {
				fireAttrChangedEvent(720);
			}
			if (changed_sm) {
				fireAttrChangedEvent(432);
			}
			if (changed_sa) {
				fireAttrChangedEvent(448);
			}
			if(changed_ls){
				fireAttrChangedEvent(736);
			}
			if(changed_lh){
				fireAttrChangedEvent(752);
			}
			if(changed_fontasc){
				fireAttrChangedEvent(464);
			}
		}
	}

	/**
	 * Returns the live object, so changes made through it fire no events.
	 */
	public TextContent getTextContent() {
		return mTextContent;
	}

	@Override
	public boolean contains(PointF p) {
		// Hit testing uses the superclass region, with the point truncated to whole pixels.
		Region r = super.getRegion();
		if (r == null)
			return false;
		return r.contains((int) p.x, (int) p.y);
	}

	@Override
	public RectF getPrimitiveBounds() {
		if (mTextContent == null || mTextContent.mArea == null)
			return null;
		bounds.set(mTextContent.mArea);
		return bounds;
	}

	@Override
	public RectF getGeometryBounds() {
		return getPrimitiveBounds();
	}

	@Override
	public Path getOutline() {
		// Rebuilds the rectangle only while the outline flag is set; width and height are
		// truncated, so an area from 10.2 to 30.9 gets a right edge of 30.2.
		if (mTextContent == null) {
			return null;
		} else if ((mDirtyFlags & DIRTY_OUTLINE) != 0) {
			int width = (int) mTextContent.mArea.width();
			int height = (int) mTextContent.mArea.height();

			if (mOutline == null) {
				mOutline = new Path();
			} else {
				mOutline.rewind();
			}
			mOutline.addRect(mTextContent.mArea.left, mTextContent.mArea.top, mTextContent.mArea.left
					+ width, mTextContent.mArea.top + height, Path.Direction.CW);
			mDirtyFlags &= ~DIRTY_OUTLINE;
		}
		return mOutline;
	}

	/**
	 * Maps the edit area through the global transform and caches it until the flag is set again;
	 * stays null if the area was null from the start.
	 */
	public RectF getGlobalEditArea() {
		if ((mDirtyFlags & DIRTY_GLOBAL_EDIT_AREA) != 0) {
			RectF r = mTextContent.mArea;
			if (r != null) {
				if (mGlobalEditArea == null) {
					mGlobalEditArea = new RectF(r);
				} else {
					mGlobalEditArea.set(r);
				}
				Matrix tMatrix = getGlobalTransform(false);
				if (tMatrix != null)
					tMatrix.mapRect(mGlobalEditArea);
			} else {
				if (mGlobalEditArea != null) {
					mGlobalEditArea.setEmpty();
				}
			}
			mDirtyFlags &= ~DIRTY_GLOBAL_EDIT_AREA;
		}
		return mGlobalEditArea;
	}

	/**
	 * Goes to the superclass because this class's setStrokeColor throws.
	 */
	public void setTextColor(int color) {
		super.setStrokeColor(color);
	}

	public int getTextColor() {
		return super.getStrokeColor();
	}

	/**
	 * Text is always filled, so style changes are ignored.
	 */
	@Override
	public void setStyle(Paint.Style style) {
		// Do nothing!
	}

	@Override
	public Paint.Style getStyle() {
		return Paint.Style.FILL;
	}

	@Override
	public void setStrokeColor(int color) {
		throw new UnsupportedOperationException("Can't set stroke color for a TextNode at present");
	}

	@Override
	public void setStrokeWidth(float strokeWidth) {
		throw new UnsupportedOperationException("Can't set stroke width for a TextNode at present");
	}

	@Override
	protected void primitivePaint(Canvas c) {
		// Draws the node's path filled with the text color; the lock is needed because gPaint is
		// shared.
		if (mPath != null) {
			synchronized (gPaint) {
				gPaint.setColor(mStrokeColor);
				c.drawPath(mPath, gPaint);
			}
		}
	}

	@Override
	protected void invalidateGlobleCache() {
		super.invalidateGlobleCache();
		mDirtyFlags |= DIRTY_MASK;
	}
}
