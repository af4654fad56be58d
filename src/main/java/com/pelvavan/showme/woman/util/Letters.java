package com.pelvavan.showme.woman.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The letters of a level: the answer (rows separated by a line break, words by spaces), the 16
 * letters of the lower frame and the guess in the upper frames.
 */
public class Letters {
	private static final int LETTER_COUNT = 16;
	private static final char EMPTY = '.';

	private final String[] mSolutions;
	private final String mRawSolution;
	private final LetterInfo[] mLetterInfo = new LetterInfo[LETTER_COUNT];
	private final char[] mGuessed;
	private final int[] mGuessedPos;

	public Letters(String solution) {
		// Rows keep their spaces; only mRawSolution drops spaces and line breaks.
		mSolutions = solution.split("\n");
		mRawSolution = solution.replace(" ", "").replace("\n", "");
		mGuessed = new char[mRawSolution.length()];
		mGuessedPos = new int[mRawSolution.length()];
		Arrays.fill(mGuessed, EMPTY);
		Arrays.fill(mGuessedPos, -1);

		// The answer's letters, then random fillers up to 16, shuffled
		Random random = new Random();
		List<LetterInfo> letters = new ArrayList<>();
		for (int i = 0; i < LETTER_COUNT; i++) {
			// The first letters carry the answer in order and are marked needed, and after them
			// come random A-Z fillers. A filler may repeat an answer letter and still counts as
			// not needed.
			boolean needed = i < mRawSolution.length();
			letters.add(new LetterInfo(needed ? mRawSolution.charAt(i) : (char) ('A' + random.nextInt(26)), needed));
		}
		Collections.shuffle(letters, random);
		letters.toArray(mLetterInfo);
	}

	public String[] getSolutions() {
		return mSolutions;
	}

	public String getRawSolution() {
		return mRawSolution;
	}

	public LetterInfo getLetterInfo(int i) {
		return mLetterInfo[i];
	}

	public int getGuessedLength() {
		return mGuessed.length;
	}

	public char getGuessed(int i) {
		return mGuessed[i];
	}

	public void setGuessed(int i, char c) {
		mGuessed[i] = c;
	}

	public int getGuessedPos(int i) {
		return mGuessedPos[i];
	}

	public void setGuessedPos(int i, int pos) {
		mGuessedPos[i] = pos;
	}

	public boolean isAllLetterFrameFilled() {
		for (int pos : mGuessedPos) {
			if (pos == -1)
				return false;
		}
		return true;
	}

	public boolean isGuessedOk() {
		return mRawSolution.equals(new String(mGuessed));
	}

	/**
	 * 0-based index of a filled upper frame holding a wrong letter, or -1.
	 */
	public int getWrongPosLetterInUpperFrame() {
		for (int i = 0; i < mGuessed.length; i++) {
			// Only filled frames are compared; empty ones never count as wrong.
			if (mGuessedPos[i] != -1 && mGuessed[i] != mRawSolution.charAt(i))
				return i;
		}
		return -1;
	}

	/**
	 * 1-based lower frame of an unused letter that the answer does not need, or -1. The letter is
	 * taken out of play.
	 */
	public int getPosLetter2Kill() {
		for (int i = 0; i < LETTER_COUNT; i++) {
			// Only fillers are taken out, so every needed copy of a letter stays and the answer
			// can still be spelled.
			if (!mLetterInfo[i].mUsed && !mLetterInfo[i].mNeeded) {
				mLetterInfo[i].setAsUsed(true);
				return i + 1;
			}
		}
		return -1;
	}

	/**
	 * 1-based lower frame of an unused letter that belongs in a still empty upper frame, or -1.
	 */
	public int getPosLetter2Show() {
		for (int i = 0; i < LETTER_COUNT; i++) {
			// Unlike getPosLetter2Kill, nothing is marked used here, so repeated calls return the
			// same frame until the letter is placed.
			if (!mLetterInfo[i].mUsed && getRightPosLetterInUpperFrame(mLetterInfo[i].mLetter) != -1)
				return i + 1;
		}
		return -1;
	}

	/**
	 * 0-based index of the first empty upper frame where the answer has this letter, or -1.
	 */
	public int getRightPosLetterInUpperFrame(char letter) {
		for (int i = 0; i < mGuessed.length; i++) {
			// A frame counts as empty while its pos is -1, whatever mGuessed holds.
			if (mGuessedPos[i] == -1 && mRawSolution.charAt(i) == letter)
				return i;
		}
		return -1;
	}

	public static class LetterInfo {
		private final char mLetter;
		private final boolean mNeeded;
		private boolean mUsed;

		LetterInfo(char letter, boolean needed) {
			mLetter = letter;
			mNeeded = needed;
		}

		public char getLetter() {
			return mLetter;
		}

		public void setAsUsed(boolean used) {
			mUsed = used;
		}
	}
}
