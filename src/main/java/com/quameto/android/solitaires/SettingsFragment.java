/*
 * Shows one page of the game's settings, picked by the "settings" fragment argument, and reacts to
 * taps and preference changes. On creation it inflates the page, renames or drops preferences by
 * key prefix, trims the card size choices and greys out items while power save is on. Backup
 * writes all raw preference entries as one serialized map on external storage, and restore reads
 * it back through a class filter; on API 23 and later both first ask for storage write permission.
 * Choosing a background or card back goes through the system image picker and then the crop
 * activity. Changes are reported to CardGameApplication through setModifiedState values.
 */
package com.quameto.android.solitaires;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragment;
import androidx.preference.PreferenceGroup;

import com.adwhirl.AdWhirlManager;
import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.russiancell.R;
import com.quameto.android.solitaires.crop.CropImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener, PermissionResultListener {
    /**
     * Maps the "settings" argument to the preference XML to inflate. The map is unmodifiable, so
     * an unknown argument can only reach the null branch in onCreatePreferences.
     */
    private static final Map<String, Integer> xmlMap;
    static{
        Map<String, Integer> map = new HashMap<>(4);
        map.put("gameplay", R.xml.pref_game_options);
        map.put("appearance", R.xml.pref_appearance);
        map.put("other", R.xml.pref_other_options);
        map.put("backup", R.xml.pref_backup_restore);
        map.put("advanced", R.xml.pref_advanced);
        xmlMap = Collections.unmodifiableMap(map);
    }
    /**
     * Names of the only classes the restore stream may resolve. Any other class in the backup
     * throws InvalidClassException, which makes the whole restore fail.
     */
    private static final Set<String> BACKUP_VALUE_CLASSES = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.LinkedHashMap",
            "java.util.HashSet",
            "java.util.LinkedHashSet",
            "java.lang.String",
            "java.lang.Boolean",
            "java.lang.Number",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float")));
	/**
	 * Card size labels and their values as parallel lists. removeCardSizes drops the same index
	 * from both so they stay aligned. They are filled only when the page has the card size
	 * preference.
	 */
	ArrayList<String> entries;
	ArrayList<String> values;

    private PreferenceGroup rootPreference;
    /**
     * Created only on API 23 and above, which matches the version checks in onPreferenceTreeClick.
     * On older versions it stays null and is never touched.
     */
    private CheckPermission checkPermission;
    /**
     * Shared editor for the app preferences. It is also written from the background thread started
     * by setBackgroundFromRes.
     */
    private SharedPreferences.Editor editor;
    private CardGameApplication.SolitairePreferences prefs;
    /**
     * Shown by setBackgroundFromRes and dismissed on the UI thread when processSelectedPicture
     * ends.
     */
    private Dialog progressDialog;

    @Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        String settings = getArguments().getString("settings");

        // A missing or unknown page name gives null, so nothing is inflated and a non-fatal error
        // is reported instead.
        Integer res = xmlMap.get(settings);
        if(res != null)
            addPreferencesFromResource(res);
        else {
            AdWhirlUtil.NonFatalError.reportedNull();
        }

        // The host may not be an AppCompatPreferenceActivity or may have no action bar. Any
        // failure is swallowed, so the page still opens, just without the up arrow.
        try {
            ((AppCompatPreferenceActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }catch (Throwable tr){

        }

        prefs = CardGameApplication.getAppPrefs();
        editor = CardGameApplication.getAppPrefsEditor();
        rootPreference = getPreferenceScreen();

        // Must run before processParentPreference, because it looks items up by their XML keys
        // such as "__allstatusLineColor", which the renaming then changes.
        initPrefsStates();
        processParentPreference();

        // LOLLIPOP_MR1 is API 22, so this covers API 23 and up, where runtime permissions exist.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
            checkPermission = new CheckPermission();
	}

    /**
     * Does nothing for a key that is not on this page. With isPowerSave true, a disabled item gets
     * the power-save summary, and enabling it again never restores the earlier summary.
     */
    private void setEnabledPreference(String key, boolean enabled, boolean isPowerSave){
        Preference pref = rootPreference.findPreference(key);
        if(pref == null)
            return;

        pref.setEnabled(enabled);
        if(isPowerSave && !enabled)
            pref.setSummary(R.string.pref_disabledByPowerSave);
    }
    /**
     * Unlike the other overload, this one always sets a summary. For example, enabled=false shows
     * the power-save text and enabled=true shows enabledSummaryResId.
     */
    private void setEnabledPreference(String key, boolean enabled, int enabledSummaryResId){
        Preference pref = rootPreference.findPreference(key);
        if(pref == null)
            return;

        pref.setEnabled(enabled);
        pref.setSummary(enabled ? enabledSummaryResId : R.string.pref_disabledByPowerSave);
    }
    private void setVisibilityPreference(String key, boolean visible){
        Preference pref = rootPreference.findPreference(key);
        if(pref == null)
            return;
        pref.setVisible(visible);
    }

    private void initPrefsStates() {

        // Each listed item is enabled only while power save is off. Items absent from this page
        // are skipped by setEnabledPreference.
        final boolean powSave = prefs.getBoolean("powSave", false);
        setEnabledPreference("backgrSet", !powSave, true);
        setEnabledPreference("newAnimationPref", !powSave, true);
        setEnabledPreference("_freecellsuperMoves", !powSave, true);
        setEnabledPreference("statusLine", !powSave, true);
        setEnabledPreference("__allstatusLineColor", !powSave, true);
        updateOtherPowerSaveDependedPrefs(powSave);

        updateBackupPreference();
    }

    /**
     * Backup is enabled only while external storage is mounted, and the backups folder is created
     * if missing. Restore is enabled only if a backup file already exists there. Neither item is
     * ever disabled here.
     */
    private void updateBackupPreference(){
        String path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Quameto_Backups/";

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            setEnabledPreference("backup", true, false);

            if(!new File(path).exists())
                new File(path).mkdirs();
            if(new File(path+"/russiancell.prf").exists())
                setEnabledPreference("restore", true,  false);
        }
    }
    private void updateOtherPowerSaveDependedPrefs(boolean powSave){
        setEnabledPreference("noDim", !powSave, R.string.pref_noDimSum);
        setEnabledPreference("soundOn", !powSave, R.string.pref_SoundSum);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // The super call's result is ignored. Only the keys below are handled, and a preference
        // with no key is not consumed.
        super.onPreferenceTreeClick(preference);

        String key = preference.getKey();
        if(key == null)
            return false;

        switch(key){
            case "restore":
                // Below API 23 the restore runs directly. Otherwise it runs at once if write
                // permission is held; if not, onPermissionResult continues it under request code
                // 15088.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    proceedRestorePrefs();
                    return true;
                }
                if(checkPermission.check())
                    proceedRestorePrefs();
                else
                    checkPermission.request(this, 15088);
                return true;
            case "backup":
                // Same flow as restore, using request code 15087.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                    proceedBackupPrefs();
                    return true;
                }
                if(checkPermission.check())
                    proceedBackupPrefs();
                else
                    checkPermission.request(this, 15087);
                return true;
            case "cardset":
                AdEventReceiver.getInstance(getActivity()).onChangedAppearance();

                Intent intentSet = new Intent(CardGameApplication.getAppContext(), RecyclerCardsetGrid.class);
                intentSet.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intentSet);
                return true;
            case "defaults":
                showResetDialog();
                return true;
        }
        return false;
    }

    /**
     * Asks for confirmation first. Only the Yes button clears anything; No does nothing.
     */
    private void showResetDialog(){
        androidx.appcompat.app.AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.pref_reset_to_defaults);
        adb.setMessage(R.string.defaults_message);
        adb.setPositiveButton(R.string.yes, (dialog, which) -> clearSettings());
        adb.setNegativeButton(R.string.no, (dialog, which) -> {});
        adb.show();
    }

    /**
     * commit writes synchronously, so the cleared preferences reach disk before restart ends the
     * process. Every file in the app's files folder is deleted as well.
     */
    private void clearSettings(){
        this.editor.clear();
        this.editor.commit();
        CardGameApplication.solitaireStat.setStateNotInitialized();
        Utils.deleteSilently(CardGameApplication.getAppContext().getFilesDir().listFiles());
        restart();
    }
    /**
     * Starts StartupV2 in a new task and finishes every activity of this affinity. It then exits
     * the process, so all in-memory state is rebuilt from storage.
     */
    public void restart(){
        Intent intent = new Intent(getActivity(), StartupV2.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = getActivity();
        activity.startActivity(intent);
        activity.finishAffinity();
        System.exit(0);
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {

        final DialogFragment f;
        // Only ColorPreference gets its own dialog fragment, with this fragment set as its target.
        // Every other preference type falls back to the default dialog.
        if (preference instanceof ColorPreference) {
            f = ColorPreferenceDialogFragmentCompat.newInstance(
                    preference.getKey(),
                    ((ColorPreference) preference).getDefaultValue());
        }
        else {
            f = null;
        }

        if (f != null) {
            f.setTargetFragment(this, 0);
            f.show(getFragmentManager(), "android.support.v14.preference.PreferenceFragment.DIALOG");
        } else {
            super.onDisplayPreferenceDialog(preference);
        }
    }

    /**
     * Removes each given size from both lists. Values are matched as the strings Integer.toString
     * gives, so -2 matches "-2". A value that is not found is reported as a non-fatal error and
     * skipped.
     */
    private void removeCardSizes(int ... scales){
        for(int scale : scales){
            int index = values.indexOf(Integer.toString(scale));
            boolean isSome = index >= 0;
            AdWhirlUtil.NonFatalError.checkAndReportIf(isSome == false);
            if(isSome){
                entries.remove(index);
                values.remove(index);
            }
        }
    }

    /**
     * Trims the size choices to what the resolution allows. Example: with getSizeIndexByResolution
     * at 1 and getCardsetSizes at 6, 1 < 4 removes -2 and 1 < 2 removes -1. Then 1 > 3 is false,
     * so 1 stays, and a screen that is not wide also loses 2.
     */
    private void processCardsSizePreference(){
        SpinnerPreference cardsSizePref = (SpinnerPreference) rootPreference.findPreference("cardsCorrection");
        if (cardsSizePref != null) {
            Resources r = getResources();
            entries = new ArrayList<>(Arrays.asList(r.getStringArray(R.array.cardSizeStrings)));
            values = new ArrayList<>(Arrays.asList(r.getStringArray(R.array.cardSizeValues)));

            CardsParameters cardsParameters = CardsParameters.cardsParameters;
            int currentScale = cardsParameters.getSizeIndexByResolution();

            if(currentScale < 4)
                removeCardSizes(-2);
            if(currentScale < 2)
                removeCardSizes(-1);
            if(currentScale > cardsParameters.getCardsetSizes() - 3)
                removeCardSizes(1);
            if(!cardsParameters.isWideScreen())
                removeCardSizes(2);

            cardsSizePref.setEntries(entries.toArray(new String[0]));
            cardsSizePref.setEntryValues(values.toArray(new String[0]));

            String key = cardsParameters.getCorrectionPrefKey();
            // The preference is rekeyed at runtime to the key from CardsParameters. Its shown
            // value is read from that key, with "0" when nothing is stored.
            cardsSizePref.setKey(key);
            cardsSizePref.onSetInitialValue(false, prefs.getString(key, "0"));
        }
    }

    /**
     * Walks only the top level of the page. A removed item shifts the next one into slot i, so for
     * dropped items both i and size are decremented to revisit that slot. The three process
     * methods at the end run after the renaming, so they look up the final keys such as
     * "russiancellbackGroundColor".
     */
    private void processParentPreference(){
        // Keys prefixed with "_" are renamed to the game's own keys (re-added at the end) or dropped
        for(int i = 0, size = rootPreference.getPreferenceCount(); i < size; ++i) {
            Preference pref = rootPreference.getPreference(i);
            String key = pref.getKey();
            // A missing key is treated as empty so the string checks below work, and such an item
            // is kept as it is.
            if(key == null)
                key = "";

            String newKey = null;
            if(key.startsWith("_")){
                if(key.startsWith("__all")){
                    // For example, "__allstatusLineColor" becomes "russiancellstatusLineColor".
                    // Any other key starting with "_", such as "_freecellsuperMoves", is dropped.
                    newKey = key.replace("__all", "russiancell");
                } else if(key.startsWith("_russiancell")){
                    newKey = key.replace("_russiancell", "russiancell");
                } else
                    key = null;
            } else if(
                    (key.equals("cardsBack") && !BuildConfig.IsCardBackPresent)
            ||      (key.equals("squeezing") && !BuildConfig.IsSqueezingPiles)
            ) {
                key = null;
            }
            // A renamed item is removed here and re-added below under its new key.
            if(key == null || newKey != null)
                rootPreference.removePreference(pref);

            if(key != null){
                // Dependencies on "__all" keys are rewritten the same way, so they point at the
                // renamed preference.
                String dependency = pref.getDependency();
                if(dependency != null && dependency.startsWith("__all"))
                    pref.setDependency(dependency.replace("__all", "russiancell"));

                if(newKey != null){
                    pref.setKey(newKey);
                    rootPreference.addPreference(pref);
                }
            } else {
                --i;
                --size;
            }
        }

        processBackgroundColorPreference();
        processCardsSizePreference();
        processCardsBackPreference();
    }


    private void processBackgroundColorPreference(){
        SpinnerPreference pref = (SpinnerPreference)rootPreference.findPreference("backgrSet");
        if(pref == null)
            return;

        // backgroundOn false means a plain colour background, shown as spinner item 2. The colour
        // picker item is visible only in that case.
        boolean isColorBackground = !prefs.getBoolean("backgroundOn", true);
        // Spinner choices are routed to processBackgroundSet with the old and new item indexes.
        pref.setOnItemClickListener((oldItemId, newItemId) -> processBackgroundSet(oldItemId, newItemId));
        if(isColorBackground) {
            pref.onSetInitialValue(false, Integer.toString(2));
        }

        setVisibilityPreference("russiancellbackGroundColor", isColorBackground);
    }
    private void processCardsBackPreference(){
        SpinnerPreference pref = (SpinnerPreference)rootPreference.findPreference("cardsBack");
        if(pref == null)
            return;
        pref.setOnItemClickListener((oldItemId, newItemId) -> processCardsBackSet(oldItemId, newItemId));
    }

    private void showSDError(){
        Toast.makeText(CardGameApplication.getAppContext(),
                R.string.SDError, Toast.LENGTH_LONG).show();
    }
    /**
     * The file that backup writes and restore reads: the backups path with ".prf" appended.
     * updateBackupPreference checks for this same file.
     */
    private String getMainBackupPath(){
        return getBackupsPath()+".prf";
    }
    private String getBackupsPath(){
        return Environment.getExternalStorageDirectory().getAbsolutePath()+"/Quameto_Backups/russiancell";
    }

    /**
     * Restore needs mounted storage and a readable backup, and either failure shows the error
     * toast. Statistics are marked not initialised and value 449 is set whether or not the load
     * worked.
     */
    private void proceedRestorePrefs(){
        boolean rc = false;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            rc = loadSharedPreferencesFromFile(new File(getMainBackupPath()), editor);

        if(rc) {
            Toast.makeText(getActivity(),
                    R.string.RestoredOK, Toast.LENGTH_LONG).show();
            // Copies the restored unique id back into its own preferences file, the reverse of
            // proceedBackupPrefs. This relies on the loaded values being visible through prefs
            // once apply has been called.
            if(prefs.contains("PREF_UNIQUE_ID"))
                CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE)
                    .edit()
                    .putString("PREF_UNIQUE_ID", prefs.getString("PREF_UNIQUE_ID", ""))
                    .apply();
        }
        else
            Toast.makeText(CardGameApplication.getAppContext(),
                    R.string.RestoreError, Toast.LENGTH_LONG).show();
        CardGameApplication.solitaireStat.setStateNotInitialized();
        CardGameApplication.setModifiedState(449);
    }

    private void proceedBackupPrefs(){
        // The id lives in a separate preferences file, so it is copied into the main preferences
        // first to be included in the backup. An absent id is stored as "".
        final SharedPreferences predefinedSP = CardGameApplication.getAppContext().getSharedPreferences("PREF_UNIQUE_ID", Context.MODE_PRIVATE);
        editor.putString("PREF_UNIQUE_ID", predefinedSP.getString("PREF_UNIQUE_ID", ""));
        editor.apply();

        // The file is written only while external storage is mounted. On success, restore is
        // enabled at once because a backup file now exists.
        boolean rc = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && saveSharedPreferencesToFile(new File(getMainBackupPath()), prefs.getRawPrefs());
        if(rc){
            Toast.makeText(getActivity(),
                    R.string.BackedUpOK, Toast.LENGTH_LONG).show();
            Preference pref = findPreference("restore");
            if(pref != null)
                pref.setEnabled(true);
        }
        else
            Toast.makeText(getActivity(),
                    R.string.BackUpError, Toast.LENGTH_LONG).show();
    }

	/**
	 * Writes the whole preference map as one serialized object, replacing any earlier file. It
	 * returns true once writeObject finishes; an error while flushing or closing is only logged
	 * and does not change the result.
	 */
	private boolean saveSharedPreferencesToFile(File dst, SharedPreferences pref) {
	    boolean res = false;
	    ObjectOutputStream output = null;
	    try {
	        output = new ObjectOutputStream(new FileOutputStream(dst));
	        Map<String, ?> entries = pref.getAll();
	        
	        output.writeObject(entries);
	        res = true;
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (output != null) {
	                output.flush();
	                output.close();
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	    }
	    return res;
	}

	/**
	 * Replaces the current preferences with the map read from src. A missing file, a bad stream or
	 * a class outside BACKUP_VALUE_CLASSES returns false before editor.clear runs, so current
	 * values stay untouched.
	 */
	@SuppressWarnings({ "unchecked", "ConstantConditions" })
	private boolean loadSharedPreferencesFromFile(File src, SharedPreferences.Editor editor) {
	    boolean res = false;
	    ObjectInputStream input = null;
	    try {
	        input = new ObjectInputStream(new FileInputStream(src)) {
	            @Override
	            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	                if (!BACKUP_VALUE_CLASSES.contains(desc.getName()))
	                    throw new InvalidClassException(desc.getName(), "Unexpected class in preferences backup");
	                return super.resolveClass(desc);
	            }
	        };
	        Map<String, ?> entries = (Map<String, ?>) input.readObject();
	        // Clearing first means any key absent from the backup is gone after a restore.
	        editor.clear();
	        for (Entry<String, ?> entry : entries.entrySet()) {
	        	String k = entry.getKey();
	            Object v = entry.getValue();
	            // A Boolean under "LCards" and any string whose key starts with "GameState_" are
	            // not restored. Values of any other type, such as sets, are skipped.
	            if (v instanceof Boolean && !k.equals("LCards"))
	                editor.putBoolean(k, ((Boolean) v).booleanValue());

	            else if (v instanceof Float)
	                editor.putFloat(k, ((Float) v).floatValue());

	            else if (v instanceof Integer)
	                editor.putInt(k, ((Integer) v).intValue());

	            else if (v instanceof Long)
	                editor.putLong(k, ((Long) v).longValue());

	            else if (v instanceof String) {
                    if(!k.startsWith("GameState_"))
    	            editor.putString(k, ((String) v));
                }
	        }
	        editor.apply();
	        res = true;
	    } catch (ClassNotFoundException | IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            if (input != null) {
	                input.close();
	            }
	        } catch (IOException ex) {
	            ex.printStackTrace();
	        }
	    }
	    return res;
	}
	
	/**
	 * The change listener is registered here and unregistered in onPause, so callbacks arrive only
	 * while the page is resumed.
	 */
	@Override
    public void onResume() {
	    super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}
	@Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change first sets value 64. The cases below add further values or side effects for
        // particular keys, and a null key matches no case.
        CardGameApplication.setModifiedState(64);
        switch(key != null ? key : ""){
            case "russiancellleftHanded":
            case "squeezing":
                CardGameApplication.setModifiedState(32);
                break;
            case "cardsCorrection":
            case "cardsVCorrection":
                CardGameApplication.setModifiedState(4);
                CardsParameters.cardsParameters.updateCardsMetrics();
                CardsetProvider.updateCurrentCardset(getActivity(), null);
                break;
            case "russiancellborderColor":
                CardsParameters.cardsParameters.updateCardsDecorations();
                CardGameApplication.setModifiedState(8);
                break;
            case "russiancellbackGroundColor":
                CardGameApplication.setModifiedState(1);
                break;
            case "russiancellreviewRequestEnable":
                DrivenReviewsModel drivenReviewsModel = DrivenReviewsModel.drivenReviewsModel;
                // The user action is reported only when the review request is not currently
                // visible and is allowed.
                if(!drivenReviewsModel.getReviewRequestVisibility()
                        && drivenReviewsModel.isReviewRequestAllowed())
                    drivenReviewsModel.reportUserAction(getActivity(), 2);
                break;
            case "menuFullScreenSlide":
            case "menuCl":
            case "forceMenuButtonL":
            case "enlargeMenuButton":
                CardGameApplication.setModifiedState(1024);
                break;

            case "russiancellscoringOn":
            case "russiancelltimedGame":
            case "russiancellmaxTime":
                // The cantApply toast is shown for these keys, except while tests are running.
                if(!AdWhirlUtil.isRunningTest())
                    AdWhirlUtil.NonFatalError.showLongUIToast(R.string.cantApply);
                break;
            case "volDown4AD":
                // Mirrors the value into AdWhirlManager's own preferences, reading it from prefs
                // with default true. Skipped when that editor is null.
                SharedPreferences.Editor volDownPrefs = AdWhirlManager.getPrefsEditor();
                if(volDownPrefs != null){
                    volDownPrefs.putBoolean("volDown4AD", prefs.getBoolean("volDown4AD", true));
                    volDownPrefs.apply();
                }
                break;
            case "powSave":
                // Reads the value from the preferences passed in, then updates the sound and
                // screen-dim items to match.
                final boolean powSave = sharedPreferences.getBoolean("powSave", false);
                updateOtherPowerSaveDependedPrefs(powSave);
                CardGameApplication.setModifiedState(1);
                break;
        }
    }
    /**
     * Items 0 and 1 render a bundled drawable on a background thread, 2 switches to a plain
     * colour, and 3 opens the image picker. Choosing the same item again is ignored, except 3, so
     * another picture can be picked.
     */
    private void processBackgroundSet(int prevState, int newState){
    	if(prevState == newState && newState != 3)
    		return;
    		
        switch(newState){
		case 0:
            setBackgroundFromRes(R.drawable.background);
			break;
		case 1:
            setBackgroundFromRes(R.drawable.backgroundleg);
			break;
		case 2:
            editor.putBoolean("backgroundOn", false);
            CardGameApplication.setModifiedState(1);
			break;
		case 3:
            editor.putBoolean("backgroundOn", true);
            // backgroundOn is stored before the picker opens, so it stays true even if the user
            // cancels.
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            try {
				// When this flag is set, the picker is not opened and a toast is shown instead.
				if (D.GDPR_TRIAL_PERIOD) {
					Toast.makeText(CardGameApplication.getAppContext(),
							getString(R.string.action_restricted),
                            Toast.LENGTH_LONG).show();
				} else
				    startActivityForResult(intent, 1);
			} catch (android.content.ActivityNotFoundException e) {
	            Toast.makeText(CardGameApplication.getAppContext(), getString(R.string.noApplication), Toast.LENGTH_LONG).show();
			}			
			break;
		}
        // Applies whatever the chosen case put. The colour picker's visibility then follows
        // backgroundOn: case 2 shows it, and cases 0, 1 and 3 hide it.
        editor.apply();

        setVisibilityPreference("russiancellbackGroundColor", !prefs.getBoolean("backgroundOn", true));
    }
    /**
     * Item 0 opens the card back gallery, 1 picks random backs, and 2 opens the image picker. Only
     * choosing item 1 again is ignored.
     */
    private void processCardsBackSet(int prevState, int newState){
    	if(prevState == newState && newState == 1)
    		return;

        switch(newState){
		case 0:
            editor.putBoolean("rndCardBack", false);
            Intent intent = new Intent(getActivity(), RecyclerCardBacks.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
			break;
		case 1:
            editor.putBoolean("rndCardBack", true);
            CardGameApplication.setModifiedState(16);
			break;
		case 2:
            editor.putBoolean("rndCardBack", false);
            Intent intent2 = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			try {
				if (D.GDPR_TRIAL_PERIOD) {
					Toast.makeText(CardGameApplication.getAppContext(),
							getString(R.string.action_restricted),
                            Toast.LENGTH_LONG).show();
				} else
                    startActivityForResult(intent2, 2);
			} catch (android.content.ActivityNotFoundException e) {
			    Toast.makeText(getActivity(), getString(R.string.noApplication), Toast.LENGTH_LONG).show();
			}			
			break;
		}
        editor.apply();
    }

    /**
     * Shows the blocking progress dialog, then decodes and saves the picture on a new thread. That
     * thread dismisses the dialog when it finishes.
     */
    private void setBackgroundFromRes(final int resource_id){
        showProgressDialog();
        final Activity activity = getActivity();
        Thread th = new Thread(){
            @Override
            public void run() {
                processSelectedPicture(activity, resource_id);
            }
        };
        th.start();
        editor.putBoolean("backgroundOn", true);
    }

    private void showProgressDialog(){
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.procbackgr), true);
        progressDialog.setCancelable(false);
    }
    private void processSelectedPicture(Activity activity, int resource_id ){
        CardsParameters cardsParameters = CardsParameters.cardsParameters;
        // The orientation the game currently lays out in, compared below with what the display
        // reports.
        boolean isCurrentlyLand = cardsParameters.getScreenWidth() > cardsParameters.getScreenHeight();

        // The custom flag is cleared before any work starts, so a failed decode or save leaves it
        // false. It is set true again only after the file is written.
        editor.putBoolean("backgroundCustom", false).apply();
        CardGameApplication.setModifiedState(1);

        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int screen_w = displaymetrics.widthPixels;
            int screen_h = displaymetrics.heightPixels;
            int device_portrait = 0;

            // A portrait display gives device_portrait 1. If the game is laid out in landscape,
            // the sizes are swapped and the landscape file is used instead.
            if (screen_w < screen_h){
                device_portrait = 1;
                if(isCurrentlyLand){
                    int t = screen_w;
                    screen_w = screen_h;
                    screen_h = t;
                    device_portrait = 0;
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the drawable's size, without decoding any pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(activity.getResources(), resource_id, options);

            float res_w = options.outWidth;
            float res_h = options.outHeight;
            float resource_ratio = res_w / res_h;
            float device_ratio = (float)screen_w / (float)screen_h;


            // The scale is taken along the side that will fill the screen. Example: a 4000x3000
            // image on a 1000x500 screen has ratios 1.33 and 2. The device ratio is not smaller,
            // so scale is 4000/1000 = 4, inSampleSize becomes 4 and the decode is 1000x750.
            float scale = device_ratio < resource_ratio ? res_h / screen_h : res_w / screen_w;

            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // Takes the largest of 8, 4 or 2 that does not exceed scale. Below 2 the image is
            // decoded at full size.
            options.inSampleSize = scale >= 8 ? 8 : (scale >= 4 ? 4 : (scale >= 2 ? 2 : 1));
            Bitmap resizedMap = MyBitmap.decodeResource(activity.getResources(), resource_id, options);
            // A null decode is treated as lack of memory. An alert is shown, and the outer catch
            // swallows the thrown error, so only the dialog dismissal follows.
            if(resizedMap == null){
                MyBitmap.showNoMemoryAlert(activity, true);
                throw new OutOfMemoryError();
            }

            // The last argument maps the decoded size onto the screen; in the example above it is
            // 1000/1000 = 1.
            Bitmap dest =
				MyBitmap.resizeBitmap(resizedMap,
		           	(float)screen_h,
		            (float)screen_w,
		           	device_ratio < resource_ratio ? (float)screen_h / resizedMap.getHeight() : (float)screen_w / resizedMap.getWidth());

            try {
                // Portrait and landscape backgrounds are kept in separate files, with the portrait
                // one prefixed by "V".
                String filePath = (device_portrait == 1 ? "V" : "") + "customBackground.jpg";
                FileOutputStream fos = activity.openFileOutput(filePath, Context.MODE_PRIVATE);
                dest.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.flush();
                fos.close();

                editor.putBoolean("backgroundCustom", true).putBoolean("backgroundOn", true).apply();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            dest.recycle();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        // The dialog must be dismissed on the UI thread. This step runs even when decoding failed.
        activity.runOnUiThread(
                () -> {
                    try {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or crop leaves the settings untouched.
        if (resultCode != Activity.RESULT_OK)
            return;

        // Request codes 1 and 2 come from the background and card back pickers and lead on to the
        // crop activity. Codes 3 and 4 are the crop results for each and only set the matching
        // modified-state value.
        int outputX, outputY, aspectX, aspectY;

        int actionCode = 4;
        int quality = 100;
        String output = null;

        switch(requestCode) {
            case 1:
                CardsParameters parameters = CardsParameters.cardsParameters;
                // The background is cropped to the screen size and aspect, at quality 85.
                outputX = aspectX = parameters.getScreenWidth();
                outputY = aspectY = parameters.getScreenHeight();
                output = parameters.getCustomBackgroundFileName();
                quality = 85;
                actionCode = 3;
                break;
            case 2:
                Point cardDimension = new Point();
                // The card back is cropped to the largest card size for this device, at the
                // default quality of 100.
                CardsParameters.cardsParameters.getMaxCardDimensionForDevice(cardDimension);
                outputX = cardDimension.x;
                outputY = cardDimension.y;
                aspectX = outputX;
                aspectY = outputY;
                output = CardsParameters.cardsParameters.customCardsBackFileName;
                actionCode = 4;
                break;
            case 3:
                CardGameApplication.setModifiedState(1);
                return;
            case 4:
                CardGameApplication.setModifiedState(16);
                return;
            default:
                return;
        }

        // A result with no data or no Uri shows an error toast instead of starting the crop.
        Uri uri = (data != null) ? data.getData() : null;

        if(uri == null) {
            AdWhirlUtil.NonFatalError.showLongUIToast(R.string.externalIntentError);
        } else {
            Intent intent = new Intent(getActivity(), CropImage.class);
            intent.putExtra("imageUri", uri);
            intent.putExtra("outputX", outputX);
            intent.putExtra("aspectX", aspectX);
            intent.putExtra("outputY", outputY);
            intent.putExtra("aspectY", aspectY);
            intent.putExtra("quality", quality);

            intent.putExtra("scaleUpIfNeeded", true);
            intent.putExtra("scale", true);
            intent.putExtra("return-data", false);
            intent.putExtra("output", output);

            // actionCode brings the crop result back to case 3 or 4 above.
            startActivityForResult(intent, actionCode);
        }
    }

    /**
     * Storage permission helper, created and used only on API 23 and above.
     */
    class CheckPermission {
        boolean check(){
            return ContextCompat.checkSelfPermission(CardGameApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
        /**
         * The result is delivered through the hosting SettingsActivityV2, so the fragment
         * registers itself there before asking. With no such live activity nothing is requested,
         * and the backup or restore does not run.
         */
        void request(SettingsFragment settingsFragment, int responseId){
            final Activity activity = getActivity();
            if(activity == null || !(activity instanceof SettingsActivityV2) || activity.isFinishing())
                return;
            ((SettingsActivityV2)activity).setPermissionResultListener(settingsFragment);
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    responseId);
        }
    }

    /**
     * Receives the codes used in onPreferenceTreeClick: 15087 continues a backup and 15088 a
     * restore. Preference states are refreshed first, since the backups folder may only now be
     * creatable. A denial or an empty result shows the storage error toast.
     */
    @Override
    public void onPermissionResult(int requestCode, int[] grantResults) {

        switch(requestCode){
            case 15087:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    updateBackupPreference();
                    proceedBackupPrefs();
                }
                else
                    showSDError();
                break;
            case 15088:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    updateBackupPreference();
                    proceedRestorePrefs();
                }
                else
                    showSDError();
                break;
        }
    }
}
