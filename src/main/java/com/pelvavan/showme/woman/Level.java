package com.pelvavan.showme.woman;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.CycleInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvavan.showme.woman.billing.PurchaseCoins;
import com.pelvavan.showme.woman.dialog.CoinsDialog;
import com.pelvavan.showme.woman.dialog.CoinsDialogCU;
import com.pelvavan.showme.woman.dialog.ConfirmDialog;
import com.pelvavan.showme.woman.sqlite.SQLite;
import com.pelvavan.showme.woman.util.AppTools;
import com.pelvavan.showme.woman.util.Letters;
import com.pelvavan.showme.woman.util.MyTelephonyManager;
import com.pelvavan.showme.woman.util.SoundPoolManager;

import java.util.Locale;

// The Level class has the responsibility of playing a level
public class Level extends AppCompatActivity implements ConfirmDialog.NoticeDialogListener, CoinsDialog.NoticeDialogListener, CoinsDialogCU.NoticeDialogListener {

    // Member data
    private boolean mLevelSolved, mIsVolumeOn, mIsMovementLocked;
    private int mPkgID, mLevels, mLevelID, mDisplayWidth, mCoins;

    private GoBackHandler mGoBackHandler;

    // Explicit reference to letter info handler
    private Letters mLetters;

    // Explicit reference to SqLite manager
    private SQLite mSQLite;

    // Explicit reference to purchase coins
    private PurchaseCoins mPurchaseCoins;

    // Explicit reference to telephony manager
    private MyTelephonyManager mMyTelephonyManager;

    // Explicit reference to the upper frame
    private RelativeLayout mUpperFrameContainer;

    // Explicit reference to the broadcast manager
    private LocalBroadcastManager mLocalBroadcastManager;

    // Explicit sound pool manager
    private SoundPool mSoundPool;

    // Handle the visual widget notification
    private WidgetHandler mWidgetHandler;

    // Resources id for different sounds in the sound pool
    private int mClickSoundID, mErrorSoundID, mShowLetterSoundID,
            mKillLetterSoundID, mCoinsBellSoundID, mKeyClickSoundID;

    // Private constants definitions
    private final int SOLVE_LEVEL_COINS = 20;
    private final int SHOW_LETTER_COINS = 5;
    private final int KILL_LETTER_COINS = 3;

    final int RC_REQUEST = 10001;   // request code for purchase

    // Delays for moving a letter back and restoring the frame color
    final int GO_BACK_DELAY_MS = 500,  COLOR_DELAY_MS = 500;

    // Helper button actions
    private final int ACTION_BTN_NULL = 0;
    private final int ACTION_BTN_SOLVE_LEVEL = 201;
    private final int ACTION_BTN_KILL_LETTER = 202;
    private final int ACTION_BTN_SHOW_LETTER = 203;

    private interface OnDelayedBackLetterListener{
        void onDelayedBackLetter(View v, boolean fixedFrame);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.level_activity);

        // Get the broadcast manager
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        mSQLite = new SQLite(this);
        if(!mSQLite.open()) {
            finish();
        }

        mIsVolumeOn = mSQLite.getConfigVolume();

        // Init some of the defined views: Package Title, Level Title and coins
        mPkgID = getIntent().getExtras().getInt("pkg_id");
        String pkgText = getString(R.string.pkg_name_caption) + " " + mPkgID;
        ((TextView) findViewById(R.id.txtPkglSecondaryTitle)).setText(pkgText);

        mLevelID = getIntent().getExtras().getInt("level_id");
        String lvlText = getString(R.string.level_primary_title) + " " + mLevelID;
        ((TextView) findViewById(R.id.txtPkglPrimaryTitle)).setText(lvlText);

