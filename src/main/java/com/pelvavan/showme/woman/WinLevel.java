/*
 * Screen shown after a level is solved. It lays out the level's solution as letter tiles, shows
 * the package's trophy picture with progress and leads to the next level. onCreate reads the
 * package, level and level-count extras, shows the end-of-game or package messages and, unless the
 * game is over, adds REWARD_COINS to the stored balance. The tiles are placed after the first
 * layout pass, once the solution image has a window position. onResume builds the sound pool and
 * redraws the trophy, onPause releases the pool, and nextLevel starts Level for the next level or
 * the next unsolved package.
 */
package com.pelvavan.showme.woman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvavan.showme.woman.sqlite.SQLite;
import com.pelvavan.showme.woman.util.AppTools;
import com.pelvavan.showme.woman.util.Letters;
import com.pelvavan.showme.woman.util.SoundPoolManager;

import java.util.Locale;

public class WinLevel extends AppCompatActivity {
    /**
     * One coin is added per solved level, except when the whole game is finished.
     */
    final int REWARD_COINS = 1;

    private int mLevelID;
    private int mPkgID;
    private int mLevels;
    private SQLite mSQLite;
    /**
     * Holds the level's decrypted letter data; its solution words and raw solution drive the tile
     * layout.
     */
    private Letters mLetters; //Solution
    private int mDisplayWidth;
    /**
     * Used as inSampleSize when decoding the trophy bitmaps.
     */
    private int mImageRatio;

