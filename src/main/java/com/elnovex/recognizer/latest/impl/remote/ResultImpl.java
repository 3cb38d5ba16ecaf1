/*
 * Parcelable copy of a recognition Result so that it can cross the binder. The converting
 * constructor copies candidates and per-character input ranges from any Result. writeToParcel and
 * readFromParcel must keep one field order: sentence candidates, the number of character-candidate
 * arrays, each of those arrays, then the input ranges.
 */
package com.elnovex.recognizer.latest.impl.remote;

import android.os.Parcel;
import android.os.Parcelable;

import com.elnovex.recognizer.latest.InputRange;
import com.elnovex.recognizer.latest.Result;
import com.elnovex.recognizer.latest.helper.EmptyObject;

public final class ResultImpl implements Result, Parcelable {
    public static final Parcelable.Creator<ResultImpl> CREATOR
            = new Parcelable.Creator<ResultImpl>() {
        @Override
		public ResultImpl createFromParcel(Parcel in) {
            return new ResultImpl(in);
        }

        @Override
		public ResultImpl[] newArray(int size) {
            return new ResultImpl[size];
        }
    };

    @Override
	public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(mCandidates);

        // The count is written first so the reader can size the outer array; for two characters
        // this writes 2 followed by two string arrays.
        int charCandidateCount = mCharCandidates.length;
        out.writeInt(charCandidateCount);

        for (int i = 0; i < charCandidateCount; i++) {
            out.writeStringArray(mCharCandidates[i]);
        }

        mCharInputRanges.writeToParcel(out);
    }

    /**
     * Reads in exactly the order that writeToParcel writes.
     */
    private void readFromParcel(Parcel in) {
        mCandidates = in.createStringArray();

        int charCandidateCount = in.readInt();
        mCharCandidates = new String[charCandidateCount][];

        for (int i = 0; i < charCandidateCount; i++) {
            mCharCandidates[i] = in.createStringArray();
        }

        mCharInputRanges = new InputRangeList(in);
    }

    private String[]       mCandidates;
    private String[][]     mCharCandidates;
    private InputRangeList mCharInputRanges;

    public ResultImpl(Result result) {
        mCandidates = result.getSentenceCandidates();
        mCharCandidates = result.getCharCandidates();
        InputRange[] inputRanges = result.splitStrokesByCharacters();
        mCharInputRanges = new InputRangeList(inputRanges);
    }

    public ResultImpl(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String getBestCandidate() {
        // An empty candidate list yields EmptyObject.EMPTY_STRING instead of an index error.
        return mCandidates.length > 0 ? mCandidates[0] : EmptyObject.EMPTY_STRING;
    }

    @Override
    public String[] getSentenceCandidates() {
        return mCandidates;
    }

    @Override
    public String[][] getCharCandidates() {
        return mCharCandidates;
    }

    @Override
    public InputRange[] splitStrokesByCharacters() {
        return mCharInputRanges.getInputRangeArray();
    }
}