        mCoins = mSQLite.getConfigCoins();
        ((TextView) findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));

        // Get number of levels
        mLevels = getIntent().getExtras().getInt("level_count");

        // Get if this level is solved or not
        mLevelSolved = getIntent().getExtras().getBoolean("level_solved");

        mGoBackHandler = new GoBackHandler(this, new OnDelayedBackLetterListener(){
            @Override
            public void onDelayedBackLetter(View v, boolean fixedFrame){
                Level.this._goLetterBack(v, fixedFrame);
            }
        });

        // mWidgetHandler is only created for unsolved levels and stays null otherwise. Every use
        // must either check !mLevelSolved or sit on a path the solved branch disables.
        if(!mLevelSolved) {
            mWidgetHandler = new WidgetHandler(new OnWidgetNotificationListener(){
                @Override
                public void onWidgetNotification(){
                    Level.this._startVisualWidgetNotifications();
                }
            });
            }
        else {
            // Disable all helper buttons and reset the listeners
            this.findViewById(R.id.txtSolveQuestion).setClickable(false);
            this.findViewById(R.id.txtSolveQuestion).setOnClickListener(null);

            this.findViewById(R.id.txtKillLetter).setClickable(false);
            this.findViewById(R.id.txtKillLetter).setOnClickListener(null);

            this.findViewById(R.id.txtShowLetter).setClickable(false);
            this.findViewById(R.id.txtShowLetter).setOnClickListener(null);
        }

        // Determine how much space to show the situation and question. Some levels are very big so, we need to show a scroll view
        mDisplayWidth = this.getResources().getDisplayMetrics().widthPixels;
        int helperBtnWidth = (int)this.getResources().getDimension(R.dimen.level_helper_button_frame_size);
        int textMargin = (int)this.getResources().getDimension(R.dimen.level_texts_margin_left_right);
        // Width left for the texts between the two helper button columns. For example, 1080 -
        // 2*150 - 40 = 740 px.
        int adjustedWidth = mDisplayWidth - (2 * helperBtnWidth) - textMargin;

        ViewGroup.LayoutParams lp = this.findViewById(R.id.scrollSituation).getLayoutParams();
        lp.width = adjustedWidth;
        this.findViewById(R.id.scrollSituation).setLayoutParams(lp);

        lp = this.findViewById(R.id.txtQuestion).getLayoutParams();
        lp.width = adjustedWidth;
        this.findViewById(R.id.txtQuestion).setLayoutParams(lp);

        // Show the level data: situation and question
        ((TextView) findViewById(R.id.txtSituation)).setText(AppTools.sitDecrypt(getString(_getSituationRes())));
        ((TextView) findViewById(R.id.txtQuestion)).setText(AppTools.sitDecrypt(getString(_getQuestionRes())));

        // Build the letters from the level solution
        mLetters = new Letters(AppTools.sitDecrypt(this.getString(Level.getRawLetterRes(mPkgID, mLevelID))));

        // Get the telephone manager
        mMyTelephonyManager = new MyTelephonyManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register broadcast manager
        mLocalBroadcastManager.registerReceiver(mNotifyRunningActBroadcast, new IntentFilter("com.pelvavan.showme.woman._NOTIFY_TRANSFERRED_COINS"));

        // Get the sound manager and load the sounds in it
        if(mIsVolumeOn) {
            mSoundPool = new SoundPoolManager().buildSoundPool();

            mClickSoundID = mSoundPool.load(this, R.raw.click, 1);
            mKeyClickSoundID = mSoundPool.load(this, R.raw.keyclick, 1);
            mErrorSoundID = mSoundPool.load(this, R.raw.error, 1);
            mShowLetterSoundID = mSoundPool.load(this, R.raw.showup, 1);
            mKillLetterSoundID = mSoundPool.load(this, R.raw.burn, 1);
            mCoinsBellSoundID = mSoundPool.load(this, R.raw.bell, 1);
        }

        if(!mLevelSolved){
            // The first hint animation runs 30 s after resuming. It then repeats every 25 s.
            mWidgetHandler.restartWidgetNotification();
        }

        // Populate the upper and lower frames with letters
        _fillUpperFrameLetters();
        _fillLowerFrameLetters();

        // Stop the notification service
        Intent i = new Intent(this, NotificationService.class);
        // The notification service runs only while this screen is paused. onPause starts it again.
        stopService(i);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister broadcast manager
        mLocalBroadcastManager.unregisterReceiver(mNotifyRunningActBroadcast);

        // Release and dispose the sound manager
        if(mSoundPool != null){
            // Released in onPause and rebuilt in onResume, so sound IDs are reloaded on each
            // resume.
            mSoundPool.release();
            mSoundPool = null;
        }

        if(!mLevelSolved){
            mWidgetHandler.stopWidgetNotifications();
        }

        // start the notification service
        Intent i = new Intent(this, NotificationService.class);
        i.putExtra(NotificationService.NOTIFICATION_COUNT, 1);
        startService(i);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // close the purchase in progress
        if(mPurchaseCoins != null) {
            mPurchaseCoins.closePurchase();
            mPurchaseCoins = null;
        }

        // Close sqlite
        mSQLite.close();
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Intercept any activity result not handled by dialogs or core modules
        if (mPurchaseCoins == null || !mPurchaseCoins.isSetupDone() || mPurchaseCoins.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Non public static functions to access resource files
    private static int _getStringResource(String pattern){
        int result = 0;
        try {
            // Looks up the generated resource id by field name through reflection. An unknown name
            // yields 0.
            result =  R.string.class.getField(pattern).getInt(null);
        }catch(NoSuchFieldException | IllegalAccessException exception){
            // Silently ignore this action
        }
        return result;
    }

    private int _getIdResource(String pattern){
        int res = 0 ;
        try {
            res =  R.id.class.getField( pattern ).getInt( null );
        }catch( NoSuchFieldException | IllegalAccessException exception ){
            // Silently ignore this action
        }
        return res;
    }

    // Calculates which 'situation' resource is appropriated for this level
    private int _getSituationRes(){
        String pattern = String.format(Locale.US, "pkg_%d_level_%d_situation", mPkgID, mLevelID);
        return _getStringResource(pattern);
    }

    // Calculates which 'question' resource is appropriated for this level
    private int _getQuestionRes(){
        String pattern = String.format(Locale.US, "pkg_%d_level_%d_question", mPkgID, mLevelID);
        return _getStringResource(pattern);
    }

    // Calculates the resource id for each letter for the lower letter frame
    private int _getLowerLetterFrameRes(int seq){
        // Lower frames are named txtltr2L1 to txtltr2L16. The loop below relies on exactly 16 of
        // them existing.
        String pattern = String.format(Locale.US, "txtltr2L%d", seq);
        return _getIdResource(pattern);
    }

    // Calculates which 'solution' resource is appropriated for the given level
    public static int getRawLetterRes(int pkgID, int levelID){
        String pattern = String.format(Locale.US, "pkg_%d_level_%d_solution", pkgID, levelID);
        return _getStringResource(pattern);
    }

    private void _fillLowerFrameLetters(){
        // Put each letter in the appropriated location in the lower frame
        for (int i = 0; i < 16; i++){
            if(mLevelSolved){
                findViewById(_getLowerLetterFrameRes(i + 1)).setVisibility(View.INVISIBLE);
            } else {
                TextView tv = (TextView) findViewById(_getLowerLetterFrameRes(i + 1));
                tv.setText(String.valueOf(mLetters.getLetterInfo(i).getLetter()));
                // The 1-based letter_id tag links the view back to its letter info when it is
                // moved up.
                tv.setTag(R.id.letter_id, i + 1);
            }
        }
    }

    private void _fillUpperFrameLetters(){
        // Get leters in each word for the answer
        String[] solutionWords = mLetters.getSolutions();

        // reset the upper frame, just in case of device rotation
        mUpperFrameContainer = (RelativeLayout) findViewById(R.id.level_upper_frame);
        // Rebuilt on every resume, so old frames are cleared first to avoid duplicates after
        // rotation.
        mUpperFrameContainer.removeAllViews();

        // Retrieve the resource dimensions
        int frameContainerHeight = (int)this.getResources().getDimension(R.dimen.level_upper_letter_frame_height);
        int frameDimm = (int)this.getResources().getDimension(R.dimen.level_upper_letter_frame_size);
        int frameLeftMargin = (int)this.getResources().getDimension(R.dimen.level_lower_letter_margin);

        // Calculate the top position for the upper frame, Y
        int frameBottomMargin = (int)this.getResources().getDimension(R.dimen.level_lower_letter_frame_reference_height);
        // Vertical start of the first row: the space left after one or two rows of frames and the
        // bottom margin, halved to centre it. For example, a 300 px container, 60 px frames, two
        // words and a 20 px margin give (300 - 120 - 20) / 2 = 80.
        int top = (frameContainerHeight - (solutionWords.length == 1 ? frameDimm : 2 * frameDimm) - frameBottomMargin) / 2;
        int topLineSep = 0, idSolution = 1;

        for (String solutionWord : solutionWords) {
            // Calculate the left position for the upper frame, X
            int lenWithoutSpaces = solutionWord.replace(" ", "").length();
            int lenSpaces = solutionWord.length() - lenWithoutSpaces;
            int topLines = top + topLineSep;
            // Row width in pixels: full frames for letters, half frames for spaces, and one margin
            // between each pair of characters. For example, "AB C" with 60 px frames and 10 px
            // margins gives 3*60 + 1*30 + 3*10 = 240.
            int lenLines = (lenWithoutSpaces * frameDimm) + (lenSpaces * frameDimm / 2) + ((solutionWord.length() - 1) * frameLeftMargin);
            // Every row after the first starts one frame plus one margin below the first row's
            // top. Only two rows are reserved in the layout above.
            topLineSep = frameDimm + frameBottomMargin;
            // Centre the row on the full display width. A row wider than the display gives a
            // negative left margin.
            int leftFrame = (mDisplayWidth - lenLines) / 2;

            for (int j = 0; j < solutionWord.length(); j++) {
                // Ignore any blank space, just increase left frame
                if (solutionWord.charAt(j) == ' ') {
                    // A space takes half a frame and half a margin. This matches the half-frame
                    // width counted for spaces in lenLines.
                    leftFrame += (frameDimm / 2) + (frameLeftMargin / 2);
                } else {
                    // Create the text frame
                    TextView tvChild = new TextView(this);
                    tvChild.setLayoutParams(new RelativeLayout.LayoutParams(frameDimm, frameDimm));

                    ((RelativeLayout.LayoutParams) tvChild.getLayoutParams()).topMargin = topLines;
                    ((RelativeLayout.LayoutParams) tvChild.getLayoutParams()).leftMargin = leftFrame;

                    tvChild.setBackgroundColor(ContextCompat.getColor(this, R.color.brown_dark));
                    tvChild.setGravity(Gravity.CENTER);
                    tvChild.setTextAppearance(this, R.style.level_upper_frame_text_TextAppearance);
                    tvChild.setClickable(!mLevelSolved);
                    tvChild.setOnClickListener(mLevelSolved ? null : moveUpperToLowerFrame);
                    tvChild.setSoundEffectsEnabled( false );
                    // Tags count only the letter frames, not spaces, starting at 1. The guessed
                    // arrays and findViewWithTag both use this tag minus or plus one.
                    tvChild.setTag(idSolution);
                    if(mLevelSolved){
                        // A solved level shows the full solution, indexed by the same space-free
                        // position as the tag.
                        tvChild.setText(String.valueOf(mLetters.getRawSolution().charAt(idSolution - 1)));
                    } else {
                        // A negative guessed position marks an empty frame. Any other value is the
                        // 1-based lower frame the letter came from, which restores guesses after
                        // rotation or resume.
                        if(mLetters.getGuessedPos(idSolution - 1) >= 0){
                            tvChild.setText(String.valueOf(mLetters.getGuessed(idSolution - 1)));
                        }
                    }

                    // put it on the layout
                    mUpperFrameContainer.addView(tvChild);

                    idSolution++;
                    leftFrame += (frameDimm + frameLeftMargin);
                }
            }
        }

    }

    private void _goLetterBack(View v, boolean fixedFrame){
        // A null view only releases the movement lock and changes no letters.
        if(v == null){
            mIsMovementLocked = false;
        } else {
            // copy the letter back to the corresponding lower frame
            int upperLetterPos;
            // In fixed-frame mode the frame to clear is found from the letter data, not from the
            // view that was passed in.
            if(fixedFrame){
                upperLetterPos = mLetters.getWrongPosLetterInUpperFrame();
                v = mUpperFrameContainer.findViewWithTag(upperLetterPos + 1);
            }else{
                upperLetterPos = (Integer)v.getTag() - 1;
            }

            // Check boundaries of letter to be moved back
            if(upperLetterPos >= 0 && mLetters.getGuessedPos(upperLetterPos) >= 0) {
                ((TextView) v).setText("");
                TextView tv = (TextView) findViewById(_getLowerLetterFrameRes(mLetters.getGuessedPos(upperLetterPos)));
                tv.setText(String.valueOf(mLetters.getGuessed(upperLetterPos)));
                tv.setVisibility(View.VISIBLE);

                // synchronize content
                mLetters.getLetterInfo(mLetters.getGuessedPos(upperLetterPos) - 1).setAsUsed(false);
                mLetters.setGuessed(upperLetterPos, '.');
                // -1 marks the upper frame as empty again. The order matters: the position is read
                // above before it is reset.
                mLetters.setGuessedPos(upperLetterPos, -1);
            }

            // indicate to start again
            mIsMovementLocked = false;
        }
    }


    private View _moveLetterUp(View which, int upperPos){
        TextView tv = null;

        // While a wrong full answer is waiting to be sent back, no further letter may move up.
        // Returning null here also stops the show-letter helper from styling a frame.
        if(mIsMovementLocked) return null;

        // Get the letter from the lower frame
        char lowerLetter = ((TextView)which).getText().charAt(0);
        Integer lowerLetterPos = (Integer)which.getTag(R.id.letter_id);

        // wipe the letter in lower frame out
        which.setVisibility(View.INVISIBLE);

        // A non-negative upperPos means the show-letter helper chose the target frame. Otherwise
        // the letter fills the first empty frame from the left.
        boolean fixedFrame = (upperPos >= 0);
        // If no empty frame is found, this stays at 1 and the first frame's text is overwritten on
        // screen. The guessed data is left unchanged.
        int upperLetterPos = 1;
        if(!fixedFrame) {
            int letterGuessedLen = mLetters.getGuessedLength();
            for (int i = 0; i < letterGuessedLen; i++) {
                if (mLetters.getGuessedPos(i) == -1) {
                    mLetters.setGuessed(i, lowerLetter);
                    mLetters.setGuessedPos(i, lowerLetterPos);
                    upperLetterPos = i + 1;
                    // Letter info is 0-based, while lower frame tags start at 1.
                    mLetters.getLetterInfo(lowerLetterPos - 1).setAsUsed(true);
                    break;
                }
            }
        }else {
            // The letter goes to a given position of the upper frame
            mLetters.setGuessed(upperPos, lowerLetter);
            mLetters.setGuessedPos(upperPos, lowerLetterPos);
            upperLetterPos = upperPos + 1;
            mLetters.getLetterInfo(lowerLetterPos - 1).setAsUsed(true);
        }

        tv = (TextView)mUpperFrameContainer.findViewWithTag(upperLetterPos);
        tv.setText(String.valueOf(lowerLetter));
        // The answer is checked only once every upper frame holds a letter.
        if(mLetters.isAllLetterFrameFilled()){
            // check if this is the proper solution
            if(!mLetters.isGuessedOk()){
                // Lock movement until the delayed go-back message clears one letter and unlocks
                // again.
                mIsMovementLocked = true;

                // highlight the upper frame, as the suggested answer is not correct
                mUpperFrameContainer.setBackgroundColor(ContextCompat.getColor(this, R.color.purple));
                // The frame colour is restored after COLOR_DELAY_MS, independently of the letter
                // going back.
                mGoBackHandler.goBackground2Normal(mUpperFrameContainer, COLOR_DELAY_MS);

                // Play error sound
                if(mIsVolumeOn) mSoundPool.play(mErrorSoundID, 1, 1, 7, 0, 1);

                // ready to accept any action again
                mGoBackHandler.goLetterBackDelayed(tv, fixedFrame, GO_BACK_DELAY_MS);
            }else{
                // This suggested answer is correct, it is time to go to the winner screen!
                _showWinnerScreen();
            }
        }

        return tv;
    }

    private void _killLetterAction(){
        // Get a letter to remove from the lower frame
        int pos = mLetters.getPosLetter2Kill();
        // -1 means there is no letter left to remove.
        if(pos != -1){
            // Coins are paid only for a letter that is killed
            _discountCoins(KILL_LETTER_COINS);
            // Play sound for effect of destroying the letter
            if(mIsVolumeOn) mSoundPool.play(mKillLetterSoundID, 1, 1, 7, 0, 1);

            // Disable the visibility of the letter
            findViewById(_getLowerLetterFrameRes(pos)).setVisibility(View.INVISIBLE);
        }
    }

    private void _showLetterAction(){
        // Get a letter pos to show from the lower frame
        int pos = mLetters.getPosLetter2Show();
        if(pos != -1){
            View which = findViewById(_getLowerLetterFrameRes(pos));
            // Get the position of the first available correct letter in the upper letter frame
            pos = mLetters.getRightPosLetterInUpperFrame(((TextView)which).getText().charAt(0));
            // -1 means no free correct frame accepts that letter.
            if(pos != -1) {
                // use the lower frame function to simulate a click
                TextView tv = (TextView) _moveLetterUp(which, pos);
                if (tv != null) {
                    _discountCoins(SHOW_LETTER_COINS);
                    // Play sound for effect this is aletter highlight
                    if(mIsVolumeOn) mSoundPool.play(mShowLetterSoundID, 1, 1, 7, 0, 1);

                    // Set a different look and feel for this already highlighted letter
                    tv.setOnClickListener(null);
                    tv.setBackgroundColor(ContextCompat.getColor(this, R.color.pink));
                }
            }
        }
    }

    private void _showWinnerScreen(){
        // unlock next level and trigger winner screen
        boolean nextPkgUnlocked = mSQLite.unlockLevel(mPkgID, mLevelID, mLevels);
        boolean pkgSolved = mSQLite.packageSolved(mPkgID, mLevels);

        Intent i = new Intent(this, WinLevel.class);
        // With NO_HISTORY, the winner screen is not kept on the back stack.
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.putExtra("pkg_id", mPkgID);
        i.putExtra("next_pkg_unlocked", nextPkgUnlocked);
        i.putExtra("all_pkg_level_solved", pkgSolved);
        i.putExtra("level_id", mLevelID);
        i.putExtra("level_count", mLevels);
        this.startActivity(i);

        // close this activity
        finish();
    }

    private void _showBuyCoinsDialogPlayStoreVersion(final int action) {
        // Wait for the correct setup of Play Store
        if(mPurchaseCoins == null)mPurchaseCoins = new PurchaseCoins( this );

        mPurchaseCoins.setupPurchase(new PurchaseCoins.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished( int result ) {
                if (result != 0) {
                    // Oh, oh, Play store is not available!
                    Toast.makeText(getApplicationContext(), R.string.abt_play_store_missing, Toast.LENGTH_SHORT).show();
                } else{
                    Bundle b = new Bundle();
                    b.putInt("action", action);

                    // Show the dialog, as the Play store client is good to go
                    android.app.DialogFragment frm = new CoinsDialog();
                    frm.setArguments(b);
                    frm.show(getFragmentManager(), "purchaseCoinsPSDLG");
                }
            }});
    }

    private void _showBuyCoinsDialogCUVersion(){
        // Show the CU dialog box
        android.app.DialogFragment frm = new CoinsDialogCU();
        frm.show(Level.this.getFragmentManager(), "purchaseCoinsCUDLG");
    }

    private void _showBuyCoinsDialog(int action){
        if(mPurchaseCoins == null) mPurchaseCoins = new PurchaseCoins( this );

            // Play Store version
        _showBuyCoinsDialogPlayStoreVersion(action);
    }

    private void _discountCoins(int howMuch){
        // Reduce the no. stored coins and show the result in the updated frame for coins
        mCoins -= howMuch;
        mSQLite.setConfigCoins(mCoins);
        ((TextView)findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));
    }


    BroadcastReceiver mNotifyRunningActBroadcast = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            // Play the sound for coins transfer arrived
            if(mIsVolumeOn) mSoundPool.play(mCoinsBellSoundID, 1, 1, 7, 0, 1);

            // Update the display, in case there have been some transferred coins
            mCoins = mSQLite.getConfigCoins();
            ((TextView)findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));
        }
    };

    private interface OnWidgetNotificationListener{
        void onWidgetNotification();
    }

    private void _startVisualWidgetNotifications(){
        final View kill = findViewById(R.id.imgKillLetter);
        final View show = findViewById(R.id.imgShowLetter);
        final View solve = findViewById(R.id.imgSolveQuestion);

        ObjectAnimator objAnim1 = ObjectAnimator.ofFloat(kill, "alpha", 1.0f, 0.1f);
        objAnim1.setDuration(1600);
        // CycleInterpolator(2) makes the alpha swing twice within the duration.
        objAnim1.setInterpolator(new CycleInterpolator(2));

        ObjectAnimator objAnim2 = ObjectAnimator.ofFloat(show, "alpha", 1.0f, 0.1f);
        objAnim2.setDuration(1600);
        objAnim2.setStartDelay(400);
        objAnim2.setInterpolator(new CycleInterpolator(2));

        ObjectAnimator objAnim3 = ObjectAnimator.ofFloat(solve, "alpha", 1.0f, 0.1f);
        objAnim3.setDuration(800);
        objAnim3.setInterpolator(new CycleInterpolator(2));

        AnimatorSet animSet = new AnimatorSet();
        // The kill and show icons fade together, the show icon starting 400 ms later. The solve
        // icon blinks after both finish.
        animSet.play(objAnim1).with(objAnim2).before(objAnim3);
        animSet.start();

    }

    private static class WidgetHandler extends Handler{
        private OnWidgetNotificationListener mListener;
        private Runnable mUpdateWidgetNotification;
        private WidgetHandler mHandler;

        public WidgetHandler(OnWidgetNotificationListener listener){
            mListener = listener;
            mHandler = this;
            mUpdateWidgetNotification = new Runnable() {
                @Override
                public void run(){
                    if(mListener != null) {
                        mListener.onWidgetNotification();
                    }
                    // Reposts itself every 25 s until stopWidgetNotifications removes it.
                    mHandler.postDelayed(this, 25000);
                }
            };
        }

        public void stopWidgetNotifications(){
            this.removeCallbacks(mUpdateWidgetNotification);
        }

        public void restartWidgetNotification(){
            this.removeCallbacks(mUpdateWidgetNotification);
            // Any user action pushes the next hint back to 30 s from now.
            this.postDelayed(mUpdateWidgetNotification, 30000);
        }
    }

    private static class GoBackHandler extends Handler{
        private final int GO_BACK_LETTER = 100;
        private final int BACKGROUND_NORMAL = 101;
        private Context mContext;
        private OnDelayedBackLetterListener mListener;

        public GoBackHandler(Context context, OnDelayedBackLetterListener listener){
            mContext = context;
            mListener = listener;
        }

        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case GO_BACK_LETTER:
                    if(mListener != null) {
                        // arg1 carries the fixedFrame flag, since Message has no boolean field.
                        mListener.onDelayedBackLetter((View) msg.obj, msg.arg1 == 1);
                    }
                    break;
                case BACKGROUND_NORMAL:
                    ((View)msg.obj).setBackgroundColor(ContextCompat.getColor(mContext, R.color.brown_cream));
                    break;
            }
        }

        public void executeNow(View v){
            this.removeMessages(GO_BACK_LETTER);
            Message msg = this.obtainMessage();
            msg.obj = v;
            msg.what = GO_BACK_LETTER;
            this.sendMessage(msg);
        }

        public void goBackground2Normal(View v, long delayMillis){
            this.removeMessages(BACKGROUND_NORMAL);
            Message msg = this.obtainMessage();
            msg.obj = v;
            msg.what = BACKGROUND_NORMAL;
            this.sendMessageDelayed(msg, delayMillis);
        }

        public void goLetterBackDelayed(View v, boolean fixedFrame, long delayMillis){
            this.removeMessages(GO_BACK_LETTER);
            Message msg = this.obtainMessage();
            msg.obj = v;
            msg.arg1 = fixedFrame ? 1 : 0;
            msg.what = GO_BACK_LETTER;
            this.sendMessageDelayed(msg, delayMillis);
        }

    };

    // Menu processing
    public void goBackToLevels(View v) {
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        finish();
    }

    public void showTrophyStatus(View v){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        Intent i = new Intent(this, PackageTrophy.class);
        i.putExtra("pkg_id", mPkgID);
        i.putExtra("level_count", mLevels);
        this.startActivity(i);
    }

    // Processing for ConfirmDialog dialog
    @Override
    public void onAcceptClick(int index){
        switch(index){
            case 0: // Solve a level
                _discountCoins(SOLVE_LEVEL_COINS);
                _showWinnerScreen();
                break;
            case 1: // Kill a letter
                _killLetterAction();
                break;
            case 2: // Show a letter
                _showLetterAction();
                break;
        }
    }
    // End Processing for ConfirmDialog dialog

    // Helper button left processing
    public void solveQuestion(View v){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        mWidgetHandler.restartWidgetNotification();

        if(mCoins < SOLVE_LEVEL_COINS){
            // Offer the user to buy coins
            _showBuyCoinsDialog(ACTION_BTN_SOLVE_LEVEL);
        }else {
            // Show dialog indicating the corresponding penalization
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("solveLevelDLG");
            if (prev != null) {
                // Remove a leftover dialog with the same tag before showing a new one, so two
                // confirmations are not stacked.
                ft.remove(prev).commit();
            }
            // The message resource takes the coin cost as its format argument.
            String msg = String.format(Locale.US, getString(R.string.level_solve_level), SOLVE_LEVEL_COINS);
            Bundle b = new Bundle();
            b.putInt("resource_title", R.string.dialog_confirmation_title);
            b.putString("string_msg", msg);
            // The index selects the branch in onAcceptClick: 0 solve, 1 kill, 2 show.
            b.putInt("index", 0);

            android.app.DialogFragment frm = new ConfirmDialog();
            frm.setArguments(b);
            frm.show(Level.this.getFragmentManager(), "solveLevelDLG");
        }
    }

    public void killLetter(View v){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        mWidgetHandler.restartWidgetNotification();

        if(mCoins < KILL_LETTER_COINS){
            // Offer the user to buy coins
            _showBuyCoinsDialog(ACTION_BTN_KILL_LETTER);
        }else {
            // Show dialog indicating the corresponding penalization
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("killLetterDLG");
            if (prev != null) {
                ft.remove(prev).commit();
            }
            String msg = String.format(Locale.US, getString(R.string.level_kill_letter), KILL_LETTER_COINS);
            Bundle b = new Bundle();
            b.putInt("resource_title", R.string.dialog_confirmation_title);
            b.putString("string_msg", msg);
            b.putInt("index", 1);

            android.app.DialogFragment frm = new ConfirmDialog();
            frm.setArguments(b);
            frm.show(Level.this.getFragmentManager(), "killLetterDLG");
        }
    }

    public void showLetter(View v){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        mWidgetHandler.restartWidgetNotification();

        if(mCoins < SHOW_LETTER_COINS){
            // Offer the user to buy coins
            _showBuyCoinsDialog(ACTION_BTN_SHOW_LETTER);
        }else {
            // Show dialog indicating the corresponding penalization
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("showLetterDLG");
            if (prev != null) {
                ft.remove(prev).commit();
            }
            String msg = String.format(Locale.US, getString(R.string.level_show_letter), SHOW_LETTER_COINS);
            Bundle b = new Bundle();
            b.putInt("resource_title", R.string.dialog_confirmation_title);
            b.putString("string_msg", msg);
            b.putInt("index", 2);

            android.app.DialogFragment frm = new ConfirmDialog();
            frm.setArguments(b);
            frm.show(Level.this.getFragmentManager(), "showLetterDLG");
        }
    }

    // Show buy coins button press
    public void showBuyCoinsDialog(View v){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        if(!mLevelSolved){
            mWidgetHandler.restartWidgetNotification();
        }
        _showBuyCoinsDialog(ACTION_BTN_NULL);
    }

    public View.OnClickListener moveUpperToLowerFrame = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
            mWidgetHandler.restartWidgetNotification();
            // Clicking an upper frame sends its letter back right away, through the same handler
            // used for delayed returns.
            mGoBackHandler.executeNow(v);
        }
    };

    public void moveLetterToUpperFrame(View v){
        if(mIsVolumeOn) mSoundPool.play(mKeyClickSoundID, 1, 1, 7, 0, 1);
        mWidgetHandler.restartWidgetNotification();
        _moveLetterUp(v, -1);
    }

    // Processing for CoinsDialog dialog
    @Override
    public void onPurchaseCoinsClick(String sku, final int action){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        if(!mLevelSolved){
           mWidgetHandler.restartWidgetNotification();
        }

        if(sku == null){
            // Oh, oh, Play store is not available!
            Toast.makeText(this, getResources().getText(R.string.abt_play_store_missing), Toast.LENGTH_SHORT).show();
        } else{
            // start the purchase, as the Play store is available
            final Bundle extras = new Bundle();
            // The helper action that triggered the purchase travels with it, so it can be replayed
            // once the coins arrive.
            extras.putInt("action_after_purchase", action);
            mPurchaseCoins.goPurchase(this, sku, RC_REQUEST, new PurchaseCoins.OnPurchaseFinishedListener(){
                int resString;
                @Override
                public void OnPurchaseFinished(int result) {
                    switch (result){
                        case 1:
                            resString = R.string.abt_play_store_purcahse_operation_failed;
                            break;
                        case 2:
                            resString = R.string.abt_play_store_purcahse_auth_failed;
                            break;
                        default:
                            // A result of 0 means no message is shown.
                            resString = 0;
                            break;
                    }
                    if(resString > 0){
                        Toast.makeText(Level.this, getResources().getText(resString), Toast.LENGTH_SHORT).show();
                    }
                }
            }, new PurchaseCoins.OnConsumeFinishedListener() {
                // Re-charge the user coins with the indicated amount of purchased coins
                @Override
                public void OnConsumeFinished(int result, int coins, Bundle extras) {
                    // Coins are added and saved only when consumption succeeds. After that, the
                    // requested helper opens its confirmation again.
                    if(result == 0){
                        mCoins += coins;
                        mSQLite.setConfigCoins(mCoins);
                        ((TextView)findViewById(R.id.txtPkglCoins)).setText(String.valueOf(mCoins));
                        int action = extras.getInt("action_after_purchase", ACTION_BTN_NULL);
                        switch(action){
                            case ACTION_BTN_NULL:
                                break;
                            case ACTION_BTN_SHOW_LETTER:
                                // Passing a null view is allowed, since the helper handlers do not
                                // read it.
                                showLetter(null);
                                break;
                            case ACTION_BTN_KILL_LETTER:
                                killLetter(null);
                                break;
                            case ACTION_BTN_SOLVE_LEVEL:
                                solveQuestion(null);
                                break;
                        }
                    }
                }
            }, extras);
        }
    }

    //Processing for CoinsDialogCU dialog
    @Override
    public void onPurchaseCoinsCUClick(String passwd, String sku){
        if(mIsVolumeOn) mSoundPool.play(mClickSoundID, 1, 1, 7, 0, 1);
        if(sku == null){
            // No money transfer available
            Toast.makeText(this, getResources().getText(R.string.tf_transfer_missing), Toast.LENGTH_SHORT).show();
        }else{
            // start money transfer
            if(mMyTelephonyManager.transferMoney(passwd, sku)){
                Toast.makeText(this, getResources().getText(R.string.tf_transfer_done), Toast.LENGTH_LONG).show();
            }
        }
    }

}