    private SoundPool mSoundPool;
    private int mClickSoundID;
    private int mSuccessSoundID;
    private boolean mIsVolumeOn;
    /**
     * Set only when the game is not over; it decides whether nextLevel moves to another package.
     */
    private boolean mAllPkgLevelSolved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.package_win_activity);

        mSQLite = new SQLite(this);

        if (!mSQLite.open()) {
            finish(); //Problem with the DB - exits the app
        }

        mIsVolumeOn = mSQLite.getConfigVolume();
        // Integer division: a drawable height of 2000 on a 1000-pixel screen gives 2, so bitmaps
        // decode at half size. A screen taller than the drawable gives 0, which BitmapFactory
        // treats as 1.
        mImageRatio = PackageTrophy.DRAWABLE_IMAGE_HEIGHT / getResources().getDisplayMetrics().heightPixels;
        mPkgID = getIntent().getExtras().getInt("pkg_id");
        mLevels = getIntent().getExtras().getInt("level_count");
        mLevelID = getIntent().getExtras().getInt("level_id");
        mDisplayWidth = getResources().getDisplayMetrics().widthPixels;

        // At the end of the game, the continue button is hidden, the closing message is shown and
        // no coin is added.
        if (mSQLite.reachedEndOfGame()) {
            ((TextView)findViewById(R.id.txtWinlSolutionText)).setText(getString(R.string.winl_message_text3));
            String msg = String.format(Locale.US, getString(R.string.winl_message_text4), getString(R.string.app_name));
            ((TextView)findViewById(R.id.txtEndGameText)).setText(msg);
            findViewById(R.id.txtWinlContinue).setVisibility(View.GONE);
            findViewById(R.id.imgWinlSolutionText).setVisibility(View.VISIBLE);
            findViewById(R.id.txtWinlSolutionText).setVisibility(View.VISIBLE);
            findViewById(R.id.txtEndGameText).setVisibility(View.VISIBLE);
        } else {
            boolean nextPkgUnlocked = getIntent().getExtras().getBoolean("next_pkg_unlocked");
            mAllPkgLevelSolved = getIntent().getExtras().getBoolean("all_pkg_level_solved");

            // The unlock message appears only the first time for this package, unless the whole
            // package is solved, in which case it always appears. Turning the notification off
            // keeps the unlock case from repeating.
            if( (nextPkgUnlocked && !mSQLite.wasUserNotified(mPkgID)) || mAllPkgLevelSolved) {
                mSQLite.turnUserNotificationOff(mPkgID);

                if(mAllPkgLevelSolved) {
                    // For example, with package 3 this shows the second message text followed by "
                    // 3".
                    String msg = getString(R.string.winl_message_text2) + " " + mPkgID;
                    ((TextView) findViewById(R.id.txtWinlSolutionText)).setText(msg);
                }

                findViewById(R.id.imgWinlSolutionText).setVisibility(View.VISIBLE);
                findViewById(R.id.txtWinlSolutionText).setVisibility(View.VISIBLE);
            }

            mSQLite.setConfigCoins( mSQLite.getConfigCoins() + REWARD_COINS );
        }

        // The level's letter string is stored encrypted in resources and is decrypted before
        // Letters parses it.
        mLetters = new Letters( AppTools.sitDecrypt( getString(Level.getRawLetterRes(mPkgID, mLevelID) ) ) );

        final LinearLayout layout = (LinearLayout) findViewById(R.id.winLinearLayout);
        ViewTreeObserver vto = layout.getViewTreeObserver();

        // getLocationInWindow returns zeros before layout, so tile placement waits for this
        // callback. Removing the listener on its first call adds the tiles only once.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before API 16, the removal method has the older removeGlobalOnLayoutListener
                // name.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    layout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    layout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                _fillSolutionFrameLetters();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The pool exists only while the volume is on. The success sound plays as soon as it has
        // loaded with status 0, once per resume.
        if( mIsVolumeOn ) {
            mSoundPool = new SoundPoolManager().buildSoundPool();

            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){

                @Override
                public void onLoadComplete(SoundPool sp, int sampleId, int status){
                    if (sampleId == mSuccessSoundID && status==0) {
                        mSoundPool.play(mSuccessSoundID, 1, 1, 7, 0, 1.0f);
                    }
                }
            });

            mClickSoundID = mSoundPool.load(this, R.raw.click, 1);
            mSuccessSoundID = mSoundPool.load(this, R.raw.success, 1);
        }

        _reloadTrophyScreenProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releasing here frees the audio resources; onResume builds a new pool each time.
        if(mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The database stays open for the activity's whole life, because nextLevel and the resume
        // step still use it.
        mSQLite.close();
    }

    /**
     * Draws the package's full trophy picture, then covers it with the image for the current
     * solved count. For example, 3 solved levels in package 2 load puzzle_pkg_2_cv_3. Once every
     * level is solved, no cover is loaded and the full picture shows.
     */
    public void _reloadTrophyScreenProgress() {
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();

        bmOptions.inJustDecodeBounds = false;
        bmOptions.inSampleSize = mImageRatio;

        int solved = mSQLite.getPackageLevelSolvedCount(mPkgID);

        Bitmap bm = BitmapFactory.decodeResource(getResources(), _getBackgroundImageRes(), bmOptions);
        ((ImageView) findViewById(R.id.imgHiddenTrophy)).setImageBitmap(bm);
        findViewById(R.id.imgHiddenTrophy).setVisibility(View.VISIBLE);

        if(solved < mLevels) {
            bm = BitmapFactory.decodeResource(getResources(), _getCoverImageRes(solved), bmOptions);
            ((ImageView) findViewById(R.id.imgCoverTrophy)).setImageBitmap(bm);
            findViewById(R.id.imgCoverTrophy).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up a drawable id by its field name through reflection; an unknown name returns 0.
     */
    private int _getResource(String pattern) {
        int res = 0;

        try {
            res = R.drawable.class.getField(pattern).getInt(null);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {}

        return res;
    }

    private int _getBackgroundImageRes() {
        String pattern = String.format(Locale.US, "puzzle_pkg_%d", mPkgID);
        return _getResource(pattern);
    }

    private int _getCoverImageRes(int qty) {
        String pattern = String.format(Locale.US, "puzzle_pkg_%d_cv_%d", mPkgID, qty);
        return _getResource(pattern);
    }

    /**
     * Builds one centred row of tiles per solution word. The row width counts full tiles for
     * letters, half tiles for spaces and a margin between characters. For example, "AB C" with
     * 40-pixel tiles and 4-pixel margins gives 3*40 + 1*20 + 3*4 = 152, so on a 480-pixel screen
     * the row starts at 164.
     */
    private void _fillSolutionFrameLetters() {
        String[] solutionWords = mLetters.getSolutions();

        int lenSpaces;
        int lenWithoutSpaces;
        RelativeLayout frameContainer = (RelativeLayout) findViewById(R.id.win_level_body);
        int topFrameHeight = (int) getResources().getDimension(R.dimen.top_bar_height);
        int frameDimm = (int) getResources().getDimension(R.dimen.level_upper_letter_frame_size);
        int frameLeftMargin = (int) getResources().getDimension(R.dimen.level_lower_letter_margin);
        int frameBottomMargin = (int) getResources().getDimension(R.dimen.level_lower_letter_frame_reference_height);
        int solutionLines = solutionWords.length;
        int topLineSep = 0;
        int charPos = 0;
        int[] location = new int[2];
        findViewById(R.id.imgWinlSolution).getLocationInWindow(location);
        // A single row lines up with the solution image, below the top bar. With more rows, the
        // first is raised by half a tile plus the bottom margin.
        int top = location[1] - topFrameHeight - (solutionLines == 1 ? 0 : frameDimm/2 + frameBottomMargin);

        for (String solutionWord : solutionWords) {

            //Calculates words length excluding space chars
            lenWithoutSpaces = solutionWord.replace(" ", "").length();

            //Calculates the amount of space chars in the word
            lenSpaces = solutionWord.length() - lenWithoutSpaces;

            //Prepares the words line top position
            int topLines = top + topLineSep;

            //Calculates the words line width and its initial left position
            int lenLines = (lenWithoutSpaces * frameDimm) +
                           (lenSpaces * frameDimm / 2) +
                           ( (solutionWord.length() -1) * frameLeftMargin);

            int leftFrame = (mDisplayWidth - lenLines)/2;

            //Adds chars of each solution
            for (int j = 0; j < solutionWord.length(); j++) {
                // A space adds only half a tile plus half a margin and creates no view.
                if (solutionWord.charAt(j) == ' ') {
                    leftFrame += (frameDimm / 2) + (frameLeftMargin / 2); //Jumps to next char position using a space
                } else { //Real char
                    TextView tvChild = new TextView(this);
                    tvChild.setLayoutParams(new RelativeLayout.LayoutParams(frameDimm, frameDimm));
                    ((RelativeLayout.LayoutParams)tvChild.getLayoutParams()).topMargin = topLines;
                    ((RelativeLayout.LayoutParams)tvChild.getLayoutParams()).leftMargin = leftFrame;
                    tvChild.setBackgroundColor( ContextCompat.getColor(this, R.color.brown_dark) );
                    tvChild.setGravity(Gravity.CENTER);
                    tvChild.setTextAppearance(this, R.style.level_upper_frame_text_TextAppearance);

                    // charPos counts only real letters across all words, so it indexes rawSolution
                    // by letter order rather than by position within a word.
                    String rawSolution = mLetters.getRawSolution();
                    tvChild.setText( String.valueOf( rawSolution.charAt(charPos++)));
                    frameContainer.addView(tvChild);
                    // Once the first tile is placed, later words start one tile height plus the
                    // bottom margin below top.
                    topLineSep = frameDimm + frameBottomMargin;
                    leftFrame += frameDimm + frameLeftMargin; //Jumps to next char position
                }
            }

        }
    }

    /**
     * The click sound plays through the pool that onResume built while the volume is on.
     */
    public void nextLevel(View v) {
        if( mIsVolumeOn ) {
            mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1.0f);
        }

        // A fully solved package moves to the next unsolved package, its first available unsolved
        // level and its level count. Otherwise the level id is simply incremented within the same
        // package.
        if(mAllPkgLevelSolved) {
            mPkgID = mSQLite.getNextUnsolvedPkg();
            mLevelID = mSQLite.getFirstUnsolvedLevelAvailableInsidePkg(mPkgID);
            mLevels = mSQLite.getPackageLevels(mPkgID);
        } else {
            mLevelID++;
        }

        // The chosen package is saved as the current one before Level starts, and this screen
        // finishes so Back does not return to it.
        mSQLite.setConfigPkgID(mPkgID);
        Intent i = new Intent(this, Level.class);
        i.putExtra("pkg_id", mPkgID);
        i.putExtra("level_id", mLevelID);
        i.putExtra("level_count", mLevels);
        startActivity(i);
        finish();
    }
}
